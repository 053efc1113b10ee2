/*
 * Runs scenario exports to Excel workbooks or external databases, either directly on the caller's
 * thread or as background jobs on a fixed thread pool keyed by a generated job id. An async
 * request takes an id from the in-memory result repository while holding the lock, submits a task
 * and returns the id at once. The task records job details, sends notifications, runs an export
 * manager and stores the result under that id. Callers then poll the future map for the finished
 * result, write it to a file, list running jobs, or cancel a job. Cancelling interrupts the job's
 * worker thread, so the export sees itself cancelled through isCancelledFunction.
 */
package com.garlania.service.services;

import com.garlania.data.DateUtils;
import com.garlania.data.custom_type.DBConnectionProperties;
import com.garlania.data.external_table.DBType;
import com.garlania.data.import_export.AImportExportResult;
import com.garlania.data.import_export.ExportResult;
import com.garlania.data.import_export.ImportExportResultStatus;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.api.import_export.ApiExportResponse;
import com.garlania.service.api.import_export.ApiImportResult;
import com.garlania.service.api.process.ApiProcess;
import com.garlania.service.api.process.ApiProcessState;
import com.garlania.service.api.process.ApiProcessType;
import com.garlania.service.api.scenario.ApiImportingExportingStatus;
import com.garlania.service.api.scenario.ApiScenarioBasicResponse;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.ImportExportResultsDetailsDTO;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.business.InitialStateManager;
import com.garlania.service.business.import_export.AExportSettings;
import com.garlania.service.business.import_export.ExportDatabaseSettings;
import com.garlania.service.business.import_export.ExportExcelSettings;
import com.garlania.service.business.import_export.ExportResultImMemoryStorage;
import com.garlania.service.business.import_export.database.ExportDatabaseManager;
import com.garlania.service.business.import_export.excel.ExcelUtil;
import com.garlania.service.business.import_export.excel.ExportExcelManager;
import com.garlania.service.business.processes.AWaitingStatusProcessStorage;
import com.garlania.service.business.processes.IAdministrationProcesses;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.project_units.ProjectUnitsConversionManager;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.repository.importexport.IExportResultRepository;
import com.garlania.service.services.notifications.NotificationService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Three pieces of job state share the same id: the future map, the details map and the result
 * repository. The lock guards id generation and submission against cancellation, while the details
 * map is written by the worker task itself.
 */
@Service
@Slf4j
public class ExportScenarioService extends AWaitingStatusProcessStorage implements IAdministrationProcesses {

    /**
     * Boxed copy of the property flag; while it is false, isExportExecutorServiceBusy always
     * answers false.
     */
    private final Boolean disableMultithreadedExportToExcel;

    private final ScenarioManager scenarioManager;
    private final PersistableManager persistableManager;
    private final TableManager tableManager;
    private final CustomTypeManager customTypeManager;
    private final InitialStateManager initialStateManager;
    private final ExperimentManager experimentManager;
    private final ProjectUnitManager projectUnitManager;
    private final ProjectUnitsConversionManager projectUnitsConversionManager;
    private final IAlxMessageSource messageSource;
    private final NotificationService notificationService;

    /**
     * Returns the live field rather than a copy, so entries may appear or vanish while a caller
     * iterates it.
     */
    public ConcurrentHashMap<Long, Future<ExportResult>> getAsyncExportResult() {
        return asyncExportResult;
    }

    /**
     * One future per job id. Entries are added at submission and removed only when a job is
     * terminated or a finished job's id is handed out again, so completed results stay readable
     * here.
     */
    private final ConcurrentHashMap<Long, Future<ExportResult>> asyncExportResult = new ConcurrentHashMap<>();

    /**
     * Returns the raw future, finished or not, or null for an unknown id.
     */
    public Future<ExportResult> getAsyncExportProcessById(long jobId) {
        return asyncExportResult.getOrDefault(jobId, null);
    }

    /**
     * Never blocks: it answers null both for an unknown id and for a job still running, and calls
     * get() only once isDone() is true. A failure inside the task arrives as ExecutionException,
     * and its cause's message is rethrown as UnimplementedException.
     */
    public ExportResult getAsyncExportResultById(Long jobId) {
        Future<ExportResult> result = asyncExportResult.get(jobId);

        if (result != null && result.isDone()) {
            try {
                return result.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that get() cleared before rethrowing, so callers
                // further up can still see it.
                Thread.currentThread().interrupt();
                throw new ManagerException.UnimplementedException(e.getMessage());
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                throw new ManagerException.UnimplementedException(cause != null ? cause.getMessage() : e.getMessage() );
            }
        }

        return null;
    }

    /**
     * Writes a successful job's bytes under exportPath. A missing, unfinished or non-successful
     * job raises ElementNotFoundException, and so does an empty byte array.
     */
    public void saveExportResultToFile(long jobId, String exportPath, String fileName) throws IOException {
        ExportResult exportResult = getAsyncExportResultById(jobId);
        if (null != exportResult && ImportExportResultStatus.SUCCESS == exportResult.getStatus()) {
            byte[] bytes = exportResult.getByteArray();
            if (0 == bytes.length) {
                throw new ManagerException.ElementNotFoundException(
                        "Export result is empty for jobId '" + jobId + "'");
            } else {
                Path exportDir = Paths.get(exportPath);
                // The folder is created before the name is checked, so a rejected name still
                // leaves the folder in place.
                Files.createDirectories(exportDir);
                String fileNameWithExt = ExcelUtil.addExtensionIfNeeded(fileName);
                // Both paths are normalized before the containment check. With baseDir /app/out, a
                // name like ../x.xlsx resolves to /app/x.xlsx, fails startsWith and is rejected; a
                // name that normalizes to the folder itself is rejected too.
                Path baseDir = exportDir.toAbsolutePath().normalize();
                Path targetPath = baseDir.resolve(fileNameWithExt).normalize();
                if (!targetPath.startsWith(baseDir) || targetPath.equals(baseDir)) {
                    throw new IllegalArgumentException(
                            "File name '" + fileName + "' resolves outside of the export folder");
                }
                // With no open options, Files.write creates the file or truncates an existing one
                // of the same name; the notification then reports the absolute target path.
                Files.write(targetPath, bytes);

                this.notificationService.sendFileDownloadedNotificationMessage("SCENARIO", fileNameWithExt,
                        targetPath.toString());
            }
        } else {
            throw new ManagerException.ElementNotFoundException(
                    "Export result not found or not ready for jobId '" + jobId + "'");
        }
    }

    /**
     * Per-job metadata (user, name, project, scenario, status) read by notifications and process
     * listings; this class never removes entries.
     */
    private final ConcurrentHashMap<Long, ImportExportResultsDetailsDTO> asyncExportResultDetails = new ConcurrentHashMap<>();

    /**
     * putIfAbsent keeps the first details registered for an id, so a second call with the same id
     * changes nothing.
     */
    public void appendExportResultDetails(long jobId, ImportExportResultsDetailsDTO exportResultsDetails) {
        this.asyncExportResultDetails.putIfAbsent(jobId, exportResultsDetails);
    }

    /**
     * Mutates the stored DTO in place; an unknown id is silently ignored.
     */
    public void updateExportResultDetailsStatusById(long jobId, ApiImportingExportingStatus status) {
        ImportExportResultsDetailsDTO importResults = this.getExportResultDetailsByIdOrNull(jobId);

        if (importResults != null) {
            importResults.setImportingExportingStatus(status);
        }
    }

    public ImportExportResultsDetailsDTO getExportResultDetailsByIdOrNull(long jobId) {
        return this.asyncExportResultDetails.getOrDefault(jobId, null);
    }

    /**
     * Fixed-size pool sized by alx.validation.thread-pool-size; jobs beyond that count wait in the
     * pool's queue until a thread frees up.
     */
    private final ExecutorService exportExecutorService;
    private final BusinessConfiguration businessConfiguration;

    /**
     * Held while an id is drawn and its task submitted, and while a job is cancelled, so
     * termination sees either no future or a fully registered one.
     */
    private final ReentrantLock locker;

    /**
     * No-op sink for progress messages from the export managers.
     */
    private final Consumer<String> messageUpdater = (String s) -> {
    };
    /**
     * Reads the current thread's interrupt flag. Future.cancel(true) interrupts the pool thread
     * running the job, so a terminated export sees true here when the manager polls it.
     */
    protected final BooleanSupplier  isCancelledFunction = () -> Thread.currentThread().isInterrupted();
    /**
     * Answers true to every confirmation prompt, so background exports never wait on a user reply.
     */
    private final BiFunction<String, String, Boolean> notificationConfirmationFunction = (String mainMessage, String scrollMessage) -> true;
    /**
     * In-memory store that both issues job ids and holds finished results for getResult.
     */
    private final IExportResultRepository exportResultRepository;

    /**
     * The result repository is built here rather than injected, so ids and stored results live
     * only as long as this bean. The disable flag has a false default when the property is absent.
     */
    public ExportScenarioService(ScenarioManager scenarioManager, PersistableManager persistableManager, TableManager tableManager, CustomTypeManager customTypeManager, InitialStateManager initialStateManager, ExperimentManager experimentManager, ProjectUnitManager projectUnitManager, ProjectUnitsConversionManager projectUnitsConversionManager, IAlxMessageSource messageSource, NotificationService notificationService,
                                 @Value("${alx.validation.thread-pool-size}") int numberOfThreads, @Value("${alx.export.disableMultithreadedExportToExcel: false}") boolean disableMultithreadedExportToExcel,
                                 BusinessConfiguration businessConfiguration) {
        this.scenarioManager = scenarioManager;
        this.persistableManager = persistableManager;
        this.tableManager = tableManager;
        this.customTypeManager = customTypeManager;
        this.initialStateManager = initialStateManager;
        this.experimentManager = experimentManager;
        this.projectUnitManager = projectUnitManager;
        this.projectUnitsConversionManager = projectUnitsConversionManager;
        this.messageSource = messageSource;
        this.notificationService = notificationService;
        this.exportExecutorService = Executors.newFixedThreadPool(numberOfThreads);
        this.businessConfiguration = businessConfiguration;
        this.locker = new ReentrantLock();
        this.exportResultRepository = new ExportResultImMemoryStorage();
        this.disableMultithreadedExportToExcel  = disableMultithreadedExportToExcel;
    }

    /**
     * Reports busy only when multithreaded Excel export is disabled and at least one pool thread
     * is running a task. The cast holds because newFixedThreadPool returns a ThreadPoolExecutor,
     * whose active count is an approximate snapshot.
     */
    public boolean isExportExecutorServiceBusy()
    {
        if (this.disableMultithreadedExportToExcel) {
            return ((ThreadPoolExecutor) this.exportExecutorService).getActiveCount() > 0;
        }
        return false;
    }

    /**
     * Marks the job as waiting, then removes and interrupts its future while holding the lock; the
     * notification is sent after unlocking. An unknown id is still marked and still notified if
     * details exist. The details stay in their map, so the username is available here, but
     * getAsyncExportResultById answers null for this id afterwards.
     */
    public void terminateScenarioExportingThreadById(Long jobId, long projectId) {
        this.locker.lock();

        try {
            setWaitingStatus(jobId);

            Future<ExportResult> task = this.asyncExportResult.remove(jobId);
            if (task != null) {
                task.cancel(true);
            }
        } finally {
            this.locker.unlock();
        }

        // notify the user about the stopped job
        ImportExportResultsDetailsDTO exportResultDetails = this.getExportResultDetailsByIdOrNull(jobId);
        if (exportResultDetails != null) {
            this.notificationService.sendExportNotificationMessage(jobId, projectId, exportResultDetails.getUsername());
        }
    }

    /**
     * Synchronous variant: it runs on the caller's thread with no job id, details or
     * notifications, and returns the manager's result directly. Cancellation follows the caller
     * thread's interrupt flag.
     */
    @Transactional(readOnly = true)
    public ExportResult exportScenarioToExcel(long scenarioId, boolean exportExperiments, boolean exportExternalTables, boolean exportEmptyAndDefaultData, Locale locale) {

        ExportExcelManager exportExcelManager = new ExportExcelManager(this.persistableManager, this.tableManager, this.customTypeManager, this.initialStateManager, this.experimentManager, this.projectUnitManager, this.projectUnitsConversionManager, new LocalizedMessages(locale, this.messageSource));
        Scenario exportingScenario = scenarioManager.getScenario(scenarioId);

        AExportSettings exportSettings = new ExportExcelSettings(exportingScenario, exportExperiments, exportEmptyAndDefaultData, false, exportExternalTables);
        ExportResult exportResult = exportExcelManager.exportScenario(exportSettings, messageUpdater, isCancelledFunction, notificationConfirmationFunction, businessConfiguration);
        return exportResult;
    }

    /**
     * Returns the new job id before the export starts; that id is the caller's only handle for
     * polling, listing or terminating the job.
     */
    public ApiExportResponse exportScenarioToExcelInAsyncThread(long scenarioId, boolean exportExperiments, boolean exportExternalTables, boolean exportEmptyAndDefaultData, Locale locale, String fileName, long projectId, String username) {

        long jobId;

        this.locker.lock();

        // The id is drawn while the lock is held, so a concurrent termination cannot interleave
        // between taking an id and submitting its task.
        jobId = this.exportResultRepository.generateResultId();

        try {
            // If the id already maps to a finished future, that future is dropped so
            // computeIfAbsent below submits the new task. A still-running future under the same id
            // would be kept, and no new task submitted.
            Future<ExportResult> exportTask = this.asyncExportResult.get(jobId);
            if (exportTask != null) {
                if (exportTask.isDone()) {
                    asyncExportResult.remove(jobId);
                }
            }

            // computeIfAbsent submits only when no future is mapped, so the map holds at most one
            // task per id; the lambda hands every argument to the worker overload of
            // exportScenarioToExcel.
            this.asyncExportResult.computeIfAbsent(jobId, t -> this.exportExecutorService.submit(() -> exportScenarioToExcel(scenarioId, exportExperiments, exportExternalTables, exportEmptyAndDefaultData, locale, jobId, fileName, projectId, username)));
        } finally {
            this.locker.unlock();
        }

        return new ApiExportResponse(jobId);
    }

    /**
     * Same flow as the Excel variant, except the worker writes into the database described by
     * connectionProperties under exportingScenarioName.
     */
    public ApiExportResponse exportScenarioToDatabaseInAsyncThread(long scenarioId, String exportingScenarioName, DBConnectionProperties connectionProperties, boolean exportExperiments, boolean exportExternalTables, boolean exportEmptyAndDefaultData, Locale locale, long projectId, String username) {

        long jobId;

        this.locker.lock();

        jobId = this.exportResultRepository.generateResultId();

        try {
            Future<ExportResult> exportTask = this.asyncExportResult.get(jobId);
            if (exportTask != null) {
                if (exportTask.isDone()) {
                    asyncExportResult.remove(jobId);
                }
            }

            this.asyncExportResult.computeIfAbsent(jobId, t -> this.exportExecutorService.submit(() -> exportScenarioToDatabase(scenarioId, exportingScenarioName, connectionProperties, exportExperiments, exportExternalTables, exportEmptyAndDefaultData, locale, jobId, projectId, username)));
        } finally {
            this.locker.unlock();
        }

        return new ApiExportResponse(jobId);
    }

    /**
     * Worker body for an async Excel job, run on a pool thread. Details are registered with status
     * EXPORTING before the first notification, so listings and termination can find the job while
     * it runs. fileName serves as both the details' scenario name and the export's target scenario
     * name.
     */
    @Transactional(readOnly = true)
    public ExportResult exportScenarioToExcel(long scenarioId, boolean exportExperiments, boolean exportExternalTables,
                                              boolean exportEmptyAndDefaultData, Locale locale, long jobId, String fileName, long projectId, String username) {

        // append export result by job info
        this.appendExportResultDetails(jobId, new ImportExportResultsDetailsDTO(username, fileName, projectId, scenarioId, ApiImportingExportingStatus.EXPORTING));

        // send "exporting" notification
        this.notificationService.sendExportNotificationMessage(jobId, projectId, username);

        // A fresh ExportExcelManager and LocalizedMessages are built per job, using the request's
        // locale.
        ExportExcelManager exportExcelManager = new ExportExcelManager(this.persistableManager, this.tableManager, this.customTypeManager, this.initialStateManager, this.experimentManager, this.projectUnitManager, this.projectUnitsConversionManager, new LocalizedMessages(locale, this.messageSource));
        Scenario exportingScenario = scenarioManager.getScenario(scenarioId);

        AExportSettings exportSettings = new ExportExcelSettings(exportingScenario, exportExperiments, exportEmptyAndDefaultData, false, exportExternalTables);
        exportSettings.setTargetScenarioName(fileName);

        // If the manager throws, none of the steps below run: no result is saved, no status
        // changes, and the exception surfaces through getAsyncExportResultById.
        ExportResult exportResult = exportExcelManager.exportScenario(exportSettings, this.messageUpdater, this.isCancelledFunction, this.notificationConfirmationFunction, this.businessConfiguration);
        // Saved before any status change or notification, so by the time the user is told,
        // getResult can already read it.
        this.exportResultRepository.saveResult(jobId, exportResult);

        // Only success moves the details to READY. Cancelled and failed jobs keep status
        // EXPORTING, and both send the same results notification.
        if (exportResult.getStatus() == ImportExportResultStatus.SUCCESS) {
            // set ready status
            this.updateExportResultDetailsStatusById(jobId, ApiImportingExportingStatus.READY);
            // send success notification
            this.notificationService.sendExportFileReadyNotificationMessage(jobId, projectId, fileName, scenarioId, username);
        } else {
            if (exportResult.getStatus() == ImportExportResultStatus.CANCEL) {
                // send cancellation notification
                this.notificationService.sendExportResultsNotificationMessage(jobId, projectId, scenarioId, username);
            } else {
                // some error while export
                this.notificationService.sendExportResultsNotificationMessage(jobId, projectId, scenarioId, username);
            }
        }

        // Reached on success, cancellation and failure alike, but not when the manager throws.
        this.removeWaitingStatus(jobId);

        return exportResult;
    }

    /**
     * Synchronous database export on the caller's thread, with no job tracking or notifications.
     */
    @Transactional(readOnly = true)
    public ExportResult exportScenarioToDatabase(long scenarioId, String exportingScenarioName, DBConnectionProperties connectionProperties, boolean exportExperiments, boolean exportExternalTables, boolean exportEmptyAndDefaultData, Locale locale) {

        ExportDatabaseManager exportDatabaseManager = new ExportDatabaseManager(this.persistableManager, this.tableManager, this.customTypeManager, this.initialStateManager, this.experimentManager, this.projectUnitManager, this.projectUnitsConversionManager, new LocalizedMessages(locale, this.messageSource));
        Scenario exportingScenario = scenarioManager.getScenario(scenarioId);

        AExportSettings exportSettings = new ExportDatabaseSettings(exportingScenario, exportExperiments, exportEmptyAndDefaultData, false, exportExternalTables, exportingScenarioName, connectionProperties);
        // True only when the target is SQL Server; every other DBType gets false.
        exportSettings.setCubicSymbolReplaceNeeded(connectionProperties.getDbType() == DBType.sqlserver);

        ExportResult exportResult = exportDatabaseManager.exportScenario(exportSettings, this.messageUpdater, this.isCancelledFunction, this.notificationConfirmationFunction, this.businessConfiguration);
        return exportResult;
    }

    /**
     * Worker body for an async database job, following the Excel worker's order of register,
     * notify, export, save and notify. It never sets READY: the details keep status EXPORTING, and
     * success, cancellation and failure all send the same results notification.
     */
    @Transactional(readOnly = true)
    public ExportResult exportScenarioToDatabase(long scenarioId, String exportingScenarioName, DBConnectionProperties connectionProperties, boolean exportExperiments, boolean exportExternalTables, boolean exportEmptyAndDefaultData, Locale locale, long jobId, long projectId, String username) {

        // append export result by job
        this.appendExportResultDetails(jobId, new ImportExportResultsDetailsDTO(username, exportingScenarioName, projectId, scenarioId, ApiImportingExportingStatus.EXPORTING));

        // send "exporting" notification
        this.notificationService.sendExportNotificationMessage(jobId, projectId, username);

        ExportDatabaseManager exportDatabaseManager = new ExportDatabaseManager(this.persistableManager, this.tableManager, this.customTypeManager, this.initialStateManager, this.experimentManager, this.projectUnitManager, this.projectUnitsConversionManager, new LocalizedMessages(locale, this.messageSource));
        Scenario exportingScenario = scenarioManager.getScenario(scenarioId);

        AExportSettings exportSettings = new ExportDatabaseSettings(exportingScenario, exportExperiments, exportEmptyAndDefaultData, false, exportExternalTables, exportingScenarioName, connectionProperties);
        exportSettings.setCubicSymbolReplaceNeeded(connectionProperties.getDbType() == DBType.sqlserver);

        ExportResult exportResult = exportDatabaseManager.exportScenario(exportSettings, this.messageUpdater, this.isCancelledFunction, this.notificationConfirmationFunction, this.businessConfiguration);

        // Stored under the job id before notifying, so the result is readable when the
        // notification arrives.
        this.exportResultRepository.saveResult(jobId, exportResult);

        if (exportResult.getStatus() == ImportExportResultStatus.SUCCESS) {
            // send success notification
            this.notificationService.sendExportResultsNotificationMessage(jobId, projectId, scenarioId, username);
        } else {
            if (exportResult.getStatus() == ImportExportResultStatus.CANCEL) {
                // send cancellation notification
                this.notificationService.sendExportResultsNotificationMessage(jobId, projectId, scenarioId, username);
            } else {
                // some error while export
                this.notificationService.sendExportResultsNotificationMessage(jobId, projectId, scenarioId, username);
            }
        }

        this.removeWaitingStatus(jobId);

        return exportResult;
    }

    /**
     * Builds an Excel export from a Scenario object the caller already holds, skipping the lookup
     * by id. It runs on the caller's thread with no job tracking.
     */
    @Transactional(readOnly = true)
    public ExportResult createBytesFromScenario(Scenario scenario, boolean exportExperiments, boolean exportExternalTables,
                                                boolean exportEmptyAndDefaultData, Locale locale, String fileName, String username) {

        ExportExcelManager exportExcelManager = new ExportExcelManager(this.persistableManager, this.tableManager, this.customTypeManager, this.initialStateManager, this.experimentManager, this.projectUnitManager, this.projectUnitsConversionManager, new LocalizedMessages(locale, this.messageSource));

        AExportSettings exportSettings = new ExportExcelSettings(scenario, exportExperiments, exportEmptyAndDefaultData, false, exportExternalTables);
        exportSettings.setTargetScenarioName(fileName);

        return exportExcelManager.exportScenario(exportSettings, this.messageUpdater, this.isCancelledFunction, this.notificationConfirmationFunction, this.businessConfiguration);
    }

    /**
     * Spins on the wall clock without sleeping until the two readings differ by more than ms. For
     * example, with ms 100 it exits once 101 ms separate them. Math.abs makes a backward clock
     * jump end the wait too.
     */
    private void setPause(long ms) {
        long before = new java.sql.Timestamp(System.currentTimeMillis()).getTime();
        long now;
        do {
            now = new java.sql.Timestamp(System.currentTimeMillis()).getTime();
        }
        while (Math.abs(before - now) <= ms);
    }

    /**
     * Looks the result up in the in-memory repository and pairs it with an empty scenario
     * response.
     */
    public ApiImportResult getResult(long resultId) {
        AImportExportResult result = this.exportResultRepository.getResult(resultId);

        ApiScenarioBasicResponse apiScenarioBasicResponse = new ApiScenarioBasicResponse();

        return new ApiImportResult(resultId, result, apiScenarioBasicResponse);
    }

    /**
     * Lists every export still running, across all projects.
     */
    public List<ApiProcess> getProcesses() {
        //noinspection CollectionWithoutInitialCapacity this is the case of asynchronous thread execution. It's impossible to predict the size of the list to be created.
        List<ApiProcess> exports = new ArrayList<>();
        ConcurrentHashMap<Long, Future<ExportResult>> exportResultsProcesses = getAsyncExportResult();

        // Keys come from the live map, so an entry removed mid-walk yields null from getOrDefault
        // and is skipped.
        exportResultsProcesses.keySet().forEach(jobId -> {
            Future<ExportResult> progress = exportResultsProcesses.getOrDefault(jobId, null);

            // Cancelled and finished futures are left out, so terminated or completed jobs drop
            // off the list even though their details remain.
            if ((progress != null) && !progress.isCancelled() && !progress.isDone()) {
                ImportExportResultsDetailsDTO exportResultDetails = this.getExportResultDetailsByIdOrNull(jobId);

                // A running future without details is skipped, which can happen in the window
                // before the worker registers them.
                if (exportResultDetails != null) {
                    exports.add(mapToApiProcess(exportResultDetails, jobId));
                }
                //TODO: think about what to do if the process is missing in the list of exportResultDetails. Is it legal situation? May this happen if the future has been appended to the exportResultsProcesses and the details haven't been appended to the asyncExportResultDetails. How will we log this case?
            }
        });
        return exports;
    }

    /**
     * Same walk as getProcesses, keeping only jobs whose details carry the given project id.
     */
    public List<ApiProcess> getProcessesByProjectId(long projectId) {
        //noinspection CollectionWithoutInitialCapacity this is the case of asynchronous thread execution. It's impossible to predict the size of the list to be created.
        List<ApiProcess> exports = new ArrayList<>();
        ConcurrentHashMap<Long, Future<ExportResult>> exportResultsProcesses = getAsyncExportResult();

        exportResultsProcesses.keySet().forEach(jobId -> {
            Future<ExportResult> progress = exportResultsProcesses.getOrDefault(jobId, null);

            if ((progress != null) && !progress.isCancelled() && !progress.isDone()) {
                ImportExportResultsDetailsDTO exportResultDetails = this.getExportResultDetailsByIdOrNull(jobId);

                if ((exportResultDetails != null) && (exportResultDetails.getProjectId() == projectId)) {
                    exports.add(mapToApiProcess(exportResultDetails, jobId));
                }
                //TODO: think about what to do if the process is missing in the list of exportResultDetails. Is it legal situation? May this happen if the future has been appended to the exportResultsProcesses and the details haven't been appended to the asyncExportResultDetails. How will we log this case?
            }
        });
        return exports;
    }

    /**
     * The state is always RUNNING, since both callers pass only unfinished futures. The step is
     * the details' status name, and the creation time is read as UTC.
     */
    private ApiProcess mapToApiProcess(ImportExportResultsDetailsDTO exportResultDetails, Long jobId) {
        return ApiProcess.builder()
                         .type(ApiProcessType.SCENARIO_EXPORTING)
                         .state(ApiProcessState.RUNNING)
                         .username(exportResultDetails.getUsername())
                         .id(String.valueOf(jobId))
                         .projectId(exportResultDetails.getProjectId())
                         .scenarioId(exportResultDetails.getScenarioId())
                         .creationDateTime(DateUtils.LocalDateTimeToOffsetDateTime(exportResultDetails.getCreationDateTime(), ZoneOffset.UTC))
                         .name(exportResultDetails.getScenarioName())
                         .step(exportResultDetails.getImportingExportingStatus().name())
                         .terminatable(isEnableToStop(exportResultDetails.getImportingExportingStatus().name()))
                         .build();
    }

    /**
     * The comparison ignores case: only the SAVING step, such as "saving", makes a job
     * non-stoppable, and every other step, including EXPORTING and READY, answers true.
     */
    public Boolean isEnableToStop(String step) {
        return !step.equalsIgnoreCase(ApiImportingExportingStatus.SAVING.name());
    }

    /**
     * Reads the inherited waitingForStop map; an id with no entry counts as not waiting.
     */
    public Boolean isWaiting(Long id) {
        return this.waitingForStop.getOrDefault(id, false);
    }
}
