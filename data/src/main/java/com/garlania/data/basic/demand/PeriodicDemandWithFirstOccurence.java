/*
 * Periodic demand type anchored at a fixed first date. Order 0 is that date, or previous when the
 * date is unset. Each later order adds a freshly sampled period to the previous date. The totals
 * count orders from the same anchor using the expected period.
 */
package com.garlania.data.basic.demand;

import java.time.LocalDateTime;
import java.util.Random;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.custom_type.ValueType;
import com.garlania.data.distribution.DistributionValueGenerator;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Orders of a random quantity every period (in days), the first one at a given date.
 */
@Getter
@Setter
@NoArgsConstructor
public class PeriodicDemandWithFirstOccurence extends ADemandType {

	@Parameter(name = "i18n-FirstOccurrence", type = EditorType.DateTimeEditor)
	private LocalDateTime firstOccurenceDateTime;

	@Parameter(name = "i18n-Period", type = EditorType.StochasticDoubleEditor, valueType = ValueType.Time)
	private DistributionValueGenerator period;

	@Parameter(name = "i18n-Quantity", type = EditorType.StochasticDoubleEditor, valueType = ValueType.Products)
	private DistributionValueGenerator quantity;

	@Override
	public LocalDateTime getOrderDate(int index, LocalDateTime previous, Random random) {
		if (index == 0) {
			// The first date is returned without being compared to previous, so it is used even
			// when it lies before previous.
			return firstOccurenceDateTime != null ? firstOccurenceDateTime : previous;
		}
		if (previous == null || period == null) {
			return null;
		}
		double days = period.getValue(random);
		// A non-positive sample ends the sequence instead of repeating the date or moving it back.
		return days > 0 ? plusDays(previous, days) : null;
	}

	@Override
	public double getOrderQuantity(int index, Random random) {
		return quantity == null ? 0 : quantity.getValue(random);
	}

	private LocalDateTime firstDate(LocalDateTime scenarioStart) {
		// Falls back to the scenario start, matching order 0 when previous is the scenario start.
		return firstOccurenceDateTime != null ? firstOccurenceDateTime : scenarioStart;
	}

	@Override
	public double getTotalDemand(LocalDateTime start, LocalDateTime end, LocalDateTime scenarioStart) {
		return occurrences(firstDate(scenarioStart), expectedValue(period), start, end) * expectedValue(quantity);
	}

	@Override
	public double getMaxTotalDemand(LocalDateTime start, LocalDateTime end, LocalDateTime scenarioStart) {
		return occurrences(firstDate(scenarioStart), expectedValue(period), start, end) * maxValue(quantity);
	}
}
