// Stand-in for the client platform's API: one file of an update manifest.
package com.sonymobile.cs.ma.client.api.updateapplicationprotocol;

import java.util.Objects;

public class ApplicationFile {
    private String relativeInstallPath;
    private String relativeDownloadUrl;
    private long sizeInBytes;
    private String md5Checksum;
    private String sha256Signature;
    private boolean applytoStandardUserArea;

    public String getRelativeInstallPath() {
        return relativeInstallPath;
    }

    public String getRelativeDownloadUrl() {
        return relativeDownloadUrl;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public String getMd5Checksum() {
        return md5Checksum;
    }

    public String getSha256Signature() {
        return sha256Signature;
    }

    public boolean isApplytoStandardUserArea() {
        return applytoStandardUserArea;
    }

    @Override
    public boolean equals(Object pOther) {
        if (!(pOther instanceof ApplicationFile)) {
            return false;
        }
        ApplicationFile vOther = (ApplicationFile) pOther;
        return Objects.equals(relativeInstallPath, vOther.relativeInstallPath) && Objects.equals(relativeDownloadUrl, vOther.relativeDownloadUrl)
                && sizeInBytes == vOther.sizeInBytes && Objects.equals(md5Checksum, vOther.md5Checksum)
                && Objects.equals(sha256Signature, vOther.sha256Signature) && applytoStandardUserArea == vOther.applytoStandardUserArea;
    }

    @Override
    public int hashCode() {
        return Objects.hash(relativeInstallPath, relativeDownloadUrl, sizeInBytes, md5Checksum, sha256Signature, applytoStandardUserArea);
    }
}
