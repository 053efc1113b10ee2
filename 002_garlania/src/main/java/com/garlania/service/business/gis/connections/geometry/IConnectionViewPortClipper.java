package com.garlania.service.business.gis.connections.geometry;

import java.util.List;

/**
 * One input path may yield several output paths, or none, where it crosses the clip rectangle's
 * edges.
 */
public interface IConnectionViewPortClipper {

    /**
     * Clips connections to the specified bounding box.
     *
     * @param connections     flat [lat1, lon1, lat2, lon2, ...] arrays
     * @param minLat          minimum latitude of clip rectangle
     * @param maxLat          maximum latitude of clip rectangle
     * @param minLon          minimum longitude of clip rectangle
     * @param maxLon          maximum longitude of clip rectangle
     * @return clipped connections, each as flat [lat, lon, lat, lon, ...] array
     */
    List<double[]> clip(List<double[]> connections, double minLat, double maxLat, double minLon, double maxLon);
}
