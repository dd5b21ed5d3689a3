/*
 * Starts the updater through a platform launcher picked by a static factory. The only factory
 * returns a MacOSUpdateExecutableLauncher built from the executable name, friendly name and base
 * URL.
 */
package swup.ma.client.updateapplicationhandler.launch;

import java.io.File;

/**
 * Starts the updater executable that installs the downloaded files.
 */
public interface IUpdateExecutableLauncher
{
    /**
     * @param pNewFilesFolder the folder the update files were downloaded to
     * @param pQuiet whether the updater runs without asking the user
     */
    void launchUpdater(File pNewFilesFolder, boolean pQuiet);

    /**
     * @return the launcher for macOS
     */
    static IUpdateExecutableLauncher createMacOSLauncher(String pExecutableName, String pFriendlyName, String pBaseUrl)
    {
        // Each call builds a new launcher; nothing is cached.
        return new MacOSUpdateExecutableLauncher(pExecutableName, pFriendlyName, pBaseUrl);
    }
}
