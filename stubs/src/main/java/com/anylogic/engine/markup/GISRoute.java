// Stand-in for the outside simulation engine: a route drawn on a map.
package com.anylogic.engine.markup;

import com.anylogic.engine.presentation.LineStyle;
import com.anylogic.engine.presentation.ShapeGISMap;

import java.awt.Color;

import lombok.Getter;
import lombok.Setter;

/**
 * A route between two map points, made of segments, with the line it is drawn with. Its length is
 * the sum of the segment lengths, in meters.
 */
@Getter
public class GISRoute extends GISMarkupElement {

	private final GISPoint source;
	private final GISPoint target;
	private final boolean bidirectional;
	private final Curve<GISMarkupSegment> curve = new Curve<>();
	@Setter
	private Color lineColor;
	@Setter
	private double lineWidth;
	@Setter
	private LineStyle lineStyle;

	public GISRoute(ShapeGISMap map, boolean visible, Color lineColor, double lineWidth, LineStyle lineStyle,
			boolean bidirectional, GISPoint source, GISPoint target, GISMarkupSegment... segments) {
		super(map, visible);
		this.lineColor = lineColor;
		this.lineWidth = lineWidth;
		this.lineStyle = lineStyle;
		this.bidirectional = bidirectional;
		this.source = source;
		this.target = target;
		for (GISMarkupSegment segment : segments) {
			curve.addSegment(segment);
		}
		curve.initialize();
	}

	public int getSegmentCount() {
		return curve.getSegmentCount();
	}

	public GISMarkupSegment getSegment(int index) {
		return curve.getSegment(index);
	}

	public double length() {
		return curve.length();
	}
}
