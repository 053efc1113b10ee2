/*
 * Contract for holding import results under a generated long id, with save, lookup and removal.
 */
package com.garlania.service.repository.importexport;

import com.garlania.data.import_export.AImportExportResult;

public interface IImportResultRepository
{
	void saveResult(long resultId, AImportExportResult resultData);

	AImportExportResult getResult(long resultId);

	void removeResult(long resultId);

	long generateResultId();
}
