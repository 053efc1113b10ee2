/*
 * Copies a job id and the status and three messages of an AImportExportResult into public fields,
 * alongside an ApiScenarioBasicResponse, so an import outcome can be returned as plain data.
 */
package com.garlania.service.api.import_export;

import com.garlania.data.import_export.AImportExportResult;
import com.garlania.data.import_export.ImportExportResultMessage;
import com.garlania.data.import_export.ImportExportResultStatus;
import com.garlania.service.api.scenario.ApiScenarioBasicResponse;

public class ApiImportResult {

    public long jobId;
    public ImportExportResultStatus status;
    public ImportExportResultMessage errorMessage;
    public ImportExportResultMessage warningMessage;
    public ImportExportResultMessage notificationMessage;
    public ApiScenarioBasicResponse apiScenarioBasicResponse;

    /**
     * Leaves every field at its default: jobId zero and all references null.
     */
    public ApiImportResult() {
    }


    /**
     * The result is dereferenced at once, so it must not be null; apiScenarioBasicResponse is
     * stored as given without any check.
     */
    public ApiImportResult(long jobId, AImportExportResult result, ApiScenarioBasicResponse apiScenarioBasicResponse) {
        this.jobId = jobId;
        this.status = result.getStatus();
        this.errorMessage = result.getErrorMessage();
        this.warningMessage = result.getWarningMessage();
        this.notificationMessage = result.getNotificationMessage();
        this.apiScenarioBasicResponse = apiScenarioBasicResponse;
    }
}
