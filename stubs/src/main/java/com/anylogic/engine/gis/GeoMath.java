// Stand-in for the outside simulation engine: distances on the earth's surface.
package com.anylogic.engine.gis;

/**
 * Distances in meters between points given in degrees, on a sphere of the earth's mean radius.
 */
public final class GeoMath {

	/** Mean earth radius in meters. */
	public static final double EARTH_RADIUS_M = 6_371_008.8;

	private GeoMath() {
	}

	/**
	 * Great-circle distance (haversine formula).
	 */
	public static double greatCircleDistance(double lat1, double lon1, double lat2, double lon2) {
		double phi1 = Math.toRadians(lat1);
		double phi2 = Math.toRadians(lat2);
		double dPhi = phi2 - phi1;
		double dLambda = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
				+ Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/**
	 * Distance along the rhumb line (constant bearing), i.e. a straight line on a Mercator map.
	 */
	public static double rhumbDistance(double lat1, double lon1, double lat2, double lon2) {
		double phi1 = Math.toRadians(lat1);
		double phi2 = Math.toRadians(lat2);
		double dPhi = phi2 - phi1;
		double dLambda = Math.toRadians(lon2 - lon1);
		if (Math.abs(dLambda) > Math.PI) {
			dLambda = dLambda > 0 ? dLambda - 2 * Math.PI : dLambda + 2 * Math.PI;
		}
		double dPsi = Math.log(Math.tan(Math.PI / 4 + phi2 / 2) / Math.tan(Math.PI / 4 + phi1 / 2));
		double q = Math.abs(dPsi) > 1e-12 ? dPhi / dPsi : Math.cos(phi1);
		return Math.sqrt(dPhi * dPhi + q * q * dLambda * dLambda) * EARTH_RADIUS_M;
	}
}
