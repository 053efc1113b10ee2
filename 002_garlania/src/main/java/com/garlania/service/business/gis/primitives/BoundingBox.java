/*
 * Longitude/latitude box whose constructor sorts each pair, so argument order does not matter:
 * (10, 5, 3, 7) gives west 5, east 10, south 3, north 7.
 */
package com.garlania.service.business.gis.primitives;

import lombok.Getter;

@Getter
public class BoundingBox {

    private final double west;
    private final double east;
    private final double south;
    private final double north;

    public BoundingBox(double lon1, double lon2, double lat1, double lat2) {
        west = Math.min(lon1, lon2);
        east = Math.max(lon1, lon2);
        south = Math.min(lat1, lat2);
        north = Math.max(lat1, lat2);
    }

}
