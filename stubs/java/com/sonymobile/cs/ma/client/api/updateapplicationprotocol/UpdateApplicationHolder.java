// Stand-in for the client platform's API: the root of an update manifest's JSON.
package com.sonymobile.cs.ma.client.api.updateapplicationprotocol;

public class UpdateApplicationHolder {
    private UpdateApplication updateApplication;

    public UpdateApplication getUpdateApplication() {
        return updateApplication;
    }
}
