// Stand-in for the outside simulation engine: a line segment on a map.
package com.anylogic.engine.markup;

import com.anylogic.engine.gis.GeoMath;

/**
 * A line between two map points, along the great circle or straight on the map (rhumb line). Its
 * length is the distance along that line, unless a length is given (e.g. of the road it stands
 * for).
 */
public class GISMarkupSegmentLine extends GISMarkupSegment {

	private final boolean alongGeodesicCurve;
	private final double length;

	public GISMarkupSegmentLine(double startLat, double startLon, double endLat, double endLon,
			boolean alongGeodesicCurve) {
		super(startLat, startLon, endLat, endLon);
		this.alongGeodesicCurve = alongGeodesicCurve;
		this.length = alongGeodesicCurve
				? GeoMath.greatCircleDistance(startLat, startLon, endLat, endLon)
				: GeoMath.rhumbDistance(startLat, startLon, endLat, endLon);
	}

	/**
	 * @param length length of the segment in meters
	 */
	public GISMarkupSegmentLine(double startLat, double startLon, double endLat, double endLon, double length,
			boolean alongGeodesicCurve) {
		super(startLat, startLon, endLat, endLon);
		if (length < 0 || Double.isNaN(length)) {
			throw new IllegalArgumentException("A segment length must not be negative: " + length);
		}
		this.alongGeodesicCurve = alongGeodesicCurve;
		this.length = length;
	}

	public boolean isAlongGeodesicCurve() {
		return alongGeodesicCurve;
	}

	@Override
	public double length() {
		return length;
	}
}
