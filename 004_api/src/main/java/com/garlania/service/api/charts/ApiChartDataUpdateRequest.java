/*
 * Update-chart payload with the same name, type, accumulation, statistics and filter fields as the
 * create request. It carries no layout and no page ID.
 */
package com.garlania.service.api.charts;

import com.garlania.data.statistics.StatisticsKey;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class ApiChartDataUpdateRequest {

    /**
     * Same rule as on create: the name must contain a non-whitespace character and be at most 512
     * characters long.
     */
    @Schema(description = "Chart name")
    @NotBlank
    @Size(min = 1, max = 512)
    public String name;

    @Schema(description = "Chart type")
    public ApiChartType type;

    @Schema(description = "If 'true' sum all values for each point, otherwise use series per statistics")
    public boolean accumulative;

    @Schema(description = "Statistics configuration IDs to observe in chart")
    @NotEmpty
    public List<Long> observedStatisticConfigurationIds;

    @Schema(
        description = "Statistics types to collect per item. If filter key is included into detail keys " +
            "then data per item is shown. Otherwise sum all values from all (or filtered) keys"
    )
    public List<StatisticsKey> detailKeys;

    @Schema(description = "Each filter contains entity IDs to show data for.")
    public List<ApiChartFilter> filters;

}
