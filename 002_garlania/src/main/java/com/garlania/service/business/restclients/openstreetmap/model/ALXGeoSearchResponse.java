/*
 * Gson maps the JSON keys lat and lon onto latitude and longitude; turning them into numbers is
 * left to callers.
 */
package com.garlania.service.business.restclients.openstreetmap.model;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * One place found by the geo-search service. Coordinates arrive as strings in decimal degrees.
 */
@Data
public class ALXGeoSearchResponse {
    @SerializedName("lat")
    private String latitude;

    @SerializedName("lon")
    private String longitude;
}
