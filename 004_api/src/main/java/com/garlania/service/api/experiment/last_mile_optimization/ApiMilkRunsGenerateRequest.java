package com.garlania.service.api.experiment.last_mile_optimization;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The no-argument constructor leaves the flag false, so existing values are not overwritten.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiMilkRunsGenerateRequest {
    // if there are already existing milk run values, they would be overwritten if true
    private boolean overwriteExistingValues;
}
