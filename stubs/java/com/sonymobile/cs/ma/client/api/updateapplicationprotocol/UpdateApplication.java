// Stand-in for the client platform's API: an update manifest, read from JSON with Gson.
package com.sonymobile.cs.ma.client.api.updateapplicationprotocol;

import java.util.List;

public class UpdateApplication {
    private String name;
    private String version;
    private List<ApplicationFile> applicationFiles;
    private String sha256Signature;

    public UpdateApplication(String pName, String pVersion, List<ApplicationFile> pApplicationFiles) {
        name = pName;
        version = pVersion;
        applicationFiles = pApplicationFiles;
    }

    // For Gson.
    private UpdateApplication() {
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public List<ApplicationFile> getApplicationFiles() {
        return applicationFiles;
    }

    public String getSha256Signature() {
        return sha256Signature;
    }
}
