// Stand-in for the outside simulation engine: a curve made of segments.
package com.anylogic.engine.markup;

import java.util.ArrayList;
import java.util.List;

/**
 * Segments added in order, then fixed by initialize, after which the total length is known.
 *
 * @param <T> segment type
 */
public class Curve<T extends AbstractMarkupSegment> {

	private final List<T> segments = new ArrayList<>();
	private boolean initialized;
	private double length;

	public void addSegment(T segment) {
		if (initialized) {
			throw new IllegalStateException("Segments cannot be added to an initialized curve");
		}
		segments.add(segment);
	}

	public int getSegmentCount() {
		return segments.size();
	}

	public T getSegment(int index) {
		return segments.get(index);
	}

	/**
	 * Fixes the segments and sums their lengths; a curve needs at least one segment.
	 */
	public void initialize() {
		if (segments.isEmpty()) {
			throw new IllegalStateException("A curve needs at least one segment");
		}
		length = segments.stream().mapToDouble(AbstractMarkupSegment::length).sum();
		initialized = true;
	}

	/**
	 * Total length of the segments.
	 */
	public double length() {
		if (!initialized) {
			throw new IllegalStateException("The curve is not initialized");
		}
		return length;
	}
}
