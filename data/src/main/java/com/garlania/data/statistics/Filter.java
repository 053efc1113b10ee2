/*
 * Persists one key together with an ordered list of accepted values of that key. The key is stored
 * through a converter, and the values go into an element collection.
 */
package com.garlania.data.statistics;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.Convert;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OrderColumn;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Restricts the values of a statistic (in a configuration or a chart) to the given values of
 * one key, for example to some products.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class Filter {

	@Id
	@GeneratedValue
	private Long id;

	@Convert(converter = StatisticsKeyConverter.class)
	private StatisticsKey key;

	/**
	 * The order column keeps the values in list order across saves and loads.
	 */
	@ElementCollection
	@OrderColumn
	private List<String> values = new ArrayList<>();

	public Filter(StatisticsKey key, List<String> values) {
		this.key = key;
		this.values = values == null ? new ArrayList<>() : new ArrayList<>(values);
	}

	public void setValues(List<String> values) {
		// Copies the list; null stores an empty list.
		this.values = values == null ? new ArrayList<>() : new ArrayList<>(values);
	}

	/** A copy without id. */
	public Filter copy() {
		// Shares the key object but copies the values, so the copy can be saved as a new row.
		return new Filter(key, values);
	}
}
