package com.garlania.service.business.gis.search;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * This represents gis coordinates as latitude and longitude.
 *
 */
@Data
@AllArgsConstructor
public class GisPoint {
    private double latitude;
    private double longitude;

    /**
     * Shorthand for the constructor; the argument order is latitude, then longitude.
     */
    public static GisPoint of(double latitude, double longitude) {
        return new GisPoint(latitude, longitude);
    }
}
