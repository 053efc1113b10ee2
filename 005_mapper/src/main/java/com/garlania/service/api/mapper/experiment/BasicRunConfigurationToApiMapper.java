/*
 * ModelMapper property map for the basic experiment fields: id, the scenario's id, type, and the
 * text, which becomes the API name.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.service.api.experiment.ApiBasicRunConfiguration;

import org.modelmapper.PropertyMap;

public class BasicRunConfigurationToApiMapper extends PropertyMap<IExperimentData, ApiBasicRunConfiguration> {
    @Override
    protected void configure() {
        map(source.getId(), destination.id);
        map(source.getScenario().getId(), destination.scenarioId);
        map(source.getType(), destination.type);
        map(source.getText(), destination.name);
    }
}
