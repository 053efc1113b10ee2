/*
 * Result of one variation iteration: its number, a value description, and the list of
 * per-statistic minimum, maximum and mean entries computed for it.
 */
package com.garlania.service.api.experiment.variation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data @Builder @AllArgsConstructor @NoArgsConstructor
public class ApiVariationResult {
    private Integer iteration;
    private String valueDescription;
    private List<ApiIterationResult> iterationResults;
}
