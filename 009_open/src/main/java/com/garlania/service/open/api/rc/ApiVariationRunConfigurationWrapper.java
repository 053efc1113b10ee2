/*
 * Wraps a variation run configuration and exposes it through a generic getter, plus a setter that
 * narrows its argument.
 */
package com.garlania.service.open.api.rc;

import com.garlania.service.api.experiment.ApiARunConfiguration;
import com.garlania.service.api.experiment.ApiVariationRC;

import lombok.Data;

@Data
public class ApiVariationRunConfigurationWrapper extends ApiARunConfigurationWrapper {
    private ApiVariationRC configuration;

    public ApiARunConfiguration getGenericConfiguration() {
        return configuration;
    }

    public void setGenericConfiguration(final ApiARunConfiguration configuration) {
        // Assertions only run when enabled. Otherwise a mismatched type fails at the cast and null
        // is stored.
        assert (configuration instanceof ApiVariationRC);

        this.configuration = (ApiVariationRC) configuration;
    }
}
