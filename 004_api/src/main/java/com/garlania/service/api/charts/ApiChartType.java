/*
 * Chart kinds; JSON uses the constant names, except that the last uses a hyphen.
 */
package com.garlania.service.api.charts;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ApiChartType {
    TABLE,
    LINE,
    BAR,
    HISTOGRAM,
    @JsonProperty("BMW-LINE")
    BMW_LINE
}
