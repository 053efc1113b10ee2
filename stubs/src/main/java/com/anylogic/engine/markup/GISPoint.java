// Stand-in for the outside simulation engine: a point on a map.
package com.anylogic.engine.markup;

import com.anylogic.engine.presentation.ShapeGISMap;

/**
 * A point of a map, in degrees.
 */
public class GISPoint extends GISMarkupElement {

	private final double latitude;
	private final double longitude;

	public GISPoint(ShapeGISMap map, boolean visible, double latitude, double longitude) {
		super(map, visible);
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public String toString() {
		return "GISPoint(" + latitude + ", " + longitude + ")";
	}
}
