/*
 * Declares a ModelMapper property map that takes id and name from the run and the remaining API
 * fields from the run's experiment data.
 */
package com.garlania.service.api.mapper.run;

import com.garlania.data.experiment.IExperimentRun;
import com.garlania.service.api.run.ApiBasicRun;

import org.modelmapper.PropertyMap;

public class BasicRunToApiMapper extends PropertyMap<IExperimentRun, ApiBasicRun> {
    @Override
    protected void configure() {
        map(source.getId(), destination.id);
        map(source.getName(), destination.name);
        map(source.getExperimentData().getType(), destination.type);
        // rcId receives the experiment data's own id, not the run id mapped above.
        map(source.getExperimentData().getId(), destination.rcId);
        map(source.getExperimentData().getScenario().getId(), destination.scenarioId);
        map(source.getExperimentData().hasOptions(), destination.hasOptions);
    }
}
