/*
 * Builder-made response carrying a single nullable total of invalid rows.
 */
package com.garlania.service.api.experiment.last_mile_optimization;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ApiLastMileOptimizationInvalidRowsCountResponse {
    private Long invalidRowsTotal;
}
