/*
 * Declares a ModelMapper property map from a domain scenario to the scenario API response. It
 * copies identity, ownership, project, descriptive fields, dates, the closed flag and the
 * last-viewed date, and sets the status fields to constants.
 */
package com.garlania.service.api.mapper.scenario;

import com.garlania.data.scenario.Scenario;
import com.garlania.service.api.scenario.ApiImportingExportingStatus;
import com.garlania.service.api.scenario.ApiScenarioBasicResponse;
import com.garlania.service.api.scenario.ApiValidationStatus;

import org.modelmapper.PropertyMap;

public class ScenarioToApiMapper extends PropertyMap<Scenario, ApiScenarioBasicResponse> {
    @Override
    protected void configure() {
        map(source.getId(), destination.id);
        // The owner is flattened to its id, so the response carries the user's id rather than the
        // user object.
        map(source.getOwnerUser().getId(), destination.ownerUserId);
        map(source.getType(), destination.type);
        map(source.getName(), destination.name);
        map(source.getProjectId(), destination.projectId);
        map(source.getDescription(), destination.description);
        map(source.getCreationDate(), destination.creationDate);
        map(source.getStartDate(), destination.startDate);
        map(source.getEndDate(), destination.endDate);
        map(source.isScenarioClosed(), destination.scenarioClosed);

        // The four assignments from here on give every scenario the same values: import status
        // READY, validation NO_RESULT, job id 0 and scenarioExist true.
        map(ApiImportingExportingStatus.READY, destination.status); // TODO: retrieve this info
        map(ApiValidationStatus.NO_RESULT, destination.validationStatus); // TODO: retrieve this info
        map(0, destination.jobId); // TODO: retrieve this info
        map(true, destination.scenarioExist); // TODO: retrieve this info
        map(source.getLastViewedDate(), destination.lastViewedDate);
    }
}
