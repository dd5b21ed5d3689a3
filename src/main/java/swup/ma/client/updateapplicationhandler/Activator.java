/*
 * Runs one update check while the bundle starts. It reads its settings from framework properties
 * and builds an UpdateDownloader over the "updates" folder under the application root. It launches
 * the macOS updater from that folder only when both the manifest pre-download and the file
 * download return true. Any exception is caught and logged as a warning with its trace, so a
 * failed check does not fail the bundle start. stop does nothing because start keeps no state.
 */
package swup.ma.client.updateapplicationhandler;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.progress.ProgressMonitor;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import swup.ma.client.updateapplicationhandler.launch.IUpdateExecutableLauncher;

/**
 * Checks for an update when the bundle starts: fetches and verifies the server manifest, downloads
 * the changed files and launches the updater. The settings are framework properties.
 */
public class Activator implements BundleActivator
{
    private static LoggerInterface aLogger = LoggingHandler.createLogger();

    @Override
    public void start(BundleContext pBundleContext)
    {
        // getProperty gives null for an unset property. Then new File(null) or null.split throws
        // NullPointerException, which the catch below turns into a warning.
        try
        {
            File vApplicationRootFolder = new File(pBundleContext.getProperty("swup.application.root"));
            // The launcher excludes "updates" from the install and starts <download folder>/Update.
            File vDownloadFolder = new File(vApplicationRootFolder, "updates");
            // mkdirs returns false both when the folder already exists and when it cannot be made,
            // and the result is ignored either way.
            vDownloadFolder.mkdirs();
            // The same base URL feeds both the downloader and the launcher. The key list below is
            // not trimmed, so in "a.pem, b.pem" the second path starts with a space, and the Set
            // drops repeated paths.
            String vBaseDownloadUrl = pBundleContext.getProperty("swup.base.download.url");
            // Public key files are separated by commas.
            Set<Path> vPublicKeyPaths = Arrays.stream(pBundleContext.getProperty("swup.public.keys").split(","))
                .map(Paths::get)
                .collect(Collectors.toSet());
            // The temporary server manifest is kept inside the download folder as
            // updateApplication.json.tmp. Each check gets a new ProgressMonitor.
            UpdateDownloader vUpdateDownloader = new UpdateDownloader(new FileDownloaderFactory(),
                pBundleContext.getProperty("swup.manifest.url"), new File(pBundleContext.getProperty("swup.installed.manifest")),
                new File(vDownloadFolder, "updateApplication.json.tmp"), vDownloadFolder,
                new File(pBundleContext.getProperty("swup.standard.user.folder")), vApplicationRootFolder, vBaseDownloadUrl,
                new ProgressMonitor(), vPublicKeyPaths);
            // && short-circuits, so getUpdates runs only after preDownloadManifest returns true,
            // and the updater starts only when getUpdates also returns true.
            if (vUpdateDownloader.preDownloadManifest() && vUpdateDownloader.getUpdates("Downloading updates"))
            {
                // The macOS launcher is chosen whatever the OS, and false is passed for pQuiet, so
                // the updater is not started in quiet mode.
                IUpdateExecutableLauncher.createMacOSLauncher(pBundleContext.getProperty("swup.executable.name"),
                    pBundleContext.getProperty("swup.friendly.name"), vBaseDownloadUrl).launchUpdater(vDownloadFolder, false);
            }
        }
        catch (Exception pEx)
        {
            // Only the exception's toString goes into the warning; the stack trace goes separately
            // through trace.
            aLogger.warn("Update failed: " + pEx);
            aLogger.trace(pEx);
        }
        // Logged whether the check succeeded, found nothing or threw.
        aLogger.info("Update check done.");
    }

    @Override
    public void stop(BundleContext pBundleContext)
    {
    }
}
