/*
 * Contract for holding export results under a generated long id, with save, lookup and removal,
 * and a view of all stored results as a concurrent map.
 */
package com.garlania.service.repository.importexport;

import com.garlania.data.import_export.AImportExportResult;
import com.garlania.data.import_export.ExportResult;

import java.util.concurrent.ConcurrentMap;

public interface IExportResultRepository
{
	void saveResult(long resultId, ExportResult resultData);

	AImportExportResult getResult(long resultId);

	void removeResult(long resultId);

	long generateResultId();

	ConcurrentMap<Long, AImportExportResult> getResults();
}
