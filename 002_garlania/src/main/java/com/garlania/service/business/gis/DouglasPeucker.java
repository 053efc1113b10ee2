/*
 * Simplifies a polyline stored as flat lat,lon pairs by the Douglas-Peucker scheme. The recursive
 * simplify marks removable points in place by overwriting them with NaN, and compressNew then
 * shifts the kept pairs forward and cuts the array. Distances are compared as the haversine term
 * sin²(d/2R), never converted back to metres, so the threshold and each point-to-line distance are
 * brought into that same measure.
 */
package com.garlania.service.business.gis;

import java.util.Arrays;
import java.util.List;

/**
 * Removes points of a path that are very close to the surrounding points without changing the path => simplify without destroying the path.
 */
public class DouglasPeucker {

    //earth radius used for normalizing, see calcNormalizedEdgeDistance
    public static final double R = 6371000;

    /**
     * Removes points of a polyline that are "nearly" on the same line. The first and the last point are kept,
     * the order of the remaining points is not changed.
     *
     * @param points array with pairs of positions lat,lon
     * @param indexes if not null, receives the original point index of every kept point except the first
     * @return array with pairs of positions lat,lon
     */
    public static double[] simplify(double[] points, double maxDist, List<Integer> indexes) {
        // Example: maxDist of 1 m gives sin(1/12742000)² ≈ 6.2e-15, the value every point's
        // normalized distance is compared with.
        double normedMaxDist = calcNormalizedDist(maxDist);
        // Works on the caller's array: lastIndex is the lat slot of the last pair, and removed
        // points are written as NaN into points itself before compaction; an array of 0 or 1 pair
        // returns at once.
        int removed = simplify(points, 0, points.length - 2, normedMaxDist);
        return compressNew(points, removed, indexes);
    }

    /**
     * Compresses array by moving the remaining values into the NaN slots. Result has points.length - removed entries.
     */
    private static double[] compressNew(double[] points, int removed, List<Integer> oldIndexes) {
        // freeIndex is the lowest NaN slot not yet filled, or -1 while no removed point has been
        // seen.
        int freeIndex = -1;
        for (int cIndex = 0; cIndex < points.length; cIndex += 2) {
            if (Double.isNaN(points[cIndex])) {
                if (freeIndex < 0) {
                    freeIndex = cIndex;
                }
            } else if (freeIndex >= 0) {
                // Moves the kept pair down and records its original pair index, so indexes lines
                // up with the returned pairs.
                points[freeIndex] = points[cIndex];
                points[freeIndex + 1] = points[cIndex + 1];
                if (oldIndexes != null) {
                    oldIndexes.add(cIndex / 2);
                }

                // The vacated slot becomes NaN so it can serve as a later free slot.
                points[cIndex] = Double.NaN;
                points[cIndex + 1] = Double.NaN;
                int max = cIndex;
                int searchIndex = freeIndex + 2;
                // next free slot: first NaN after the filled one, otherwise the slot just emptied
                freeIndex = cIndex;
                // Example: for pairs A, B, C and D with B and C removed, D moves into slot 2
                // (index 3 recorded), the search finds slot 4 still NaN, and copyOf keeps 8 - 4 =
                // 4 entries, giving A and D.
                for (; searchIndex < max; searchIndex += 2) {
                    if (Double.isNaN(points[searchIndex])) {
                        freeIndex = searchIndex;
                        break;
                    }
                }
            } else if (oldIndexes != null) {
                // A kept point that needs no move, such as the first, still records its own index.
                oldIndexes.add(cIndex / 2);
            }
        }

        // cut off the removed entries at the end
        return Arrays.copyOf(points, points.length - removed);
    }

    /**
     * Marks the points between fromIndex and lastIndex that can be removed with NaN and returns the number of removed array entries.
     */
    private static int simplify(double[] points, int fromIndex, int lastIndex, double normedMaxDist) {
        // Ends fewer than two pairs apart leave no point strictly between them, so nothing can be
        // removed.
        if (lastIndex - fromIndex < 4) {
            return 0;
        }

        int indexWithMaxDist = -1;
        double maxDist = -1;
        // Calculate the maximum distance

        double firstLat = points[fromIndex], firstLon = points[fromIndex + 1],
                lastLat = points[lastIndex], lastLon = points[lastIndex + 1];

        // Finds the interior point farthest from the line through the two ends.
        for (int index = fromIndex + 2; index < lastIndex; index += 2) {
            // skip already removed points
            double lat = points[index];
            if (Double.isNaN(lat)) {
                continue;
            }

            double lon = points[index + 1];
            double dist = calcNormalizedEdgeDistance(lat, lon, firstLat, firstLon, lastLat, lastLon);
            if (maxDist < dist) {
                indexWithMaxDist = index;
                maxDist = dist;
            }

        }

        // Reached only when every interior point is already NaN.
        if (indexWithMaxDist < 0) {
            throw new RuntimeException("DouglasPeucker: maximum not found in [" + fromIndex + "," + lastIndex + "]");
        }

        int counter = 0;
        // All interior points lie within the threshold, so all are dropped; counter counts array
        // entries, 2 per point, matching the length cut in compressNew.
        if (maxDist < normedMaxDist) {
            for (int i = fromIndex + 2; i < lastIndex; i += 2) {
                // rewrite real removes (x,y) into (NaN, NaN)
                points[i] = Double.NaN;
                points[i + 1] = Double.NaN;
                counter += 2;
            }
        } else {
            // do not remove the last
            counter = simplify(points, fromIndex, indexWithMaxDist, normedMaxDist);
            // do not remove the first
            counter += simplify(points, indexWithMaxDist, lastIndex, normedMaxDist);
        }

        return counter;
    }

    /**
     * Projects the points onto a plane by scaling longitudes with the cosine of the ends' mean
     * latitude. It then finds the foot c of the perpendicular from r to the infinite line through
     * a and b, and returns the haversine term between c and r; the foot is not clamped to the
     * segment.
     */
    protected static double calcNormalizedEdgeDistance(double r_lat_deg, double r_lon_deg, double a_lat_deg, double a_lon_deg, double b_lat_deg, double b_lon_deg) {
        final double shrink_factor = Math.cos((Math.toRadians(a_lat_deg) + Math.toRadians(b_lat_deg)) / 2);
        final double a_lat = a_lat_deg;
        final double a_lon = a_lon_deg * shrink_factor;
        final double b_lat = b_lat_deg;
        final double b_lon = b_lon_deg * shrink_factor;
        final double r_lat = r_lat_deg;
        final double r_lon = r_lon_deg * shrink_factor;

        final double delta_lon = b_lon - a_lon;
        final double delta_lat = b_lat - a_lat;
        // With equal latitudes, the distance is measured from r straight to the line at a's
        // latitude, which also covers a and b being the same point.
        if (delta_lat == 0) {
            // special case: a and b have the same latitude
            return calcNormalizedDist(a_lat_deg, r_lon_deg, r_lat_deg, r_lon_deg);
        }
        if (delta_lon == 0) {
            // special case: a and b have the same longitude
            return calcNormalizedDist(r_lat_deg, a_lon_deg, r_lat_deg, r_lon_deg);
        }

        final double norm = delta_lon * delta_lon + delta_lat * delta_lat;
        final double factor = ((r_lon - a_lon) * delta_lon + (r_lat - a_lat) * delta_lat) / norm;
        double c_lon = a_lon + factor * delta_lon, c_lat = a_lat + factor * delta_lat;

        // Divides c_lon by shrink_factor to undo the scaling before measuring in degrees.
        return calcNormalizedDist(c_lat, c_lon / shrink_factor, r_lat_deg, r_lon_deg);
    }

    private static double calcNormalizedDist(double fromLat, double fromLon, double toLat, double toLon) {
        // Haversine term sin²(Δlat/2) + cos lat1 · cos lat2 · sin²(Δlon/2) grows with distance, so
        // comparisons need no asin or square root.
        final double sinDeltaLat = Math.sin(Math.toRadians(toLat - fromLat) / 2);
        final double sinDeltaLon = Math.sin(Math.toRadians(toLon - fromLon) / 2);
        return sinDeltaLat * sinDeltaLat + sinDeltaLon * sinDeltaLon * Math.cos(Math.toRadians(fromLat)) * Math.cos(Math.toRadians(toLat));
    }

    protected static double calcNormalizedDist(double dist) {
        // The same term for a great-circle distance d in metres, using R.
        double tmp = Math.sin(dist / 2 / R);
        return tmp * tmp;
    }

}
