/*
 * Holds one named statistic's minimum, maximum and mean, with Lombok generating accessors, a
 * builder and constructors.
 */
package com.garlania.service.api.experiment.variation;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data @Builder @AllArgsConstructor @NoArgsConstructor
public class ApiIterationResult {
    private String statisticsName;
    private Double min;
    private Double max;
    private Double mean;
}
