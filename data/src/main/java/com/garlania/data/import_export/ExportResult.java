/*
 * Carries what an export produced, next to the status and messages of its base class. The export
 * steps fill the fields through the generated setters.
 */
package com.garlania.data.import_export;

import com.garlania.data.import_export.dom.Document;

import lombok.Getter;
import lombok.Setter;

/**
 * Result of an export: the document built from the scenario, the generated workbook and the bytes
 * of the written file.
 */
@Getter
@Setter
public class ExportResult extends AImportExportResult {

	private Document document;
	/** The spreadsheet workbook of an Excel export (kept untyped, the writer owns its type). */
	private Object workbook;
	private byte[] byteArray;

	/**
	 * Starts as SUCCESS; the status constructor serves placeholders such as CANCEL.
	 */
	public ExportResult() {
		super();
	}

	public ExportResult(ImportExportResultStatus status) {
		super(status);
	}
}
