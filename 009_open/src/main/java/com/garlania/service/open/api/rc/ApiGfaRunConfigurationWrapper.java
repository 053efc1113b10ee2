/*
 * Wrapper subtype for ApiGfaRunConfiguration. The base factory fills it through
 * setGenericConfiguration, and Jackson serializes its typed field.
 */
package com.garlania.service.open.api.rc;

import com.garlania.service.api.experiment.ApiARunConfiguration;
import com.garlania.service.api.experiment.ApiGfaRunConfiguration;

import lombok.Data;

@Data
public class ApiGfaRunConfigurationWrapper extends ApiARunConfigurationWrapper  {

    private ApiGfaRunConfiguration configuration;

    @Override
    public ApiARunConfiguration getGenericConfiguration() {
        return configuration;
    }

    @Override
    public void setGenericConfiguration(ApiARunConfiguration rc) {
        // With assertions disabled this check is skipped, and a mismatched argument throws
        // ClassCastException at the cast instead.
        assert rc instanceof  ApiGfaRunConfiguration;
        this.configuration = ((ApiGfaRunConfiguration) rc);

    }
}
