/*
 * Holds one table row as an insertion-ordered map of values keyed by property id, plus the leading
 * keys of key-value rows. Both setters copy their input and turn null into an empty collection, so
 * neither field is ever null.
 */
package com.garlania.data.import_export.dom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * A row of a table: values keyed by property id, and the additional keys that precede the values
 * in key-value tables (e.g. the statistic name of a statistics settings row).
 */
@Getter
public class Record {

	/**
	 * LinkedHashMap keeps the order in which values were put, which is the order toString prints
	 * them in.
	 */
	private Map<String, IValue> values = new LinkedHashMap<>();
	private List<String> additionalKeys = new ArrayList<>();

	public IValue getValueByKey(String key) {
		return values.get(key);
	}

	public void setValueByKey(String key, IValue value) {
		values.put(key, value);
	}

	/**
	 * Replaces the values; the map is copied and keeps the given order.
	 */
	public void setValues(Map<String, IValue> values) {
		this.values = values == null ? new LinkedHashMap<>() : new LinkedHashMap<>(values);
	}

	/**
	 * Replaces the additional keys; the list is copied.
	 */
	public void setAdditionalKeys(List<String> additionalKeys) {
		this.additionalKeys = additionalKeys == null ? new ArrayList<>() : new ArrayList<>(additionalKeys);
	}

	/**
	 * @return true when the record holds no value with content
	 */
	public boolean isEmpty() {
		// A record with no values at all counts as empty, because allMatch on an empty stream is
		// true.
		return values.values().stream().allMatch(v -> v == null || v.isEmpty());
	}

	@Override
	public String toString() {
		return (additionalKeys.isEmpty() ? "" : additionalKeys + " ") + values;
	}
}
