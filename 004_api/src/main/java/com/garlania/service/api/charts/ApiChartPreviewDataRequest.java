/*
 * Holds the chart settings needed to render a preview, without the id, name, layout or page of a
 * saved chart. Validation annotations mark the type as required and the statistics list as needing
 * at least one element, checked wherever validation is triggered.
 */
package com.garlania.service.api.charts;

import com.garlania.data.statistics.StatisticsKey;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "Chart model for chart preview")
public class ApiChartPreviewDataRequest {
    /**
     * Chart type
     * */
    @Schema(description = "Chart type")
    @NotNull
    public ApiChartType type;

    /**
     * if 'true' sum values
     * */
    @Schema(description = "If 'true' sum all values for each point, otherwise use series per statistics")
    public boolean accumulative;

    /**
     * + monitored statistics IDs
     * */
    @Schema(description = "Statistics configuration IDs to observe in chart")
    @NotEmpty
    public List<Long> observedStatisticConfigurationIds;

    /**
     * Starts as an empty list, so an instance built with the empty constructor never holds null
     * here unless it is set later; the all-args constructor may still pass null.
     */
    @Schema(description = "Statistics types to collect per item. If filter key is included into detail keys then data per item is shown. Otherwise sum all values from all (or filtered) keys")
    public List<StatisticsKey> detailKeys = new ArrayList<>();

    @Schema(description = "Each filter contains entity IDs to show data for.")
    public List<ApiChartFilter> filters = new ArrayList<>();

}
