/*
 * Graph kinds, each read and written in JSON as its lowercase name.
 */
package com.garlania.service.api.charts;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ApiGraphType {
    @JsonProperty("area")
    AREA,
    @JsonProperty("line")
    LINE,
    @JsonProperty("bar")
    BAR
}
