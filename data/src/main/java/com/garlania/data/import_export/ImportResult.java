/*
 * Carries what an import produced, next to the status and messages of its base class; the fields
 * are set as the import goes on.
 */
package com.garlania.data.import_export;

import com.garlania.data.import_export.dom.Document;
import com.garlania.data.import_export.dom.Table;
import com.garlania.data.scenario.Scenario;

import lombok.Getter;
import lombok.Setter;

/**
 * Result of an import: the document read from the source, its scenario settings table and the
 * scenario built from it.
 */
@Getter
@Setter
public class ImportResult extends AImportExportResult {

	private Document document;
	private Table scenarioTable;
	private Scenario scenario;

	public ImportResult() {
		super();
	}

	/**
	 * Used for placeholders such as the IN_PROGRESS result from inProgressResult.
	 */
	public ImportResult(ImportExportResultStatus status) {
		super(status);
	}
}
