/*
 * Variation payload that carries a required set of scenario ids in its own field, while the
 * inherited body stays untyped.
 */
package com.garlania.service.api.experiment.variation;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor @Data
public class ApiScenarioData extends ApiVariationData {
    @NotNull
    public Set<Long> scenarioIds;
}
