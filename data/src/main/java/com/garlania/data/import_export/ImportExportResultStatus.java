/*
 * Statuses that an import or export result moves through; AImportExportResult sets them as
 * messages are added.
 */
package com.garlania.data.import_export;

/**
 * Outcome of an import or export job.
 */
public enum ImportExportResultStatus {
	/** The job is still running. */
	IN_PROGRESS,
	SUCCESS,
	/** The job finished, but warnings were reported. */
	SUCCESS_WITH_WARNING,
	FAILED,
	CANCEL
}
