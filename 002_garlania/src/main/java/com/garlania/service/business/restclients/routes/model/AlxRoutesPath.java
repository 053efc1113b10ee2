/*
 * One route from the parsed reply, holding its distance and, when requested, its points as an
 * encoded string.
 */
package com.garlania.service.business.restclients.routes.model;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class AlxRoutesPath {
    @SerializedName("distance")
    private double distance;

    @SerializedName("points")
    private String encodedCoordinates;
}
