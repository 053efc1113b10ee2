/*
 * Runs scenario imports from Excel bytes or from a database connection by turning request
 * parameters into import settings and handing them to one AImportManager built in the constructor.
 * The Excel paths write the uploaded bytes to a temporary file, pass its URL in
 * ImportExcelSettings and delete the file in a finally block; the database paths build
 * ImportDatabaseSettings instead. Both kinds of settings receive sheet ids translated into
 * localized table display names through TableManager. The import manager is wired to the callback
 * fields, and only the status callback does anything: it forwards the job, project and user to
 * NotificationService. Job result details are read and updated by jobId through delegating
 * methods, and getPages lists importable tables with search and paging.
 */
package com.garlania.service.services.helpers;

import com.garlania.data.custom_type.DBConnectionProperties;
import com.garlania.data.import_export.AImportExportResult;
import com.garlania.data.import_export.ImportResult;
import com.garlania.data.resource.Messages;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.ApiOptionList;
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
import com.garlania.service.business.import_export.AImportManager;
import com.garlania.service.business.import_export.ImportingScenarioData;
import com.garlania.service.business.import_export.database.ImportDatabaseSettings;
import com.garlania.service.business.import_export.excel.ImportExcelSettings;
import com.garlania.service.business.notification.StatusUpdateNotification;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.project_units.ProjectUnitsConversionManager;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.table.TableCategory;
import com.garlania.service.services.notifications.NotificationService;

import jakarta.persistence.EntityManager;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import static com.garlania.data.import_export.ImportExportResultStatus.SUCCESS;
import static com.garlania.data.util.StringUtilities.containsIgnoreCase;

@Component
@Slf4j
public class ImportScenarioServiceHelper {

    private final ScenarioManager scenarioManager;
    private final PersistableManager persistableManager;
    private final TableManager tableManager;
    private final CustomTypeManager customTypeManager;
    private final InitialStateManager initialStateManager;
    private final ExperimentManager experimentManager;
    /**
     * This is not injected: it is created once in the constructor and shared by every import and
     * job-detail call, so all of them use the same callback wiring.
     */
    private final AImportManager importManager;
    private final BusinessConfiguration businessConfiguration;
    private final NotificationService notificationService;


    /**
     * Hands the details to the import manager under jobId without checking or merging anything
     * here.
     */
    public void appendImportResultDetails(Long jobId,
                                          ImportExportResultsDetailsDTO importExportResultsDTO) {

        importManager.appendImportResultDetails(jobId, importExportResultsDTO);
    }

    /**
     * Delegates the lookup unchanged, so any null from the import manager reaches the caller as
     * is.
     */
    public ImportExportResultsDetailsDTO getImportResultDetailsByIdOrNull(long jobId) {
        return importManager.getImportResultDetailsByIdOrNull(jobId);
    }


    /**
     * This no-op consumer drops progress messages from the import manager.
     */
    protected final Consumer<String> messageUpdater = message -> {};

    /**
     * Bound to this instance, so each status update the import manager emits goes to
     * notifyStatusChanged; that method checks notificationService for null because this callback
     * is handed over before the constructor assigns that field.
     */
    protected final Consumer<StatusUpdateNotification> statusUpdater = this::notifyStatusChanged;

    /**
     * Requests to disable cancelling are ignored.
     */
    protected final Consumer<Boolean> disableCancelFunction =
            val -> {};

    /**
     * Cancellation is read from the interrupt flag of whichever thread runs the callback, so the
     * import counts as cancelled only when that thread has been interrupted; isInterrupted leaves
     * the flag set.
     */
    protected final BooleanSupplier isCancelledFunction = () -> {
        return Thread.currentThread().isInterrupted();
    };

    /**
     * Each confirmation request is answered true without showing either message, so prompts raised
     * during an import are accepted automatically.
     */
    protected final BiFunction<String, String, Boolean> notificationConfirmationFunction =
            (mainMessage, scrollMessage) -> true;
    /**
     * Assigned at the end of the constructor and also passed to the import manager.
     */
    protected final CommonManager commonManager;

    /**
     * The unit, conversion, external table, statistics, icon and entity managers are not stored in
     * fields; they only reach AImportManager.
     */
    public ImportScenarioServiceHelper(ScenarioManager scenarioManager,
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
                                       BusinessConfiguration businessConfiguration,
                                       NotificationService notificationService,
                                       EntityManager entityManager) {
        this.scenarioManager = scenarioManager;
        this.persistableManager = persistableManager;
        this.tableManager = tableManager;
        this.customTypeManager = customTypeManager;
        this.initialStateManager = initialStateManager;
        this.experimentManager = experimentManager;
        this.businessConfiguration = businessConfiguration;
        // Java runs field initializers before the constructor body, so the callback fields are
        // already set when they are passed here. notificationService is still null at this point,
        // which is why notifyStatusChanged checks it.
        this.importManager = new AImportManager(scenarioManager, persistableManager, commonManager, tableManager,
                customTypeManager, initialStateManager, experimentManager, projectUnitManager,
                projectUnitsConversionManager, externalTableManager, statisticsManager, iconManager, messageUpdater,
                this.businessConfiguration, statusUpdater, disableCancelFunction, isCancelledFunction,
                notificationConfirmationFunction, entityManager);
        this.notificationService = notificationService;
        this.commonManager = commonManager;
    }

    /**
     * Imports one new scenario named newScenarioName from uploaded Excel bytes within a
     * transaction.
     */
    @Transactional
    public AImportExportResult importNewScenarioFromExcelFile(byte[] bytes,
                                                              String originalFilename,
                                                              String newScenarioName,
                                                              List<String> sheetsToImportList,
                                                              boolean needToImportExperiments,
                                                              boolean isContainFormulas,
                                                              boolean overrideExistingProjectConversionRules,
                                                              LocalizedMessages localizedMessages,
                                                              Long projectId,
                                                              long jobId,
                                                              String username) throws IOException {
        // The temporary file is created outside the try, so a failed creation leaves nothing to
        // delete; once the file exists, the finally block removes it even when the import throws.
        final var tmpFile = Files.createTempFile("input", "file");
        try {
            final var fileUrl = tmpFile.toUri().toURL();
            // The settings receive only the file's URL here; the bytes are written afterwards, but
            // before the import manager is called.
            final var importExcelSettings = generateImportExcelSettings(newScenarioName, fileUrl, sheetsToImportList,
                    needToImportExperiments, overrideExistingProjectConversionRules, isContainFormulas,
                    localizedMessages);
            Files.write(tmpFile, bytes);
            final var importingScenariosDataList = new ArrayList<ImportingScenarioData>();
            // The list holds a single entry with the target name and a null second argument, so
            // exactly one scenario is requested.
            importingScenariosDataList.add(new ImportingScenarioData(newScenarioName, null));
            var importResult = importManager.importScenarioList(
                    importingScenariosDataList, importExcelSettings, localizedMessages, projectId, jobId, username);

            // A result other than SUCCESS is only logged at warn level and is still returned,
            // leaving the caller to decide how to react.
            if (importResult.getStatus() != SUCCESS) {
                log.warn("Import finished with the following result:\n" + importResult);
            }
            return importResult;
        } finally {
            // Reached whether the import returns or throws.
            Files.delete(tmpFile);
        }
    }

    /**
     * Parses Excel bytes through importScenarioWithoutSaving instead of importScenarioList, and
     * records the upload's original file name as the source scenario name.
     */
    @Transactional
    public AImportExportResult createScenarioFromBytes(byte[] bytes,
                                                              String originalFilename,
                                                              String newScenarioName,
                                                              List<String> sheetsToImportList,
                                                              boolean needToImportExperiments,
                                                              boolean isContainFormulas,
                                                              boolean overrideExistingProjectConversionRules,
                                                              LocalizedMessages localizedMessages,
                                                              Long projectId,
                                                              long jobId,
                                                              String username) throws IOException {
        // Uses a different temporary-file prefix from the other Excel paths, with the same finally
        // cleanup.
        final var tmpFile = Files.createTempFile("input-internal", "file");
        try {
            final var fileUrl = tmpFile.toUri().toURL();
            final var importExcelSettings = generateImportExcelSettings(newScenarioName, fileUrl, sheetsToImportList,
                    needToImportExperiments, overrideExistingProjectConversionRules, isContainFormulas,
                    localizedMessages);
            Files.write(tmpFile, bytes);
            importExcelSettings.setSourceScenarioName(originalFilename);
            var importResult = importManager.importScenarioWithoutSaving(importExcelSettings, localizedMessages,
                    projectId, jobId, username);

            if (importResult.getStatus() != SUCCESS) {
                log.warn("Import finished with the following result:\n" + importResult);
            }
            return importResult;
        } finally {
            Files.delete(tmpFile);
        }
    }

    /**
     * Both update methods forward to the import manager's record for jobId.
     */
    public void updateImportResultDetailsStatusById(long jobId, ApiImportingExportingStatus status) {
        importManager.updateImportResultDetailsStatusById(jobId, status);
    }

    public void updateImportResultDetailsScenarioIdById(long jobId, long scenarioId) {
        importManager.updateImportResultDetailsScenarioIdById(jobId, scenarioId);
    }

    /**
     * Overload for callers that never overwrite existing tables: it passes false for
     * overwriteExistingTables.
     */
    @NotNull
    private ImportExcelSettings generateImportExcelSettings(String newScenarioName,
                                                            URL fileUrl,
                                                            List<String> sheetsToImportList,
                                                            boolean needToImportExperiments,
                                                            boolean overrideExistingProjectConversionRules,
                                                            boolean isContainFormulas,
                                                            LocalizedMessages localizedMessages) {
        return generateImportExcelSettings(newScenarioName, fileUrl, sheetsToImportList, needToImportExperiments,
                overrideExistingProjectConversionRules, isContainFormulas, false, localizedMessages);
    }

    /**
     * Converts each requested sheet id into the localized display name of the table with that id,
     * keeping the request order; each id scans every table data. An id that matches no table makes
     * findAny().get() throw NoSuchElementException, which aborts before the import manager is
     * called. An empty list gives an empty list.
     */
    @NotNull
    private ImportExcelSettings generateImportExcelSettings(String newScenarioName,
                                                            URL fileUrl,
                                                            List<String> sheetsToImportList,
                                                            boolean needToImportExperiments,
                                                            boolean overrideExistingProjectConversionRules,
                                                            boolean isContainFormulas,
                                                            boolean overwriteExistingTables,
                                                            LocalizedMessages localizedMessages) {
        final var updatedSheetsToImportList = sheetsToImportList.stream()
                .map(sheet -> tableManager.getTableDatas().stream()
                        .filter(td -> td.getId().equals(sheet))
                        .findAny().get().getTableDisplayName())
                .map(localizedMessages::getMessage)
                .collect(Collectors.toList());

        return new ImportExcelSettings(newScenarioName, fileUrl, updatedSheetsToImportList, needToImportExperiments,
                overrideExistingProjectConversionRules, isContainFormulas, overwriteExistingTables);
    }

    /**
     * Imports Excel bytes into an existing scenario: the settings turn off new-scenario creation
     * and point at the scenario loaded by existingScenarioId, whose name becomes the source
     * scenario name, while newScenarioName still names the single importing entry.
     */
    @Transactional
    public ImportResult importToExistingScenarioFromExcel(byte[] bytes,
                                                          String originalFilename,
                                                          String newScenarioName,
                                                          List<String> sheetsToImportList,
                                                          long existingScenarioId,
                                                          boolean needToImportExperiments,
                                                          boolean isContainFormulas,
                                                          boolean overrideExistingProjectConversionRules,
                                                          boolean overwriteExistingTables,
                                                          LocalizedMessages localizedMessages,
                                                          Long projectId,
                                                          long jobId, String username) throws IOException {
        final var tmpFile = Files.createTempFile("input", "file");
        try {
            final var fileUrl = tmpFile.toUri().toURL();
            final var importExcelSettings = generateImportExcelSettings(newScenarioName, fileUrl, sheetsToImportList,
                    needToImportExperiments, overrideExistingProjectConversionRules, isContainFormulas,
                    overwriteExistingTables, localizedMessages);
            importExcelSettings.setCreateNewScenario(false);
            // The lookup runs inside the try, so if it fails, finally still deletes the temporary
            // file that has not yet been written.
            final var existingScenario = scenarioManager.getScenario(existingScenarioId);
            importExcelSettings.setExistingScenario(existingScenario);
            importExcelSettings.setSourceScenarioName(existingScenario.getName());
            Files.write(tmpFile, bytes);
            final var importingScenariosDataList = new ArrayList<ImportingScenarioData>();
            importingScenariosDataList.add(new ImportingScenarioData(newScenarioName, null));
            var importResult = importManager.importScenarioList(
                    importingScenariosDataList, importExcelSettings, localizedMessages, projectId, jobId, username);

            if (importResult.getStatus() != SUCCESS) {
                log.warn("Import finished with the following result:\n" + importResult);
            }

            return importResult;
        } finally {
            Files.delete(tmpFile);
        }
    }

    /**
     * Database import that creates new scenarios: there is no target scenario id, and existing
     * tables are not overwritten.
     */
    @Transactional
    public ImportResult importNewScenarioFromDatabase(DBConnectionProperties connectionProperties,
                                                      List<ImportingScenarioData> importingScenarioDataList,
                                                      String newScenarioName,
                                                      List<String> sheetsToImportList,
                                                      boolean needToImportExperiments,
                                                      boolean overrideExistingProjectConversionRules,
                                                      LocalizedMessages localizedMessages,
                                                      Long projectId,
                                                      long jobId,
                                                      String username) {
        var importDatabaseSettings = generateImportDatabaseSettings(newScenarioName, true, importingScenarioDataList,
                null, connectionProperties, sheetsToImportList, needToImportExperiments,
                overrideExistingProjectConversionRules, false, localizedMessages, jobId);
        return importScenariosFromDatabase(importingScenarioDataList, importManager, importDatabaseSettings,
                localizedMessages, projectId, jobId, username);
    }

    @Transactional
    public ImportResult importToExistingScenarioFromDatabase(DBConnectionProperties connectionProperties,
                                                             ImportingScenarioData importingScenarioData,
                                                             Long targetScenarioId,
                                                             List<String> sheetsToImportList,
                                                             boolean needToImportExperiments,
                                                             boolean overrideExistingProjectConversionRules,
                                                             boolean overwriteExistingTables,
                                                             LocalizedMessages localizedMessages,
                                                             Long projectId,
                                                             long jobId, String username) {
        // List.of makes an immutable one-element list; the scenario name passed on comes from this
        // entry rather than from a separate argument.
        var importingScenarioDataList = List.of(importingScenarioData);
        var importDatabaseSettings = generateImportDatabaseSettings(importingScenarioData.getScenarioName(),
                false, importingScenarioDataList, targetScenarioId, connectionProperties,
                sheetsToImportList, needToImportExperiments, overrideExistingProjectConversionRules,
                overwriteExistingTables, localizedMessages, jobId);
        return importScenariosFromDatabase(importingScenarioDataList, importManager, importDatabaseSettings,
                localizedMessages, projectId, jobId, username);
    }

    /**
     * Shared by both database paths; the importManager parameter hides the field, and both callers
     * pass the field itself. As in the Excel paths, a result other than SUCCESS is logged and
     * still returned.
     */
    @NotNull
    private ImportResult importScenariosFromDatabase(List<ImportingScenarioData> importingScenariosDataList,
                                                     AImportManager importManager,
                                                     ImportDatabaseSettings importDatabaseSettings,
                                                     LocalizedMessages localizedMessages,
                                                     Long projectId,
                                                     long jobId, String username) {
        final var importResult = importManager.importScenarioList(
                importingScenariosDataList, importDatabaseSettings, localizedMessages, projectId, jobId, username);

        if (importResult.getStatus() != SUCCESS) {
            log.warn("Import finished with the following result:\n" + importResult);
        }

        return importResult;
    }

    /**
     * Turns database import parameters into ImportDatabaseSettings. Sheet ids are localized with
     * the same lookup as the Excel settings, except that an empty list skips the lookup.
     */
    private ImportDatabaseSettings generateImportDatabaseSettings(String newScenarioName,
                                                                  boolean isNewScenario,
                                                                  List<ImportingScenarioData> importingScenarioDataList,
                                                                  Long targetScenarioId,
                                                                  DBConnectionProperties connectionProperties,
                                                                  List<String> sheetsToImportList,
                                                                  boolean needToImportExperiments,
                                                                  boolean overrideExistingProjectConversionRules,
                                                                  boolean overwriteExistingTables,
                                                                  LocalizedMessages localizedMessages,
                                                                  long jobId) {
        final var updatedSheetsToImportList = sheetsToImportList.isEmpty() ? new ArrayList<String>() :
                sheetsToImportList.stream()
                        .map(sheet -> tableManager.getTableDatas().stream()
                                .filter(td -> td.getId().equals(sheet))
                                .findAny().get().getTableDisplayName())
                        .map(localizedMessages::getMessage)
                        .collect(Collectors.toList());
        // With several entries the source name is empty and the source type is null; with exactly
        // one entry both come from that entry. An empty list reaches get(0) and throws
        // IndexOutOfBoundsException, so callers must pass at least one entry.
        final var sourceScenarioName = importingScenarioDataList.size() > 1 ? "" :
                importingScenarioDataList.get(0).getScenarioName();
        final var sourceScenarioType = importingScenarioDataList.size() > 1 ? null :
                importingScenarioDataList.get(0).getScenarioType();
        // For a new scenario no target is loaded, so targetScenarioId may be null; otherwise the
        // target is fetched by that id.
        return new ImportDatabaseSettings(newScenarioName, sourceScenarioName, updatedSheetsToImportList,
                isNewScenario, isNewScenario ? null : scenarioManager.getScenario(targetScenarioId),
                needToImportExperiments, false, false,
                overrideExistingProjectConversionRules, overwriteExistingTables,
                sourceScenarioType,
                connectionProperties);
    }

    /**
     * Lists importable tables as id and name options for a searchable, paged picker.
     */
    public ApiOptionList getPages(int skip, int take, String searchText, LocalizedMessages localizedMessages) {
        // Holds raw display-name keys to exclude; the comparison happens before localization, so
        // keys rather than translated text belong here.
        final var toRemoveNames = new ArrayList<String>() {{
            add(Messages.TableManager_OperatingHours);
        }};
        final var namesSet = new HashSet<String>();
        // The pipeline drops initial-state tables and excluded names, then keeps only the first
        // table for each display name, since namesSet.add returns false for a repeated name. That
        // stateful filter relies on the stream being sequential. Finally it matches searchText
        // case-insensitively against the localized name and sorts by the same localized text.
        var list = tableManager.getTableDatas().stream()
                .filter(td -> td.getCategory() != TableCategory.INITIAL_STATE)
                .filter(td -> !toRemoveNames.contains(td.getTableDisplayName()))
                .filter(td -> namesSet.add(td.getTableDisplayName()))
                .map(td -> {
                    ApiIdNameObject o = new ApiIdNameObject();
                    o.id = td.getId();
                    o.name = td.getTableDisplayName();
                    return o;
                })
                .filter(o -> containsIgnoreCase(localizedMessages.getMessage(o.name), searchText))
                .sorted(Comparator.comparing(o -> localizedMessages.getMessage(o.name)))
                .distinct()
                .collect(Collectors.toList());
        ApiOptionList apiOptionList = new ApiOptionList();
        // size counts all matches before paging, so a client can work out the number of pages; for
        // example, 12 matches with skip 10 and take 5 give size 12 and a list of 2.
        apiOptionList.size = list.size();
        apiOptionList.list = list.stream().skip(skip).limit(take).collect(Collectors.toList());
        return apiOptionList;
    }

    /**
     * Only the job id, project id and username are forwarded, and nothing is sent while
     * notificationService is null.
     */
    private void notifyStatusChanged(StatusUpdateNotification notification) {
        if (notificationService != null) {
            notificationService.sendImportNotificationMessage(notification.getJobId(),
                    notification.getProjectId(), notification.getUsername());
        }
    }

    // busy-waits until more than ms milliseconds have passed
    private void setPause(long ms) {
        var before = new Timestamp(System.currentTimeMillis()).getTime();
        while (true) {
            var now = new Timestamp(System.currentTimeMillis()).getTime();

            if (Math.abs(before - now) > ms) {
                break;
            }
        }
    }
}
