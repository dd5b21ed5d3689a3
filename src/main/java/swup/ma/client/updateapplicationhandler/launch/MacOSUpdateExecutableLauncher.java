/*
 * Starts the external macOS updater for files already unpacked into a new-files folder.
 * launchUpdater checks the bundle version, then derives the install location from that folder. It
 * calls getDmgFile, which uses findDmgFile to locate a DMG and renames it on disk. It joins
 * everything into one semicolon-separated argument string and passes it to launchUpdate, which
 * starts the process. The three fields are set once in the constructor and only read afterwards.
 */
package swup.ma.client.updateapplicationhandler.launch;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import swup.ma.client.updateapplicationhandler.MacOsArchDetector;
import swup.ma.client.updateapplicationhandler.UpdateErrorCodes;

class MacOSUpdateExecutableLauncher implements IUpdateExecutableLauncher {


    private static LoggerInterface aLogger = LoggingHandler.createLogger();

    /**
     * values() returns these in declaration order, so the updater receives the folder names in
     * exactly this order after the fixed fields.
     */
    private enum ExcludedFolders
    {
        /**
         * Excluded folder configuration/.settings.
         */
        CONFIGURATION_SETTINGS("configuration/.settings"),
        /**
         * Excluded folder gaus.
         */
        GAUS("gaus"),
        /**
         * Excluded folder localstorage.
         */
        LOCALSTORAGE("localstorage"),
        /**
         * Excluded folder log.
         */
        LOG("log"),
        /**
         * Excluded folder rum_gaus.
         */
        RUM_GAUS("rum_gaus"),
        /**
         * Excluded folder settings.
         */
        SETTINGS("settings"),
        /**
         * Excluded folder tracking.
         */
        TRACKING("tracking"),
        /**
         * Excluded folder tracking_gaus.
         */
        TRACKING_GAUS("tracking_gaus"),
        /**
         * Excluded folder updates.
         */
        UPDATES("updates");

        private String aFolderName;

        /**
         * Constructor for ExcludedFolder enum settings.
         */
        ExcludedFolders(final String pFolderName)
        {
            this.aFolderName = pFolderName;
        }

        /**
         * Method used to retrieve the name of the excluded folder
         * @return String The name of the excluded folder
         */
        private String getFolderName()
        {
            return aFolderName;
        }
    }
    private final String aExecutableName;
    private final String aFriendlyName;
    private final String aBaseUrl;
    
    
    MacOSUpdateExecutableLauncher(String pExecutableName, String pFriendlyName, String pBaseUrl) {
        aExecutableName = pExecutableName;
        aFriendlyName = pFriendlyName;
        aBaseUrl = pBaseUrl;
    }

    @Override
    public void launchUpdater(File pNewFilesFolder, boolean pQuiet) {

        Bundle vBundle = FrameworkUtil.getBundle(MacOSUpdateExecutableLauncher.class);
        // Returns before any DMG is renamed or any process is started.
        if (vBundle.getVersion().getQualifier().equals("qualifier")) {
            aLogger.info("Skipping update due to application being run from Eclipse");
            return;
        }
        
        
        try {
            Path vAppFolder = Paths.get(pNewFilesFolder.getAbsolutePath()).getParent().getParent().getParent();
            String vUpdateExecutableFullPath = pNewFilesFolder.getAbsolutePath() + File.separator + "Update";
            StringBuilder vArguments = new StringBuilder();
            vArguments.append(vAppFolder.getParent());
            vArguments.append(";");
            // Called for its return value, but it also renames the DMG file on disk before the
            // updater starts.
            vArguments.append(getDmgFile(pNewFilesFolder.getAbsolutePath()));
            vArguments.append(";");
            vArguments.append(aExecutableName);
            vArguments.append(";");
            vArguments.append(aFriendlyName);
            vArguments.append(";");
            vArguments.append(aBaseUrl);
            // The final string is
            // parent;dmg;executable;friendly;baseUrl;configuration/.settings;gaus;…;updates. Any
            // value that itself contains ";" shifts every later field.
            for (ExcludedFolders vFolder : ExcludedFolders.values()) {
                vArguments.append(";" + vFolder.getFolderName());
            }
            
            launchUpdate(vUpdateExecutableFullPath, vArguments.toString());
            return;
        }
        catch (Throwable pEx) {
            aLogger.warn(UpdateErrorCodes.EC_B3_006, "Top level exception handling executing external executable file.",
                         pEx);
        }
    }

    private void launchUpdate(String pFile, String pArgs) throws IOException {
        File vUpdaterFile = new File(pFile);
        aLogger.info("Creating Process for execution of: " + vUpdaterFile);
        aLogger.info("Arguments: " + pArgs);
        // The whole string is a single argv element after the executable path. The child shares
        // this process's standard streams, and it is not waited for.
        new ProcessBuilder(pFile, pArgs).inheritIO().start();
    }

    /**
     * The greedy group keeps everything up to the last ".dmg". For example, "App-arm64.dmg.sha256"
     * gives group 1 as "App-arm64.dmg".
     */
    private static final String DMG_FILENAME_PATTERN_WITHOUT_CHECKSUM =  "(.*\\.dmg).*";

    /**
     * Finds the DMG file, preferring the one for the current architecture, and renames it so that
     * anything following the ".dmg" extension is stripped.
     */
    private String getDmgFile(String pNewFilesFolder) throws IOException {
        String vArchSuffix = MacOsArchDetector.getDmgArchSuffix();

        // Files whose name contains "-<suffix>" before ".dmg" are tried first. Only if none exists
        // is any file containing ".dmg" accepted.
        Optional<Path> vDmgWithChecksum =
                findDmgFile(pNewFilesFolder, ".*-" + vArchSuffix + ".*\\.dmg.*");
        if (!vDmgWithChecksum.isPresent()) {
            vDmgWithChecksum = findDmgFile(pNewFilesFolder, ".*\\.dmg.*");
        }

        if (!vDmgWithChecksum.isPresent()) {
            // No DMG was found, so a path to dummy.dmg is returned without that file being
            // created.
            return pNewFilesFolder + File.separator + "dummy.dmg";
        }

        String vFilename = vDmgWithChecksum.get().getFileName().toString();
        Matcher vMatcher = Pattern.compile(DMG_FILENAME_PATTERN_WITHOUT_CHECKSUM).matcher(vFilename);
        String vTargetName = "dummy.dmg";
        if (vMatcher.find()) {
            vTargetName = vMatcher.group(1);
        }

        Path vSource = vDmgWithChecksum.get();
        // Renamed in the folder where it was found. Replaces any existing file with the target
        // name. If the name is unchanged, the move has no effect.
        return Files.move(vSource, vSource.resolveSibling(vTargetName),
                StandardCopyOption.REPLACE_EXISTING).toString();
    }

    private Optional<Path> findDmgFile(String pFolder, String pPattern) throws IOException {
        // The walk is recursive, so DMGs in subfolders also match. The first match in walk order
        // wins. The try-with-resources closes the directory stream even when an exception occurs.
        try (Stream<Path> vPaths = Files.walk(Paths.get(pFolder))) {
            final Pattern vPattern = Pattern.compile(pPattern);
            return vPaths
                    .filter(Files::isRegularFile)
                    .filter(pFile -> vPattern.matcher(pFile.getFileName().toString()).find())
                    .findFirst();
        }
    }
}
