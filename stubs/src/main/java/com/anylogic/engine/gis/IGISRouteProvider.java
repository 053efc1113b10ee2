// Stand-in for the outside simulation engine: a source of routes between points on the map.
package com.anylogic.engine.gis;

import com.anylogic.engine.markup.Curve;
import com.anylogic.engine.markup.GISMarkupSegment;

/**
 * Gives the route between points as a curve of map segments.
 */
public interface IGISRouteProvider {

	Curve<GISMarkupSegment> getPathData(double startLat, double startLon, double endLat, double endLon);

	/**
	 * Route through the points given as latitude, longitude pairs.
	 */
	Curve<GISMarkupSegment> getPathData(double... latLonPoints);
}
