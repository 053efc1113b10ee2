/*
 * Carries every setting of one chart as a plain data object, with public fields that a serializer
 * can fill or read directly and Swagger annotations that document each field in the generated API
 * schema. Lombok supplies value-based equality, string output, an empty constructor and one taking
 * all nine fields in declaration order.
 */
package com.garlania.service.api.charts;

import com.garlania.data.statistics.StatisticsKey;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Equality and hash code compare all fields, so two instances with the same settings and the same
 * list contents count as equal.
 */
@EqualsAndHashCode
@ToString
@Schema(description = "Chart model for building chart edit dialog")
@AllArgsConstructor
@NoArgsConstructor
public class ApiChartMetadataVerbose {

    /**
     * Chart ID
     * */
    @Schema(description = "Chart ID")
    public long id;

    /**
     * Chart name
     * */
    @Schema(description = "Chart name")
    public String name;

    /**
     * Chart type
     * */
    @Schema(description = "Chart type")
    public ApiChartType type;

    /**
     * if 'true' sum values
     * */
    @Schema(description = "If 'true' sum all values for each point, otherwise use series per statistics")
    public boolean accumulative;

    /**
     * + logical rectangle
     * */
    @Schema(description = "Logical rectangle where the chart is placed on page")
    public ApiChartLayoutData layout;

    /**
     * + page
     * chart can be related to page only
     * */
    @Schema(description = "Page ID containing the chart. Chart can only be assigned to a single page")
    public long pageId;

    /**
     * + monitored statistics IDs
     * */
    @Schema(description = "Statistics configuration IDs to observe in chart")
    public List<Long> observedStatisticConfigurationIds;

    /**
     * Unlike in the preview request, this list and the filters below have no default, so they stay
     * null when the empty constructor is used and nothing sets them.
     */
    @Schema(description = "Statistics types to collect per item. If filter key is included into detail keys then data per item is shown. Otherwise sum all values from all (or filtered) keys")
    public List<StatisticsKey> detailKeys;

    @Schema(description = "Each filter contains entity IDs to show data for.")
    public List<ApiChartFilter> filters;

    @Schema(description = "if 'true' the grouping mode is on, otherwise - not")
    public boolean isGroupModeEnabled;

}
