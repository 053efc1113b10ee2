/*
 * Manages downloading, checking and launching application installer updates for the desktop
 * configuration, and removes stale installer files from a download folder. At startup,
 * initBackgroundUpdatesInstall sets the folder, rebuilds the current UpdatesItem from a newer
 * installer file found there, optionally launches it, then deletes files that cannot be installed.
 * At run time a download starts from a URL that carries its version in parentheses. Progress
 * arrives through addUpdateStatus, is kept as shared state, is pushed to clients as notifications,
 * and is turned into a localized model by getDownloadedUpdates. Installing checks that the file is
 * complete and that license support covers the new build's timestamp, runs the platform installer
 * and then stops the JVM.
 */
package com.garlania.service.services.updates;

import com.garlania.OSUtils;
import com.garlania.OperatingSystem;
import com.garlania.data.DateUtils;
import com.garlania.data.auth.User;
import com.garlania.data.auth.UserGroup;
import com.garlania.data.resource.Messages;
import com.garlania.data.util.Pair;
import com.garlania.data.util.StringUtilities;
import com.garlania.licensing.LHelper;
import com.garlania.licensing.LicenseContext;
import com.garlania.licensing.exception.LicenseSupportExpiredException;
import com.garlania.service.api.installer.ApiInstallerInstallResponse;
import com.garlania.service.api.installer.ApiInstallerModel;
import com.garlania.service.api.license.ApiLicenseServerSettings;
import com.garlania.service.api.process.ApiProcess;
import com.garlania.service.api.process.ApiProcessState;
import com.garlania.service.api.process.ApiProcessType;
import com.garlania.service.api.settings.ApiApplicationSettings;
import com.garlania.service.api.table.ApiUserSettings;
import com.garlania.service.business.PlatformConfiguration;
import com.garlania.service.business.UserManager;
import com.garlania.service.business.processes.AWaitingStatusProcessStorage;
import com.garlania.service.business.processes.IAdministrationProcesses;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.repository.EmbeddedDatabaseShutdownService;
import com.garlania.service.services.ApplicationSettingsService;
import com.garlania.service.services.UserSettingsService;
import com.garlania.service.services.license.LicenseService;
import com.garlania.service.services.notifications.NotificationService;
import com.anylogic.internal.application.licenseserver.LSInfo;

import java.io.File;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class UpdateService extends AWaitingStatusProcessStorage implements IAdministrationProcesses {

    /**
     * Username under which the desktop user settings, the update-on-startup flag and the
     * license-checking user are stored and looked up.
     */
    final private String DESKTOP_VERSION_USERNAME = "desktop";

    /**
     * Folder that holds downloaded installers. It must be set before any scan, cleanup or startup
     * install, because those list its files through requireNonNull and fail when it is not a
     * readable directory.
     */
    @Getter
    @Setter
    private String downloadFilePath;
    final private PlatformConfiguration platformConfiguration;
    /**
     * Last status and whole-percent progress. It stays null until the first addUpdateStatus call,
     * and several readers treat null as nothing to report.
     */
    private Pair<UpdatesItemStatus, Integer> updateStatusAndProgress = null;
    final private NotificationService notificationService;
    /**
     * The current download or downloaded installer. It is replaced by new downloads and by startup
     * scans, and set to null on cancel or reset.
     */
    private UpdatesItem updatesItem;
    final private BuildProperties buildProperties;
    final private UserSettingsService userSettingsService;
    final private ApplicationSettingsService applicationSettingsService;
    final private IAlxMessageSource messageSource;
    final private UserManager userManager;
    /**
     * Deferral flag that is only copied into the installer model for clients; changing it sends an
     * installer notification.
     */
    private boolean deffered;
    final private LicenseService licenseService;
    /**
     * Resolved through an ObjectProvider, so the database close is skipped when no such bean is
     * available.
     */
    final private ObjectProvider<EmbeddedDatabaseShutdownService> embeddedDatabaseShutdownService;

    public UpdateService(PlatformConfiguration platformConfiguration, NotificationService notificationService,
                         BuildProperties buildProperties, UserSettingsService userSettingsService,
                         ApplicationSettingsService applicationSettingsService, IAlxMessageSource messageSource,
                         UserManager userManager, LicenseService licenseService,
                         ObjectProvider<EmbeddedDatabaseShutdownService> embeddedDatabaseShutdownService) {
        this.platformConfiguration = platformConfiguration;
        this.notificationService = notificationService;
        this.buildProperties = buildProperties;
        this.userSettingsService = userSettingsService;
        this.applicationSettingsService = applicationSettingsService;
        this.messageSource = messageSource;
        this.userManager = userManager;
        this.licenseService = licenseService;
        this.deffered = false;
        this.embeddedDatabaseShutdownService = embeddedDatabaseShutdownService;
    }

    /**
     * Order matters: the path must be set before the scan. Cleanup runs after the check, so a
     * newer installer stays in the folder unless the support check for the running version fails.
     */
    public void initBackgroundUpdatesInstall(String downloadFilePath) {
        setDownloadFilePath(downloadFilePath);
        checkDownloadedUpdatesAndInstall();
        cleanupDownloadedUpdates();
    }

    /**
     * Non-HTTP or unparsable URLs are ignored without any response. An item already in DOWNLOADING
     * state wins and the new request is dropped; an item in any other state is cancelled and
     * replaced.
     */
    public void updatesStartDownload(String url) {
        Pair<URL, String> verifiedUrl = verifyUrl(url);
        if (verifiedUrl == null) {
            return;
        }

        if (updatesItem != null) {
            if (updatesItem.getUpdatesItemStatus().equals(UpdatesItemStatus.DOWNLOADING)) {
                return;
            } else {
                updatesItem.downloadCancel();
                updatesItem = null;
            }
        }
        // The new item receives the verified URL and version pair, the download folder and this
        // service.
        updatesItem = new UpdatesItem(verifiedUrl, downloadFilePath, this);
    }

    /**
     * Tells the item to cancel and drops the reference; the stored status pair is not touched
     * here.
     */
    public void updatesCancelDownload() {
        if (updatesItem != null) {
            updatesItem.downloadCancel();
            updatesItem = null;
        }
    }

    /**
     * Same as cancelling, but the item is told to reset instead.
     */
    public void updatesResetDownload() {
        if (updatesItem != null) {
            updatesItem.downloadReset();
            updatesItem = null;
        }
    }

    /**
     * Only the desktop configuration stores the flag, which checkDownloadedUpdatesAndInstall reads
     * back on the next start. Other configurations get a failed response with a localized message,
     * and nothing changes.
     */
    public ApiInstallerInstallResponse setUpdateOnStartup(Locale locale) {
        if (platformConfiguration.isDesktop()) {
            userSettingsService.updateOnStartup(DESKTOP_VERSION_USERNAME, true);
            notificationService.sendInstallerNotificationMessage();
            return new ApiInstallerInstallResponse(true, true, "");
        }

        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        return new ApiInstallerInstallResponse(false, false,
                localizedMessages.getMessage(Messages.BackgroundUpdates_InvalidPlatformConfiguration));
    }

    public void resetUpdateOnStartup() {
        if (platformConfiguration.isDesktop()) {
            userSettingsService.updateOnStartup(DESKTOP_VERSION_USERNAME, false);
        }
    }

    /**
     * Any active process blocks the install; the response then keeps its second flag true and
     * carries a localized explanation. With no active processes it behaves like the forced
     * variant.
     */
    public ApiInstallerInstallResponse updatesStartInstall(List<ApiProcess> activeProcesses, Locale locale) {
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        if (!activeProcesses.isEmpty()) {
            return new ApiInstallerInstallResponse(false, true,
                    localizedMessages.getMessage(Messages.BackgroundUpdates_ActiveProcessesExists));
        }
        return updatesStartInstallForced(locale);
    }

    /**
     * Without a current item there is no file to run, so a failed response is returned. Otherwise
     * success is reported even if updatesDoInstall then rejects the file; that rejection shows
     * only through the item status.
     */
    public ApiInstallerInstallResponse updatesStartInstallForced(Locale locale) {
        if (updatesItem != null) {
            String fullFilePath = updatesItem.getFullFilePath();
            updatesDoInstall(fullFilePath);
            return new ApiInstallerInstallResponse(true, true, "");
        }
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        return new ApiInstallerInstallResponse(false, false,
                localizedMessages.getMessage(Messages.BackgroundUpdates_InstallerIsCorrupted));
    }

    /**
     * Runs three gates in order: the file must exist and not be a partial download, the license
     * must allow the build, and the system must be macOS or Windows. The first two gates mark the
     * current item ERROR or NOT_ALLOWED_SED, so getDownloadedUpdates can report them. On any other
     * system nothing is launched and nothing is marked.
     */
    public void updatesDoInstall(String fullInstallerFileName) {
        if (StringUtilities.isEmpty(fullInstallerFileName) || !isInstallerComplete(fullInstallerFileName)) {
            log.error("Can not launch the downloaded installer file: {}", fullInstallerFileName);
            if (updatesItem != null) {
                updatesItem.resetStatus(UpdatesItemStatus.ERROR);
            }
            return;
        }

        if (!isNewVersionEnableToInstall(fullInstallerFileName)) {
            log.error("The downloaded installer file {} cannot be run because the license check failed." +
                    " Need to renew maintenance and support to upgrade to new anyLogistix version.", fullInstallerFileName);
            if (updatesItem != null) {
                updatesItem.resetStatus(UpdatesItemStatus.NOT_ALLOWED_SED);
            }
            return;
        }

        boolean installerStarted = false;

        if (getOs().equalsIgnoreCase("macosx")) {
            installerStarted = updatesInstallMacOs(fullInstallerFileName);
        } else if (getOs().equalsIgnoreCase("win64")) {
            installerStarted = updatesInstallWin(fullInstallerFileName);
        }

        // The application is shut down only after an installer process has actually been started.
        if (installerStarted) {
            closeAlx();
        }
    }

    /**
     * Accepts http or https in any letter case. It splits on parentheses, so an address followed
     * by "(2.1)" yields the address and "2.1"; without parentheses the version is null.
     */
    private Pair<URL, String> verifyUrl(String fullUrl) {

        if (!fullUrl.toLowerCase().startsWith("http://") && !fullUrl.toLowerCase().startsWith("https://")) {
            return null;
        }

        List<String> splitUrl = List.of(fullUrl.split("[\\()]"));

        if (splitUrl.isEmpty())
            return null;

        String url = splitUrl.get(0);

        URL verifiedUrl;

        try {
            verifiedUrl = new URL(url);
        } catch (Exception e) {
            return null;
        }

        // getFile is the path plus any query, so a bare host or a lone "/" is rejected as naming
        // no file.
        if (verifiedUrl.getFile().length() < 2)
            return null;

        String version = splitUrl.size() < 2 ? null : splitUrl.get(1);

        return Pair.of(verifiedUrl, version);
    }

    /**
     * Returns UNKNOWN with an empty progress string outside desktop or before any status exists.
     * Otherwise null parts are replaced with UNKNOWN and "".
     */
    public Pair<UpdatesItemStatus, String> getUpdateDownloadedStatusAndProgress() {
        UpdatesItemStatus status = UpdatesItemStatus.UNKNOWN;
        String progress = "";

        if (platformConfiguration.isDesktop()) {
            Pair<UpdatesItemStatus, Integer> updateStatus = getUpdateStatus();
            if (updateStatus != null) {
                status = (updateStatus.getFirst() == null) ? UpdatesItemStatus.UNKNOWN : updateStatus.getFirst();
                progress = (updateStatus.getSecond() == null) ? "" : String.valueOf(updateStatus.getSecond());
            }
        }

        return Pair.of(status, progress);
    }

    /**
     * The float progress is truncated, so 42.9 becomes 42. The installer notification goes out on
     * every call, but the banner notification goes out only when the state differs from the
     * previous one; UNKNOWN is assumed before the first call.
     */
    public void addUpdateStatus(UpdatesItemStatus state, float progress) {
        UpdatesItemStatus oldState = updateStatusAndProgress != null ? updateStatusAndProgress.getFirst() : UpdatesItemStatus.UNKNOWN;
        updateStatusAndProgress = Pair.of(state, (int) progress);
        notificationService.sendInstallerNotificationMessage();
        if (!oldState.equals(state)) {
            notificationService.sendBannerNotificationMessage();
        }
    }

    public Pair<UpdatesItemStatus, Integer> getUpdateStatus() {
        return updateStatusAndProgress;
    }

    /**
     * Builds the form that verifyUrl splits apart: a URL and "2.1" give the URL followed by
     * "(2.1)". A null version gives "(null)".
     */
    public String modifyDownloadUrlWithVersion(String downloadUrl, String version) {
        return downloadUrl + "(" + version + ")";
    }

    /**
     * The macOS Installer application opens the package. exec returns as soon as the process
     * starts, so true means launched, not installed.
     */
    private boolean updatesInstallMacOs(String fullFilePath) {
        String[] cmd = {"/usr/bin/open", "-a", "Installer.app", fullFilePath};

        try {
            Runtime.getRuntime().exec(cmd);
            return true;
        } catch (Exception e) {
            log.error("Couldn't open downloaded file: " + fullFilePath, e);
            return false;
        }
    }

    /**
     * As on macOS, true only means the process was started.
     */
    private boolean updatesInstallWin(String fullFilePath) {
        // the empty quoted argument is the window title expected by "start"
        String[] cmd = {"cmd", "/c", "start", "\"\"", fullFilePath};

        try {
            Runtime.getRuntime().exec(cmd);
            return true;
        } catch (Exception e) {
            log.error("Couldn't open downloaded file: " + fullFilePath, e);
            return false;
        }
    }

    /**
     * Shuts down from a separate named thread after a one-second pause, so the call that triggered
     * the install can return its response first.
     */
    private void closeAlx() {
        Thread closeThread = new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; shutdown still goes ahead.
                Thread.currentThread().interrupt();
            }

            // On macOS the embedded database is closed explicitly before halting the JVM
            if (getOs().equalsIgnoreCase("macosx")) {
                closeEmbeddedDatabaseIfPresent();
                // halt runs no shutdown hooks, whereas System.exit on the other branch runs the
                // registered hooks.
                Runtime.getRuntime().halt(0);
            } else {
                System.exit(0);
            }
        }, "ALX-close-before-update");
        closeThread.start();
    }

    private void closeEmbeddedDatabaseIfPresent() {
        embeddedDatabaseShutdownService.ifAvailable(EmbeddedDatabaseShutdownService::close);
    }

    /**
     * Maps the detected system to the names compared in updatesDoInstall and closeAlx. Any other
     * system gives an empty string, which matches neither branch.
     */
    private String getOs() {
        if (OSUtils.getOS().equals(OperatingSystem.MACOSX)) {
            return "macosx";
        }
        if (OSUtils.getOS().equals(OperatingSystem.WINDOWS)) {
            return "win64";
        }
        if (OSUtils.getOS().equals(OperatingSystem.LINUX)) {
            return "linux64";
        }
        return "";
    }

    /**
     * The second part of the pair is the installer file name, not a bare version, so the install
     * path joins the folder and that name with "/". The startup flag is cleared before installing,
     * so a failed launch is not retried on the next start.
     */
    public void checkDownloadedUpdatesAndInstall() {
        boolean newVersionInstallable;
        String newVersion;
        Pair<Boolean, String> newVersionAndInstallable = isNewVersionInstallable(buildProperties.getVersion());
        newVersionInstallable = newVersionAndInstallable.getFirst();
        newVersion = newVersionAndInstallable.getSecond();
        if (newVersionInstallable) {
            updatesItem = new UpdatesItem(downloadFilePath, newVersion, this);
        }

        if (isUpdateOnStartUp() && newVersionInstallable) {
            resetUpdateOnStartup();
            updatesDoInstall(downloadFilePath + "/" + newVersion);
        }
    }

    /**
     * A missing settings record counts as false.
     */
    private boolean isUpdateOnStartUp() {
        boolean updateOnStartUp = false;
        ApiUserSettings settings = userSettingsService.getSettings(DESKTOP_VERSION_USERNAME);
        if (settings != null) {
            updateOnStartUp = settings.isUpdateOnStartup();
        }
        return updateOnStartUp;
    }

    /**
     * Scans regular files only and skips partial downloads whose names contain ".part_alx". It
     * returns the first file whose parenthesized version is newer than currentVersion; listFiles
     * guarantees no order, so when several files are newer, any of them may be chosen. Otherwise
     * it returns false and an empty name.
     */
    private Pair<Boolean, String> isNewVersionInstallable(String currentVersion) {
        File folder = new File(downloadFilePath);
        for (final File file : Objects.requireNonNull(folder.listFiles())) {
            if (file.isFile()) {
                String sourceFileName = file.getName();
                if (!sourceFileName.contains(".part_alx")) {
                    String newVersion = getInstallerVersionFromFile(sourceFileName);
                    if (!StringUtilities.isEmpty(newVersion) && compareVersions(currentVersion, newVersion) < 0) {
                        return Pair.of(true, sourceFileName);
                    }
                }
            }
        }
        return Pair.of(false, "");
    }

    /**
     * Splits on dots and hyphens and compares part by part. Runs of up to 18 digits are compared
     * as longs, which cannot overflow at that length, and anything else as strings. For example,
     * "1.10.2" against "1.9" compares 10 with 9 and returns a positive value; "1.9" against
     * "1.9.1" ties on the shared parts, and the shorter one is smaller.
     */
    private int compareVersions(String first, String second) {
        String[] firstParts = first.split("[.\\-]");
        String[] secondParts = second.split("[.\\-]");
        for (int i = 0; i < Math.min(firstParts.length, secondParts.length); i++) {
            int result = (firstParts[i].matches("\\d{1,18}") && secondParts[i].matches("\\d{1,18}"))
                    ? Long.compare(Long.parseLong(firstParts[i]), Long.parseLong(secondParts[i]))
                    : firstParts[i].compareTo(secondParts[i]);
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(firstParts.length, secondParts.length);
    }

    /**
     * For example, "setup(2.1-x).exe" gives "2.1-x". A name without both parentheses gives null,
     * which the scan treats as not installable.
     */
    private String getInstallerVersionFromFile(String sourceFileName) {
        // the version is the text between the last "(" and the last ")"
        int startIndex = sourceFileName.lastIndexOf("(");
        int lastIndex = sourceFileName.lastIndexOf(")");
        if (startIndex >= 0 && lastIndex >= 0) {
            return sourceFileName.substring(startIndex+1, lastIndex);
        }
        return null;
    }

    /**
     * Deletes everything in the folder when no newer installer exists or when the support check
     * fails for the running version; otherwise the files stay for the startup install.
     */
    private void cleanupDownloadedUpdates() {
        String currentVersion = buildProperties.getVersion();
        Pair<Boolean, String> newVersionAndInstallable = isNewVersionInstallable(currentVersion);
        boolean newVersionInstallable = isNewVersionEnableBySupportED(currentVersion);
        if (!newVersionAndInstallable.getFirst() || !newVersionInstallable) {
            cleanupUpdates(downloadFilePath);
        }
    }

    /**
     * Only a finished download older than the given version is discarded. The current item is then
     * reset and dropped as well.
     */
    public void forcedCleanupUpdatesIfNeeded(String version) {
        String downloadedUpdatesVersion = getDownloadedUpdatesVersion();
        if (!StringUtilities.isEmpty(downloadedUpdatesVersion) && compareVersions(downloadedUpdatesVersion, version) < 0) {
            cleanupUpdates(downloadFilePath);
            updatesResetDownload();
        }
    }

    /**
     * Deletes only regular files at the top level; subfolders stay. A false result from delete is
     * simply not counted, and exceptions are logged per file so the remaining files are still
     * tried.
     */
    public void cleanupUpdates(String downloadFilePath) {
        File folder = new File(downloadFilePath);
        File[] filesInDirectory = Objects.requireNonNull(folder.listFiles());
        int deletedFiles = 0;
        for (File file : filesInDirectory) {
            if (file.isFile()) {
                try {
                    if (file.delete()) {
                        deletedFiles++;
                    }
                } catch (Exception e) {
                    log.error("Can not delete file {} from {}. Cause: {}", file.getName(),
                            file.getAbsolutePath(), e.getMessage());
                }
            }
        }
        if (deletedFiles > 0) {
            log.info("Cleanup {} files from dir {}", deletedFiles, downloadFilePath);
        }
    }

    /**
     * getDownloadedUpdates is the only reader of the flag; clients learn of the change through the
     * notification.
     */
    public void setDeffered() {
        deffered = true;
        notificationService.sendInstallerNotificationMessage();
    }

    public void resetDeffered() {
        deffered = false;
        notificationService.sendInstallerNotificationMessage();
    }

    /**
     * Returns an empty list when there is no status yet, when the status is CANCELLED or UNKNOWN,
     * or when an install is already scheduled for the next start. Otherwise it returns exactly one
     * model.
     */
    public List<ApiInstallerModel> getDownloadedUpdates(Locale locale, String username) {
        List<ApiInstallerModel> apiInstallerModels = new ArrayList<>();
        if (getUpdateStatus() == null) {
            return apiInstallerModels;
        }

        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);

        Pair<UpdatesItemStatus, String> updatesItemStatus = getUpdateDownloadedStatusAndProgress();
        UpdatesItemStatus status = updatesItemStatus.getFirst();

        boolean updateOnStartup = isUpdateOnStartUp();

        if (status == null || status.equals(UpdatesItemStatus.CANCELLED) || status.equals(UpdatesItemStatus.UNKNOWN)
                || updateOnStartup) {
            return apiInstallerModels;
        }
        // Base model
        ApiInstallerModel apiInstallerModel = new ApiInstallerModel();
        apiInstallerModel.status = status.name();
        // The version comes from the item, and getMeanVersionId keeps only the part before the
        // first hyphen, so "2.1-x" is shown as "2.1".
        String version = updatesItem != null ? updatesItem.getUpdatesVersion() : "";
        apiInstallerModel.version = getMeanVersionId(version);
        apiInstallerModel.deferred = deffered;

        if (status.equals(UpdatesItemStatus.DOWNLOADING)) {
            apiInstallerModel.statusMessage = localizedMessages.getMessage(Messages.BackgroundUpdates_StatusDownloading, new Object[]{apiInstallerModel.version});
            // Progress was stored as an int and converted to a string, so parsing it back yields
            // the same whole percent.
            apiInstallerModel.progressPercent = Integer.parseInt(updatesItemStatus.getSecond());
        } else if (status.equals(UpdatesItemStatus.COMPLETE)) {
            apiInstallerModel.statusMessage = localizedMessages.getMessage(Messages.BackgroundUpdates_StatusComplete, new Object[]{apiInstallerModel.version});
            apiInstallerModel.progressPercent = 100;
        } else if (status.equals(UpdatesItemStatus.ERROR)) {
            apiInstallerModel.progressPercent = 0;
            String url = updatesItem != null ? updatesItem.getUrl() : "";
            // The URL is rebuilt with the version in parentheses, the same form that verifyUrl
            // accepts.
            apiInstallerModel.url = modifyDownloadUrlWithVersion(url, version);
            if (StringUtilities.isEmpty(apiInstallerModel.url)) {
                apiInstallerModel.retryable = false;
                apiInstallerModel.statusMessage = localizedMessages.getMessage(Messages.BackgroundUpdates_StatusErrorLaunch, new Object[]{apiInstallerModel.version});
            } else {
                apiInstallerModel.statusMessage = localizedMessages.getMessage(Messages.BackgroundUpdates_StatusErrorDownload, new Object[]{apiInstallerModel.version});
            }
        } else if (status.equals(UpdatesItemStatus.NOT_ALLOWED_SED)) {
            // A support-expired rejection is shown to clients as a non-retryable ERROR with its
            // own message.
            apiInstallerModel.status = UpdatesItemStatus.ERROR.name();
            apiInstallerModel.progressPercent = 0;
            apiInstallerModel.retryable = false;
            String url = updatesItem != null ? updatesItem.getUrl() : "";
            apiInstallerModel.url = modifyDownloadUrlWithVersion(url, version);
            apiInstallerModel.statusMessage = localizedMessages.getMessage(Messages.BackgroundUpdates_StatusErrorLaunchSupportHasExpired, new Object[]{apiInstallerModel.version});
        }
        apiInstallerModels.add(apiInstallerModel);
        return apiInstallerModels;
    }

    /**
     * Returns the text before the first hyphen only when a hyphen exists: "2.1-x" gives "2.1",
     * while "2.1" or an empty value gives "".
     */
    public String getMeanVersionId(String fullVersionId) {
        String meanVersionId = "";
        if (!StringUtilities.isEmpty(fullVersionId)) {
            String[] splitVersion = fullVersionId.split("-");
            if (splitVersion.length > 1) {
                meanVersionId = splitVersion[0];
            }
        }
        return meanVersionId;
    }

    /**
     * Returns empty unless the last status is COMPLETE and an item exists;
     * forcedCleanupUpdatesIfNeeded treats empty as nothing to clean.
     */
    public String getDownloadedUpdatesVersion() {
        Pair<UpdatesItemStatus, Integer> updateStatus = getUpdateStatus();
        if (updateStatus != null) {
            UpdatesItemStatus status = updateStatus.getFirst();
            if (status != null && status.equals(UpdatesItemStatus.COMPLETE)) {
                return updatesItem != null ? updatesItem.getUpdatesVersion() : "";
            }
        }
        return "";
    }

    /**
     * A missing file, or a name still marked ".part_alx", counts as incomplete.
     */
    private boolean isInstallerComplete(String filepath) {
        File file = new File(filepath);
        return file.exists() && !file.getName().contains(".part_alx");
    }

    /**
     * True while a download is running or has finished.
     */
    public boolean hideUpdatesBanner() {
        Pair<UpdatesItemStatus, Integer> updateStatus = getUpdateStatus();
        if (updateStatus != null) {
            UpdatesItemStatus status = updateStatus.getFirst();
            return status.equals(UpdatesItemStatus.DOWNLOADING) || status.equals(UpdatesItemStatus.COMPLETE);
        }
        return false;
    }

    /**
     * Downloads can be stopped at any step.
     */
    @Override
    public Boolean isEnableToStop(String step) {
        return true;
    }

    /**
     * Lists at most one process: the running installer download, under the desktop username, with
     * its progress in the step field and its creation time read as UTC.
     */
    @Override
    public List<ApiProcess> getProcesses() {
        List<ApiProcess> processes = new ArrayList<>();
        if (updatesItem != null && updatesItem.isDownloading()) {
            ApiProcess process = ApiProcess.builder()
                    .type(ApiProcessType.INSTALLER_DOWNLOADING)
                    .state(ApiProcessState.RUNNING)
                    .username(DESKTOP_VERSION_USERNAME)
                    .creationDateTime(DateUtils.LocalDateTimeToOffsetDateTime(updatesItem.getCreationDateTime(), ZoneOffset.UTC))
                    .step(String.valueOf(updatesItem.getProgress()))
                    .build();
            processes.add(process);
        }
        return processes;
    }

    /**
     * Takes the locale from the current request context instead of a parameter.
     */
    public ApiInstallerInstallResponse emptyRequestProcessing() {
        LocalizedMessages localizedMessages = new LocalizedMessages(LocaleContextHolder.getLocale(), messageSource);
        return new ApiInstallerInstallResponse(false, false,
                localizedMessages.getMessage(Messages.BackgroundUpdates_RequestIsEmpty));
    }

    /**
     * Checks the running version against the desktop user's license; outside desktop the result is
     * always true.
     */
    public boolean isNewVersionEnableBySupportED(String version) {
        if (platformConfiguration.isDesktop()) {
            User user = userManager.findByUsername(DESKTOP_VERSION_USERNAME);
            return isNewVersionAndSupportDateCorrect(user, version);
        }
        return true;
    }

    /**
     * Uses the parenthesized part of the installer file name as the version that carries the build
     * timestamp.
     */
    public boolean isNewVersionEnableToInstall(String fullInstallerFileName) {
        if (platformConfiguration.isDesktop()) {
            User user = userManager.findByUsername(DESKTOP_VERSION_USERNAME);
            String buildTimeMills = getInstallerVersionFromFile(fullInstallerFileName);
            return isNewVersionAndSupportDateCorrect(user, buildTimeMills);
        }
        return true;
    }

    /**
     * Starts as passed and fails only on explicit evidence. Server admins are checked against the
     * configured license server: support ending before the build time, or any error from the
     * lookup, fails the check. Other users with license info are checked by LicenseService against
     * the build time; only LicenseSupportExpiredException fails, and other errors are logged while
     * the result stays passed. A null user or missing license settings passes.
     */
    public boolean isNewVersionAndSupportDateCorrect(User user, String version) {
        boolean passed = true;
        long buildTimeMills = getNewVersionBuildTimeMillis(version);

        if (user != null) {
            if (UserGroup.ServerAdmin == user.getGroup()) {
                ApiApplicationSettings settings = applicationSettingsService.getSettings();
                ApiLicenseServerSettings licenseSettings = settings.getLicense();
                if (null != licenseSettings) {
                    String server = licenseSettings.getServer();
                    Integer port = licenseSettings.getPort();
                    try {
                        LSInfo licenseServerInfo = LHelper.getLicenseServerInfo(LicenseContext.getInstance(), server, port);
                        long supportExpDateMills = licenseServerInfo.getSupExpDate().getTime();
                        if (supportExpDateMills < buildTimeMills) {
                            log.warn("Support date {} is not valid for new version {}", licenseServerInfo.getSupExpDate(), version);
                            passed = false;
                        }
                    } catch (Exception e) {
                        log.error("Check license failed: {}. {}", e.getLocalizedMessage(), e.toString());
                        passed = false;
                    }
                }
            } else if (user.getLicenseInfo() != null) {
                try {
                    licenseService.verifyLicenseKey(user.getLicenseInfo(), buildTimeMills);
                } catch (LicenseSupportExpiredException expiredException) {
                    log.warn("Check license failed: {}.", expiredException.getLocalizedMessage());
                    passed = false;
                } catch (Exception e) {
                    log.error("Check license failed: {}. {}", e.getLocalizedMessage(), e.toString());
                }
            }
        }
        return passed;
    }

    /**
     * Takes the hyphen-separated part after the first hyphen as a UTC timestamp in yyyyMMddHHmm
     * form and converts it to epoch milliseconds. Unparsable text gives 0, so the server-admin
     * comparison then passes for any non-negative expiry time.
     */
    private long getNewVersionBuildTimeMillis(String version) {
        String dateTimeString = version.split("-")[1];

        // Create a DateTimeFormatter for the given format
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
        try {
            LocalDateTime dateTime = LocalDateTime.parse(dateTimeString, formatter);
            return dateTime.toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException dateTimeParseException) {
            log.warn("Wrong date/time format: {}", dateTimeParseException.getLocalizedMessage());
            return 0L;
        }
    }
}
