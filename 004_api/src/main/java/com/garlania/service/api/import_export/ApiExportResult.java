/*
 * Copies a job id and the status and three messages of an AImportExportResult into public fields,
 * so the export outcome can be returned without the result object.
 */
package com.garlania.service.api.import_export;

import com.garlania.data.import_export.AImportExportResult;
import com.garlania.data.import_export.ImportExportResultMessage;
import com.garlania.data.import_export.ImportExportResultStatus;

public class ApiExportResult {

    public long jobId;

    public ImportExportResultStatus status;

    public ImportExportResultMessage errorMessage;

    public ImportExportResultMessage warningMessage;

    public ImportExportResultMessage notificationMessage;


    /**
     * The result is read immediately through its getters, so a null result throws
     * NullPointerException; later reassignments inside the result are not reflected here.
     */
    public ApiExportResult(long jobId, AImportExportResult result) {
        this.jobId = jobId;
        this.status = result.getStatus();
        this.errorMessage = result.getErrorMessage();
        this.warningMessage = result.getWarningMessage();
        this.notificationMessage = result.getNotificationMessage();
    }

}
