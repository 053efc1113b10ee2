/*
 * Simplifies a route, stored as a flat array of interleaved lon/lat floats, at every
 * SimplificationLevel from one Douglas-Peucker pass. That pass records each point's significance,
 * and each level then keeps only the points whose significance reaches its squared tolerance.
 * chunk cuts the same array into consecutive, overlapping bounding boxes for spatial filtering,
 * and getSimplificationLevelForZoom picks the level to read back for a map zoom.
 */
package com.garlania.service.business.gis;

import com.garlania.service.business.gis.primitives.Route;
import com.garlania.service.business.gis.primitives.RouteChunk;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class RouteSimplificationUtils {

    /**
     * Represents a simplification level for route geometries.
     */
    @Getter
    @AllArgsConstructor
    public enum SimplificationLevel {
        /**
         * Tolerances are in coordinate units. With LEVEL_0 at 0, every point passes the >= test,
         * so all points are kept.
         */
        LEVEL_0(0),
        LEVEL_1(0.000025),
        LEVEL_2(0.00005),
        LEVEL_3(0.0005),
        LEVEL_4(0.002),
        LEVEL_5(0.008),
        LEVEL_6(0.05);

        private final double tolerance;
    }

    /**
     * Higher zoom gets a finer level. Any zoom outside 7 to 18, negative values included, falls to
     * LEVEL_6.
     */
    public static SimplificationLevel getSimplificationLevelForZoom(int zoom) {
        return switch (zoom) {
            case 7, 8, 9 -> SimplificationLevel.LEVEL_5;
            case 10, 11, 12 -> SimplificationLevel.LEVEL_4;
            case 13, 14 -> SimplificationLevel.LEVEL_3;
            case 15, 16 -> SimplificationLevel.LEVEL_2;
            case 17 -> SimplificationLevel.LEVEL_1;
            case 18 -> SimplificationLevel.LEVEL_0;
            default -> SimplificationLevel.LEVEL_6;
        };
    }

    /*
     * Builds per-point significance using Douglas-Peucker segmentation
     * on coordinates.
     * Returns float[] parallel to points with significance
     * (max perpendicular DISTANCE SQUARED).
     *
     * This result allows efficient simplification at multiple tolerances
     * without reprocessing.
     */
    private static float[] buildSimplificationStructure(float[] coordinates) {
        // Points never chosen as a split point keep 0 and are kept only by LEVEL_0. Example: for
        // (0,0), (1,1), (2,0), the middle point lies at distance 1 from the segment, so the result
        // is [MAX, 1, MAX]. Tolerance 0.5 gives tolSq 0.25 and keeps it; tolerance 2 gives 4 and
        // drops it.
        int pointCount = coordinates.length / 2;
        float[] epsilonSq = new float[pointCount];

        // Emulate recursion via explicit stack
        int[] stackFrom = new int[pointCount];
        int[] stackTo = new int[pointCount];
        int stackSize = 0;

        stackFrom[stackSize] = 0;
        stackTo[stackSize++] = pointCount - 1;

        while (stackSize > 0) {
            // The pre-decrement in the first statement makes both reads use the same top slot.
            int from = stackFrom[--stackSize];
            int to = stackTo[stackSize];

            double x1 = lon(coordinates, from);
            double y1 = lat(coordinates, from);
            double x2 = lon(coordinates, to);
            double y2 = lat(coordinates, to);

            float maxDistSq = 0;
            int index = -1;

            for (int i = from + 1; i < to; i++) {
                double px = lon(coordinates, i);
                double py = lat(coordinates, i);

                float distSq = perpendicularDistanceSq(px, py, x1, y1, x2, y2);
                // The strict comparison sends ties to the first point. If every interior point
                // lies at distance 0, index stays -1 and the span is not split.
                if (distSq > maxDistSq) {
                    maxDistSq = distSq;
                    index = i;
                }
            }

            // The split point becomes an endpoint of both sub-spans and is never interior again,
            // so each point is assigned at most once.
            if (index != -1) {
                epsilonSq[index] = maxDistSq;

                stackFrom[stackSize] = from;
                stackTo[stackSize++] = index;

                stackFrom[stackSize] = index;
                stackTo[stackSize++] = to;
            }
        }

        // Always keep endpoints
        epsilonSq[0] = Float.MAX_VALUE;
        // Float.MAX_VALUE passes every tolerance, so both endpoints survive at every level.
        epsilonSq[pointCount - 1] = Float.MAX_VALUE;

        return epsilonSq;
    }

    /*
     * Computes the squared distance from a point to a segment.
     */
    private static float perpendicularDistanceSq(double px, double py,
            double x1, double y1,
            double x2, double y2) {
        // Measures distance to the segment, not the infinite line. For example, with a segment
        // from (0,0) to (2,0) and the point (3,1), t = 6/4 = 1.5 > 1, so the distance is measured
        // to (2,0), giving 2.
        double dx = x2 - x1;
        double dy = y2 - y1;

        // A zero-length segment, such as a span whose endpoints coincide, would divide by zero
        // below, so it uses the plain point distance instead.
        if (dx == 0 && dy == 0) {
            dx = px - x1;
            dy = py - y1;
            return (float) (dx * dx + dy * dy);
        }

        double t = ((px - x1) * dx + (py - y1) * dy) / (dx * dx + dy * dy);

        if (t < 0) {
            dx = px - x1;
            dy = py - y1;
        } else if (t > 1) {
            dx = px - x2;
            dy = py - y2;
        } else {
            double projX = x1 + t * dx;
            double projY = y1 + t * dy;
            dx = px - projX;
            dy = py - projY;
        }

        return (float) (dx * dx + dy * dy);
    }

    private static float[] applySimplification(float[] coordinates, float[] epsilonSq, double tolerance) {
        // Squaring the tolerance lets the comparison run against the stored squared distances
        // without a square root.
        float tolSq = (float) (tolerance * tolerance);

        // A counting pass sizes the result exactly, and the copy pass keeps the original point
        // order.
        int count = 0;
        for (float epsilon : epsilonSq)
            if (epsilon >= tolSq)
                count++;

        float[] result = new float[count * 2];

        int pos = 0;
        for (int point = 0; point < epsilonSq.length; point++)
            if (epsilonSq[point] >= tolSq) {
                int cordIndex = point * 2;
                result[pos++] = coordinates[cordIndex];
                result[pos++] = coordinates[cordIndex + 1];
            }

        return result;
    }

    /**
     * The significance structure is built once and reused for all levels. Each simplified Route
     * carries the original route's distance.
     */
    public static Map<SimplificationLevel, Route> simplify(Route route) {
        float[] coordinates = route.getCoordinates();

        float[] epsilonSq = buildSimplificationStructure(coordinates);

        EnumMap<SimplificationLevel, Route> simplificationMap = new EnumMap<>(SimplificationLevel.class);

        for (SimplificationLevel simplificationLevel : SimplificationLevel.values()) {
            double tolerance = simplificationLevel.getTolerance();
            float[] simplifiedCoordinates = applySimplification(coordinates, epsilonSq, tolerance);
            Route simplifiedRoute = new Route(route.getDistance(), simplifiedCoordinates);
            simplificationMap.put(simplificationLevel, simplifiedRoute);
        }

        return simplificationMap;
    }

    public static List<RouteChunk> chunk(Route route) {
        float[] coordinates = route.getCoordinates();
        int pointCount = coordinates.length / 2;

        if (pointCount == 0)
            return List.of();

        if (pointCount == 1) {
            float lon = coordinates[0];
            float lat = coordinates[1];
            return List.of(new RouteChunk(lon, lat, lon, lat));
        }

        // Each chunk covers about 5% of the points, with at least 2. Example: 100 points gives 5
        // per chunk, and the chunks cover points 0-4, 4-8, and so on up to 96-99, which is 25
        // chunks.
        int chunkPointCount = Math.max(2, (int) Math.ceil(pointCount * 0.05));
        List<RouteChunk> chunks = new ArrayList<>();

        for (int startPoint = 0; startPoint < pointCount - 1;) {
            int endPoint = Math.min(pointCount, startPoint + chunkPointCount);
            double minLon = Double.POSITIVE_INFINITY;
            double minLat = Double.POSITIVE_INFINITY;
            double maxLon = Double.NEGATIVE_INFINITY;
            double maxLat = Double.NEGATIVE_INFINITY;

            for (int pointIndex = startPoint; pointIndex < endPoint; pointIndex++) {
                int cordIndex = pointIndex * 2;
                float lon = coordinates[cordIndex];
                float lat = coordinates[cordIndex + 1];

                minLon = Math.min(minLon, lon);
                minLat = Math.min(minLat, lat);
                maxLon = Math.max(maxLon, lon);
                maxLat = Math.max(maxLat, lat);
            }

            chunks.add(new RouteChunk(minLon, minLat, maxLon, maxLat));

            if (endPoint == pointCount)
                break;

            // Starting at the previous end point makes neighbouring chunks share a point, so the
            // segment joining them falls inside a box.
            startPoint = endPoint - 1;
        }

        return chunks;
    }

    private static float lon(float[] coordinates, int point) {
        return coordinates[point * 2];
    }

    private static float lat(float[] coordinates, int point) {
        return coordinates[point * 2 + 1];
    }
}
