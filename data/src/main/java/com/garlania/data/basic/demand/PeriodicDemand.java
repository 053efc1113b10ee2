/*
 * Demand type that places orders one sampled period apart, each of a sampled quantity.
 * getOrderDate is called once per order with the previous order's date and draws a fresh period
 * every time. A missing or non-positive period ends the sequence. The totals use the expected
 * period to count the orders in the window via occurrences, then multiply that count by the
 * expected or the largest quantity.
 */
package com.garlania.data.basic.demand;

import java.time.LocalDateTime;
import java.util.Random;

import com.garlania.data.custom_type.CustomTypeClass;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.custom_type.ValueType;
import com.garlania.data.distribution.DistributionValueGenerator;
import com.garlania.data.distribution.Value;
import com.garlania.data.resource.Messages;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Orders of a random quantity every period (in days), starting at the scenario start or one period
 * after it.
 */
@Getter
@Setter
@NoArgsConstructor
@CustomTypeClass(name = Messages.PeriodicDemand)
public class PeriodicDemand extends ADemandType {

	/** The first order is placed at the scenario start. */
	public static final String FIRST_OCCURRENCE_AT_START = "i18n-FirstOccurrence-AT_START";

	/** The first order is placed one period after the scenario start. */
	public static final String FIRST_OCCURRENCE_AFTER_PERIOD = "i18n-FirstOccurrence-AFTER_PERIOD";

	@Parameter(name = "i18n-FirstOccurrence", type = EditorType.StringCombo, comboboxValues = {
			FIRST_OCCURRENCE_AT_START, FIRST_OCCURRENCE_AFTER_PERIOD }, defaultStringValue = FIRST_OCCURRENCE_AT_START)
	private String firstOccurence = FIRST_OCCURRENCE_AT_START;

	@Parameter(name = "i18n-Period", type = EditorType.StochasticDoubleEditor, valueType = ValueType.Time)
	private DistributionValueGenerator period;

	@Parameter(name = "i18n-Quantity", type = EditorType.StochasticDoubleEditor, valueType = ValueType.Products)
	private DistributionValueGenerator quantity;

	/**
	 * Both distributions become constant Values. For example, (5, 7.0,
	 * FIRST_OCCURRENCE_AFTER_PERIOD) orders 5 units every 7 days, starting 7 days after the
	 * scenario start.
	 */
	public PeriodicDemand(int quantity, double period, String firstOccurence) {
		this.quantity = new Value(quantity);
		this.period = new Value(period);
		this.firstOccurence = firstOccurence;
	}

	private boolean startsAtStart() {
		// A null value counts as starting at the scenario start, the same as the field's default.
		return firstOccurence == null || FIRST_OCCURRENCE_AT_START.equals(firstOccurence);
	}

	/** A sampled period in days; null when it would not move time forward. */
	private Double nextPeriod(Random random) {
		if (period == null) {
			return null;
		}
		double days = period.getValue(random);
		return days > 0 ? days : null;
	}

	@Override
	public LocalDateTime getOrderDate(int index, LocalDateTime previous, Random random) {
		if (previous == null) {
			return null;
		}
		// Only the first order may reuse previous unchanged; every later order advances by a
		// sampled period.
		if (index == 0 && startsAtStart()) {
			return previous;
		}
		Double days = nextPeriod(random);
		return days == null ? null : plusDays(previous, days);
	}

	@Override
	public double getOrderQuantity(int index, Random random) {
		return quantity == null ? 0 : quantity.getValue(random);
	}

	private LocalDateTime firstDate(LocalDateTime scenarioStart) {
		if (scenarioStart == null || startsAtStart()) {
			return scenarioStart;
		}
		// Uses the expected period rather than a sample, so the totals are deterministic. An
		// expected 7-day period puts the first order 7 days after the scenario start.
		return plusDays(scenarioStart, expectedValue(period));
	}

	@Override
	public double getTotalDemand(LocalDateTime start, LocalDateTime end, LocalDateTime scenarioStart) {
		// Example: starting at the scenario start with an expected period of 7 and an expected
		// quantity of 10, the window from day 0 to day 14 holds the orders on days 0 and 7, giving
		// 20.
		return occurrences(firstDate(scenarioStart), expectedValue(period), start, end) * expectedValue(quantity);
	}

	@Override
	public double getMaxTotalDemand(LocalDateTime start, LocalDateTime end, LocalDateTime scenarioStart) {
		return occurrences(firstDate(scenarioStart), expectedValue(period), start, end) * maxValue(quantity);
	}
}
