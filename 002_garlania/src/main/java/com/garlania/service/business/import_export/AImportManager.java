/*
 * Runs scenario imports from Excel or database sources and turns each into a Scenario.
 * importScenarioList imports every selected scenario with its own settings object and merges the
 * results that did not succeed into one result. Each single import holds a lock shared across the
 * class. It picks a source converter by settings type and builds a Document, which is then
 * upgraded to the latest layout and turned into a Scenario. The scenario is optionally saved, and
 * its coordinates are filled in every case. A concurrent map keyed by job id holds per-job result
 * details, whose status and scenario id are updated while saving.
 */
package com.garlania.service.business.import_export;

import com.garlania.data.import_export.AImportExportResult;
import com.garlania.data.import_export.ImportExportResultStatus;
import com.garlania.data.import_export.ImportResult;
import com.garlania.data.import_export.dom.Document;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.Timer;
import com.garlania.service.api.scenario.ApiImportingExportingStatus;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CommonManager;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.ExternalTableManager;
import com.garlania.service.business.IconManager;
import com.garlania.service.business.ImportExportResultsDetailsDTO;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.StatisticsManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.business.InitialStateManager;
import com.garlania.service.business.import_export.database.ImportDatabaseSettings;
import com.garlania.service.business.import_export.database.ImportDatabaseToDomConverter;
import com.garlania.service.business.import_export.excel.ImportDocumentConverter;
import com.garlania.service.business.import_export.excel.ImportExcelSettings;
import com.garlania.service.business.import_export.excel.ImportExcelToDomConverter;
import com.garlania.service.business.notification.StatusUpdateNotification;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.project_units.ProjectUnitsConversionManager;
import com.garlania.service.localization.LocalizedMessages;

import jakarta.persistence.EntityManager;
import jakarta.persistence.RollbackException;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.persistence.exceptions.DatabaseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AImportManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(AImportManager.class);

    /**
     * Static, so imports run one at a time across all instances of this class, whatever their
     * callers' threads.
     */
    private static final ReentrantLock IMPORT_LOCKER = new ReentrantLock();

    protected final ScenarioManager scenarioManager;
    protected final PersistableManager persistableManager;
    protected final CommonManager commonManager;
    protected final TableManager tableManager;
    protected final CustomTypeManager customTypeManager;
    protected final InitialStateManager initialStateManager;
    protected final ExperimentManager experimentManager;
    protected final ProjectUnitManager projectUnitManager;
    protected final ProjectUnitsConversionManager projectUnitsConversionManager;
    protected final ExternalTableManager externalTableManager;
    protected final StatisticsManager statisticsManager;
    protected final IconManager iconManager;
    protected final Consumer<String> messageUpdater;
    protected final BusinessConfiguration businessConfiguration;
    protected final Consumer<StatusUpdateNotification> statusUpdater;
    /**
     * Called with true just before the scenario is saved.
     */
    protected final Consumer<Boolean> disableCancelFunction;
    protected final BooleanSupplier isCancelledFunction;
    protected final BiFunction<String, String, Boolean> notificationConfirmationFunction;
    private final EntityManager entityManager;

    /**
     * Per-job details keyed by job id; a concurrent map because status updates and lookups can
     * come from different threads.
     */
    private final ConcurrentHashMap<Long, ImportExportResultsDetailsDTO> asyncImportResultDetails = new ConcurrentHashMap<>();

    public void appendImportResultDetails(final Long jobId, final ImportExportResultsDetailsDTO importExportResultsDetailsDTO) {
        // The first details registered for a job id win; a later call with the same id is ignored.
        asyncImportResultDetails.putIfAbsent(jobId, importExportResultsDetailsDTO);
    }

    public ImportExportResultsDetailsDTO getImportResultDetailsByIdOrNull(final long jobId) {
        // Returns null for a job id that has no registered details.
        return asyncImportResultDetails.getOrDefault(jobId, null);
    }

    /**
     * Does nothing for an unknown job id, so saving can report status even when no details were
     * registered.
     */
    public void updateImportResultDetailsStatusById(final long jobId, final ApiImportingExportingStatus status) {
        final ImportExportResultsDetailsDTO importResults = getImportResultDetailsByIdOrNull(jobId);
        if (importResults != null) {
            importResults.setImportingExportingStatus(status);
        }
    }

    public void updateImportResultDetailsScenarioIdById(final Long jobId, final Long scenarioId) {
        final ImportExportResultsDetailsDTO importResults = getImportResultDetailsByIdOrNull(jobId);
        if (null != importResults) {
            importResults.setScenarioId(scenarioId);
        }
    }

    public AImportManager(ScenarioManager scenarioManager,
                          PersistableManager persistableManager,
                          CommonManager commonManager,
                          TableManager tableManager,
                          CustomTypeManager customTypeManager,
                          InitialStateManager initialStateManager,
                          ExperimentManager experimentManager,
                          ProjectUnitManager projectUnitManager,
                          ProjectUnitsConversionManager projectUnitsConversionManager,
                          ExternalTableManager externalTableManager,
                          StatisticsManager statisticsManager,
                          IconManager iconManager,
                          Consumer<String> messageUpdater,
                          BusinessConfiguration businessConfiguration,
                          Consumer<StatusUpdateNotification> statusUpdater,
                          Consumer<Boolean> disableCancelFunction,
                          BooleanSupplier isCancelledFunction,
                          BiFunction<String, String, Boolean> notificationConfirmationFunction,
                          EntityManager entityManager) {
        this.scenarioManager = scenarioManager;
        this.persistableManager = persistableManager;
        this.commonManager = commonManager;
        this.tableManager = tableManager;
        this.customTypeManager = customTypeManager;
        this.initialStateManager = initialStateManager;
        this.experimentManager = experimentManager;
        this.projectUnitManager = projectUnitManager;
        this.projectUnitsConversionManager = projectUnitsConversionManager;
        this.externalTableManager = externalTableManager;
        this.statisticsManager = statisticsManager;
        this.iconManager = iconManager;
        this.messageUpdater = messageUpdater;
        this.businessConfiguration = businessConfiguration;
        this.statusUpdater = statusUpdater;
        this.disableCancelFunction = disableCancelFunction;
        this.isCancelledFunction = isCancelledFunction;
        this.notificationConfirmationFunction = notificationConfirmationFunction;
        this.entityManager = entityManager;
    }

    /**
     * An empty list fails at once without taking the import lock. Each scenario is imported on its
     * own, and only results whose status is not SUCCESS are merged. If every scenario succeeds,
     * the returned result keeps its default status and messages.
     */
    public ImportResult importScenarioList(List<ImportingScenarioData> importingScenariosDataList,
                                           AImportSettings globalImportSettings,
                                           LocalizedMessages localizedMessages,
                                           Long projectId,
                                           long jobId,
                                           final String username) {
        // check selected scenarios
        if (importingScenariosDataList.isEmpty()) {
            ImportResult failResult = new ImportResult();
            failResult.setErrorMessage("Please select scenario to import");
            return failResult;
        }

        List<AImportExportResult> conversionResults = new ArrayList<>();
        ImportResult importResult = new ImportResult();

        for (ImportingScenarioData importingScenarioData : importingScenariosDataList) {
            ImportResult iterationResult;
            // Name, type and source name are set on the object returned by copy() rather than on
            // globalImportSettings.
            AImportSettings scenarioImportSettings = globalImportSettings.copy();
            String sourceScenarioName = importingScenarioData.getScenarioName();

            // A single scenario takes the user's chosen new name, while several scenarios keep
            // their source names. For example, importing ["A","B"] creates scenarios named "A" and
            // "B".
            scenarioImportSettings.setNewScenarioName(importingScenariosDataList.size() == 1 ? globalImportSettings.getNewScenarioName() : sourceScenarioName);
            scenarioImportSettings.setScenarioType(importingScenarioData.getScenarioType());
            scenarioImportSettings.setSourceScenarioName(sourceScenarioName);

            iterationResult = importScenario(scenarioImportSettings, localizedMessages, projectId, jobId, username);

            // Overwritten on each iteration, so the returned result carries the scenario of the
            // last import.
            importResult.setScenario(iterationResult.getScenario());

            if (iterationResult.getStatus() != ImportExportResultStatus.SUCCESS) {
                conversionResults.add(iterationResult);
            }
        }

        // choose correct conversion result
        processResultsToOneResult(importResult, conversionResults);

        return importResult;
    }

    private ImportResult importScenario(AImportSettings importSettings, LocalizedMessages localizedMessages, Long projectId, final long jobId, final String username) {
        return this.importScenario(importSettings, localizedMessages, projectId, jobId, username, true);
    }

    /**
     * The lock is released in the finally block, so early returns and exceptions never leave it
     * held. With save false, a new scenario is named and tagged with the project but not written
     * to the database.
     */
    private ImportResult importScenario(AImportSettings importSettings, LocalizedMessages localizedMessages, Long projectId, final long jobId, final String username, final boolean save) {
        IMPORT_LOCKER.lock();
        try {
            AImportDOMConverter importDOMReader = generateImportDomReader(importSettings, localizedMessages);
            ImportResult conversionResult = importDOMReader.createDocument(importSettings);

            // A missing document or a FAILED status ends the import, and the converter's result is
            // returned unchanged with its messages.
            if (conversionResult.getDocument() == null || conversionResult.getStatus() == ImportExportResultStatus.FAILED) {
                return conversionResult;
            }

            Document document = conversionResult.getDocument();
            // Uses the settings stored on the reader and its metaManager. The same metaManager
            // then goes to the scenario converter, so both steps see the same table metadata.
            updateDocumentToLatestVersion(document, importDOMReader.getImportSettings(), localizedMessages, importDOMReader.getMetaManager());

            // convert document to scenario
            ImportDomToScenarioConverter domToScenarioConverter = new ImportDomToScenarioConverter(tableManager, customTypeManager, initialStateManager,
                    persistableManager, experimentManager, projectUnitManager,
                    projectUnitsConversionManager,
                    iconManager,
                    scenarioManager,
                    statisticsManager,
                    importDOMReader.getMetaManager(),
                    messageUpdater, isCancelledFunction,
                    notificationConfirmationFunction, localizedMessages,
                    projectId,
                    businessConfiguration,
                    entityManager);
            ImportResult importResult = domToScenarioConverter.createScenario(document, importSettings, conversionResult, projectId, username);

            // No scenario means conversion stopped; its messages are returned without saving or
            // filling coordinates.
            if (importResult.getScenario() == null) {
                return importResult;
            }

            Scenario scenario = importResult.getScenario();
            // Settings that do not ask for a new scenario skip both saving and renaming and go
            // straight to filling coordinates.
            if (importSettings.isCreateNewScenario()) {
                if (save) {
                    // Job status becomes SAVING and a notification is sent before the database
                    // write starts.
                    updateImportResultDetailsStatusById(jobId, ApiImportingExportingStatus.SAVING);
                    statusUpdater.accept(new StatusUpdateNotification(jobId, projectId, username));
                    LOGGER.info("Save scenario to DB");
                    this.messageUpdater.accept("Save scenario to DB");
                    this.disableCancelFunction.accept(true);
                    Timer.start("Save scenario to DB");

                    try {
                        scenario.setProjectId(projectId);
                        // A failure here is logged and turned into an error message on
                        // importResult. The import still goes on to fillCoordinates and returns
                        // that result.
                        scenarioManager.add(scenario);
                    } catch (Exception e) {
                        processExceptionWithMessage(e, importResult);
                    } finally {
                        // Runs whether or not the add threw, so the job details get whatever id
                        // the scenario holds at that point.
                        if (null != scenario) {
                            updateImportResultDetailsScenarioIdById(jobId, scenario.getId());
                        }

                        Timer.end("Save scenario to DB");
                    }
                } else {
                    // Without saving, the in-memory scenario takes the source scenario name
                    // instead of the new name.
                    scenario.setProjectId(projectId);
                    scenario.setName(importSettings.getSourceScenarioName());
                }

            }

            // Runs for every scenario that reached this point, whether it was saved, not saved or
            // failed to save, and may add messages to importResult.
            scenarioManager.fillCoordinates(scenario, importResult, localizedMessages);

            return importResult;
        } finally {
            IMPORT_LOCKER.unlock();
        }
    }

    /**
     * Builds the scenario under the same lock but never writes it to the database.
     */
    public ImportResult importScenarioWithoutSaving(AImportSettings importSettings, LocalizedMessages localizedMessages, final Long projectId, final long jobId, final String username) {
        return this.importScenario(importSettings, localizedMessages, projectId, jobId, username, false);
    }

    /**
     * A new converter is built for each import, so its document and result state are never shared
     * between imports. Settings that are neither Excel nor database settings throw.
     */
    private AImportDOMConverter generateImportDomReader(AImportSettings importSettings, LocalizedMessages localizedMessages) {
        if (importSettings instanceof ImportExcelSettings) {
            return new ImportExcelToDomConverter(tableManager,
                    customTypeManager,
                    initialStateManager,
                    persistableManager,
                    experimentManager,
                    messageUpdater,
                    isCancelledFunction,
                    notificationConfirmationFunction,
                    localizedMessages,
                    businessConfiguration);
        } else if (importSettings instanceof ImportDatabaseSettings) {
            return new ImportDatabaseToDomConverter(tableManager,
                    customTypeManager,
                    initialStateManager,
                    persistableManager,
                    experimentManager,
                    messageUpdater,
                    isCancelledFunction,
                    notificationConfirmationFunction,
                    localizedMessages,
                    businessConfiguration);
        } else {
            throw new RuntimeException("Unsupported import type (Excel or Database) required instead of " + importSettings.getClass().getSimpleName());
        }
    }

    /**
     * Merges only the non-success results. An empty list leaves mergedResult untouched. If all are
     * CANCEL, the status becomes CANCEL and no messages are copied. Otherwise any FAILED makes it
     * FAILED, else SUCCESS_WITH_WARNING. For example, [CANCEL, FAILED] gives FAILED and [CANCEL,
     * SUCCESS_WITH_WARNING] gives SUCCESS_WITH_WARNING.
     */
    private void processResultsToOneResult(AImportExportResult mergedResult, List<AImportExportResult> conversionResults) {
        if (conversionResults.isEmpty()) {
            return;
        }

        ImportExportResultStatus resultStatus = ImportExportResultStatus.SUCCESS_WITH_WARNING;

        // "None is not CANCEL" means every result is CANCEL.
        if (conversionResults.stream().noneMatch(res -> !res.getStatus().equals(ImportExportResultStatus.CANCEL))) {
            resultStatus = ImportExportResultStatus.CANCEL;
            mergedResult.setStatus(resultStatus);
            return;
        }

        if (conversionResults.stream().anyMatch(res -> res.getStatus() == ImportExportResultStatus.FAILED)) {
            resultStatus = ImportExportResultStatus.FAILED;
        }

        mergedResult.setStatus(resultStatus);
        conversionResults.forEach(res -> {
            if (res.getErrorMessage() != null) {
                // The error message is first set to an empty string so each result's text can be
                // appended to it in turn.
                if (mergedResult.getErrorMessage() == null) {
                    mergedResult.setErrorMessage("");
                }
                mergedResult.getErrorMessage().appendToScrollableMessage(res.getErrorMessage().getScrollableMessage());
            }

            if (res.getWarningMessage() != null) {
                if (mergedResult.getWarningMessage() == null) {
                    // The first warning creates the merged warning; later warnings are appended to
                    // it.
                    mergedResult.addWarningMessage(res.getWarningMessage().getScrollableMessage());
                } else {
                    mergedResult.getWarningMessage().appendToScrollableMessage(res.getWarningMessage().getScrollableMessage());
                }
            }

            if (res.getNotificationMessage() != null) {
                if (mergedResult.getNotificationMessage() == null) {
                    mergedResult.addNotificationMessage(res.getNotificationMessage().getScrollableMessage());
                } else {
                    mergedResult.getNotificationMessage().appendToScrollableMessage(res.getNotificationMessage().getScrollableMessage());
                }
            }
        });
    }

    /**
     * Logs the exception with its stack trace and stores a fixed error text on the result. The
     * duplicates hint is chosen only for a RollbackException caused by a DatabaseException that
     * was itself caused by an SQLException; any other failure gets the general hint.
     */
    private void processExceptionWithMessage(Exception e, AImportExportResult importResult) {
        String localizedMessage = e.getLocalizedMessage();
        LOGGER.error(localizedMessage, e);
        String bottomMessage = null;
        if (e instanceof RollbackException && e.getCause() instanceof DatabaseException) {
            if (e.getCause().getCause() instanceof SQLException){
                bottomMessage = "Check scenario data for duplicates using the log, and try again.";
            }
        }
        if (bottomMessage == null) {
            bottomMessage = "Check scenario data in the importing file using the log, and try again.";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("An error occurred while saving this scenario to database.\n");
        sb.append(bottomMessage);
        importResult.setErrorMessage(sb.toString());
    }

    /**
     * Builds a converter from the reader's settings and metadata. convert returns nothing, so its
     * changes reach the caller only through the document passed in.
     */
    private void updateDocumentToLatestVersion(Document document,
                                               AImportSettings importSettings,
                                               LocalizedMessages localizedMessages,
                                               ImportExportMetaManager importExportMetaManager) {
        LOGGER.debug("update document to latest version");
        ImportDocumentConverter documentConverter = new ImportDocumentConverter(tableManager,
                localizedMessages,
                importExportMetaManager,
                customTypeManager,
                importSettings,
                iconManager);
        documentConverter.convert(document);
    }

    public ScenarioManager getScenarioManager() {
        return scenarioManager;
    }

    public PersistableManager getPersistableManager() {
        return persistableManager;
    }

    public CommonManager getCommonManager() {
        return commonManager;
    }

    public TableManager getTableManager() {
        return tableManager;
    }

    public CustomTypeManager getCustomTypeManager() {
        return customTypeManager;
    }

    public InitialStateManager getInitialStateManager() {
        return initialStateManager;
    }

    public ExperimentManager getExperimentManager() {
        return experimentManager;
    }

    public ProjectUnitManager getProjectUnitManager() {
        return projectUnitManager;
    }

    public ProjectUnitsConversionManager getProjectUnitsConversionManager() {
        return projectUnitsConversionManager;
    }

    public ExternalTableManager getExternalTableManager() {
        return externalTableManager;
    }

    public IconManager getIconManager() {
        return iconManager;
    }

    public StatisticsManager getStatisticsManager() {
        return statisticsManager;
    }

    /**
     * Busy-waits n - 1 times, each time spinning until more than ms milliseconds have passed. For
     * example, n = 3 and ms = 100 gives two spins of just over 100 ms each, and n of 1 or less
     * returns at once.
     */
    private void setPause(int n, long ms) {
        for (int i = 1; i < n; i++) {
            long before = new Timestamp(System.currentTimeMillis()).getTime();
            long now;

            do {
                now = new Timestamp(System.currentTimeMillis()).getTime();
            } while (Math.abs(before - now) <= ms);
        }
    }

}
