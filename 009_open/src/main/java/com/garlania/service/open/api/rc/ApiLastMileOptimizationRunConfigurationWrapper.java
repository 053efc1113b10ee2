/*
 * Wraps an ApiLastMileOptimizationRunConfiguration for polymorphic JSON. The generic setter is the
 * path the base factory uses to place the configuration into the typed field.
 */
package com.garlania.service.open.api.rc;

import com.garlania.service.api.experiment.ApiARunConfiguration;
import com.garlania.service.api.experiment.ApiLastMileOptimizationRunConfiguration;

import lombok.Data;

@Data
public class ApiLastMileOptimizationRunConfigurationWrapper extends ApiARunConfigurationWrapper  {

    private ApiLastMileOptimizationRunConfiguration configuration;

    @Override
    public ApiARunConfiguration getGenericConfiguration() {
        return configuration;
    }

    @Override
    public void setGenericConfiguration(ApiARunConfiguration rc) {
        // Assertions are off by default in the JVM, so the cast on the next line is what rejects a
        // wrong subtype, by throwing ClassCastException.
        assert rc instanceof  ApiLastMileOptimizationRunConfiguration;
        this.configuration = ((ApiLastMileOptimizationRunConfiguration) rc);

    }
}
