/*
 * Demand type that replays a stored list: order number index is the index-th entry, and the totals
 * sum the entries dated inside the window. The random source and the scenario start are ignored.
 * Because nothing is sampled, the upper bound equals the total.
 */
package com.garlania.data.basic.demand;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Orders listed one by one (date and quantity), e.g. taken from past sales.
 */
@Getter
@Setter
@NoArgsConstructor
public class HistoricDemand extends ADemandType {

	/**
	 * Casts every element to DemandEntry, so sorting a list that holds other types throws
	 * ClassCastException.
	 */
	private static final Comparator<Object> COMPARATOR = Comparator
			.comparing(o -> ((DemandEntry) o).getDate());

	@Parameter(name = "i18n-Demand", type = EditorType.DateNumberTable)
	private List<DemandEntry> entries = new ArrayList<>();

	/** Orders entries by date; a null date throws NullPointerException. */
	public static Comparator<Object> getComparator() {
		return COMPARATOR;
	}

	public void addEntry(LocalDateTime date, double quantity) {
		entries.add(new DemandEntry(date, quantity));
	}

	@Override
	public LocalDateTime getOrderDate(int index, LocalDateTime previous, Random random) {
		// Follows list order rather than date order. Past the end it returns null, which ends the
		// order sequence.
		return entries != null && index >= 0 && index < entries.size() ? entries.get(index).getDate() : null;
	}

	@Override
	public double getOrderQuantity(int index, Random random) {
		return entries != null && index >= 0 && index < entries.size() ? entries.get(index).getQuantity() : 0;
	}

	@Override
	public double getTotalDemand(LocalDateTime start, LocalDateTime end, LocalDateTime scenarioStart) {
		if (entries == null) {
			return 0;
		}
		// Entries with a null date are skipped. The window is half-open, so an entry dated exactly
		// at end is left out.
		return entries.stream().filter(e -> e.getDate() != null && !e.getDate().isBefore(start) && e.getDate().isBefore(end))
				.mapToDouble(DemandEntry::getQuantity).sum();
	}

	@Override
	public double getMaxTotalDemand(LocalDateTime start, LocalDateTime end, LocalDateTime scenarioStart) {
		return getTotalDemand(start, end, scenarioStart);
	}
}
