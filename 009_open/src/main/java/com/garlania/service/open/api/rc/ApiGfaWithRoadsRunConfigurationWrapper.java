/*
 * Wraps an ApiGfaWithRoadsRunConfiguration; it is matched to that exact class by the base
 * factory's lookup map and selected by className during deserialization.
 */
package com.garlania.service.open.api.rc;

import com.garlania.service.api.experiment.ApiARunConfiguration;
import com.garlania.service.api.experiment.ApiGfaWithRoadsRunConfiguration;

import lombok.Data;

@Data
public class ApiGfaWithRoadsRunConfigurationWrapper extends ApiARunConfigurationWrapper {
    private ApiGfaWithRoadsRunConfiguration configuration;

    @Override
    public ApiARunConfiguration getGenericConfiguration() {
        return configuration;
    }

    @Override
    public void setGenericConfiguration(ApiARunConfiguration rc) {
        // This check applies only under -ea; without it, passing another subtype fails with
        // ClassCastException on the next line.
        assert rc instanceof  ApiGfaWithRoadsRunConfiguration;
        this.configuration = ((ApiGfaWithRoadsRunConfiguration) rc);

    }
}
