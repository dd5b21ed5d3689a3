/*
 * Each test starts a fresh framework whose storage lies in the per-test temporary folder. It
 * installs the Gson bundle plus the named jars and starts them in install order; starting the
 * handler runs the whole update check. Results are read from three places: messages captured from
 * java.util.logging into a shared list, files left under the updates folder, and the argument line
 * the updater script writes. setUp clears the log and serves a new site. tearDown stops the
 * framework and then the server, so every test must call start or tearDown meets a null framework.
 */
package swup.ma.client.updateapplicationhandler;

import static java.nio.file.attribute.PosixFilePermission.GROUP_EXECUTE;
import static java.nio.file.attribute.PosixFilePermission.OTHERS_EXECUTE;
import static java.nio.file.attribute.PosixFilePermission.OWNER_EXECUTE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import swup.ma.client.UpdateSite;
import swup.ma.client.updateapplicationprotocol.Activator;

/**
 * Starts the bundle jars from target/ in Apache Felix, the handler against an update site on
 * 127.0.0.1, and reads what they did from their log records and files.
 */
class UpdateBundlesIT {
    /**
     * Looked up by its name string through the service registry.
     */
    private static final String SERVICE = "com.sonymobile.cs.ma.client.api.UpdateApplicationProtocolService";
    // Writes the one argument it is started with next to itself.
    private static final String UPDATE_SCRIPT = "#!/bin/sh\necho \"$1\" > \"$0.tmp\" && mv \"$0.tmp\" \"$0.args\"\n";
    /**
     * Expected as the last semicolon-separated field of the updater's argument, in exactly this
     * order.
     */
    private static final String EXCLUDED_FOLDERS = "configuration/.settings;gaus;localstorage;log;rum_gaus;settings;tracking;tracking_gaus;updates";
    /**
     * Static, so records from any test and any thread collect here until setUp clears it.
     */
    private static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    // Held so that the level set on it stays.
    private static final Logger SWUP_LOGGER = Logger.getLogger("swup");

    static {
        // FINE lets the debug messages of loggers under "swup" reach the root handler; loggers
        // outside that name stay at their default level.
        SWUP_LOGGER.setLevel(Level.FINE);
        // On the root logger it receives records from every logger whose level lets them through,
        // including those created inside the bundles. Only the raw message is kept.
        Logger.getLogger("").addHandler(new Handler() {
            public void publish(LogRecord pRecord) {
                LOG.add(pRecord.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    @TempDir
    Path aFolder;
    private Path aUpdates;
    private UpdateSite aSite;
    private HttpServer aServer;
    private Framework aFramework;
    /**
     * aOtherArch reads aArch, so it must stay declared below it.
     */
    private final String aArch = MacOsArchDetector.getDmgArchSuffix();
    private final String aOtherArch = aArch.equals("x86_64") ? "aarch64" : "x86_64";

    @BeforeEach
    void setUp() throws Exception {
        LOG.clear();
        // The application root is App.app/Contents/Eclipse, so the handler's root/updates folder
        // is this path.
        aUpdates = aFolder.resolve("App.app/Contents/Eclipse/updates");
        aSite = new UpdateSite(aFolder.resolve("site"));
        aServer = aSite.serve();
    }

    @AfterEach
    void tearDown() throws Exception {
        aFramework.stop();
        aFramework.waitForStop(10000);
        aServer.stop(0);
    }

    private BundleContext start(Map<String, String> pProperties, String... pBundles) throws Exception {
        Map<String, String> vConfig = new HashMap<>(pProperties);
        // Keeping storage in the temporary folder stops installed bundles from carrying over
        // between tests.
        vConfig.put(Constants.FRAMEWORK_STORAGE, aFolder.resolve("felix").toString());
        // Takes the first FrameworkFactory on the class path; with none, next() throws
        // NoSuchElementException.
        aFramework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(vConfig);
        aFramework.start();
        BundleContext vContext = aFramework.getBundleContext();
        // Gson's jar is found through its class's code source. All bundles are installed before
        // any starts, so each can resolve against the others.
        List<Bundle> vBundles = new ArrayList<>(List.of(vContext.installBundle(Gson.class.getProtectionDomain().getCodeSource().getLocation().toString())));
        for (String vBundle : pBundles) {
            // Needs the packaged bundle jars in target, one per suffix such as stubs, protocol or
            // handler.
            vBundles.add(vContext.installBundle(Path.of("target", "swup-1.0.0-SNAPSHOT-" + vBundle + ".jar").toUri().toString()));
        }
        for (Bundle vBundle : vBundles) {
            // Bundle.start returns after the activator's start, so the handler's check is finished
            // here, though the launched updater may still be running.
            vBundle.start();
        }
        return vContext;
    }

    private String siteUrl() {
        return "http://127.0.0.1:" + aServer.getAddress().getPort() + "/";
    }

    /**
     * Starts all bundles, the handler set to the site's manifest and to an installed manifest of
     * the given version that lists plugins/old.txt.
     */
    private void startHandler(String pManifest, String pInstalledVersion) throws Exception {
        // The installed manifest lists plugins/old.txt, which no site lists, so a full run is
        // expected to delete it.
        Path vInstalled = Files.writeString(aFolder.resolve("installed.json"),
                UpdateSite.manifest("App", pInstalledVersion, List.of(UpdateSite.applicationFile("plugins/old.txt", "old.txt", 1, "0", "s"))));
        // The root is the parent of aUpdates, and the bundles start in the order stubs, protocol,
        // handler.
        start(Map.of("swup.manifest.url", siteUrl() + pManifest, "swup.base.download.url", siteUrl(),
                "swup.application.root", aUpdates.getParent().toString(), "swup.standard.user.folder", aFolder.resolve("user").toString(),
                "swup.public.keys", aSite.aPublicKey.toString(), "swup.installed.manifest", vInstalled.toString(),
                "swup.executable.name", "App", "swup.friendly.name", "Demo App"), "stubs", "protocol", "handler");
    }

    private String launchedArgument() throws Exception {
        Path vArguments = aUpdates.resolve("Update.args");
        // The updater runs as its own process and may write after start returns, so this polls for
        // up to 100 × 100 ms = 10 s. The script's mv makes Update.args appear only once complete.
        // If it never appears, readString throws and the test fails.
        for (int vTry = 0; vTry < 100 && !Files.exists(vArguments); vTry++) {
            Thread.sleep(100);
        }
        return Files.readString(vArguments).trim();
    }

    private boolean logged(String pPrefix) {
        // Prefix match, unlike LOG.contains, which needs the whole message.
        return LOG.stream().anyMatch(pMessage -> pMessage.startsWith(pPrefix));
    }

    @Test
    void protocolBundleRegistersOneServiceWhileActive() throws Exception {
        // Ids follow install order after the system bundle's 0: Gson is 1, stubs 2 and protocol 3.
        BundleContext vContext = start(Map.of(), "stubs", "protocol");
        assertEquals(1, vContext.getAllServiceReferences(SERVICE, null).length);
        vContext.getBundle(3).stop();
        // getAllServiceReferences gives null, not an empty array, when nothing matches.
        assertNull(vContext.getAllServiceReferences(SERVICE, null));

        // This is the protocol package's Activator, started directly on the framework's context.
        // Starting twice must leave one service, and stopping twice must leave none.
        Activator vActivator = new Activator();
        vActivator.start(vContext);
        vActivator.start(vContext);
        assertEquals(1, vContext.getAllServiceReferences(SERVICE, null).length);
        vActivator.stop(vContext);
        vActivator.stop(vContext);
        assertNull(vContext.getAllServiceReferences(SERVICE, null));
    }

    @Test
    void handlerBundleDownloadsTheUpdateAndLaunchesTheUpdater() throws Exception {
        // The site lists the script, a .v2 dmg for each architecture, and a plug-in whose download
        // path differs from its install path.
        aSite.addFile("Update", "Update", UPDATE_SCRIPT, null);
        aSite.addFile("App-" + aArch + ".dmg", "App-" + aArch + ".dmg.v2", "disk image", null);
        aSite.addFile("App-" + aOtherArch + ".dmg", "App-" + aOtherArch + ".dmg.v2", "other disk image", null);
        aSite.addFile("plugins/new.txt", "files/new.txt", "plug-in", null);
        aSite.writeManifest("2");
        startHandler("updateApplication.json", "1");

        Path vRoot = aUpdates.getParent();
        // The fields are the folder holding App.app, the local dmg without .v2, the executable
        // name, the friendly name, the base URL and the excluded folders.
        assertEquals(String.join(";", aFolder.toString(), aUpdates.resolve("App-" + aArch + ".dmg").toString(), "App", "Demo App", siteUrl(), EXCLUDED_FOLDERS),
                launchedArgument());
        // Each line holds the install name, downloaded name, action, install subfolder (empty at
        // the root) and target folder. Line order is not fixed, so both sides are sorted.
        assertEquals(Stream.of("Update=Update=update==" + vRoot, "App-" + aArch + ".dmg=App-" + aArch + ".dmg.v2=update==" + vRoot,
                "new.txt=new.txt=update=plugins=" + vRoot.resolve("plugins"), "old.txt=old.txt=delete=plugins=" + vRoot.resolve("plugins")).sorted().toList(),
                Files.readAllLines(aUpdates.resolve("paths.tmp")).stream().sorted().toList());
        // containsAll ignores any other permission bits.
        assertTrue(Files.getPosixFilePermissions(aUpdates.resolve("Update")).containsAll(Set.of(OWNER_EXECUTE, GROUP_EXECUTE, OTHERS_EXECUTE)));
        // When this machine's dmg is listed, the other architecture's dmg is not downloaded.
        assertFalse(Files.exists(aUpdates.resolve("App-" + aOtherArch + ".dmg.v2")));
        // Whole-message match; the failing cases below expect the Offline message instead.
        assertTrue(LOG.contains("Event posted: Online"));
    }

    @Test
    void withoutThisArchitecturesDmgTheOtherIsDownloadedAndLaunched() throws Exception {
        aSite.addFile("Update", "Update", UPDATE_SCRIPT, null);
        aSite.addFile("App-" + aOtherArch + ".dmg", "App-" + aOtherArch + ".dmg.v2", "other disk image", null);
        aSite.writeManifest("2");
        startHandler("updateApplication.json", "1");
        // Only the other architecture's dmg exists, so that one is passed to the updater.
        assertTrue(launchedArgument().contains(";" + aUpdates.resolve("App-" + aOtherArch + ".dmg") + ";"));
    }

    @Test
    void aDmgInASubfolderIsRenamedWhereItLies() throws Exception {
        // A .v1 dmg placed under updates/sub before start and never listed by the site; the
        // updater gets it renamed in place without .v1.
        Path vDmg = Files.createDirectories(aUpdates.resolve("sub")).resolve("App-" + aArch + ".dmg.v1");
        Files.writeString(vDmg, "disk image");
        aSite.addFile("Update", "Update", UPDATE_SCRIPT, null);
        aSite.writeManifest("2");
        startHandler("updateApplication.json", "1");
        assertTrue(launchedArgument().contains(";" + vDmg.resolveSibling("App-" + aArch + ".dmg") + ";"));
    }

    @Test
    void missingManifestDownloadsNothing() throws Exception {
        // The site has no missing.json, so the server answers 404.
        startHandler("missing.json", "1");
        assertTrue(logged("There's no manifest file"));
        assertFalse(logged("Event posted"));
        assertFalse(Files.exists(aUpdates.resolve("paths.tmp")));
    }

    @Test
    void unreachableServerGoesOffline() throws Exception {
        // With the server stopped first, the manifest URL refuses connections.
        aServer.stop(0);
        startHandler("updateApplication.json", "1");
        assertTrue(LOG.contains("Event posted: Offline (Connection_Lost)"));
    }

    @Test
    void wrongChecksumGoesOfflineAndDropsTheTemporaryManifest() throws Exception {
        // Only the MD5 is wrong; the signature still matches the script's content.
        aSite.addFile("Update", "Update", UPDATE_SCRIPT, "00000000000000000000000000000000");
        aSite.writeManifest("2");
        startHandler("updateApplication.json", "1");
        assertTrue(LOG.contains("Event posted: Offline (Connection_Lost)"));
        assertFalse(Files.exists(aUpdates.resolve("updateApplication.json.tmp")));
        // No updater process is created.
        assertFalse(logged("Creating Process"));
    }

    @Test
    void sameVersionHasNothingToDo() throws Exception {
        aSite.addFile("Update", "Update", UPDATE_SCRIPT, null);
        aSite.writeManifest("2");
        // Installed and server versions are both 2.
        startHandler("updateApplication.json", "2");
        assertTrue(LOG.contains("No updated files found."));
        assertFalse(Files.exists(aUpdates.resolve("updateApplication.json.tmp")));
        assertFalse(Files.exists(aUpdates.resolve("paths.tmp")));
    }
}
