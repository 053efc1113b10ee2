/*
 * Connection drawn between two locations as a polyline. The curve coordinates are fetched once
 * from the default route provider and cached, and each updateUICoords projects them to pixels at
 * the current zoom, thinning out close points. clearCache drops both the pixels and the curve, so
 * the next read queries the provider again.
 */
package com.garlania.service.business.presentation.gis;

import com.garlania.data.basic.location.Location;
import com.garlania.data.scenario.structure.ConnectionKey;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.presentation.ConnectionLabel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GISConnectionLabel extends ConnectionLabel {

	private final Location from;
	private final Location to;
	/**
	 * Flat pairs as returned by the route provider: even indexes hold latitude and odd indexes
	 * hold longitude.
	 */
	private double[] coords;

	public GISConnectionLabel(Location from, Location to, boolean straight) {
		super(straight);
		this.from = from;
		this.to = to;
	}
	
	public GISConnectionLabel(Location from, Location to, boolean straight, Set<ConnectionKey> keys) {
		this(from, to, straight);
		this.keys = keys;
	}

	private double[] getCoords() {
		if (coords == null) {
		    final ALXOnlineRouteProvider alxRouteProvider = ALXOnlineRouteProvider.getDefaultInstance();
			coords = alxRouteProvider.getCurveCoordinates(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
		}
		return coords;
	}
	
	@Override
	public void updateUICoords() {
		int zoom = currentZoom;
		double[] coords = getCoords();
		List<Integer> coordsList = new ArrayList<Integer>();

		int xFrom = MercatorProj.LonToX(coords[1], zoom);
		int yFrom = MercatorProj.LatToY(coords[0], zoom);
		
		coordsList.add(xFrom);
		coordsList.add(yFrom);
		
		// Keep the last point and any point more than 4 pixels away from the previous kept one
		for (int i=2 ; i < coords.length-1 ; i+=2) {
			int yTo = MercatorProj.LatToY(coords[i], zoom);
			int xTo = MercatorProj.LonToX(coords[i+1], zoom);
			if (i == coords.length-2 || Math.abs(xFrom-xTo) > 4 || Math.abs(yFrom-yTo) > 4) {
				coordsList.add(xTo);
				coordsList.add(yTo);
				xFrom = xTo;
				yFrom = yTo;
			}
		}

		uiCoords = coordsList.stream().mapToInt(i -> i).toArray();
	}

	public Location getFrom() {
		return from;
	}

	public Location getTo() {
		return to;
	}
	
	@Override
	public void clearCache() {
		super.clearCache();
		this.coords = null;
	}
}
