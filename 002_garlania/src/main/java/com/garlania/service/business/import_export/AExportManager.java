/*
 * Runs a scenario export in two stages. It first converts the scenario from the settings into a
 * document with ExportScenarioToDOMConverter, using the managers it holds. It then hands that
 * document to a format-specific writer that subclasses create in generateDocumentExporter. The
 * message and cancellation callbacks go to both stages, while the confirmation callback reaches
 * only the writer and the business configuration only the converter. An unsuccessful conversion
 * ends the export before any writer is built.
 */
package com.garlania.service.business.import_export;

import com.garlania.data.import_export.ExportResult;
import com.garlania.data.import_export.ImportExportResultStatus;
import com.garlania.data.import_export.dom.Document;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.business.InitialStateManager;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.project_units.ProjectUnitsConversionManager;
import com.garlania.service.localization.LocalizedMessages;

import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

// Base export class: converts the scenario to a dom and hands it to a dom writer
public abstract class AExportManager {

    /**
     * The managers and localized messages are kept only to be passed to a new converter on each
     * export; the localized messages also go to the writer factory.
     */
    private final PersistableManager persistableManager;
    private final TableManager tableManager;
    private final CustomTypeManager customTypeManager;
    private final InitialStateManager initialStateManager;
    private final ExperimentManager experimentManager;
    private final ProjectUnitManager projectUnitManager;
    private final ProjectUnitsConversionManager projectUnitsConversionManager;
    private final LocalizedMessages localizedMessages;

    protected AExportManager(PersistableManager persistableManager, TableManager tableManager,
                             CustomTypeManager customTypeManager, InitialStateManager initialStateManager,
                             ExperimentManager experimentManager, ProjectUnitManager projectUnitManager,
                             ProjectUnitsConversionManager projectUnitsConversionManager, LocalizedMessages localizedMessages) {
        this.persistableManager = persistableManager;
        this.tableManager = tableManager;
        this.customTypeManager = customTypeManager;
        this.initialStateManager = initialStateManager;
        this.experimentManager = experimentManager;
        this.projectUnitManager = projectUnitManager;
        this.projectUnitsConversionManager = projectUnitsConversionManager;
        this.localizedMessages = localizedMessages;
    }

    /**
     * Each call builds a fresh converter, so no conversion state is shared between exports. The
     * scenario is read from exportSettings, and the same settings object is later passed to the
     * writer.
     */
    public ExportResult exportScenario(AExportSettings exportSettings, Consumer<String> messageUpdater,
                                       BooleanSupplier isCancelledFunction, BiFunction<String, String, Boolean> notificationConfirmationFunction,
                                       BusinessConfiguration businessConfiguration) {
        // Scenario to dom
        var scenarioToDOMConverter = new ExportScenarioToDOMConverter(persistableManager, tableManager,
                customTypeManager, initialStateManager, experimentManager, projectUnitManager,
                projectUnitsConversionManager, localizedMessages, exportSettings.getScenario(), exportSettings,
                messageUpdater, isCancelledFunction, businessConfiguration);
        var scenarioToDOMConverterResult = scenarioToDOMConverter.buildDOM();
        // Any status other than SUCCESS returns the converter's own result unchanged, so the
        // caller receives that status and the writer stage is skipped; the document is read only
        // after this check.
        if (scenarioToDOMConverterResult.getStatus() != ImportExportResultStatus.SUCCESS) return scenarioToDOMConverterResult;

        Document document = scenarioToDOMConverterResult.getDocument();
        // Write the dom
        var domWriter = generateDocumentExporter(document, messageUpdater, isCancelledFunction, notificationConfirmationFunction, localizedMessages);
        // The writer's result becomes the result of the whole export.
        var exportResult = domWriter.exportDocument(exportSettings);
        return exportResult;
    }

    /**
     * Subclasses choose the output format here by returning a writer built around the converted
     * document and the caller's callbacks.
     */
    protected abstract AExportDomWriter generateDocumentExporter(Document document, Consumer<String> messageUpdater,
                                                        BooleanSupplier isCancelledFunction,
                                                        BiFunction<String, String, Boolean> notificationConfirmationFunction,
                                                        LocalizedMessages localizedMessages);

}
