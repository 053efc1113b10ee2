/*
 * Groups the order totals for an experiment run: invalid, overall, selected and the run's limit,
 * each a nullable Integer set through the builder.
 */
package com.garlania.service.api.experiment.last_mile_optimization;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ApiOrdersData {
    private Integer invalidOrdersTotal;
    private Integer ordersTotal;
    private Integer ordersLimit; // max amount for this experiment run
    private Integer selectedOrdersTotal;
}
