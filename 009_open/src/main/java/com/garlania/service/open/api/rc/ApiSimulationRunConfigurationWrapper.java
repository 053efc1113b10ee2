/*
 * Wraps a simulation run configuration and exposes it through a generic getter and setter pair.
 */
package com.garlania.service.open.api.rc;

import com.garlania.service.api.experiment.ApiARunConfiguration;
import com.garlania.service.api.experiment.ApiSimulationRunConfiguration;

import lombok.Data;

@Data
public class ApiSimulationRunConfigurationWrapper extends ApiARunConfigurationWrapper  {
    private ApiSimulationRunConfiguration configuration;

    public ApiARunConfiguration getGenericConfiguration() {
        return configuration;
    }

    public void setGenericConfiguration(final ApiARunConfiguration configuration) {
        // When assertions are off, null passes through and a value of the wrong type fails at the
        // cast below instead.
        assert (configuration instanceof ApiSimulationRunConfiguration);

        this.configuration = (ApiSimulationRunConfiguration) configuration;
    }
}
