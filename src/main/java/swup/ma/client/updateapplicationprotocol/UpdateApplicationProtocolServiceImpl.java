/*
 * Compares an installed and a server update-application description, both JSON parsed with Gson
 * into UpdateApplicationHolder, and turns their differences into per-file download and delete
 * actions. The counting and size methods summarize such an action list, while the path, filename
 * and URL helpers split install paths and build download addresses. Manifest checks read the same
 * JSON format, either to pass its SHA-256 signature to the given ManifestService or to return its
 * version.
 */
package swup.ma.client.updateapplicationprotocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sonymobile.cs.generic.security.InvalidSignatureException;
import com.sonymobile.cs.ma.client.api.ManifestService;
import com.sonymobile.cs.ma.client.api.UpdateApplicationProtocolService;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.ApplicationFile;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.UpdateApplication;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.UpdateApplicationHolder;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.UpdateFileAction;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class UpdateApplicationProtocolServiceImpl implements UpdateApplicationProtocolService {
    private static LoggerInterface aLogger = LoggingHandler.createLogger();

    /**
     * The server file must parse, while an unreadable installed file falls back to an empty
     * description. Differing names or equal versions give an empty list; otherwise the files are
     * diffed and the actions gathered in a HashSet, so the returned order is not defined.
     */
    public List<UpdateFileAction> calculateUpdateActions(File pInstalledUpdateApplicationFile, File pServerUpdateApplicationFile, ManifestService pManifestService) throws IOException {
        // Session bindings added here are removed before each normal return and when the server
        // file cannot be read or parsed.
        aLogger.bindToAllSessions();
        aLogger.debug("Calculating update actions");
        Set<UpdateFileAction> vUpdateFileActions = new HashSet<>();
        UpdateApplication vInstalledUpdateApplication = null;
        UpdateApplication vServerUpdateApplication = null;
        Gson vGson = new GsonBuilder().create();
        // A missing or unreadable server file raises IOException and a JSON error is wrapped in
        // one, since without the server side nothing can be compared.
        try (Reader vJsonReader = new FileReader(pServerUpdateApplicationFile)) {
            vServerUpdateApplication = vGson.fromJson(vJsonReader, UpdateApplicationHolder.class).getUpdateApplication();
        } catch (JsonSyntaxException | JsonIOException vJsonException) {
            aLogger.warn("Could not parse server Update Application file");
            aLogger.removeSessionBindings();
            throw new IOException("Could not parse JSON file: " + vJsonException.getMessage(), vJsonException);
        } catch (IOException vIOException) {
            aLogger.removeSessionBindings();
            throw vIOException;
        }
        // Read after the server file, because the fallback below copies the server's name.
        try (Reader vJsonReader = new FileReader(pInstalledUpdateApplicationFile)) {
            vInstalledUpdateApplication = vGson.fromJson(vJsonReader, UpdateApplicationHolder.class).getUpdateApplication();
        } catch (IOException | JsonSyntaxException | JsonIOException vException) {
            aLogger.debug("Could not parse installed Update application file, deleting this file and make a full update of the application");
            aLogger.trace(vException);
            pInstalledUpdateApplicationFile.delete();
            // With the server's name and no files, the name check passes and, unless the server
            // version is exactly EMPTY_VERSION, every server file becomes a download.
            vInstalledUpdateApplication = new UpdateApplication(vServerUpdateApplication.getName(), "EMPTY_VERSION", new ArrayList<ApplicationFile>());
        }
        if (!vInstalledUpdateApplication.getName().equals(vServerUpdateApplication.getName())) {
            aLogger.warn("UpdateApplication names differ. Local name: " + vInstalledUpdateApplication.getName() + ", name from server: " + vServerUpdateApplication.getName());
            aLogger.warn("Returning empty list of UpdateFileActions");
            aLogger.removeSessionBindings();
            return Collections.emptyList();
        }
        aLogger.debug("Server UpdateApplication version: " + vServerUpdateApplication.getVersion());
        aLogger.debug("Local UpdateApplication version:  " + vInstalledUpdateApplication.getVersion());
        // Only string equality is tested, so any differing version, older or newer, leads to the
        // diff.
        if (vInstalledUpdateApplication.getVersion().equals(vServerUpdateApplication.getVersion())) {
            aLogger.debug("No UpdateFileActions will be returned");
            aLogger.removeSessionBindings();
            return Collections.emptyList();
        }
        // A mutable copy, because matched and replaced entries are removed in the loop and
        // whatever remains is deleted; membership relies on ApplicationFile's equals and hashCode.
        Set<ApplicationFile> vInstalledApplicationFilesSet = new HashSet<>();
        vInstalledApplicationFilesSet.addAll(vInstalledUpdateApplication.getApplicationFiles());
        // Built once from the original installed files, so removals in the loop do not change
        // which paths count as occupied.
        Set<String> vInstallationPaths = vInstalledApplicationFilesSet.stream().map(ApplicationFile::getRelativeInstallPath).collect(Collectors.toSet());

        int vIdenticalFiles = 0;
        // Example: installed {lib/a.jar old, b.txt}, server {lib/a.jar new, c.txt}. The new
        // lib/a.jar is not contained, so it is downloaded and the old entry at that path removed;
        // c.txt is downloaded; b.txt is left over and deleted, giving two downloads and one
        // delete.
        for (ApplicationFile vApplicationFile : vServerUpdateApplication.getApplicationFiles()) {
            if (!vInstalledApplicationFilesSet.contains(vApplicationFile)) {
                vUpdateFileActions.add(new UpdateFileAction(vApplicationFile, UpdateFileAction.FileAction.DOWNLOAD_FILE));
                // A file downloaded to an already used path replaces the old one, so the old one is not deleted
                if (vInstallationPaths.contains(vApplicationFile.getRelativeInstallPath())) {
                    // Every installed entry at that path is dropped, not only one.
                    vInstalledApplicationFilesSet.removeIf(vInstalledApplicationFile -> vInstalledApplicationFile.getRelativeInstallPath().equals(vApplicationFile.getRelativeInstallPath()));
                }
            } else {
                ++vIdenticalFiles;
                // Matched files leave the set, so they are neither downloaded nor deleted.
                vInstalledApplicationFilesSet.remove(vApplicationFile);
            }
        }
        aLogger.debug("Found " + vIdenticalFiles + " identical files.");
        vInstalledApplicationFilesSet.forEach(vInstalledApplicationFileToDelete -> vUpdateFileActions.add(new UpdateFileAction(vInstalledApplicationFileToDelete, UpdateFileAction.FileAction.DELETE_FILE)));

        aLogger.removeSessionBindings();
        // Unlike the early returns, which give an immutable empty list, this list can be changed
        // by the caller.
        return new ArrayList<>(vUpdateFileActions);
    }

    /**
     * Only the signature is taken from the parsed JSON; the whole file, that signature and the key
     * paths are handed to pManifestService for the actual check.
     */
    public void verifyManifest(File pUpdateApplicationFile, Set<Path> pPublicKeyPaths, ManifestService pManifestService) throws IOException, InvalidSignatureException {
        aLogger.bindToAllSessions();
        Gson vGson = new GsonBuilder().create();
        try (Reader vJsonReader = new FileReader(pUpdateApplicationFile)) {
            UpdateApplication vUpdateApplication = vGson.fromJson(vJsonReader, UpdateApplicationHolder.class).getUpdateApplication();
            pManifestService.verifyManifest(pUpdateApplicationFile, vUpdateApplication.getSha256Signature(), pPublicKeyPaths);
        } catch (JsonSyntaxException | JsonIOException vJsonException) {
            // JSON errors become IOException, so callers treat parse and read failures alike.
            throw new IOException("Could not parse JSON file: " + vJsonException.getMessage(), vJsonException);
        } finally {
            // In finally, so the bindings are removed even when parsing or verification throws.
            aLogger.removeSessionBindings();
        }
    }

    /**
     * Sums getSizeInBytes over download actions only; an empty list gives 0.
     */
    public long getDownloadSize(List<UpdateFileAction> pUpdateFileActions) {
        return pUpdateFileActions.stream()
                .filter(UpdateApplicationProtocolServiceImpl::isDownloadAction)
                .mapToLong(vUpdateFileAction -> vUpdateFileAction.getApplicationFile().getSizeInBytes())
                .sum();
    }

    public long getDownloadFiles(List<UpdateFileAction> pUpdateFileActions) {
        return pUpdateFileActions.stream()
                .filter(UpdateApplicationProtocolServiceImpl::isDownloadAction)
                .count();
    }

    public long getDeletedFiles(List<UpdateFileAction> pUpdateFileActions) {
        return pUpdateFileActions.stream()
                .filter(UpdateApplicationProtocolServiceImpl::isDeleteAction)
                .count();
    }

    /**
     * Returns the URL-decoded segment after the last slash, e.g. "dir/my%20file.txt" gives "my
     * file.txt". A path without a slash is returned undecoded, and a trailing slash gives an empty
     * string.
     */
    public String getFilename(String pRelativePath) throws UnsupportedEncodingException {
        int vLastSlashIndex = pRelativePath.lastIndexOf("/");
        if (vLastSlashIndex == -1) {
            return pRelativePath;
        }
        return URLDecoder.decode(pRelativePath.substring(vLastSlashIndex + 1), StandardCharsets.UTF_8.name());
    }

    /**
     * "lib/ext/a.jar" gives "lib/ext", and a path without a slash gives an empty string.
     */
    public String getFilepath(ApplicationFile pApplicationFile) {
        String vRelativeInstallPath = pApplicationFile.getRelativeInstallPath();
        int vLastSlashIndex = vRelativeInstallPath.lastIndexOf("/");
        if (vLastSlashIndex == -1) {
            return "";
        }
        return vRelativeInstallPath.substring(0, vLastSlashIndex);
    }

    /**
     * Ensures exactly one slash at the seam: base "b/" with "/x" and base "b" with "x" both become
     * "b/x"; when only one side has the slash the parts are joined unchanged.
     */
    public URL getFullUrl(String pBaseUrl, String pRelativeUrl) throws MalformedURLException {
        if (pBaseUrl.endsWith("/") && pRelativeUrl.startsWith("/")) {
            pRelativeUrl = pRelativeUrl.substring(1);
        } else if (!pBaseUrl.endsWith("/") && !pRelativeUrl.startsWith("/")) {
            pRelativeUrl = "/" + pRelativeUrl;
        }
        return new URL(pBaseUrl + pRelativeUrl);
    }

    /**
     * Reads the file as UTF-8; Gson parse errors are not wrapped here and propagate unchecked.
     */
    public String getVersionFromManifest(Path pManifestFile) throws IOException {
        try (Reader vJsonReader = Files.newBufferedReader(pManifestFile)) {
            Gson vGson = new GsonBuilder().create();
            return vGson.fromJson(vJsonReader, UpdateApplicationHolder.class).getUpdateApplication().getVersion();
        }
    }

    /**
     * Stream filter for the size and count methods, comparing the enum by identity.
     */
    private static boolean isDownloadAction(UpdateFileAction pUpdateFileAction) {
        if (pUpdateFileAction.getFileAction() == UpdateFileAction.FileAction.DOWNLOAD_FILE) {
            return true;
        }
        return false;
    }

    private static boolean isDeleteAction(UpdateFileAction pUpdateFileAction) {
        if (pUpdateFileAction.getFileAction() == UpdateFileAction.FileAction.DELETE_FILE) {
            return true;
        }
        return false;
    }
}
