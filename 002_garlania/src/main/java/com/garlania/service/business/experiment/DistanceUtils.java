package com.garlania.service.business.experiment;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.location.Location;

/**
 * Distance utils for spatial networks.
 */
public class DistanceUtils {

    // <editor-fold desc="Constants">
    public static final double ACCURACY = 1.e-6;

    /**
     * Earth's equatorial radius in metres, as in WGS 84.
     */
    public static final double GREAT_CIRCLE_RADIUS = 6378137d;

    /**
     * 1 latitude degree is about 111.135km.
     */
    public static final double ONE_LAT_DEGREE_KM = 111.135;

    /**
     * Length of the equator in km.
     */
    public static final double EQUATOR_LENGTH_KM = 40075.696;
    // </editor-fold>

    static final DistanceTypes defaultDistanceType = DistanceTypes.GREAT_CIRCLE;

    /**
     * Distance between two points by the given distance type.
     * 
     * @param loc1
     * @param loc2
     * @param type distance type
     * 
     * @return distance, or positive infinity for an unsupported type or for
     *         great circle points on different spheres
     */
    public static double distance(final Point loc1, final Point loc2, final DistanceTypes type) {

        if (type == DistanceTypes.MANHATTAN) {
            return Math.abs(loc1.getLatitude() - loc2.getLatitude())
                   + Math.abs(loc1.getLongitude() - loc2.getLongitude());

        } else if (type == DistanceTypes.MANHATTAN_XYZ) {
            return Math.abs(loc1.getX() - loc2.getX()) + Math.abs(loc1.getY() - loc2.getY())
                   + Math.abs(loc1.getZ() - loc2.getZ());

        } else if (type == DistanceTypes.GREAT_CIRCLE) {

            // Great-circle distance needs both points on one sphere within ACCURACY. The result is
            // in the units of the points' radius.
            if (Math.abs(loc1.getRadius() - loc2.getRadius()) > ACCURACY) {
                return Double.POSITIVE_INFINITY; // points do not lay on the same sphere
            }
            double phi1 = Math.toRadians(loc1.getLatitude());
            double lambda0 = Math.toRadians(loc1.getLongitude());
            double phi = Math.toRadians(loc2.getLatitude());
            double lambda = Math.toRadians(loc2.getLongitude());

            // Haversine formula. For example, two equator points 90 degrees apart on radius r give
            // r times pi/2.
            double pdiff = Math.sin((phi - phi1) / 2.0);
            double ldiff = Math.sin((lambda - lambda0) / 2.0);

            double rval = Math.sqrt(pdiff * pdiff + Math.cos(phi1) * Math.cos(phi) * (ldiff * ldiff));
            return loc1.getRadius() * 2.0 * Math.asin(rval);

        } else if (type == DistanceTypes.EUCLIDIAN) {
            return Math.sqrt(Math.pow(loc1.getX() - loc2.getX(), 2) + Math.pow(loc1.getY() - loc2.getY(), 2)
                             + Math.pow(loc1.getZ() - loc2.getZ(), 2));

        } else {
            // Also reached for a null type, since every comparison above fails.
            return Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Distance between two points given by coordinate arrays, using the default
     * distance type.
     * 
     * @param xyz1
     * @param xyz2
     * @return distance
     */
    public static double distance(final double[] xyz1, final double[] xyz2) {
        // Both arrays go through the Point constructor and use the default great-circle type.
        return DistanceUtils.distance(new Point(xyz1), new Point(xyz2), defaultDistanceType);
    }

    public static double distance(final IFacilityData cd1, final IFacilityData cd2, final DistanceTypes distanceType) {
        return DistanceUtils.distance(new Point(cd1), new Point(cd2),
                                      distanceType);
    }

    public static double distance(final IFacilityData cd1, final IFacilityData cd2) {
        return DistanceUtils.distance(new Point(cd1), new Point(cd2), defaultDistanceType);
    }

    public static double distance(final IFacilityData cd1, final Location location) {
        return DistanceUtils.distance(new Point(cd1), new Point(location.getLatitude(), location.getLongitude()),
                                      defaultDistanceType);
    }

    public static double distance(final IFacilityData cd1, final Point point, final DistanceTypes distanceType) {
        return DistanceUtils.distance(new Point(cd1), point, distanceType);
    }

    public static double distance(final IFacilityData cd1, final Point point) {
        return DistanceUtils.distance(new Point(cd1), point, defaultDistanceType);
    }

    public static double distance(final Point point1, final Point point2) {
        return DistanceUtils.distance(point1, point2, defaultDistanceType);
    }

    public static double distance(final double lat1, final double lon1, final double lat2, final double lon2) {
        return DistanceUtils.distance(new Point(lat1, lon1), new Point(lat2, lon2), defaultDistanceType);
    }

    /**
     * Length of the one degree in the longitude by {@code lat} latitude.
     * 
     * @param lat latitude
     * @return length in km
     */
    public static double oneLonDegreeKm(final double lat) {
        // For example, at latitude 60 the cosine is 0.5, so one degree is 40075.696 / 360 / 2,
        // about 55.66 km.
        return Math.cos(Math.toRadians(lat)) * EQUATOR_LENGTH_KM / 360.;
    }

}
