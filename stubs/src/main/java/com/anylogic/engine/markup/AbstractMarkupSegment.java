// Stand-in for the outside simulation engine: a segment of a markup curve.
package com.anylogic.engine.markup;

import com.anylogic.engine.Position;

/**
 * A segment with a start, an end and a length.
 */
public abstract class AbstractMarkupSegment {

	/**
	 * The start point, written into out (or a new position when out is null).
	 */
	public abstract Position getStart(Position out);

	/**
	 * The end point, written into out (or a new position when out is null).
	 */
	public abstract Position getEnd(Position out);

	public abstract double length();
}
