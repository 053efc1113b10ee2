/*
 * Holds the cells of one multi-cell property in order; size, emptiness, first value and text are
 * all computed from that list.
 */
package com.garlania.data.import_export.dom;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Several cells of one property, e.g. a list, a date pair or name/value pairs. Values read from a
 * sheet remember the row and column of their first cell.
 */
@Getter
@Setter
@NoArgsConstructor
public class MultiValue implements IValue {

	private List<SimpleValue> values = new ArrayList<>();
	/** Class of the domain object written as these cells, when the reader needs it. */
	private Class<?> objectType;
	private int row;
	private int column;

	public void addValue(SimpleValue value) {
		values.add(value);
	}

	/**
	 * Replaces the cells; the list is copied so it can be changed afterwards.
	 */
	public void setValues(List<SimpleValue> values) {
		// A null list becomes an empty list.
		this.values = values == null ? new ArrayList<>() : new ArrayList<>(values);
	}

	@Override
	public PropertyValueType getValueType() {
		return PropertyValueType.MULTI_VALUE;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getSingleObjectValue() {
		// Gives null when the list is empty or its first entry is null. The cast is unchecked, so
		// a wrong target type fails only where the result is used.
		return values.isEmpty() || values.get(0) == null ? null : (T) values.get(0).getObject();
	}

	@Override
	public int getActualColumnsSize() {
		// An empty list still counts as one cell, since every value takes at least one column.
		return Math.max(1, values.size());
	}

	@Override
	public boolean isEmpty() {
		// True also for an empty list, since allMatch holds on no elements; null entries count as
		// empty.
		return values.stream().allMatch(v -> v == null || v.isEmpty());
	}

	/**
	 * @return the texts of the cells joined by ", "
	 */
	@Override
	public String toString() {
		return values.stream().map(v -> v == null ? "" : v.toString()).collect(Collectors.joining(", "));
	}
}
