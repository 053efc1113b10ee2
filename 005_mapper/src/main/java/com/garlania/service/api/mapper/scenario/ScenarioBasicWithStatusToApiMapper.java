/*
 * Builds a scenario API response by calling its constructor directly, combining a repository
 * scenario summary with validation and import statuses, a date range and a closed flag that the
 * caller supplies separately.
 */
package com.garlania.service.api.mapper.scenario;

import com.garlania.service.api.scenario.ApiImportingExportingStatus;
import com.garlania.service.api.scenario.ApiScenarioBasicResponse;
import com.garlania.service.api.scenario.ApiValidationStatus;
import com.garlania.service.business.validation.ValidationStatus;
import com.garlania.service.repository.scenario.ScenarioBasic;

import java.time.LocalDate;

public class ScenarioBasicWithStatusToApiMapper {

    /**
     * scenarioBasic and validationStatus must be non-null, because both are dereferenced.
     */
    public ApiScenarioBasicResponse createScenarioBasicWithStatusApi(ScenarioBasic scenarioBasic, ValidationStatus validationStatus, ApiImportingExportingStatus importStatus, LocalDate startDate, LocalDate endDate, boolean scenarioClosed) {
        // The arguments are positional and must follow the ApiScenarioBasicResponse constructor's
        // order. The literals 0L, true and null are the same on every call. The validation status
        // is converted by constant name, so a ValidationStatus constant with no
        // ApiValidationStatus constant of the same name makes valueOf throw
        // IllegalArgumentException.
        return new ApiScenarioBasicResponse(scenarioBasic.getId(),
                scenarioBasic.getOwnerUserId(),
                scenarioBasic.getProjectId(),
                scenarioBasic.getType(),
                scenarioBasic.getName(),
                importStatus,
                ApiValidationStatus.valueOf(validationStatus.name()),
                0L,
                true,
                scenarioBasic.getDescription(),
                scenarioBasic.getCreationDate(),
                startDate,
                endDate,
                scenarioClosed,
                null,
                scenarioBasic.getLastViewedDate()
        );
    }
}
