/*
 * Reads an import source into a Document and works out which extra sheets an import needs.
 * createDocument sets a new Document for the settings' scenario type and stores the settings. It
 * then sets the scenario type if one is given and passes control to the subclass's
 * createDocumentFromSource. updateImportingSheets grows the requested sheet list in place with
 * sheets linked through the table metadata held by metaManager. Progress and cancel callbacks are
 * optional, and updateMessage and isCancelled accept null callbacks. The document, scenario type,
 * result and sheet-name map are mutable state shared with subclasses.
 */
package com.garlania.service.business.import_export;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.import_export.ImportResult;
import com.garlania.data.import_export.dom.Document;
import com.garlania.data.import_export.metadata.ImportExportTableMetadata;
import com.garlania.data.no.constraint.IExpressionHolder;
import com.garlania.data.no.constraint.LinearCustomConstraint;
import com.garlania.data.no.constraint.LinearExpression;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.scenario.ScenarioVersion;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.business.InitialStateManager;
import com.garlania.service.localization.LocalizedMessages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public abstract class AImportDOMConverter {

    /**
     * May be null; updateMessage then drops messages instead of failing.
     */
    private final Consumer<String> messageUpdater;

    /**
     * May be null; isCancelled then reports false, so the import cannot be cancelled.
     */
    private final BooleanSupplier isCancelledFunction;

    private final BiFunction<String, String, Boolean> notificationConfirmationFunction;

    private Document document;

    private ScenarioType scenarioType;

    /**
     * Collects warnings such as the one from checkScenarioVersion. It is a separate object from
     * the local result that createDocument returns.
     */
    protected ImportResult importResult = new ImportResult();

    private ScenarioVersion scenarioVersion;

    /**
     * Maps a requested sheet name to the table name used for metadata lookup. If it is still empty
     * when updateImportingSheets runs, each requested sheet is mapped to itself.
     */
    protected Map<String, String> tableNameBySourceNameMap = new HashMap<>();

    protected final ImportExportMetaManager metaManager;

    protected final LocalizedMessages localizedMessages;

    protected final BusinessConfiguration businessConfiguration;

    public AImportDOMConverter(TableManager tableManager,
                               CustomTypeManager customTypeManager,
                               InitialStateManager initialStateManager,
                               PersistableManager persistableManager,
                               ExperimentManager experimentManager,
                               Consumer<String> messageUpdater,
                               BooleanSupplier isCancelledFunction,
                               BiFunction<String, String, Boolean> notificationConfirmationFunction,
                               LocalizedMessages localizedMessages,
                               BusinessConfiguration businessConfiguration) {
        this.localizedMessages = localizedMessages;
        this.messageUpdater = messageUpdater;
        this.isCancelledFunction = isCancelledFunction;
        this.notificationConfirmationFunction = notificationConfirmationFunction;
        this.businessConfiguration = businessConfiguration;

        // Built once from the injected managers. Subclasses reach it through getMetaManager, and
        // the import manager passes the same instance on to the upgrade and scenario conversion
        // steps.
        this.metaManager = new ImportExportMetaManager(tableManager, customTypeManager,
                initialStateManager, persistableManager, experimentManager, localizedMessages, businessConfiguration);
    }

    protected ImportResult createDocument(AImportSettings importSettings) {
        // The document must exist before setScenarioType runs, because that setter writes the type
        // into getDocument(); calling it first would throw a NullPointerException.
        this.setDocument(new Document(importSettings.getScenarioType()));

        // Settings are stored before createDocumentFromSource so the subclass can read them back
        // through getImportSettings.
        this.setImportSettings(importSettings);

        // A null type leaves scenarioType unchanged rather than clearing it.
        if (importSettings.getScenarioType() != null) {
            setScenarioType(importSettings.getScenarioType());
        }
        ImportResult importResult = createDocumentFromSource(importSettings);

        return importResult;
    }

    /**
     * Grows importSettings.getSheetsToImport() in place and does nothing when that list is empty.
     * For each requested sheet with exactly one metadata match, it adds every table whose id has
     * the same original class. A LinearCustomConstraint sheet also adds LinearExpression sheets,
     * an IExpressionHolder subclass adds sheets whose custom type class is that class, and a
     * FacilityData subclass adds the icons table.
     */
    protected void updateImportingSheets(AImportSettings importSettings) {
        if (!importSettings.getSheetsToImport().isEmpty()) {
            if (tableNameBySourceNameMap.isEmpty()) {
                for (String tableName : importSettings.getSheetsToImport()) {
                    if (!tableNameBySourceNameMap.containsKey(tableName)) {
                        tableNameBySourceNameMap.put(tableName, tableName);
                    }
                }
            }

            HashSet<String> additionalSheets = new HashSet<>();
            for (String alxTableName : importSettings.getSheetsToImport()) {
                List<ImportExportTableMetadata<?>> metaTables = this
                        .getAllMetaTablesByTableName(tableNameBySourceNameMap.get(alxTableName), this.getMetaManager()
                                .getTableMetadataByIdMap(this.scenarioType));

                // Zero or several matches are ambiguous, so no linked sheets are added for this
                // name.
                if (metaTables.size() == 1) {
                    ImportExportTableMetadata table = metaTables.get(0);
                    Class dataClass = table.getDataClass();
                    List<ImportExportTableMetadata> linkedByClassTables = this.getMetaManager().getAllTables(this.scenarioType).stream()
                            .filter(t -> t.getId().getOriginalClass() == dataClass).collect(Collectors.toList());
                    if (dataClass == LinearCustomConstraint.class) {
                        List<ImportExportTableMetadata> linearExpressionSheets = this.getMetaManager().getAllTables(this.scenarioType).stream()
                                .filter(t -> t.getId().getCustomTypeClass() == LinearExpression.class).collect(Collectors.toList());
                        linkedByClassTables.addAll(linearExpressionSheets);
                    }
                    if (ReflectionUtil.isClassExtends(dataClass, IExpressionHolder.class)) {
                        List<ImportExportTableMetadata> linearExpressionSheets = this.getMetaManager().getAllTables(this.scenarioType).stream()
                                .filter(t -> t.getId().getCustomTypeClass() == dataClass).collect(Collectors.toList());
                        linkedByClassTables.addAll(linearExpressionSheets);
                    }
                    if (ReflectionUtil.isClassExtends(dataClass, FacilityData.class)) {
                        linkedByClassTables.add(this.getMetaManager().getIconsTableMetadata());
                    }
                    linkedByClassTables.forEach(t -> additionalSheets.add(t.getTableName()));
                }

                // Added again on every iteration; the HashSet keeps a single copy of each name.
                if (importSettings.isNeedToImportInitialStates()) {
                    this.getMetaManager().getInitialStateMetaTables().forEach(mt -> additionalSheets.add(mt.getTableName()));
                }
            }
            if (importSettings.isNeedToImportExperiments()) {
                this.getMetaManager().getExperimentMetaTables().forEach(t -> additionalSheets.add(t.getTableName()));
            }
            if (importSettings.isNeedToImportInitialStates() && importSettings.getSheetsToImport().size() == 0) {
                this.getMetaManager().getInitialStateMetaTables().forEach(t -> additionalSheets.add(t.getTableName()));
            }

            // Names are collected in a set and appended only after the loop, so the list is not
            // modified while the loop above iterates it. The contains check skips names that were
            // already requested.
            additionalSheets.forEach(sheetName -> {
                if (!importSettings.getSheetsToImport().contains(sheetName)) {
                    importSettings.getSheetsToImport().add(sheetName);
                }
            });
        }
    }

    /**
     * Subclass lookup of the metadata entries for one table name; the size of the returned list
     * decides whether linked sheets are added.
     */
    protected abstract List<ImportExportTableMetadata<?>> getAllMetaTablesByTableName(String tableName,
                                                                                      Map<String, ImportExportTableMetadata<?>> tableMetadataByIdMap);

    protected boolean isUseOldImporter() {
        return false;
    }

    /**
     * Called by createDocument only after the document and settings are set; it fills the document
     * from the concrete source and reports the outcome.
     */
    protected abstract ImportResult createDocumentFromSource(AImportSettings importSettings);

    public Consumer<String> getMessageUpdater() {
        return messageUpdater;
    }

    public BooleanSupplier getIsCancelledFunction() {
        return isCancelledFunction;
    }

    public BiFunction<String, String, Boolean> getNotificationConfirmationFunction() {
        return notificationConfirmationFunction;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public ScenarioType getScenarioType() {
        return scenarioType;
    }

    /**
     * Requires the document to be set already, since the type is also written into it.
     */
    public void setScenarioType(ScenarioType scenarioType) {
        this.scenarioType = scenarioType;
        this.getDocument().setScenarioType(scenarioType);
    }

    /**
     * scenarioVersion must be set before this call. Versions at or above 2_15 pass silently; an
     * older file adds a warning that shows its version and the last export version.
     */
    protected void checkScenarioVersion() {
        int compareResult = getScenarioVersion().compareTo(ScenarioVersion.SCENARIO_VERSION_2_15);

        if (compareResult >= 0) {
            return;
        } else {
            String warningMessage = String.format(localizedMessages.getMessage(Messages.AImportDOMConverter_DifferentAlxVersionImportingWarning),
                    getScenarioVersion().shortString(),
                    ScenarioVersion.getLastExportVersion());
            importResult.addWarningMessage(warningMessage);
        }
    }

    /**
     * True only for "DCs and Factories" when the list also contains "Distribution Centers" or
     * "Factories". For example, ("DCs and Factories", ["Factories"]) gives true, and ("Factories",
     * ["DCs and Factories"]) gives false.
     */
    protected boolean isTableDependency(String tableName, List<String> tables) {
        return "DCs and Factories".equals(tableName) && tables.contains("Distribution Centers") ||
                "DCs and Factories".equals(tableName) && tables.contains("Factories");

    }

    public ScenarioVersion getScenarioVersion() {
        return scenarioVersion;
    }

    public void setScenarioVersion(ScenarioVersion scenarioVersion) {
        this.scenarioVersion = scenarioVersion;
    }

    public abstract AImportSettings getImportSettings();

    public abstract void setImportSettings(AImportSettings importSettings);


    protected void updateMessage(String message) {
        if (getMessageUpdater() != null) {
            getMessageUpdater().accept(message);
        }
    }

    protected boolean isCancelled() {
        if (getIsCancelledFunction() == null) {
            return false;
        } else {
            return getIsCancelledFunction().getAsBoolean();
        }
    }

    public ImportExportMetaManager getMetaManager() {
        return metaManager;
    }
}
