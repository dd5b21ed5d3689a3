// Stand-in for the client platform's API: the service that UpdateApplicationProtocolServiceImpl
// implements.
package com.sonymobile.cs.ma.client.api;

import com.sonymobile.cs.generic.security.InvalidSignatureException;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.ApplicationFile;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.UpdateFileAction;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

public interface UpdateApplicationProtocolService {
    List<UpdateFileAction> calculateUpdateActions(File pInstalledUpdateApplicationFile, File pServerUpdateApplicationFile, ManifestService pManifestService) throws IOException;

    void verifyManifest(File pUpdateApplicationFile, Set<Path> pPublicKeyPaths, ManifestService pManifestService) throws IOException, InvalidSignatureException;

    long getDownloadSize(List<UpdateFileAction> pUpdateFileActions);

    long getDownloadFiles(List<UpdateFileAction> pUpdateFileActions);

    long getDeletedFiles(List<UpdateFileAction> pUpdateFileActions);

    String getFilename(String pRelativePath) throws UnsupportedEncodingException;

    String getFilepath(ApplicationFile pApplicationFile);

    URL getFullUrl(String pBaseUrl, String pRelativeUrl) throws MalformedURLException;

    String getVersionFromManifest(Path pManifestFile) throws IOException;
}
