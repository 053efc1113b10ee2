/*
 * Supplies routes between two GIS points as curves of straight line segments. getPathData looks
 * the point array up in a TempRouteCache and on a miss asks the ALXOnlineRouteProvider for
 * detailed route coordinates. When that yields no segments it falls back to one segment from the
 * first to the last point; otherwise it thins the curve with DouglasPeucker unless the precision
 * is zero. Only two-point requests are accepted: arrays of any other non-null length make the
 * detailed lookup throw.
 */
package com.garlania.service.business.gis;

import com.anylogic.engine.Position;
import com.anylogic.engine.gis.IGISRouteProvider;
import com.anylogic.engine.markup.AbstractMarkupSegment;
import com.anylogic.engine.markup.Curve;
import com.anylogic.engine.markup.GISMarkupSegment;
import com.anylogic.engine.markup.GISMarkupSegmentLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ALGISRouteProvider implements IGISRouteProvider {

    /**
     * Simplification tolerance in meters; zero turns simplification off and returns the detailed
     * curve unchanged.
     */
    private final double precisionInMeters;

    private final ALXOnlineRouteProvider alxRouteProvider;

    public ALGISRouteProvider(ALXOnlineRouteProvider alxRouteProvider, double precisionInMeters) {
        this.alxRouteProvider = alxRouteProvider;
        this.precisionInMeters = precisionInMeters;
    }


    private final TempRouteCache<Curve<GISMarkupSegment>> cache = new TempRouteCache<>();

    public Optional<Curve<GISMarkupSegment>> getDetailedPathData(double startLat, double startLon, double endLat, double endLon) {
        Curve<GISMarkupSegment> curve = new Curve<>();
        double[] coords = alxRouteProvider.getCurveCoordinates(startLat, startLon, endLat, endLon);
        // At least four values, that is two points, are needed for one segment. For a reply of
        // [lon0, lat0, lon1, lat1, lon2, lat2] the loop runs for i = 0 and 2, giving segments
        // point0 to point1 and point1 to point2, each with latitude and longitude swapped into the
        // order createSegment expects.
        if (coords != null && coords.length >= 4) {
            // coordinates come as longitude/latitude pairs
            for (int i = 0; i < coords.length - 2; i += 2) {
                curve.addSegment(createSegment(coords[i + 1], coords[i], coords[i + 3], coords[i + 2]));
            }
        }
        // A null or too short reply leaves the curve empty, which is reported as an empty Optional
        // so the caller picks the fallback.
        if (curve.getSegmentCount() != 0) {
            curve.initialize();
            return Optional.of(curve);
        }
        return Optional.empty();
    }

    @Override
    public final Curve<GISMarkupSegment> getPathData(double startLat, double startLon, double endLat, double endLon) {
        return getPathData(new double[] {startLat, startLon, endLat, endLon});
    }

    @Override
    public final Curve<GISMarkupSegment> getPathData(double... latlonPoints) {
        return cache.get(latlonPoints, coords -> {
            Optional<Curve<GISMarkupSegment>> curve = getDetailedPathData(coords);
            if (!curve.isPresent()) {
                // The straight fallback uses the first and last coordinate pairs of the request.
                return handleEmptyCurve(coords[0], coords[1], coords[coords.length - 2], coords[coords.length - 1]);
            }
            return getSimplifiedRoute(curve.get());
        });
    }

    private Curve<GISMarkupSegment> getSimplifiedRoute(Curve<GISMarkupSegment> curve) {
        if (precisionInMeters != 0d) {
            return getSimplifiedRoute(curve, precisionInMeters);
        }
        return curve;
    }

    public static Curve<GISMarkupSegment> getSimplifiedRoute(Curve<GISMarkupSegment> givenCurve, double generalizationPrecisionInMeters) {
        // Only segment start points are collected, as latitude/longitude pairs; the final end
        // point is saved separately and re-added as the last segment.
        double[] coords = new double[givenCurve.getSegmentCount() * 2];
        for (int i = 0; i < givenCurve.getSegmentCount(); i++) {
            AbstractMarkupSegment segment = givenCurve.getSegment(i);
            Position start = segment.getStart(null);
            coords[i * 2] = start.getLatitude();
            coords[i * 2 + 1] = start.getLongitude();
        }
        Position end = ((GISMarkupSegment) givenCurve.getSegment(givenCurve.getSegmentCount() - 1)).getEnd(null);
        List<Integer> indexes = new ArrayList<>();
        coords = DouglasPeucker.simplify(coords, generalizationPrecisionInMeters, indexes);
        Curve<GISMarkupSegment> newCurve = new Curve<>();
        // indexes is read as the positions of kept points among the original ones; summing the
        // original segment lengths between two kept points gives each merged segment the length of
        // the route it replaces. For kept indexes 0 and 3, segments 0, 1 and 2 are added up.
        for (int i = 1; i < indexes.size(); i++) {
            double length = 0d;
            for (int index = indexes.get(i - 1); index < indexes.get(i); index++) {
                length += ((GISMarkupSegment)givenCurve.getSegment(index)).length();
            }
            newCurve.addSegment(createSegmentWithDistance(coords[(i - 1) * 2], coords[(i - 1) * 2 + 1], coords[i * 2], coords[i * 2 + 1], length));
        }
        // Joins the last kept point to the saved end point, which is not in the simplified array;
        // this segment gets no explicit distance.
        newCurve.addSegment(createSegment(coords[coords.length - 2], coords[coords.length - 1], end.getLatitude(), end.getLongitude()));
        newCurve.initialize();
        return newCurve;
    }

    private Curve<GISMarkupSegment> handleEmptyCurve(double startLat, double startLon, double endLat, double endLon) {
        Curve<GISMarkupSegment> tmpCurve = new Curve<>();
        tmpCurve.addSegment(ALGISRouteProvider.createSegment(startLat, startLon, endLat, endLon));
        tmpCurve.initialize();
        return tmpCurve;
    }

    private static GISMarkupSegmentLine createSegment(double startLat, double startLon, double endLat, double endLon) {
        boolean alongGeodesicCurve = false;
        return new GISMarkupSegmentLine(startLat, startLon, endLat, endLon, alongGeodesicCurve);
    }

    private static GISMarkupSegmentLine createSegmentWithDistance(double startLat, double startLon, double endLat, double endLon, double distance) {
        boolean alongGeodesicCurve = false;
        return new GISMarkupSegmentLine(startLat, startLon, endLat, endLon, distance, alongGeodesicCurve);
    }


    Optional<Curve<GISMarkupSegment>> getDetailedPathData(double... latlonPoints) {
        if (latlonPoints == null) {
            return Optional.empty();
        }
        // Intermediate waypoints are rejected, so only start and end are passed on.
        if (latlonPoints.length != 4) {
            throw new RuntimeException("Unsupported method: this route provider doesn't support intermediate route points.");
        }
        return getDetailedPathData(latlonPoints[0], latlonPoints[1], latlonPoints[2], latlonPoints[3]);
    }
}
