/*
 * Holds a run configuration of type ApiCTORC and lets code that knows only
 * ApiARunConfigurationWrapper read and replace it through the generic accessors. Lombok adds a
 * typed getter and setter for the same field.
 */
package com.garlania.service.open.api.rc;

import com.garlania.service.api.experiment.ApiARunConfiguration;
import com.garlania.service.api.experiment.ApiCTORC;

import lombok.Data;

@Data
public class ApiCTORunConfigurationWrapper extends ApiARunConfigurationWrapper {
    private ApiCTORC configuration;

    /**
     * Exposes the typed field through the base type.
     */
    @Override
    public ApiARunConfiguration getGenericConfiguration() {
        return configuration;
    }

    @Override
    public void setGenericConfiguration(ApiARunConfiguration rc) {
        // Checked only with assertions enabled; otherwise the cast below throws
        // ClassCastException.
        assert rc instanceof  ApiCTORC;
        // A null rc passes this cast and is stored as null; with assertions on, it fails the check
        // above first.
        this.configuration = ((ApiCTORC) rc);

    }
}
