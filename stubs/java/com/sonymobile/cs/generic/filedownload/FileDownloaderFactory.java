// Stand-in for the client platform's generic library: what file downloads go through.
package com.sonymobile.cs.generic.filedownload;

import com.sonymobile.cs.generic.progress.BytesToProgress;
import com.sonymobile.cs.generic.progress.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileDownloaderFactory {

    /**
     * Fetches the URL (an HTTP GET for http URLs) into the target file, replacing it. A timeout of
     * -1 keeps the default. An HTTP 404 throws FileNotFoundException. The monitor, when given, is
     * told of the work done.
     */
    public void download(URL pUrl, Path pTarget, int pTimeoutMillis, ProgressMonitor pProgressMonitor) throws IOException {
        URLConnection vConnection = pUrl.openConnection();
        if (pTimeoutMillis >= 0) {
            vConnection.setConnectTimeout(pTimeoutMillis);
            vConnection.setReadTimeout(pTimeoutMillis);
        }
        try (InputStream vInputStream = vConnection.getInputStream()) {
            long vBytes = Files.copy(vInputStream, pTarget, StandardCopyOption.REPLACE_EXISTING);
            if (pProgressMonitor != null) {
                pProgressMonitor.worked(BytesToProgress.bytesToWorkUnits(vBytes));
            }
        }
    }
}
