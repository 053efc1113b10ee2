/*
 * Keeps export results in memory, keyed by numeric ids from an atomic counter. A caller takes an
 * id from generateResultId, saves a result under it, and later reads or removes it. All state
 * lives in a concurrent map, so threads can use it together.
 */
package com.garlania.service.business.import_export;

import com.garlania.data.import_export.AImportExportResult;
import com.garlania.data.import_export.ExportResult;
import com.garlania.service.repository.importexport.IExportResultRepository;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class ExportResultImMemoryStorage implements IExportResultRepository {
    private final ConcurrentHashMap<Long, ExportResult> exportResults = new ConcurrentHashMap<>();
    /**
     * Starts at 0 and is incremented before it is returned, so the first id is 1 and concurrent
     * callers each get a distinct id.
     */
    private final AtomicLong lastResultId = new AtomicLong(0);

    @Override
    public void saveResult(long resultId, ExportResult importExportResult) {
        // Replaces any result already stored under the same id, and ConcurrentHashMap throws on a
        // null result.
        exportResults.put(resultId, importExportResult);
    }

    @Override
    public AImportExportResult getResult(long resultId) {
        return exportResults.get(resultId);
    }

    @Override
    public void removeResult(long resultId) {
        exportResults.remove(resultId);
    }

    @Override
    public long generateResultId() {
        return lastResultId.incrementAndGet();
    }

    @Override
    public ConcurrentMap<Long, AImportExportResult> getResults() {
        // Returns a shallow snapshot, so changes to the returned map do not affect storage, but
        // the result objects inside it are shared.
        return new ConcurrentHashMap<>(exportResults);
    }
}
