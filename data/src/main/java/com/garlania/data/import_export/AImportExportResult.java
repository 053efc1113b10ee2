/*
 * Base of import and export results, holding a status and up to three messages whose adders move
 * the status. An error always ends in FAILED, while a warning raises only SUCCESS. So FAILED,
 * CANCEL or IN_PROGRESS is never turned into a success by a later warning.
 */
package com.garlania.data.import_export;

import lombok.Getter;
import lombok.Setter;

/**
 * Status and messages of an import or export. A new result is SUCCESS; an error makes it FAILED
 * and a warning turns SUCCESS into SUCCESS_WITH_WARNING.
 */
@Getter
public abstract class AImportExportResult {

	@Setter
	private ImportExportResultStatus status;
	private ImportExportResultMessage errorMessage;
	private ImportExportResultMessage warningMessage;
	private ImportExportResultMessage notificationMessage;

	/**
	 * A new result starts as SUCCESS, so a job that reports nothing ends successful.
	 */
	protected AImportExportResult() {
		this(ImportExportResultStatus.SUCCESS);
	}

	protected AImportExportResult(ImportExportResultStatus status) {
		this.status = status;
	}

	/**
	 * A cancelled result. It carries no data, so the export result type serves imports as well.
	 */
	public static ExportResult cancelResult() {
		return new ExportResult(ImportExportResultStatus.CANCEL);
	}

	/**
	 * The placeholder stored for an import job that has not finished yet.
	 */
	public static ImportResult inProgressResult() {
		return new ImportResult(ImportExportResultStatus.IN_PROGRESS);
	}

	/**
	 * Replaces the error message and marks the result FAILED.
	 */
	public void setErrorMessage(String message) {
		this.errorMessage = new ImportExportResultMessage(message);
		// FAILED is set whatever the status was, CANCEL and IN_PROGRESS included. The earlier
		// error text is dropped.
		this.status = ImportExportResultStatus.FAILED;
	}

	/**
	 * Adds a warning line. A successful result becomes SUCCESS_WITH_WARNING.
	 */
	public void addWarningMessage(String message) {
		if (warningMessage == null) {
			warningMessage = new ImportExportResultMessage();
		}
		warningMessage.appendToScrollableMessage(message);
		// Even an empty warning, which adds no text, turns SUCCESS into SUCCESS_WITH_WARNING. Any
		// other status is left as it is.
		if (status == ImportExportResultStatus.SUCCESS) {
			status = ImportExportResultStatus.SUCCESS_WITH_WARNING;
		}
	}

	/**
	 * Adds an information line; the status is not changed.
	 */
	public void addNotificationMessage(String message) {
		if (notificationMessage == null) {
			notificationMessage = new ImportExportResultMessage();
		}
		notificationMessage.appendToScrollableMessage(message);
	}
}
