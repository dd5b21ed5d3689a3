// Stand-in for the client platform's API: what to do with one file of an update.
package com.sonymobile.cs.ma.client.api.updateapplicationprotocol;

import java.util.Objects;

public class UpdateFileAction {
    public enum FileAction {
        DOWNLOAD_FILE, DELETE_FILE
    }

    private final ApplicationFile aApplicationFile;
    private final FileAction aFileAction;

    public UpdateFileAction(ApplicationFile pApplicationFile, FileAction pFileAction) {
        aApplicationFile = pApplicationFile;
        aFileAction = pFileAction;
    }

    public ApplicationFile getApplicationFile() {
        return aApplicationFile;
    }

    public FileAction getFileAction() {
        return aFileAction;
    }

    @Override
    public boolean equals(Object pOther) {
        return pOther instanceof UpdateFileAction && Objects.equals(aApplicationFile, ((UpdateFileAction) pOther).aApplicationFile)
                && aFileAction == ((UpdateFileAction) pOther).aFileAction;
    }

    @Override
    public int hashCode() {
        return Objects.hash(aApplicationFile, aFileAction);
    }
}
