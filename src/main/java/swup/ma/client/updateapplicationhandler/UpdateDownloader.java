package swup.ma.client.updateapplicationhandler;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sonymobile.cs.generic.bytes.ByteUtils;
import com.sonymobile.cs.generic.charset.StandardCharset;
import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.progress.BytesToProgress;
import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.cs.generic.security.InvalidSignatureException;
import com.sonymobile.cs.generic.servicelookup.LookupServices;
import com.sonymobile.cs.ma.client.api.ManifestService;
import com.sonymobile.cs.ma.client.api.UpdateApplicationProtocolService;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.UpdateFileAction;
import com.sonymobile.cs.ma.client.eventservice.api.AbstractEvent;
import com.sonymobile.cs.ma.client.eventservice.api.EventService;
import com.sonymobile.cs.ma.client.eventservice.api.communication.AbstractConnectionEvents;
import com.sonymobile.cs.ma.client.eventservice.api.communication.ConnectionEventBuilder;
import com.sonymobile.cs.ma.client.eventservice.api.communication.OfflineEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class UpdateDownloader
{

    private static LoggerInterface aLogger = LoggingHandler.createLogger();
    private final File aInstalledUpdateApplicationFile;
    /**
     * Passed by the caller, the full URL of the update application manifest
     * fetched by {@link #preDownloadManifest()}.
     */
    private final String aUpdateApplicationManifestURL;
    private final File aDownloadFolder;
    private final File aStandardUserAccessFolder;
    private final File aApplicationRootFolder;
    private final String aBaseDownloadUrl;
    private File aTmpServerUpdateApplicationFile;
    private final UpdateApplicationProtocolService aUpdateApplicationProtocolService;
    private final Set<Path> aPublicKeyPaths;
    protected static final String PATH_FILE_NAME = "paths.tmp";
    protected final ProgressMonitor aProgressMonitor;
    protected final ManifestService aManifestService;
    private final FileDownloaderFactory aFileDownloaderFactory;

    /**
     * Class constructor
     *
     * @param pFileDownloaderFactory factory used to create FileDownloader instances during update
     * @param pUpdateApplicationManifestURL the full URL of the update application manifest
     * @param pInstalledUpdateApplicationFile the currently installed manifest on the client
     * @param pTmpServerUpdateApplicationFile the temporary manifest on the client received from the server
     * @param pDownloadFolder the folder where all update files are downloaded
     * @param pStandardUserAccessFolder higher privileged folder for updating, installing, starting
     * @param pAppRootFolder the root folder of the current application
     * @param pBaseDownloadUrl the base URL the relative download URLs of the update files are resolved against
     * @param pProgressMonitor progress monitor which reports download progress
     * @param pPublicKeyPaths paths to the public keys used for verifying the manifest and entities signatures
     */
    UpdateDownloader(FileDownloaderFactory pFileDownloaderFactory,
        String pUpdateApplicationManifestURL, File pInstalledUpdateApplicationFile,
        File pTmpServerUpdateApplicationFile, File pDownloadFolder, File pStandardUserAccessFolder,
        File pAppRootFolder, String pBaseDownloadUrl, ProgressMonitor pProgressMonitor,
        Set<Path> pPublicKeyPaths)
    {

        aFileDownloaderFactory = pFileDownloaderFactory;
        aProgressMonitor = pProgressMonitor;
        aManifestService = LookupServices.getServiceFromBundle(this.getClass(), ManifestService.class);
        aUpdateApplicationManifestURL = pUpdateApplicationManifestURL;
        aInstalledUpdateApplicationFile = pInstalledUpdateApplicationFile;
        aTmpServerUpdateApplicationFile = pTmpServerUpdateApplicationFile;
        aDownloadFolder = pDownloadFolder;
        aApplicationRootFolder = pAppRootFolder;
        aStandardUserAccessFolder = pStandardUserAccessFolder;
        aBaseDownloadUrl = pBaseDownloadUrl;
        aUpdateApplicationProtocolService = LookupServices.getServiceFromBundle(this.getClass(), UpdateApplicationProtocolService.class);
        aPublicKeyPaths = pPublicKeyPaths;
    }

    /**
     * Fetch the manifest from the URL passed to the constructor into the
     * temporary manifest file and verify it.
     *
     * @return {@code true} if the manifest was verified,
     *         {@code false} if the server has no manifest file at this URL
     */
    boolean preDownloadManifest() throws IOException, InvalidSignatureException
    {
        try
        {
            // A FileNotFoundException ends the method with false. Other IO or URI errors post an
            // offline event and delete any earlier temporary manifest, so verification below
            // fails with an IOException.
            aManifestService.downloadManifestFile(new URI(aUpdateApplicationManifestURL).toURL(), aTmpServerUpdateApplicationFile.toPath(), -1);
            postEvent(ConnectionEventBuilder.createOnlineEvent());
        }
        catch (FileNotFoundException vFileNotFoundException)
        {
            aLogger.debug("There's no manifest file at the given URL: " + aUpdateApplicationManifestURL,
                vFileNotFoundException);
            return false;
        }
        catch (IOException | URISyntaxException vIOException)
        {
            aLogger.debug("Exception when trying to download manifest, going offline", vIOException);
            postEvent(ConnectionEventBuilder.createOfflineEvent(OfflineEvent.Cause.Connection_Lost));
            deleteTmpManifest();
        }
        // A bad signature is reported by InvalidSignatureException to the caller, not by a false
        // return.
        aUpdateApplicationProtocolService.verifyManifest(aTmpServerUpdateApplicationFile, aPublicKeyPaths,
            aManifestService);
        return true;
    }

    /**
     * Compares the installed manifest with the temporary server manifest, downloads the
     * updated files and posts events on communication status.
     *
     * @param pUpdateJobMessage for the JobMonitor task name
     * @return true if there were updates to be installed
     * @throws IOException if a connection or read exception occurs
     */
    boolean getUpdates(String pUpdateJobMessage) throws IOException
    {
        // A failure to create the folder is only logged. Opening paths.tmp inside it will then
        // throw, which lands in the catch below.
        if ((!aDownloadFolder.exists()) && (!aDownloadFolder.mkdirs()))
        {
            aLogger.info("Failed to create download folder: " + aDownloadFolder.getAbsolutePath());
        }

        aLogger.debug("Checking for application updates using Application update...");
        try
        {
            // Compare the installed and the server manifest to get the changed entries.
            List<UpdateFileAction> vUpdateActions = aUpdateApplicationProtocolService.calculateUpdateActions(aInstalledUpdateApplicationFile, aTmpServerUpdateApplicationFile, aManifestService);
            // Filtering runs before the size and file counts are computed, so progress and the
            // logged counts exclude the dropped dmg files.
            vUpdateActions = filterNonMatchingArchDmg(vUpdateActions);

            // With nothing to do, the temporary manifest is removed and no online event is posted.
            if (vUpdateActions.isEmpty())
            {
                aLogger.bindToAllSessions();
                aLogger.info("No updated files found.");
                deleteTmpManifest();
                aLogger.removeSessionBindings();
                return false;
            }

            initializeProgress(aUpdateApplicationProtocolService.getDownloadSize(vUpdateActions), pUpdateJobMessage);
            long vDownloadedFiles = aUpdateApplicationProtocolService.getDownloadFiles(vUpdateActions);
            long vDeletedFiles = aUpdateApplicationProtocolService.getDeletedFiles(vUpdateActions);
            aLogger.bindToAllSessions();
            if (vDownloadedFiles > 0)
            {
                aLogger.info(vDownloadedFiles + " files will be downloaded.");
            }
            if (vDeletedFiles > 0)
            {
                aLogger.info(vDeletedFiles + " files will be deleted, if they exist.");
            }
            aLogger.removeSessionBindings();

            // download the new files
            downloadUpdateFiles(aUpdateApplicationProtocolService, vUpdateActions);
        } catch (IOException vIOException) {
            postEvent(ConnectionEventBuilder.createOfflineEvent(OfflineEvent.Cause.Connection_Lost));
            deleteTmpManifest();
            throw vIOException;
        }
        postEvent(ConnectionEventBuilder.createOnlineEvent());
        return true;
    }

    /**
     * If any .dmg file with native arch suffix exists, remove .dmg files for the other archs
     * to avoid downloading useless files.
     * Otherwise, return the list untouched.
     */
    private List<UpdateFileAction> filterNonMatchingArchDmg(List<UpdateFileAction> pActions)
    {
        String vCurrentSuffix = MacOsArchDetector.getDmgArchSuffix();
        String vOtherSuffix = vCurrentSuffix.equals(MacOsArchDetector.DMG_ARCH_SUFFIX_AARCH64)
            ? MacOsArchDetector.DMG_ARCH_SUFFIX_X86_64
            : MacOsArchDetector.DMG_ARCH_SUFFIX_AARCH64;

        // The match is against the relative install path, not the download URL.
        boolean vHasMatchingArchDmg = pActions.stream().anyMatch(pAction ->
            pAction.getApplicationFile().getRelativeInstallPath().matches(".*-" + vCurrentSuffix + "\\.dmg$"));

        if (!vHasMatchingArchDmg)
        {
            return pActions;
        }

        // Builds a new list; the caller's list is left unchanged.
        return pActions.stream()
            .filter(pAction -> {
                String vPath = pAction.getApplicationFile().getRelativeInstallPath();
                return !vPath.matches(".*-" + vOtherSuffix + "\\.dmg$");
            })
            .collect(Collectors.toList());
    }

    private void deleteTmpManifest()
    {
        if (!aTmpServerUpdateApplicationFile.delete())
        {
            aLogger.debug("Could not delete temporary Update application file: " + aTmpServerUpdateApplicationFile.toPath().normalize());
        }
    }

    /**
     * Builds one paths.tmp line with five '='-separated fields in this order: installation name,
     * download name, "update" or "delete", folder path, absolute install path.
     */
    private static String getUpdateLine(String pRelativeFolderPath, String pInstallationPath, String pInstallationFilename,
        String pDownloadFilename, boolean pIsUpdate)
    {
        StringBuilder vUpdateLine = new StringBuilder();
        vUpdateLine.append(pInstallationFilename);
        vUpdateLine.append("=");
        vUpdateLine.append(pDownloadFilename);
        vUpdateLine.append("=");
        if (pIsUpdate)
        {
            vUpdateLine.append("update");
        }
        else
        {
            vUpdateLine.append("delete");
        }
        vUpdateLine.append("=");
        vUpdateLine.append(pRelativeFolderPath);
        vUpdateLine.append("=");
        vUpdateLine.append(pInstallationPath);
        return vUpdateLine.toString();
    }

    /**
     * Helper method to download the update information.
     *
     * @param pUpdatedFileActions   the entries for the setup files on the server platform
     * @throws IOException if a connection or read exception occurs
     */
    private void downloadUpdateFiles(UpdateApplicationProtocolService pUAService, List<UpdateFileAction> pUpdatedFileActions) throws IOException
    {
        // paths.tmp is recreated on every call and closed even if a download fails. After a
        // failure it holds only the lines written before it.
        try(FileOutputStream vFOS = new FileOutputStream(new File(aDownloadFolder, PATH_FILE_NAME)))
        {
            performFileAction(pUAService, pUpdatedFileActions, vFOS);
        }
    }

    private void performFileAction(UpdateApplicationProtocolService pUAService, List<UpdateFileAction> pUpdatedFileActions, FileOutputStream pFOS) throws IOException
    {
        // Lines are written in list order, each one only after that action's download has
        // finished.
        for (UpdateFileAction vAction : pUpdatedFileActions)
        {
            String vInstallationProperty = "";
            String vInstallationFilename = pUAService.getFilename(vAction.getApplicationFile().getRelativeInstallPath());
            String vDownloadFilename = pUAService.getFilename(vAction.getApplicationFile().getRelativeDownloadUrl());
            // A delete action downloads nothing; its line only records which file to remove.
            if (vAction.getFileAction().equals(UpdateFileAction.FileAction.DELETE_FILE))
            {
                vInstallationProperty = getUpdateLine(pUAService.getFilepath(vAction.getApplicationFile()), getAbsoluteInstallFilePath(pUAService, vAction), vInstallationFilename, vDownloadFilename, false);
            }
            else
            {
                // The local file takes its name from the last segment of the download URL and sits
                // directly in the download folder.
                File vLocalFile = new File(aDownloadFolder.getAbsolutePath(), vDownloadFilename);

                aManifestService.downloadFile(aFileDownloaderFactory, vInstallationFilename, pUAService.getFullUrl(aBaseDownloadUrl, vAction.getApplicationFile().getRelativeDownloadUrl()),
                        vAction.getApplicationFile().getSizeInBytes(), vLocalFile,
                        vAction.getApplicationFile().getMd5Checksum(), vAction.getApplicationFile().getSha256Signature(), aPublicKeyPaths,
                        aProgressMonitor);
                aLogger.info("File '" + vDownloadFilename + "' was downloaded.");
                vInstallationProperty = getUpdateLine(pUAService.getFilepath(vAction.getApplicationFile()), getAbsoluteInstallFilePath(pUAService, vAction), vInstallationFilename, vDownloadFilename, true);
                // Runs after the line is built, so the line keeps the download name even when the
                // file is renamed here.
                checkUpdateExecutableMove(vInstallationFilename, vLocalFile);
            }

            aLogger.debug("Installation property: " + vInstallationProperty);
            // Each line is encoded as ISO-8859-1 and ends with "\n" on every platform.
            pFOS.write(ByteUtils.stringToBytes(vInstallationProperty +"\n", -1, StandardCharset.ISO_8859_1_CHARSET, false));
        }
    }

    /**
     * Only these three installation names are renamed to their installation name inside the
     * download folder. Every other file keeps its download name.
     */
    private void checkUpdateExecutableMove(String pInstallationFilename, File pLocalFile) throws IOException
    {
        if ("Update-x64.exe".equals(pInstallationFilename))
        {
            aLogger.debug("Updating Update-x64.exe");
            Files.move(pLocalFile.toPath(), Paths.get(aDownloadFolder.getAbsolutePath(), "Update-x64.exe"), StandardCopyOption.REPLACE_EXISTING);
        }
        else if ("Update".equals(pInstallationFilename))
        {
            // Permissions are read before the move. They are then reapplied by path to the moved
            // file, with execute bits added when any are missing.
            Set<PosixFilePermission> vPermissions = Files.getPosixFilePermissions(pLocalFile.toPath(), LinkOption.NOFOLLOW_LINKS);
            aLogger.debug("File permissions for " + pLocalFile.getName() + "are: " + vPermissions.toString());
            aLogger.debug("Updating Update");
            Files.move(pLocalFile.toPath(), Paths.get(aDownloadFolder.getAbsolutePath(), "Update"), StandardCopyOption.REPLACE_EXISTING);
            if (addExecutePermissionIfNeeded(vPermissions))
            {
                Files.setPosixFilePermissions(Paths.get(aDownloadFolder.getAbsolutePath() + File.separator + "Update"), vPermissions);
                aLogger.debug("Execute permissions added for Update");
            }
        }
        else if ("update-swift.zip".equals(pInstallationFilename))
        {
            aLogger.debug("Updating update-swift.zip");
            Files.move(pLocalFile.toPath(), Paths.get(aDownloadFolder.getAbsolutePath(), "update-swift.zip"), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Mutates the given set and returns true only when bits were added. Example: rw-r--r-- becomes
     * rwxr-xr-x. A set already holding all three execute bits returns false and stays as it is.
     */
    private boolean addExecutePermissionIfNeeded(Set<PosixFilePermission> pPermissions)
    {
        List<PosixFilePermission> vExecutePermissions = Arrays.asList(PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_EXECUTE);
        if (!pPermissions.containsAll(vExecutePermissions))
        {
            return pPermissions.addAll(vExecutePermissions);
        }
        return false;
    }

    private String getAbsoluteInstallFilePath(UpdateApplicationProtocolService pUAService, UpdateFileAction pUpdateFileAction)
    {
        // Files flagged for the standard user area resolve against that folder; all others resolve
        // against the application root. Normalizing collapses "." and ".." segments.
        File vInstallFolder = pUpdateFileAction.getApplicationFile().isApplytoStandardUserArea()?aStandardUserAccessFolder:aApplicationRootFolder;
        String vRelativeFilePath = pUAService.getFilepath(pUpdateFileAction.getApplicationFile());
        return Paths.get(vInstallFolder.getPath(), vRelativeFilePath).normalize().toString();
    }

    private void initializeProgress(long pSize, String pUpdateJobMessage)
    {
        aLogger.debug("The total size of the update is: " + pSize);
        int vWorkUnits = BytesToProgress.bytesToWorkUnits(pSize);
        aProgressMonitor.beginTask(pUpdateJobMessage, vWorkUnits, false);
    }

    /**
     *
     * @param pEvent {@link AbstractEvent} event to be posted
     */
    private void postEvent(AbstractEvent pEvent)
    {
        // The service is looked up on every post. When none is found the event is dropped without
        // any log.
        EventService vEventService = getEventService();
        if (vEventService != null)
        {
            if (pEvent instanceof AbstractConnectionEvents)
            {
                AbstractConnectionEvents vEvent = (AbstractConnectionEvents) pEvent;
                aLogger.info("Sending " + vEvent.getLabel() + " Event");
            }
            vEventService.postEvent(pEvent);
        }
    }

    /**
     *
     * @return {@link EventService} if available
     */
    private EventService getEventService()
    {
        return LookupServices.getServiceFromBundle(getClass(), EventService.class);
    }

    /**
     * Sets attribute aTmpServerUpdateApplicationFile of this class.
     *
     * @param pFile New temporary update application file.
     */
    public void setTmpServerUpdateApplicationFile(File pFile)
    {
        // Later calls to preDownloadManifest and getUpdates read, verify and delete this new file
        // instead of the one given to the constructor.
        aTmpServerUpdateApplicationFile = pFile;
    }
}
