/*
 * Base for simulation templates: each subclass names the statistics it is built from and gives a
 * formula over their values. init must run with the registered statistics before use, because keys
 * and availability are both derived from the resolved list; before init, a template has no keys
 * and is available nowhere. The three-argument calculate falls back to the value-only formula, and
 * the value and ratio helpers give formulas their 0 and NaN handling. Equality is by name against
 * any IStatistics.
 */
package com.garlania.data.statistics.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.statistics.IStatisticValue;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.annotation.CollectingType;
import com.garlania.data.statistics.annotation.ValueType;

import lombok.Getter;

/**
 * Base of the built-in simulation templates: a named formula over statistics given by name.
 */
@Getter
public abstract class ATemplate implements ITemplate<Double, Double> {

	private final String name;
	private final ValueType valueType;
	private final boolean accumulative;
	private final List<String> underlyingStatisticsNames;
	/**
	 * Not final, because init replaces the whole list; a list obtained from the getter before init
	 * does not see the resolved statistics.
	 */
	private List<IStatistics> underlyingStatistics = new ArrayList<>();
	/**
	 * Dependents are kept without duplicates by equals, which compares names.
	 */
	private final List<IStatistics> dependentTemplates = new ArrayList<>();

	protected ATemplate(String name, ValueType valueType, boolean accumulative, String... underlyingStatisticsNames) {
		this.name = name;
		this.valueType = valueType;
		this.accumulative = accumulative;
		this.underlyingStatisticsNames = List.of(underlyingStatisticsNames);
	}

	/** Resolves the underlying names; names not (yet) registered are left out. */
	@Override
	public void init(List<IStatistics> statistics) {
		// The order follows underlyingStatisticsNames, not the registered list. The s != this
		// check stops a template whose own name is in its list from resolving to itself. Unmatched
		// names make the list shorter.
		List<IStatistics> resolved = new ArrayList<>();
		for (String underlyingName : underlyingStatisticsNames) {
			statistics.stream()
					.filter(s -> s != this && underlyingName.equals(s.getName()))
					.findFirst()
					.ifPresent(resolved::add);
		}
		underlyingStatistics = resolved;
	}

	/**
	 * When set, every underlying value is the sum of its values up to the time (the integral of a
	 * level such as an inventory), whatever the accumulation of the chart.
	 */
	public boolean isIntegral() {
		return false;
	}

	/**
	 * Computes the value; by default from the summed values only. Templates that need single
	 * samples (maximum, mean) override this and read the items.
	 *
	 * @param values underlying values by statistic name
	 * @param items  the matching items of each underlying plain statistic by name
	 * @param time   the time step computed
	 */
	public Double calculate(Map<String, Double> values, Map<String, List<IStatisticValue>> items, int time) {
		return calculate(values);
	}

	@Override
	public ExperimentType getType() {
		return ExperimentType.SIMULATION;
	}

	@Override
	public CollectingType getCollectingType() {
		return CollectingType.Simple;
	}

	/** The keys shared by all underlying statistics, in the order of the first one. */
	@Override
	public StatisticsKey[] getStatisticsKeys() {
		if (underlyingStatistics.isEmpty()) {
			return new StatisticsKey[0];
		}
		// For example, if the first statistic has [OBJECT, PRODUCT, PERIOD] and the second has
		// [PRODUCT, PERIOD], the result is [PRODUCT, PERIOD]. Keys are matched by equals.
		return Arrays.stream(underlyingStatistics.get(0).getStatisticsKeys())
				.filter(k -> underlyingStatistics.stream().allMatch(s -> Arrays.asList(s.getStatisticsKeys()).contains(k)))
				.toArray(StatisticsKey[]::new);
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public boolean isAvailableAt(Class<?> type) {
		// Available wherever any underlying statistic is; with nothing resolved, available
		// nowhere.
		return underlyingStatistics.stream().anyMatch(s -> s.isAvailableAt(type));
	}

	@Override
	public void addDependentTemplate(IStatistics template) {
		if (!dependentTemplates.contains(template)) {
			dependentTemplates.add(template);
		}
	}

	@Override
	public void removeDependentTemplate(IStatistics template) {
		dependentTemplates.remove(template);
	}

	/** The value of an underlying statistic, 0 when absent. */
	protected static double value(Map<String, Double> values, String name) {
		Double value = values.get(name);
		// NaN also counts as absent, so a NaN entry contributes 0 rather than spreading NaN
		// through the formula.
		return value == null || value.isNaN() ? 0 : value;
	}

	/** a / b, NaN when b is 0. */
	protected static double ratio(double a, double b) {
		// For example, ratio(10, 0) is NaN, which Drawable shows as 0 unless the caller asked for
		// NaN.
		return b == 0 ? Double.NaN : a / b;
	}

	@Override
	public boolean equals(Object o) {
		// UnresolvedStatistics uses the same name rule, so a template and a placeholder with the
		// same name are equal in both directions.
		return this == o || o instanceof IStatistics other && Objects.equals(name, other.getName());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
