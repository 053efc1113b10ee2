package com.garlania.data.experiment.variation;

import java.util.List;

/**
 * The values a variation goes through.
 *
 * @param <T> value type
 */
public interface IVariator<T> {

	/** Number of values. */
	int size();

	/** The value at the index, from 0 to {@link #size()} - 1. */
	T getValue(int index);

	/** All values in order. */
	List<T> getValues();
}
