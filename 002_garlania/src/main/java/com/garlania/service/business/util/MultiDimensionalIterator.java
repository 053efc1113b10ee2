/*
 * Steps through every combination of one element from each list, like an odometer: the last
 * dimension changes fastest and carries into the one before it when it wraps. Callers read the
 * current element of each dimension with get, then call advance until isFinished is true. For
 * lists [a,b] and [x,y] the order is (a,x), (a,y), (b,x), (b,y).
 */
package com.garlania.service.business.util;

import jakarta.validation.constraints.NotNull;

import java.util.Arrays;
import java.util.List;

public class MultiDimensionalIterator {
	private final List<List<?>> dimensions;
	private final int[] indices;
	private final int[] limits;
	private boolean finished;

	public MultiDimensionalIterator(@NotNull final List<List<?>> dimensions) {
		this.dimensions = dimensions;

		final int dimensionsCount = dimensions.size();
		indices = new int[dimensionsCount];
		limits = new int[dimensionsCount];

		for(int i=0; i<dimensionsCount; i++)limits[i] = dimensions.get(i).size();

		// With no dimensions, or any empty one, there is no combination, so the iterator starts
		// finished.
		finished = dimensions.isEmpty() || Arrays.stream(limits).anyMatch(limit -> limit == 0);
	}


	public MultiDimensionalIterator(final List<?>... dimensions) {
		this(Arrays.asList(dimensions));
	}

	public boolean isFinished() {
		return finished;
	}

	public List<List<?>> getDimensions() {
		return dimensions;
	}

	public Object get(final int dim) {
		return dimensions.get(dim).get(indices[dim]);
	}

	public <T> T get(final int dim, @NotNull final Class<T> clazz) {
		return clazz.cast(dimensions.get(dim).get(indices[dim]));
	}

	public void advance() {
		if(finished || 0 == indices.length)return;

		final int dim = indices.length-1;

		indices[dim] ++;

		if(indices[dim] >= limits[dim])overflowFrom(dim);
		else resetInner(dim);
	}

	/**
	 * Carries leftward: each index that reached its limit goes back to 0 and bumps the one before
	 * it, and wrapping dimension 0 ends iteration.
	 */
	private void overflowFrom(final int dim) {
		for(int d=dim; d>=0; d--) {
			if(0 == limits[d])indices[d] = 0;

			if(indices[d] < limits[d])return;

			if(0 == d) {
				finished = true;
				return;
			}

			indices[d] = 0;

			indices[d-1] ++;
		}
	}

	private void resetInner(final int dim) {
		for(int d=dim+1; d<indices.length; d++) {
			indices[d] = 0;
			if(indices[d] >= limits[d]) {
				overflowFrom(d);
				if(finished) return;
			}
		}
	}

}
