// Stand-in for the outside simulation engine: a segment on a map.
package com.anylogic.engine.markup;

import com.anylogic.engine.Position;

/**
 * A segment between two points of a map, in degrees; lengths are in meters.
 */
public abstract class GISMarkupSegment extends AbstractMarkupSegment {

	private final double startLat;
	private final double startLon;
	private final double endLat;
	private final double endLon;

	protected GISMarkupSegment(double startLat, double startLon, double endLat, double endLon) {
		this.startLat = startLat;
		this.startLon = startLon;
		this.endLat = endLat;
		this.endLon = endLon;
	}

	@Override
	public Position getStart(Position out) {
		return (out == null ? new Position() : out).setLatLon(startLat, startLon);
	}

	@Override
	public Position getEnd(Position out) {
		return (out == null ? new Position() : out).setLatLon(endLat, endLon);
	}
}
