/*
 * Plugs the database target into the inherited export flow of AExportManager. The constructor
 * passes every manager and the localized messages unchanged to the superclass. The only behavior
 * added here is the factory hook, which supplies a writer that turns the exported document into
 * database queries.
 */
package com.garlania.service.business.import_export.database;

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

public class ExportDatabaseManager extends AExportManager {

	public ExportDatabaseManager(PersistableManager persistableManager,
			TableManager tableManager,
			CustomTypeManager customTypeManager,
			InitialStateManager initialStateManager,
			ExperimentManager experimentManager,
			ProjectUnitManager projectUnitManager,
			ProjectUnitsConversionManager projectUnitsConversionManager,
			LocalizedMessages localizedMessages) {
		super(persistableManager, tableManager, customTypeManager, initialStateManager, experimentManager,
				projectUnitManager, projectUnitsConversionManager, localizedMessages);
	}

	/**
	 * Builds a new ExportDomToDatabaseWriter for each document. The progress message consumer,
	 * cancellation check and confirmation callback are passed through untouched, so the writer
	 * reports progress, honors cancellation and asks for confirmation through whatever the caller
	 * provided.
	 */
	@Override
	protected AExportDomWriter generateDocumentExporter(Document document,
			Consumer<String> messageUpdater,
			BooleanSupplier isCancelledFunction,
			BiFunction<String, String, Boolean> notificationConfirmationFunction,
			LocalizedMessages localizedMessages) {
		return new ExportDomToDatabaseWriter(document, messageUpdater, isCancelledFunction,
				notificationConfirmationFunction, localizedMessages);
	}

}
