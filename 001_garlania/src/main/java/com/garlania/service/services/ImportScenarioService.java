/*
 * Runs scenario imports on a fixed thread pool and tracks each one as a numbered job. The sources
 * are Excel bytes, an external database, or an existing scenario that is exported and re-imported
 * as a copy or a conversion. Each public InAsyncThread method takes the lock, draws a job id from
 * the result repository, submits a task and stores its Future in asyncImportResult, then returns
 * the id at once. Each task records job details through the helper and saves an in-progress
 * result, then runs the import and saves the final result. It then sends notifications, clears the
 * waiting status, and the submitting wrapper marks the details READY. Clients poll getResult, list
 * live jobs through getProcesses, and cancel with terminateScenarioImportingThreadById; copying
 * also clones experiment results and remaps cost-to-serve references to the clones.
 */
package com.garlania.service.services;

import com.garlania.data.DateUtils;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.custom_type.DBConnectionProperties;
import com.garlania.data.database.DBHelper;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.data.import_export.AImportExportResult;
import com.garlania.data.import_export.ExportResult;
import com.garlania.data.import_export.ImportExportResultStatus;
import com.garlania.data.import_export.ImportResult;
import com.garlania.data.options.CtsResultForCalcPreferences;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.api.ApiOptionList;
import com.garlania.service.api.import_export.ApiImportResponse;
import com.garlania.service.api.import_export.ApiImportResult;
import com.garlania.service.api.mapper.ApiModelMapper;
import com.garlania.service.api.process.ApiProcess;
import com.garlania.service.api.process.ApiProcessState;
import com.garlania.service.api.process.ApiProcessType;
import com.garlania.service.api.scenario.ApiConvertAndCopyParameters;
import com.garlania.service.api.scenario.ApiImportingExportingStatus;
import com.garlania.service.api.scenario.ApiScenarioBasicResponse;
import com.garlania.service.business.ContainerStatisticsManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.ImportExportResultsDetailsDTO;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.command.CommandStack;
import com.garlania.service.business.import_export.ExportUtil;
import com.garlania.service.business.import_export.ImportResultImMemoryStorage;
import com.garlania.service.business.import_export.ImportTableRecordContext;
import com.garlania.service.business.import_export.ImportingScenarioData;
import com.garlania.service.business.processes.AWaitingStatusProcessStorage;
import com.garlania.service.business.processes.IAdministrationProcesses;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.repository.importexport.IImportResultRepository;
import com.garlania.service.services.helpers.ImportScenarioServiceHelper;
import com.garlania.service.services.notifications.NotificationService;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Waiting-status bookkeeping (setWaitingStatus/removeWaitingStatus) comes from
 * AWaitingStatusProcessStorage, and IAdministrationProcesses lets administration code list and
 * stop running imports. Three pieces of state are shared by all jobs: the Future map, the result
 * repository and the lock.
 */
@Service
@Slf4j
public class ImportScenarioService extends AWaitingStatusProcessStorage implements IAdministrationProcesses {
    /**
     * Paired with the caller's Locale in a new LocalizedMessages on each call, so messages are
     * resolved per request, not per service.
     */
    private final IAlxMessageSource messageSource;

    private final ApiModelMapper mapper;

    /**
     * Does the actual parsing and persisting, and also holds the per-job details (username,
     * project, scenario, status) that getProcesses and the notifications read back.
     */
    private final ImportScenarioServiceHelper importScenarioServiceHelper;
    private final NotificationService notificationService;
    /**
     * Built in the constructor rather than injected, so this instance has its own store both for
     * issuing job ids and for holding each job's AImportExportResult.
     */
    private final IImportResultRepository importResultRepository;
    /**
     * Fixed pool sized by alx.validation.thread-pool-size; at most that many imports run at once
     * and later submissions wait in the executor's queue.
     */
    private final ExecutorService importExecutorService;
    /**
     * Serializes job-id generation and Future registration in the async entry points, and the
     * cancel-and-remove step in terminateScenarioImportingThreadById.
     */
    private final ReentrantLock locker;
    private final ValidationService validationService;
    /**
     * Job id to the Future of its import task. Tasks never remove their own entry, so finished
     * jobs stay here until terminated; getProcesses therefore filters out done and cancelled
     * Futures.
     */
    private final ConcurrentHashMap<Long, Future<ApiImportResult>> asyncImportResult = new ConcurrentHashMap<>();
    private final ScenarioManager scenarioManager;
    private final ExperimentManager experimentManager;
    private final RunManager runManager;
    private final ContainerStatisticsManager containerStatisticsManager;
    private final ExportScenarioService exportScenarioService;

    /**
     * Flushed for the requesting user only at the end of a successful export in
     * internalImportScenario, after the copy or convert has finished.
     */
    private final CommandStack commandStack;
    private final ProjectUnitManager projectUnitManager;

    /**
     * numberOfThreads must be at least 1, since Executors.newFixedThreadPool throws
     * IllegalArgumentException for zero or a negative size and the bean would then fail to
     * construct.
     */
    public ImportScenarioService(ApiModelMapper mapper,
                                 IAlxMessageSource messageSource,
                                 ImportScenarioServiceHelper importScenarioServiceHelper,
                                 NotificationService notificationService,
                                 ValidationService validationService,
                                 ScenarioManager scenarioManager,
                                 ExperimentManager experimentManager,
                                 RunManager runManager,
                                 ContainerStatisticsManager containerStatisticsManager,
                                 ExportScenarioService exportScenarioService,
                                 ProjectUnitManager projectUnitManager,
                                 CommandStack commandStack,
                                 @Value("${alx.validation.thread-pool-size}") int numberOfThreads) {
        this.mapper = mapper;
        this.messageSource = messageSource;
        this.importScenarioServiceHelper = importScenarioServiceHelper;
        this.notificationService = notificationService;
        this.scenarioManager = scenarioManager;
        this.experimentManager = experimentManager;
        this.runManager = runManager;
        this.containerStatisticsManager = containerStatisticsManager;
        this.exportScenarioService = exportScenarioService;
        this.commandStack = commandStack;
        this.projectUnitManager = projectUnitManager;
        this.locker = new ReentrantLock();
        this.validationService = validationService;
        importExecutorService = Executors.newFixedThreadPool(numberOfThreads);
        // A fresh repository per service instance means job ids and stored results are not shared
        // with any other instance of this service.
        importResultRepository = new ImportResultImMemoryStorage();
    }

    /**
     * Cancels a job by id. Under the lock it marks the job waiting, removes the Future and cancels
     * it; outside the lock it reads the helper's job details and, if any exist, sends an import
     * notification for that user. An unknown id still gets the waiting mark and, if details exist,
     * the notification.
     */
    public void terminateScenarioImportingThreadById(Long jobId, long projectId) {
        locker.lock();
        try {
            // Done before the Future is removed, so the waiting mark exists even when no task is
            // registered for the id.
            setWaitingStatus(jobId);
            Future<ApiImportResult> task = asyncImportResult.remove(jobId);
            if (task != null) {
                // cancel(true) interrupts the pool thread if the task is running, and stops it
                // from ever starting if it is still queued. An already completed task is left as
                // it is. A running import stops only where its code responds to interruption.
                task.cancel(true);
            }
        } finally {
            locker.unlock();
        }
        // Read after releasing the lock, because the helper keeps the details separately from the
        // removed Future, so the username is still available for the notification.
        ImportExportResultsDetailsDTO importResultDetails = getAsyncImportResultDetails(jobId);
        if (importResultDetails != null) {
            notificationService.sendImportNotificationMessage(jobId, projectId, importResultDetails.getUsername());
        }
    }

    /**
     * Copies or converts an existing scenario in the background. The work is
     * internalImportScenario, run on a pool thread; the returned response carries only the job id.
     */
    public ApiImportResponse internalImportScenarioInAsyncThread(long scenarioId,
                                                                 ScenarioType newType,
                                                                 ApiConvertAndCopyParameters parameters,
                                                                 String username,
                                                                 Locale locale) {
        locker.lock();

        // The same number keys the Future here, the stored result in the repository and the
        // helper's details, so all later lookups use this one id.
        long jobId = importResultRepository.generateResultId();
        try {
            // If a finished task is still registered under this id, it is dropped so
            // computeIfAbsent below submits a new one. An unfinished task under the same id would
            // be kept, and nothing new would be submitted.
            Future<ApiImportResult> importTask = asyncImportResult.get(jobId);
            if (importTask != null && importTask.isDone()) {
                asyncImportResult.remove(jobId);
            }
            // Submission happens inside the mapping function, so a task is submitted only when the
            // id has no entry, and its Future is in the map before the lock is released.
            asyncImportResult.computeIfAbsent(jobId, t -> importExecutorService.submit(() -> {
                ApiImportResult result = internalImportScenario(scenarioId, newType, parameters, username, locale, jobId);
                // Runs only after internalImportScenario returns normally. If it throws, READY is
                // never set and the exception stays inside the Future.
                importScenarioServiceHelper.updateImportResultDetailsStatusById(jobId, ApiImportingExportingStatus.READY);
                return result;
            }));
        } finally {
            locker.unlock();
        }

        // Returned immediately; the import may not have started yet, and callers poll with this
        // id.
        return new ApiImportResponse(jobId);
    }

    public ApiImportResponse importScenarioFromExcelInAsyncThread(byte[] bytes,
                                                                  String originalFilename,
                                                                  String newScenarioName,
                                                                  List<String> sheetsToImportList,
                                                                  boolean needToImportExperiments,
                                                                  boolean isContainFormulas,
                                                                  boolean overrideExistingProjectConversionRules,
                                                                  Locale locale,
                                                                  Long projectId,
                                                                  String username) {
        // Convenience overload that passes false for disabledNotification, which
        // importNewScenarioFromExcel forwards to the result notification.
        return importScenarioFromExcelInAsyncThread(bytes,
                originalFilename,
                newScenarioName,
                sheetsToImportList,
                needToImportExperiments,
                isContainFormulas,
                overrideExistingProjectConversionRules,
                locale,
                projectId,
                username,
                false
        );
    }

    /**
     * Imports a new scenario from Excel bytes on a pool thread through importNewScenarioFromExcel.
     * It follows the same lock, id and register sequence as the other async entry points.
     */
    public ApiImportResponse importScenarioFromExcelInAsyncThread(byte[] bytes,
                                                                  String originalFilename,
                                                                  String newScenarioName,
                                                                  List<String> sheetsToImportList,
                                                                  boolean needToImportExperiments,
                                                                  boolean isContainFormulas,
                                                                  boolean overrideExistingProjectConversionRules,
                                                                  Locale locale,
                                                                  Long projectId,
                                                                  String username,
                                                                  boolean disabledNotification) {
        locker.lock();

        long jobId = importResultRepository.generateResultId();
        try {
            Future<ApiImportResult> importTask = asyncImportResult.get(jobId);
            if (importTask != null && importTask.isDone()) {
                asyncImportResult.remove(jobId);
            }
            // The bytes array and list are captured by the task and read later on the pool thread,
            // so the caller must not change them after this call.
            asyncImportResult.computeIfAbsent(jobId, t -> importExecutorService.submit(() -> {
                ApiImportResult result = importNewScenarioFromExcel(bytes,
                        originalFilename,
                        newScenarioName,
                        sheetsToImportList,
                        needToImportExperiments,
                        isContainFormulas,
                        overrideExistingProjectConversionRules,
                        locale,
                        projectId,
                        jobId,
                        username,
                        disabledNotification);
                // Marks the details READY only after importNewScenarioFromExcel has saved the
                // result and sent its notification.
                importScenarioServiceHelper.updateImportResultDetailsStatusById(jobId, ApiImportingExportingStatus.READY);
                return result;
            }));
        } finally {
            locker.unlock();
        }

        return new ApiImportResponse(jobId);
    }


    /**
     * Imports Excel sheets into an existing scenario in the background through
     * importToExistingScenarioFromExcel, with the overwriteExistingTables flag passed through.
     */
    public ApiImportResponse importToExistingScenarioFromExcelInAsyncThread(byte[] bytes,
                                                                            String originalFilename,
                                                                            String newScenarioName,
                                                                            List<String> sheetsToImportList,
                                                                            long existingScenarioId,
                                                                            boolean needToImportExperiments,
                                                                            boolean isContainFormulas,
                                                                            boolean overrideExistingProjectConversionRules,
                                                                            boolean overwriteExistingTables,
                                                                            Locale locale,
                                                                            Long projectId,
                                                                            String username) {
        locker.lock();

        long jobId = importResultRepository.generateResultId();
        try {
            Future<ApiImportResult> importTask = asyncImportResult.get(jobId);
            if (importTask != null && importTask.isDone()) {
                asyncImportResult.remove(jobId);
            }
            asyncImportResult.computeIfAbsent(jobId, t -> importExecutorService.submit(() -> {
                ApiImportResult result = importToExistingScenarioFromExcel(bytes,
                        originalFilename,
                        newScenarioName,
                        sheetsToImportList,
                        existingScenarioId,
                        needToImportExperiments,
                        isContainFormulas,
                        overrideExistingProjectConversionRules,
                        overwriteExistingTables,
                        locale,
                        projectId,
                        jobId,
                        username);
                // As in the other wrappers, READY follows a normal return of the import method
                // only.
                importScenarioServiceHelper.updateImportResultDetailsStatusById(jobId, ApiImportingExportingStatus.READY);
                return result;
            }));
        } finally {
            locker.unlock();
        }

        return new ApiImportResponse(jobId);
    }

    /**
     * Starts one background job per entry in importingScenarioData, each named after its own
     * entry's scenario name. The job ids returned by each submission are not collected, so callers
     * find these jobs through getProcesses. An empty list submits nothing, and true is returned in
     * every case.
     */
    public boolean importNewScenariosFromDatabaseEachInOwnThread(DBConnectionProperties connectionProperties,
                                                                 List<ImportingScenarioData> importingScenarioData,
                                                                 String newScenarioName,
                                                                 List<String> sheetsToImportList,
                                                                 boolean needToImportExperiments,
                                                                 boolean overrideExistingProjectConversionRules,
                                                                 Locale locale,
                                                                 Long projectId,
                                                                 String username) {
        importingScenarioData.forEach(s -> {
            // For two entries named A and B, this makes two calls, each with a one-element list
            // and scenario name A or B, and so two separate job ids.
            importNewScenarioFromDatabaseInAsyncThread(connectionProperties,
                    Arrays.asList(s),
                    s.getScenarioName(),
                    sheetsToImportList,
                    needToImportExperiments,
                    overrideExistingProjectConversionRules,
                    locale,
                    projectId,
                    username);
        });
        return true;
    }

    /**
     * Imports new scenarios from an external database in the background through
     * importNewScenarioFromDatabase, using the same lock, id and register sequence as the Excel
     * variants.
     */
    public ApiImportResponse importNewScenarioFromDatabaseInAsyncThread(DBConnectionProperties connectionProperties,
                                                                        List<ImportingScenarioData> importingScenarioData,
                                                                        String newScenarioName,
                                                                        List<String> sheetsToImportList,
                                                                        boolean needToImportExperiments,
                                                                        boolean overrideExistingProjectConversionRules,
                                                                        Locale locale,
                                                                        Long projectId,
                                                                        String username) {
        locker.lock();

        long jobId = importResultRepository.generateResultId();
        try {
            Future<ApiImportResult> importTask = asyncImportResult.get(jobId);
            if (importTask != null && importTask.isDone()) {
                asyncImportResult.remove(jobId);
            }
            asyncImportResult.computeIfAbsent(jobId, t -> importExecutorService.submit(() -> {
                ApiImportResult result = importNewScenarioFromDatabase(connectionProperties,
                        importingScenarioData,
                        newScenarioName,
                        sheetsToImportList,
                        needToImportExperiments,
                        overrideExistingProjectConversionRules,
                        locale,
                        projectId,
                        jobId,
                        username);
                // Set after importNewScenarioFromDatabase has stored its result and sent the
                // result notification.
                importScenarioServiceHelper.updateImportResultDetailsStatusById(jobId, ApiImportingExportingStatus.READY);
                return result;
            }));
        } finally {
            locker.unlock();
        }

        return new ApiImportResponse(jobId);
    }

    /**
     * Runs the helper's Excel import and turns any exception into a result. With retryOnFailure it
     * calls itself once with both flags false, so the second attempt sends no start notification
     * and is never retried: at most two attempts per job. Without retry it builds a FAILED result
     * whose message describes the failing table, record or row, using what
     * ImportTableRecordContext holds at that moment.
     */
    private AImportExportResult getImportResult(byte[] bytes,
                                                String originalFilename,
                                                String newScenarioName,
                                                List<String> sheetsToImportList,
                                                boolean needToImportExperiments,
                                                boolean isContainFormulas,
                                                boolean overrideExistingProjectConversionRules,
                                                Locale locale,
                                                Long projectId,
                                                long jobId,
                                                boolean sendImportNotification,
                                                boolean retryOnFailure,
                                                String username) {
        // Only the first attempt notifies that the import started, because the retry passes false.
        if (sendImportNotification) {
            notificationService.sendImportNotificationMessage(jobId, projectId, username);
        }

        AImportExportResult importResult;
        try {
            importResult = importScenarioServiceHelper.importNewScenarioFromExcelFile(bytes,
                    originalFilename,
                    newScenarioName,
                    sheetsToImportList,
                    needToImportExperiments,
                    isContainFormulas,
                    overrideExistingProjectConversionRules,
                    new LocalizedMessages(locale, messageSource),
                    projectId,
                    jobId,
                    username);
        } catch (Exception e) {
            // The retry runs synchronously on the same pool thread, and its result replaces the
            // failed attempt's. Its own catch decides the message if it fails as well.
            if (retryOnFailure) {
                log.warn("An error during import occurred. Retrying.", e);
                importResult = getImportResult(bytes,
                        originalFilename,
                        newScenarioName,
                        sheetsToImportList,
                        needToImportExperiments,
                        isContainFormulas,
                        overrideExistingProjectConversionRules,
                        locale,
                        projectId,
                        jobId,
                        false,
                        false,
                        username);
            } else {
                log.warn("An error during import occurred:", e);
                importResult = new ImportResult(ImportExportResultStatus.FAILED);

                // A null table name means no table was recorded as in progress, so only the
                // generic key can be used.
                String tableName = ImportTableRecordContext.getTableName();
                if (null != tableName) {
                    // Record context takes priority over row context. With table "Customers" and
                    // record id "42", the message is built from the record-id key with arguments
                    // {Customers, 42}.
                    if (ImportTableRecordContext.hasRecord()) {
                        // extract record id
                        String failedRecordId = ImportTableRecordContext.getRecordId();
                        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
                        if (null != failedRecordId) {
                            importResult.setErrorMessage(localizedMessages.getMessage("i18n-AnImportErrorOccuredInTableWithRecordIdAndDetails",
                                    new Object[]{tableName, failedRecordId}));
                        } else {
                            String failedRecordAbbreviation = ImportTableRecordContext.getRecordAbbreviate();
                            if (!StringUtils.isEmpty(failedRecordAbbreviation)) {
                                importResult.setErrorMessage(localizedMessages.getMessage("i18n-AnImportErrorOccuredInTableWithRecordAbbreviationAndDetails",
                                        new Object[]{tableName, failedRecordAbbreviation}));
                            } else {
                                // The raw key is stored here instead of a localized text, as in
                                // the other generic-failure branches of this class.
                                importResult.setErrorMessage("i18n-AnErrorDuringImportOccurred");
                            }
                        }
                    } else if (ImportTableRecordContext.hasRow()) {
                        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
                        // extract row name
                        String failedRowAbbreviation = ImportTableRecordContext.getRowAbbreviate();
                        if (!StringUtils.isEmpty(failedRowAbbreviation)) {
                            importResult.setErrorMessage(localizedMessages.getMessage("i18n-AnImportErrorOccuredInTableWithRecordAbbreviationAndDetails",
                                    new Object[]{tableName, failedRowAbbreviation}));
                        } else {
                            importResult.setErrorMessage("i18n-AnErrorDuringImportOccurred");
                        }
                    } else {
                        importResult.setErrorMessage("i18n-AnErrorDuringImportOccurred");
                    }
                } else {
                    importResult.setErrorMessage("i18n-AnErrorDuringImportOccurred");
                }
            }
        } finally {
            // Clearing here ensures the next import that reads ImportTableRecordContext does not
            // see this job's table or record. With a retry, the inner call clears it first and
            // this outer finally clears it again.
            ImportTableRecordContext.clear();
        }
        return importResult;
    }

    /**
     * Imports a new scenario from Excel for a job. The steps run in this order: register details
     * as IMPORTING, save an in-progress result, run getImportResult with start notification and
     * one retry, and save the final result. It then reads the result back as an ApiImportResult,
     * sends the result notification and removes the waiting status.
     */
    @Transactional
    public ApiImportResult importNewScenarioFromExcel(byte[] bytes,
                                                      String originalFilename,
                                                      String newScenarioName,
                                                      List<String> sheetsToImportList,
                                                      boolean needToImportExperiments,
                                                      boolean isContainFormulas,
                                                      boolean overrideExistingProjectConversionRules,
                                                      Locale locale,
                                                      Long projectId,
                                                      long jobId,
                                                      String username, boolean disabledNotification) {
        importScenarioServiceHelper.appendImportResultDetails(jobId,
                new ImportExportResultsDetailsDTO(username, newScenarioName, projectId, ApiImportingExportingStatus.IMPORTING));

        // Saved before the long import so that polling getResult during the run finds a result
        // stored under this job id.
        AImportExportResult inProgressResult = AImportExportResult.inProgressResult();
        importResultRepository.saveResult(jobId, inProgressResult);

        AImportExportResult importResult = getImportResult(bytes,
                originalFilename,
                newScenarioName,
                sheetsToImportList,
                needToImportExperiments,
                isContainFormulas,
                overrideExistingProjectConversionRules,
                locale,
                projectId,
                jobId,
                true,
                true,
                username);
        importResultRepository.saveResult(jobId, importResult);

        // Read back through the repository, so the returned object is the same mapping that
        // polling clients receive.
        ApiImportResult apiImportResult = getResult(jobId);
        // The new scenario's id goes into the notification when the result maps to a scenario, and
        // null is sent otherwise.
        if (apiImportResult.apiScenarioBasicResponse != null) {
            notificationService.sendImportResultsNotificationMessage(jobId, projectId, apiImportResult.apiScenarioBasicResponse.id, username, disabledNotification, null);
        } else {
            notificationService.sendImportResultsNotificationMessage(jobId, projectId, null, username, disabledNotification, null);
        }
        // Runs after the result is stored and notified, so the job stops being waiting only once
        // its outcome is available.
        removeWaitingStatus(jobId);
        return apiImportResult;
    }

    /**
     * Copies or converts a scenario by exporting it to bytes and importing those bytes again. When
     * the source type equals newType, it copies (status CLONING, internalCopyScenario); otherwise
     * it converts (status CONVERTING, internalConvertScenario). For example, a NO scenario with
     * newType NO is copied, and any other target type is converted.
     */
    @Transactional
    public ApiImportResult internalImportScenario(long scenarioId,
                                                  ScenarioType newType,
                                                  ApiConvertAndCopyParameters parameters,
                                                  String requestedUsername,
                                                  Locale locale,
                                                  long jobId) {
        Scenario scenarioSource = scenarioManager.getScenario(scenarioId);
        ScenarioType scenarioType = scenarioSource.getType();
        String scenarioName = scenarioSource.getName();
        boolean copy = scenarioType.equals(newType);
        boolean exportExperiments = parameters.needToImportExperiments;
        boolean exportExternalTables = parameters.exportExternalTables;
        boolean exportEmptyAndDefaultData = parameters.exportEmptyAndDefaultData;

        // Details are keyed to the target project and result name from parameters, which may
        // differ from the source scenario's project and name.
        importScenarioServiceHelper.appendImportResultDetails(jobId,
                new ImportExportResultsDetailsDTO(requestedUsername, parameters.resultName, parameters.projectId,
                        ApiImportingExportingStatus.PREPARING));
        notificationService.sendImportNotificationMessage(jobId, parameters.projectId, requestedUsername);
        // The export step reads exportExperiments, exportExternalTables and
        // exportEmptyAndDefaultData from the same parameters used later for the import.
        ExportResult exportResult = exportScenarioService.createBytesFromScenario(scenarioSource, exportExperiments,
                exportExternalTables, exportEmptyAndDefaultData, locale, parameters.resultName, requestedUsername);

        // On export failure it returns whatever result is stored for the job and skips the copy or
        // convert, the scenario-id update, the result notification, removeWaitingStatus and the
        // command-stack flush.
        if (exportResult.getStatus().equals(ImportExportResultStatus.FAILED)) {
            ApiImportResult result = getResult(jobId);
            log.warn("An error while export scenario to convert/copy");
            return result;
        }

        byte[] scenarioAsByteArray = exportResult.getByteArray();
        // The phase change is stored before the notification goes out, so listeners reading the
        // details see CLONING or CONVERTING.
        importScenarioServiceHelper.updateImportResultDetailsStatusById(jobId, copy ? ApiImportingExportingStatus.CLONING : ApiImportingExportingStatus.CONVERTING);
        notificationService.sendImportNotificationMessage(jobId, parameters.projectId, requestedUsername);
        ApiImportResult apiImportResult;
        // The source scenario's name is passed as the originalFilename argument of both the
        // convert and the copy methods.
        if (!copy)
            apiImportResult = internalConvertScenario(scenarioAsByteArray,
                    newType,
                    scenarioName,
                    parameters,
                    locale,
                    jobId,
                    requestedUsername);
        else
            apiImportResult = internalCopyScenario(scenarioId,
                    scenarioAsByteArray,
                    scenarioName,
                    parameters,
                    locale,
                    jobId,
                    requestedUsername);

        // Recorded on the job details only when the import produced a scenario, so the process
        // list can point at the new scenario.
        Long newScenarioId = apiImportResult.apiScenarioBasicResponse != null ? apiImportResult.apiScenarioBasicResponse.id : null;
        if (null != newScenarioId) {
            importScenarioServiceHelper.updateImportResultDetailsScenarioIdById(jobId, newScenarioId);
        }
        // The notification key depends on the branch taken: the copy key for same-type copies and
        // the convert key otherwise.
        notificationService.sendCopyConvertResultsNotificationMessage(jobId, parameters.projectId, newScenarioId,
                copy ? "job-id-notifications-copy" : "job-id-notifications-convert",
                requestedUsername);
        removeWaitingStatus(jobId);
        commandStack.flush(requestedUsername);
        return apiImportResult;
    }

    /**
     * Converts exported bytes into a scenario of newType. The helper first builds a scenario from
     * the bytes, then scenarioManager copies that scenario into the target project with the new
     * type and name. needToImportExperiments is used as the withSettings flag in both steps. This
     * method saves the result but sends no notifications; internalImportScenario does that.
     */
    @Transactional
    public ApiImportResult internalConvertScenario(byte[] bytes,
                                                   ScenarioType newType,
                                                   String originalFilename,
                                                   ApiConvertAndCopyParameters parameters,
                                                   Locale locale,
                                                   long jobId,
                                                   String username) {
        Long projectId = parameters.projectId;
        String newScenarioName = parameters.resultName;
        boolean isContainFormulas = parameters.isContainFormulas;
        boolean overrideExistingProjectConversionRules = parameters.overrideExistingProjectConversionRules;
        boolean withSettings = parameters.needToImportExperiments;
        List<String> sheetsToImportList = parameters.tables;

        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);

        // This IN_PROGRESS value is replaced on every path, by success or by either catch, before
        // the result is saved.
        ImportResult importResult = new ImportResult(ImportExportResultStatus.IN_PROGRESS);
        try {
            AImportExportResult customImportResult = importScenarioServiceHelper.createScenarioFromBytes(bytes,
                                                                        originalFilename,
                                                                        newScenarioName,
                                                                        sheetsToImportList,
                                                                        withSettings,
                                                                        isContainFormulas,
                                                                        overrideExistingProjectConversionRules,
                                                                        localizedMessages,
                                                                        projectId,
                                                                        jobId,
                                                                        username);
            // The cast assumes createScenarioFromBytes returns an ImportResult; the scenario taken
            // from it is the source for the typed copy.
            Scenario scenarioSource = ((ImportResult) customImportResult).getScenario();
            Scenario scenarioCopy = scenarioManager.copyAndSaveScenarioToProject(scenarioSource,
                    projectId,
                    newType,
                    newScenarioName,
                    withSettings,
                    username,
                    new LocalizedMessages(locale, messageSource));
            importResult = new ImportResult(ImportExportResultStatus.SUCCESS);
            importResult.setScenario(scenarioCopy);
        } catch (IOException e) {
            log.warn("An error during import occurred: " + e.getLocalizedMessage());
            importResult = new ImportResult(ImportExportResultStatus.FAILED);
            importResult.setErrorMessage("i18n-AnErrorDuringImportOccurred");
        } catch (Exception e) {
            log.warn("An error during import occurred: " + e.getLocalizedMessage());
            importResult = new ImportResult(ImportExportResultStatus.FAILED);
            importResult.setErrorMessage(e.getLocalizedMessage());
        }

        importResultRepository.saveResult(jobId, importResult);

        ApiImportResult apiImportResult = getResult(jobId);
        return apiImportResult;
    }

    /**
     * Copies a scenario by re-importing its exported bytes and then bringing over what the import
     * does not carry. On SUCCESS or SUCCESS_WITH_WARNING it sets a description derived from the
     * source, clones the chosen experiment results and saves their statistics. For a NO source it
     * then repoints cost-to-serve settings at the cloned runs. Any other status returns the import
     * result unchanged.
     */
    @Transactional
    public ApiImportResult internalCopyScenario(long scenarioId,
                                                byte[] bytes,
                                                String originalFilename,
                                                ApiConvertAndCopyParameters parameters,
                                                Locale locale,
                                                long jobId,
                                                String username) {
        Long projectId = parameters.projectId;
        String newScenarioName = parameters.resultName;
        List<String> sheetsToImportList = parameters.tables;
        List<String> experimentResultIdList = parameters.experimentResultIdList;

        boolean needToImportExperiments = parameters.needToImportExperiments;
        boolean isContainFormulas = parameters.isContainFormulas;
        boolean overrideExistingProjectConversionRules = parameters.overrideExistingProjectConversionRules;

        ApiImportResult apiImportResult;

        AImportExportResult inProgressResult = AImportExportResult.inProgressResult();
        importResultRepository.saveResult(jobId, inProgressResult);

        // Uses the same path as importNewScenarioFromExcel, including the start notification and
        // one retry on failure.
        AImportExportResult importResult = getImportResult(bytes,
                originalFilename,
                newScenarioName,
                sheetsToImportList,
                needToImportExperiments,
                isContainFormulas,
                overrideExistingProjectConversionRules,
                locale,
                projectId,
                jobId,
                true,
                true,
                username);
        importResultRepository.saveResult(jobId, importResult);

        apiImportResult = getResult(jobId);

        // Only a successful import yields a scenario id to look up, so the follow-up steps are
        // limited to these two statuses.
        if (apiImportResult.status.equals(ImportExportResultStatus.SUCCESS) ||
                apiImportResult.status.equals(ImportExportResultStatus.SUCCESS_WITH_WARNING)) {

            Scenario scenarioCopy = scenarioManager.getScenario(apiImportResult.apiScenarioBasicResponse.id);
            Scenario scenarioSource = scenarioManager.getScenario(scenarioId);

            LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
            // The description is built from the source scenario with the copy's type, then written
            // onto the copy.
            String description = scenarioManager.createScenarioDescription(scenarioSource,
                    true,
                    scenarioCopy.getType(),
                    localizedMessages);
            scenarioManager.updateScenarioDescription(scenarioCopy, description);

            List<? extends IExperimentRun> resultsToClone;
            // A null id list clones every result of the source, while an empty list clones none.
            // The ids are compared as strings: with the list ["5", "9"], a result with id 5
            // matches "5" and is cloned.
            if (null == experimentResultIdList) {
                resultsToClone = runManager.getResults(scenarioSource);
            } else {
                resultsToClone = runManager.getResults(scenarioSource).stream()
                        .filter(r -> experimentResultIdList.contains(r.getId().toString()))
                        .collect(Collectors.toList());
            }

            // Source run id to cloned run, filled only for successful clones;
            // syncCostToServeReferencesAfterResultClone reads it to remap references.
            HashMap<Long, IExperimentRun<?>> sourceRunIdToClonedRun = new HashMap<>();
            if (!resultsToClone.isEmpty()) {
                // Target project units are loaded only when the copy goes to a different project.
                // For example, from project 3 to project 7 it loads project 7's units; within one
                // project it passes null to cloneResult.
                List<ProjectUnit> allUnits = (!Objects.equals(scenarioSource.getProjectId(), projectId))
                        ? projectUnitManager.getAllUnits(projectId)
                        : null;
                for (IExperimentRun result : resultsToClone) {
                    IExperimentRun clonedResult = runManager.cloneResult(
                            result,
                            scenarioCopy,
                            allUnits,
                            localizedMessages);
                    // A null clone is skipped: it gets no map entry and no statistics save, so any
                    // cost-to-serve reference to it is cleared later.
                    if (null != clonedResult) {
                        sourceRunIdToClonedRun.put(result.getId(), clonedResult);
                    }
                    // A failure to save statistics is logged and swallowed, so one result's
                    // problem does not stop the remaining clones or fail the copy.
                    try {
                        if (clonedResult != null) {
                            containerStatisticsManager.saveItemsFor(clonedResult.getStatisticsContainer());
                        }
                    } catch (Exception ex) {
                        log.warn("Error while saving items for scenario {} result {}. Message: {}",
                                clonedResult.getScenario().getName(),
                                clonedResult.getName(),
                                ex.getMessage());
                    }
                }
            }

            if (ScenarioType.NO == scenarioSource.getType()) {
                // Keep CTS references stable by remapping source/target NO result identity.
                syncCostToServeReferencesAfterResultClone(scenarioSource, scenarioCopy, sourceRunIdToClonedRun);
            }

        }
        return apiImportResult;
    }

    /**
     * Copies the source's cost-to-serve result period to the copy, then points its result-for-calc
     * at the cloned run. If the source has no result-for-calc, or its referenced run was not
     * cloned (filtered out or returned null), the target's is cleared. Otherwise the target gets a
     * copy with the cloned run's id and name. For example, source reference 12 cloned as run 57
     * gives the target id 57 and run 57's name. Every path past the null checks saves the target.
     */
    private void syncCostToServeReferencesAfterResultClone(Scenario scenarioSource,
                                                           Scenario scenarioCopy,
                                                           Map<Long, IExperimentRun<?>> sourceRunIdToClonedRun) {
        // The method repeats the type check itself, so it makes no changes for non-NO scenarios
        // even when called without the caller's check.
        if (ScenarioType.NO != scenarioSource.getType()) {
            return;
        }

        CostToServeData sourceCtsData = scenarioSource.getCostToServeRunConfiguration();
        CostToServeData targetCtsData = scenarioCopy.getCostToServeRunConfiguration();
        // If either scenario has no cost-to-serve configuration, nothing is changed or saved.
        if (null == sourceCtsData || null == targetCtsData) {
            return;
        }

        // Set before the early returns, so each of the three save paths stores the copied period.
        targetCtsData.setResultPeriod(sourceCtsData.getResultPeriod());

        CtsResultForCalcPreferences sourceResultForCalc = sourceCtsData.getResultForCalc();
        if (null == sourceResultForCalc) {
            targetCtsData.setResultForCalc(null);
            experimentManager.save(targetCtsData);
            return;
        }

        IExperimentRun<?> clonedReferencedRun = sourceRunIdToClonedRun.get(sourceResultForCalc.getNoResultId());
        if (null == clonedReferencedRun) {
            targetCtsData.setResultForCalc(null);
            experimentManager.save(targetCtsData);
            return;
        }

        // The id and name are set on the object returned by copy(), which is then attached to the
        // target configuration.
        CtsResultForCalcPreferences targetResultForCalc = sourceResultForCalc.copy();
        targetResultForCalc.setNoResultId(clonedReferencedRun.getId());
        targetResultForCalc.setNoResultName(clonedReferencedRun.getName());
        targetCtsData.setResultForCalc(targetResultForCalc);
        experimentManager.save(targetCtsData);
    }

    /**
     * Imports a new scenario from an external database for a job, in the same order as the Excel
     * variant but with a single attempt. Any exception becomes a FAILED result with the generic
     * key, then the result is stored and notified and the waiting status removed.
     */
    @Transactional
    public ApiImportResult importNewScenarioFromDatabase(DBConnectionProperties connectionProperties,
                                                         List<ImportingScenarioData> importingScenarioData,
                                                         String newScenarioName,
                                                         List<String> sheetsToImportList,
                                                         boolean needToImportExperiments,
                                                         boolean overrideExistingProjectConversionRules,
                                                         Locale locale,
                                                         Long projectId,
                                                         long jobId,
                                                         String username) {
        importScenarioServiceHelper.appendImportResultDetails(jobId,
                new ImportExportResultsDetailsDTO(username, newScenarioName, projectId, ApiImportingExportingStatus.IMPORTING));

        AImportExportResult inProgressResult = AImportExportResult.inProgressResult();
        importResultRepository.saveResult(jobId, inProgressResult);
        AImportExportResult importResult;

        try {
            // The start notification sits inside the try, so an exception while sending it also
            // ends up as a FAILED result.
            notificationService.sendImportNotificationMessage(jobId, projectId, username);
            importResult = importScenarioServiceHelper.importNewScenarioFromDatabase(connectionProperties,
                    importingScenarioData,
                    newScenarioName,
                    sheetsToImportList,
                    needToImportExperiments,
                    overrideExistingProjectConversionRules,
                    new LocalizedMessages(locale, messageSource),
                    projectId,
                    jobId,
                    username);
        } catch (Exception e) {
            log.warn("An error during import occurred:", e);
            importResult = new ImportResult(ImportExportResultStatus.FAILED);
            importResult.setErrorMessage("i18n-AnErrorDuringImportOccurred");
        }

        importResultRepository.saveResult(jobId, importResult);

        ApiImportResult apiImportResult = getResult(jobId);
        if (apiImportResult.apiScenarioBasicResponse != null) {
            // This variant uses the four-argument notification, without the disabled flag or
            // filename the Excel paths pass.
            notificationService.sendImportResultsNotificationMessage(jobId, projectId, apiImportResult.apiScenarioBasicResponse.id, username);
        } else {
            notificationService.sendImportResultsNotificationMessage(jobId, projectId, null, username);
        }
        removeWaitingStatus(jobId);
        return apiImportResult;
    }

    /**
     * Imports Excel sheets into an existing scenario. It first calls
     * resetScenarioResultIfValidationIsNotRunning for the target, then registers details that
     * include the target scenario id, the flag true and the current time. After that it follows
     * the single-attempt pattern of the database import.
     */
    @Transactional
    public ApiImportResult importToExistingScenarioFromExcel(byte[] bytes,
                                                             String originalFilename,
                                                             String newScenarioName,
                                                             List<String> sheetsToImportList,
                                                             long existingScenarioId,
                                                             boolean needToImportExperiments,
                                                             boolean isContainFormulas,
                                                             boolean overrideExistingProjectConversionRules,
                                                             boolean overwriteExistingTables,
                                                             Locale locale,
                                                             Long projectId,
                                                             long jobId,
                                                             String username) {
        validationService.resetScenarioResultIfValidationIsNotRunning(existingScenarioId, username);
        // LocalDateTime.now() becomes the creation time that mapToApiProcess reports for this job.
        importScenarioServiceHelper.appendImportResultDetails(jobId,
                new ImportExportResultsDetailsDTO(username, newScenarioName, projectId, existingScenarioId, ApiImportingExportingStatus.IMPORTING,
                        true, LocalDateTime.now()));

        AImportExportResult inProgressResult = AImportExportResult.inProgressResult();
        importResultRepository.saveResult(jobId, inProgressResult);
        AImportExportResult importResult;

        try {
            // Like the database path, a failure while notifying here is caught and recorded as a
            // FAILED import.
            notificationService.sendImportNotificationMessage(jobId, projectId, username);
            importResult = importScenarioServiceHelper.importToExistingScenarioFromExcel(bytes,
                    originalFilename,
                    newScenarioName,
                    sheetsToImportList,
                    existingScenarioId,
                    needToImportExperiments,
                    isContainFormulas,
                    overrideExistingProjectConversionRules,
                    overwriteExistingTables,
                    new LocalizedMessages(locale, messageSource),
                    projectId,
                    jobId,
                    username);
        } catch (Exception e) {
            log.warn("An error during import occurred:", e);
            importResult = new ImportResult(ImportExportResultStatus.FAILED);
            importResult.setErrorMessage("i18n-AnErrorDuringImportOccurred");
        }

        importResultRepository.saveResult(jobId, importResult);

        ApiImportResult apiImportResult = getResult(jobId);
        if (apiImportResult.apiScenarioBasicResponse != null) {
            // The original filename is passed to the result notification in both branches, with
            // false for the disabled flag.
            notificationService.sendImportResultsNotificationMessage(jobId, projectId, apiImportResult.apiScenarioBasicResponse.id, username, false, originalFilename);
        } else {
            notificationService.sendImportResultsNotificationMessage(jobId, projectId, null, username, false, originalFilename);
        }
        removeWaitingStatus(jobId);
        return apiImportResult;
    }

    /**
     * Imports data from an external database into an existing scenario. It calls the same
     * validation reset as the Excel path, registers details named after the database scenario,
     * then runs the single-attempt import, store, notify sequence.
     */
    @Transactional
    public ApiImportResult importToExistingScenarioFromDatabase(DBConnectionProperties connectionProperties,
                                                                ImportingScenarioData importingScenarioData,
                                                                Long targetScenarioId,
                                                                List<String> sheetsToImportList,
                                                                boolean needToImportExperiments,
                                                                boolean overrideExistingProjectConversionRules,
                                                                boolean overwriteExistingTables,
                                                                Locale locale,
                                                                Long projectId,
                                                                long jobId,
                                                                String username) {
        validationService.resetScenarioResultIfValidationIsNotRunning(targetScenarioId, username);
        // The details take their name from importingScenarioData, not from a caller-supplied name,
        // because this method receives none.
        importScenarioServiceHelper.appendImportResultDetails(jobId,
                new ImportExportResultsDetailsDTO(username, importingScenarioData.getScenarioName(), projectId, targetScenarioId, ApiImportingExportingStatus.IMPORTING,
                        true, LocalDateTime.now()));


        AImportExportResult inProgressResult = AImportExportResult.inProgressResult();
        importResultRepository.saveResult(jobId, inProgressResult);
        AImportExportResult importResult;

        try {
            notificationService.sendImportNotificationMessage(jobId, projectId, username);
            importResult = importScenarioServiceHelper.importToExistingScenarioFromDatabase(connectionProperties,
                    importingScenarioData,
                    targetScenarioId,
                    sheetsToImportList,
                    needToImportExperiments,
                    overrideExistingProjectConversionRules,
                    overwriteExistingTables,
                    new LocalizedMessages(locale, messageSource),
                    projectId,
                    jobId,
                    username);
        } catch (Exception e) {
            log.warn("An error during import occurred:", e);
            importResult = new ImportResult(ImportExportResultStatus.FAILED);
            importResult.setErrorMessage("i18n-AnErrorDuringImportOccurred");
        }

        importResultRepository.saveResult(jobId, importResult);

        ApiImportResult apiImportResult = getResult(jobId);
        if (apiImportResult.apiScenarioBasicResponse != null) {
            notificationService.sendImportResultsNotificationMessage(jobId, projectId, apiImportResult.apiScenarioBasicResponse.id, username);
        } else {
            notificationService.sendImportResultsNotificationMessage(jobId, projectId, null, username);
        }
        removeWaitingStatus(jobId);
        return apiImportResult;
    }

    /**
     * Background wrapper for importToExistingScenarioFromDatabase with the same lock, id, register
     * and READY sequence as the other async entry points.
     */
    public ApiImportResponse importToExistingScenarioFromDatabaseInAsyncThread(DBConnectionProperties connectionProperties,
                                                                               ImportingScenarioData importingScenarioData,
                                                                               Long targetScenarioId,
                                                                               List<String> sheetsToImportList,
                                                                               boolean needToImportExperiments,
                                                                               boolean overrideExistingProjectConversionRules,
                                                                               boolean overwriteExistingTables,
                                                                               Locale locale,
                                                                               Long projectId,
                                                                               String username) {
        locker.lock();

        long jobId = importResultRepository.generateResultId();
        try {
            Future<ApiImportResult> importTask = asyncImportResult.get(jobId);
            if (importTask != null && importTask.isDone()) {
                asyncImportResult.remove(jobId);
            }
            asyncImportResult.computeIfAbsent(jobId, t -> importExecutorService.submit(() -> {
                ApiImportResult result = importToExistingScenarioFromDatabase(connectionProperties,
                        importingScenarioData,
                        targetScenarioId,
                        sheetsToImportList,
                        needToImportExperiments,
                        overrideExistingProjectConversionRules,
                        overwriteExistingTables,
                        locale,
                        projectId,
                        jobId,
                        username);
                // As elsewhere, READY is recorded only when the import method returns without
                // throwing.
                importScenarioServiceHelper.updateImportResultDetailsStatusById(jobId, ApiImportingExportingStatus.READY);
                return result;
            }));
        } finally {
            locker.unlock();
        }

        return new ApiImportResponse(jobId);
    }

    /**
     * Paging is passed through unchanged: skip and take go to the helper along with messages for
     * the caller's locale.
     */
    public ApiOptionList getPages(int skip, int take, String searchText, Locale locale) {
        return importScenarioServiceHelper.getPages(skip, take, searchText, new LocalizedMessages(locale, messageSource));
    }

    /**
     * Shared by every import path and by polling. It casts the stored result to ImportResult and
     * maps its scenario to the basic response.
     */
    public ApiImportResult getResult(long resultId) {
        ImportResult result = (ImportResult) importResultRepository.getResult(resultId);

        ApiScenarioBasicResponse apiScenarioBasicResponse = mapper.map(result.getScenario(), ApiScenarioBasicResponse.class);

        return new ApiImportResult(resultId, result, apiScenarioBasicResponse);
    }

    /**
     * Drops only the stored result; the Future entry in asyncImportResult and the helper's job
     * details are not touched here.
     */
    public void removeResult(long resultId) {
        importResultRepository.removeResult(resultId);
    }

    /**
     * Lists the scenarios stored in an external database by reading the Name and Type columns of
     * every row of the scenario-settings table. The list is empty when that table is absent or a
     * SQLException occurs. A Type value that does not match a ScenarioType constant makes valueOf
     * throw IllegalArgumentException, which is not caught here.
     */
    public List<ImportingScenarioData> getAvailableScenarioListFromDB(DBConnectionProperties connectionProperties) {
        DBHelper helper = DBHelper.from(connectionProperties);

        List<ImportingScenarioData> result = new ArrayList<>();

        String scenarioSettingsPageName = ExportUtil.getExportableDatabaseScenarioSettingsTableName();
        if (helper.tableExists(scenarioSettingsPageName)) {
            // The connection and result set are closed by try-with-resources; the table name is
            // quoted by the helper before it is concatenated into the query.
            try (Connection connection = helper.getConnection();
                 ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM "
                         + helper.getQuotedTableName(scenarioSettingsPageName))) {
                while (rs.next()) {
                    String scenarioName = rs.getString("Name");
                    ScenarioType scenarioType = ScenarioType.valueOf(rs.getString("Type"));

                    ImportingScenarioData existingDatabaseScenario = new ImportingScenarioData(scenarioName, scenarioType);
                    result.add(existingDatabaseScenario);
                }
            } catch (SQLException e) {
                log.warn("Database contains no scenarios. " + e.getLocalizedMessage());
            }
        }

        return result;
    }

    /**
     * Returns the live map itself, so callers see later changes and any changes they make affect
     * this service.
     */
    public ConcurrentHashMap<Long, Future<ApiImportResult>> getAsyncImportResult() {
        return asyncImportResult;
    }

    /**
     * getOrDefault with null behaves like get: an unknown id returns null.
     */
    public Future<ApiImportResult> getAsyncImportResultById(long jobId) {
        return asyncImportResult.getOrDefault(jobId, null);
    }

    public ImportExportResultsDetailsDTO getAsyncImportResultDetails(long jobId) {
        return importScenarioServiceHelper.getImportResultDetailsByIdOrNull(jobId);
    }

    /**
     * Lists running imports in every project. A job counts as running when its Future is still
     * present, neither cancelled nor done, and the helper still holds details for it.
     * ConcurrentHashMap iteration tolerates jobs being added or removed meanwhile, and
     * getOrDefault copes with an entry removed between reading the key and the lookup.
     */
    @Override
    public List<ApiProcess> getProcesses() {
        ArrayList<ApiProcess> exports = new ArrayList<>();
        ConcurrentHashMap<Long, Future<ApiImportResult>> processes = getAsyncImportResult();
        processes.keySet().forEach(jobId -> {
            Future<ApiImportResult> progress = processes.getOrDefault(jobId, null);
            if (progress != null && !progress.isCancelled() && !progress.isDone()) {
                ImportExportResultsDetailsDTO importResultDetails = getAsyncImportResultDetails(jobId);
                if (importResultDetails != null) {
                    exports.add(mapToApiProcess(importResultDetails, jobId));
                }
            }
        });
        return exports;
    }

    /**
     * Same filter as getProcesses, further limited to jobs whose details carry the given project
     * id.
     */
    @Override
    public List<ApiProcess> getProcessesByProjectId(long projectId) {
        ArrayList<ApiProcess> imports = new ArrayList<>();
        ConcurrentHashMap<Long, Future<ApiImportResult>> processes = getAsyncImportResult();
        processes.keySet().forEach(jobId -> {
            Future<ApiImportResult> progress = processes.getOrDefault(jobId, null);
            if (progress != null && !progress.isCancelled() && !progress.isDone()) {
                ImportExportResultsDetailsDTO importResultDetails = getAsyncImportResultDetails(jobId);
                if (importResultDetails != null && importResultDetails.getProjectId() == projectId) {
                    imports.add(mapToApiProcess(importResultDetails, jobId));
                }
            }
        });
        return imports;
    }

    /**
     * Each listed job is reported as a RUNNING scenario-importing process. Its step is the current
     * status name, terminatable is decided by isEnableToStop, and the creation time is converted
     * as if it were in UTC.
     */
    private ApiProcess mapToApiProcess(ImportExportResultsDetailsDTO importResultDetails, Long jobId) {
        return ApiProcess.builder()
                .type(ApiProcessType.SCENARIO_IMPORTING)
                .state(ApiProcessState.RUNNING)
                .username(importResultDetails.getUsername())
                .id(String.valueOf(jobId))
                .projectId(importResultDetails.getProjectId())
                .scenarioId(importResultDetails.getScenarioId())
                .name(importResultDetails.getScenarioName())
                .creationDateTime(DateUtils.LocalDateTimeToOffsetDateTime(importResultDetails.getCreationDateTime(), ZoneOffset.UTC))
                .step(importResultDetails.getImportingExportingStatus().name())
                .terminatable(isEnableToStop(importResultDetails.getImportingExportingStatus().name()))
                .build();
    }

    /**
     * Every step except SAVING may be stopped, compared case-insensitively; for example
     * "IMPORTING" returns true and "saving" returns false.
     */
    @Override
    public Boolean isEnableToStop(String step) {
        return !step.equalsIgnoreCase(ApiImportingExportingStatus.SAVING.name());
    }
}
