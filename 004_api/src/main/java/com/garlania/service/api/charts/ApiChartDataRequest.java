/*
 * Create-chart payload whose Bean Validation constraints apply when the object is validated. Name,
 * layout and the observed configuration IDs are constrained, while type, detailKeys and filters
 * carry no constraints and may arrive null.
 */
package com.garlania.service.api.charts;

import com.garlania.data.statistics.StatisticsKey;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@Schema(description = "Chart model for chart creation")
@AllArgsConstructor
@NoArgsConstructor
public class ApiChartDataRequest {

    @Schema(description = "Chart name")
    @NotBlank
    @Size(min = 1, max = 512)
    public String name;

    @Schema(description = "Chart type")
    public ApiChartType type;

    @Schema(description = "If 'true' sum all values for each point, otherwise use series per statistics")
    public boolean accumulative;

    @Schema(description = "Logical rectangle where the chart is placed on page")
    @NotNull
    @Valid
    public ApiChartLayoutData layout;

    /**
     * A primitive long, so an omitted value becomes 0 rather than null.
     */
    @Schema(
        description = "Page ID containing the chart. Chart can only be assigned to a single page." +
            "The chart can not be moved from a page to another."
    )
    public long pageId;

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
