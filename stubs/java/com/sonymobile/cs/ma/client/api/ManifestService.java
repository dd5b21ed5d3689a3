// Stand-in for the client platform's API: downloads and verifies manifests and the files they list.
package com.sonymobile.cs.ma.client.api;

import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.cs.generic.security.InvalidSignatureException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Set;

public interface ManifestService {
    void downloadManifestFile(URL pManifestUrl, Path pTargetFile, int pTimeoutMillis) throws IOException;

    void verifyManifest(File pManifestFile, String pSha256Signature, Set<Path> pPublicKeyPaths) throws IOException, InvalidSignatureException;

    void downloadFile(FileDownloaderFactory pFileDownloaderFactory, String pName, URL pUrl, long pSizeInBytes, File pTargetFile,
            String pMd5Checksum, String pSha256Signature, Set<Path> pPublicKeyPaths, ProgressMonitor pProgressMonitor) throws IOException;
}
