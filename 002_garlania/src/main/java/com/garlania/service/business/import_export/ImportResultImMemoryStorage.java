/*
 * Keeps import/export results in a concurrent map keyed by numeric id and hands out new ids from
 * an atomic counter. Callers take an id from generateResultId, then save, read and remove results
 * under it.
 */
package com.garlania.service.business.import_export;

import com.garlania.data.import_export.AImportExportResult;
import com.garlania.service.repository.importexport.IImportResultRepository;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ImportResultImMemoryStorage implements IImportResultRepository {

    private final ConcurrentHashMap<Long, AImportExportResult> importResults = new ConcurrentHashMap<>();
    /**
     * Starts at zero, so the first id issued is 1, and removed ids are never issued again.
     */
    private final AtomicLong lastResultId = new AtomicLong(0);

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveResult(long resultId, AImportExportResult importExportResult) {
        // Overwrites any result already stored under this id; ConcurrentHashMap throws
        // NullPointerException for a null result.
        importResults.put(resultId, importExportResult);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AImportExportResult getResult(long resultId) {
        // Returns null when nothing is stored under the id.
        return importResults.get(resultId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeResult(long resultId) {
        importResults.remove(resultId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long generateResultId() {
        return lastResultId.incrementAndGet();
    }

}
