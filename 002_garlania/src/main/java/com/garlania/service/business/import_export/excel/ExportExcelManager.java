/*
 * Supplies the Excel form of the export manager. The constructor passes its eight collaborators
 * unchanged to AExportManager. The only override builds the writer that AExportManager uses for a
 * document, here an ExportDomToExcelWriter. That choice of writer is all this class adds, so the
 * rest of the export flow comes from the base class.
 */
package com.garlania.service.business.import_export.excel;

import com.garlania.data.import_export.dom.Document;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.business.InitialStateManager;
import com.garlania.service.business.import_export.AExportDomWriter;
import com.garlania.service.business.import_export.AExportManager;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.project_units.ProjectUnitsConversionManager;
import com.garlania.service.localization.LocalizedMessages;

import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public class ExportExcelManager extends AExportManager {

    public ExportExcelManager(PersistableManager persistableManager,
                              TableManager tableManager,
                              CustomTypeManager customTypeManager,
                              InitialStateManager initialStateManager,
                              ExperimentManager experimentManager,
                              ProjectUnitManager projectUnitManager,
                              ProjectUnitsConversionManager projectUnitsConversionManager,
                              LocalizedMessages localizedMessages) {
        super(persistableManager, tableManager, customTypeManager, initialStateManager, experimentManager, projectUnitManager, projectUnitsConversionManager, localizedMessages);
    }

    /**
     * Each call returns a new writer bound to this document and callbacks. The writer gets the
     * progress message consumer, the cancellation check and the confirmation function, which takes
     * two strings and returns a Boolean.
     */
    @Override
    protected AExportDomWriter generateDocumentExporter(Document document,
                                                        Consumer<String> messageUpdater,
                                                        BooleanSupplier isCancelledFunction,
                                                        BiFunction<String, String, Boolean> notificationConfirmationFunction,
                                                        LocalizedMessages localizedMessages) {
        return new ExportDomToExcelWriter(document,
                messageUpdater,
                isCancelledFunction,
                notificationConfirmationFunction);
    }

}
