/*
 * Calls UpdateApplicationProtocolServiceImpl directly with a ManifestServiceStub, outside any
 * framework, on manifests written as temporary JSON through UpdateSite's builders. The tests fix
 * how installed and server manifests become download and delete actions and what becomes of
 * unreadable manifests. They also cover totals over actions, signature checks against a site's
 * key, and the path, URL and version helpers.
 */
package swup.ma.client.updateapplicationprotocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static swup.ma.client.UpdateSite.applicationFile;

import com.sonymobile.cs.generic.security.InvalidSignatureException;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.UpdateFileAction;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ManifestServiceStub;
import swup.ma.client.UpdateSite;

class UpdateApplicationProtocolServiceImplTest {
    /**
     * A_V1 and A_V2 share an install path but differ in size and MD5, so moving from one to the
     * other changes lib/a.jar.
     */
    private static final String A_V1 = applicationFile("lib/a.jar", "lib/a.jar", 10, "a1", "s");
    private static final String A_V2 = applicationFile("lib/a.jar", "lib/a.jar", 20, "a2", "s");
    private static final String B = applicationFile("lib/b.jar", "lib/b.jar", 30, "b", "s");
    /**
     * The download path has a folder and an encoded space, for the file name helper.
     */
    private static final String C = applicationFile("lib/c.jar", "files/c%20d.jar", 40, "c", "s");
    /**
     * Identical in both manifests where it appears, so it yields no action.
     */
    private static final String SAME = applicationFile("same.jar", "same.jar", 50, "same", "s");

    @TempDir
    Path aFolder;
    private final UpdateApplicationProtocolServiceImpl aService = new UpdateApplicationProtocolServiceImpl();

    private File manifest(String pName, String pVersion, String... pApplicationFiles) throws IOException {
        // Each call gets its own temporary file name, so several manifests coexist.
        return Files.writeString(Files.createTempFile(aFolder, "manifest", ".json"), UpdateSite.manifest(pName, pVersion, List.of(pApplicationFiles))).toFile();
    }

    private List<UpdateFileAction> actions(File pInstalled, File pServer) throws IOException {
        return aService.calculateUpdateActions(pInstalled, pServer, new ManifestServiceStub());
    }

    private static Set<String> describe(List<UpdateFileAction> pActions) {
        // A set of "action path" strings ignores order, and duplicates are caught by separate size
        // checks.
        return pActions.stream().map(pAction -> pAction.getFileAction() + " " + pAction.getApplicationFile().getRelativeInstallPath()).collect(Collectors.toSet());
    }

    @Test
    void changedAndNewFilesAreDownloadedAndDroppedFilesDeleted() throws IOException {
        List<UpdateFileAction> vActions = actions(manifest("App", "1", A_V1, B, SAME), manifest("App", "2", A_V2, C, SAME));
        // lib/a.jar is replaced at the same path, so its old version is not deleted.
        assertEquals(Set.of("DOWNLOAD_FILE lib/a.jar", "DOWNLOAD_FILE lib/c.jar", "DELETE_FILE lib/b.jar"), describe(vActions));
        // The set would hide a duplicate, so the size confirms exactly one action per change.
        assertEquals(3, vActions.size());
    }

    @Test
    void noActionsWhenNamesDifferOrVersionsAreEqual() throws IOException {
        // Different names give no actions even with a newer version, and equal versions give none
        // even though the files differ.
        assertTrue(actions(manifest("Other", "1", A_V1), manifest("App", "2", A_V2)).isEmpty());
        assertTrue(actions(manifest("App", "2", A_V1), manifest("App", "2", A_V2, C)).isEmpty());
    }

    @Test
    void unreadableInstalledManifestIsDeletedForAFullUpdate() throws IOException {
        // A directory named installed.json cannot be read as a manifest, so every server file is
        // downloaded and the directory is removed.
        File vInstalled = Files.createDirectory(aFolder.resolve("installed.json")).toFile();
        assertEquals(Set.of("DOWNLOAD_FILE lib/a.jar", "DOWNLOAD_FILE same.jar"), describe(actions(vInstalled, manifest("App", "2", A_V2, SAME))));
        assertFalse(vInstalled.exists());
        // Truncated JSON is treated the same way: the file is deleted and a full download follows.
        File vMalformed = Files.writeString(aFolder.resolve("malformed.json"), "{\"updateApplication\": [").toFile();
        assertEquals(Set.of("DOWNLOAD_FILE lib/a.jar"), describe(actions(vMalformed, manifest("App", "2", A_V2))));
        assertFalse(vMalformed.exists());
    }

    @Test
    void brokenServerManifestIsAnIOException() throws IOException {
        // A broken server manifest, by contrast, is not recovered from and surfaces as
        // IOException.
        File vServer = Files.writeString(aFolder.resolve("server.json"), "{\"updateApplication\": [").toFile();
        assertThrows(IOException.class, () -> actions(manifest("App", "1", A_V1), vServer));
    }

    @Test
    void totalsCountDownloadBytesAndFiles() throws IOException {
        List<UpdateFileAction> vActions = actions(manifest("App", "1", A_V1, B, SAME), manifest("App", "2", A_V2, C, SAME));
        // 60 = 20 bytes of the new lib/a.jar + 40 of lib/c.jar; SAME and the deleted lib/b.jar add
        // nothing.
        assertEquals(60, aService.getDownloadSize(vActions));
        assertEquals(2, aService.getDownloadFiles(vActions));
        assertEquals(1, aService.getDeletedFiles(vActions));
    }

    @Test
    void verifiesTheManifestsOwnSignature() throws Exception {
        UpdateSite vSite = new UpdateSite(aFolder.resolve("site"));
        vSite.addFile("lib/a.jar", "lib/a.jar", "content", null);
        File vManifest = vSite.writeManifest("2").toFile();
        Set<Path> vKeys = Set.of(vSite.aPublicKey);
        // Passes on the untouched manifest, whose signature covers the text with its own field
        // empty.
        aService.verifyManifest(vManifest, vKeys, new ManifestServiceStub());

        // Changing the version after signing must break the signature.
        Files.writeString(vManifest.toPath(), Files.readString(vManifest.toPath()).replace("\"version\": \"2\"", "\"version\": \"3\""));
        assertThrows(InvalidSignatureException.class, () -> aService.verifyManifest(vManifest, vKeys, new ManifestServiceStub()));
        // Unparsable content is an IOException, not a signature failure.
        Files.writeString(vManifest.toPath(), "{\"updateApplication\": [");
        assertThrows(IOException.class, () -> aService.verifyManifest(vManifest, vKeys, new ManifestServiceStub()));
    }

    @Test
    void pathUrlAndVersionHelpers() throws IOException {
        // With a folder, the part after the last slash comes back URL-decoded; without a slash,
        // the name below comes back as given, still encoded.
        assertEquals("c d.jar", aService.getFilename("files/c%20d.jar"));
        assertEquals("c%20d.jar", aService.getFilename("c%20d.jar"));
        List<UpdateFileAction> vActions = actions(manifest("App", "1"), manifest("App", "2", C, SAME));
        // The installed manifest lists nothing, so both files download. C installs under lib, and
        // SAME lies at the root, which gives an empty path.
        assertEquals(Set.of("lib", ""), vActions.stream().map(pAction -> aService.getFilepath(pAction.getApplicationFile())).collect(Collectors.toSet()));
        // With or without a trailing slash on the base and a leading slash on the file, exactly
        // one slash joins them.
        for (String vBase : List.of("http://host/base", "http://host/base/")) {
            assertEquals("http://host/base/x.jar", aService.getFullUrl(vBase, "x.jar").toString());
            assertEquals("http://host/base/x.jar", aService.getFullUrl(vBase, "/x.jar").toString());
        }
        assertEquals("2", aService.getVersionFromManifest(manifest("App", "2").toPath()));
    }
}
