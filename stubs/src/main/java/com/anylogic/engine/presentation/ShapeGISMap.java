// Stand-in for the outside simulation engine: a map with markup, distances and routes.
package com.anylogic.engine.presentation;

import com.anylogic.engine.gis.GeoMath;
import com.anylogic.engine.gis.IGISRouteProvider;
import com.anylogic.engine.gis.ITileURLProvider;
import com.anylogic.engine.markup.Curve;
import com.anylogic.engine.markup.GISMarkupElement;
import com.anylogic.engine.markup.GISMarkupSegment;
import com.anylogic.engine.markup.GISMarkupSegmentLine;
import com.anylogic.engine.markup.GISPoint;
import com.anylogic.engine.markup.GISRoute;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A map holding markup elements. Distances are great-circle distances in meters; routes come from
 * the route provider, or follow the great circle when there is none or it finds no route.
 */
public class ShapeGISMap {

	private static final Color DEFAULT_ROUTE_COLOR = Color.BLUE;
	private static final double DEFAULT_ROUTE_WIDTH = 1;

	private final List<GISMarkupElement> elements = new ArrayList<>();
	@Getter
	private int markupVersion;
	@Getter
	@Setter
	private IGISRouteProvider routeProvider;
	@Getter
	@Setter
	private ITileURLProvider tileURLProvider;

	/**
	 * Adds markup of this map; adding an element twice keeps one.
	 */
	public synchronized void add(GISMarkupElement element) {
		if (element.getMap() != this) {
			throw new IllegalArgumentException("The element belongs to another map");
		}
		if (!elements.contains(element)) {
			elements.add(element);
		}
	}

	public synchronized List<GISMarkupElement> getElements() {
		return Collections.unmodifiableList(new ArrayList<>(elements));
	}

	/**
	 * Tells the map that its markup changed; the markup version counts the changes.
	 */
	public synchronized void onMarkupChanged() {
		markupVersion++;
	}

	public double getDistance(GISPoint from, GISPoint to) {
		return GeoMath.greatCircleDistance(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
	}

	/**
	 * A new visible route from one point to another (not yet added to the map).
	 */
	public GISRoute getRoute(GISPoint from, GISPoint to) {
		GISMarkupSegment[] segments = null;
		IGISRouteProvider provider = routeProvider;
		if (provider != null) {
			Curve<GISMarkupSegment> curve = provider.getPathData(from.getLatitude(), from.getLongitude(),
					to.getLatitude(), to.getLongitude());
			if (curve != null && curve.getSegmentCount() > 0) {
				segments = new GISMarkupSegment[curve.getSegmentCount()];
				for (int i = 0; i < segments.length; i++) {
					segments[i] = curve.getSegment(i);
				}
			}
		}
		if (segments == null) {
			segments = new GISMarkupSegment[] {new GISMarkupSegmentLine(from.getLatitude(), from.getLongitude(),
					to.getLatitude(), to.getLongitude(), true)};
		}
		return new GISRoute(this, true, DEFAULT_ROUTE_COLOR, DEFAULT_ROUTE_WIDTH, LineStyle.LINE_STYLE_SOLID, true,
				from, to, segments);
	}
}
