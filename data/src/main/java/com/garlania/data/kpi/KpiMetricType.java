/*
 * Describes a KPI kind: name, experiment type, value type, whether lower is better, default flag,
 * group, and a unit function read from statistics Settings. Because the unit is computed, it
 * follows the settings in effect rather than being fixed per type. Subclasses override the hooks
 * for default value, statistics keys and accumulation. getListByRc dispatches on a run
 * configuration's experiment type to each family's list, and AKpiMetric uses it to resolve a
 * metric's type by name.
 */
package com.garlania.data.kpi;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.annotation.ValueType;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import lombok.Getter;

/**
 * A kind of KPI: what is measured (its name is the statistics name or message key), for which
 * experiment type, in which unit, and whether lower values are better. Concrete types know how to
 * obtain their values.
 */
@Getter
public abstract class KpiMetricType {

	/** Unit of money-valued types: the finance unit of the statistics settings. */
	public static final Function<Settings, KpiMetricUnit> FINANCE_UNIT = s -> KpiMetricUnit.of(s.getFinancesUnit());
	/** Unit of product amounts: the product unit of the statistics settings. */
	public static final Function<Settings, KpiMetricUnit> PRODUCT_UNIT = s -> KpiMetricUnit.of(s.getProductUnit());
	/**
	 * Distance and time units follow the same pattern, each reading one unit from the settings.
	 */
	public static final Function<Settings, KpiMetricUnit> DISTANCE_UNIT = s -> KpiMetricUnit.of(s.getDistanceUnit());
	public static final Function<Settings, KpiMetricUnit> TIME_UNIT = s -> KpiMetricUnit.of(s.getTimeUnit());

	private final String name;

	private final ExperimentType experimentType;

	private final ValueType valueType;

	private final boolean lessIsBetter;

	/** Created for a new run configuration without being asked for. */
	private final boolean isDefault;

	private final KpiMetricTypeGroup group;

	/**
	 * No getter is generated, so callers go through getUnit, which guards against null settings
	 * and a null function.
	 */
	@Getter(lombok.AccessLevel.NONE)
	private final Function<Settings, KpiMetricUnit> unitFunction;

	protected KpiMetricType(String name, ExperimentType experimentType, ValueType valueType, boolean lessIsBetter,
			boolean isDefault, KpiMetricTypeGroup group, Function<Settings, KpiMetricUnit> unitFunction) {
		this.name = name;
		this.experimentType = experimentType;
		this.valueType = valueType;
		this.lessIsBetter = lessIsBetter;
		this.isDefault = isDefault;
		this.group = group;
		this.unitFunction = unitFunction;
	}

	public boolean isDefault() {
		return isDefault;
	}

	/** The unit of the values under the given statistics settings, or null when unitless. */
	public KpiMetricUnit getUnit(Settings settings) {
		// Null settings give null just like a unitless type, so callers cannot tell the two cases
		// apart from the result.
		if (null == settings || null == unitFunction) {
			return null;
		}
		return unitFunction.apply(settings);
	}

	/** Text of {@link #getUnit(Settings)}, or null when unitless. */
	public String getUnitAsString(Settings settings) {
		return Optional.ofNullable(getUnit(settings)).map(KpiMetricUnit::toString).orElse(null);
	}

	/** Value used when none can be computed; null means no value. */
	public Number getDefaultValue() {
		// Subclasses override this to supply a fallback number.
		return null;
	}

	/** Keys the values can be broken down by. */
	public List<StatisticsKeys> getStatisticsKeys() {
		return Collections.emptyList();
	}

	/**
	 * Whether values are accumulated over time when the caller asks for accumulation.
	 */
	public boolean isAccumulative(boolean requested) {
		// The base type always honours the request; custom-table types additionally require their
		// own flag.
		return requested;
	}

	/**
	 * All metric types available for the run configuration's experiment type; empty for types
	 * without KPIs.
	 */
	public static List<? extends KpiMetricType> getListByRc(IExperimentData rc) {
		// A missing configuration or experiment type yields an empty list rather than an error.
		if (null == rc || null == rc.getType()) {
			return Collections.emptyList();
		}
		// GFA and GFA_WITH_ROADS share one list, and the four simulation-like types share the SIM
		// list. For KpiMetricTypeCTS the null is the filter, so all its types are kept. Any other
		// experiment type has no KPIs.
		return switch (rc.getType()) {
			case GFA, GFA_WITH_ROADS -> KpiMetricTypeGFA.getList(null);
			case NETWORK_OPTIMIZATION -> KpiMetricTypeNO.getList(null, rc);
			case COST_TO_SERVE -> KpiMetricTypeCTS.getList(null, rc);
			case SIMULATION, RISK_ANALYSIS, VARIATION, COMPARISON -> KpiMetricTypeSIM.getList(rc, null, false);
			case LAST_MILE_OPTIMIZATION -> KpiMetricTypeLMO.getList(null);
			default -> Collections.emptyList();
		};
	}

	/** Applies an optional filter; a null filter keeps every type. */
	protected static <T extends KpiMetricType> List<T> filter(List<T> types, Function<KpiMetricType, Boolean> filter) {
		// A null filter returns the very same list object, while filtering produces a new
		// unmodifiable list.
		if (null == filter) {
			return types;
		}
		// Boolean.TRUE.equals treats a null answer from the filter as a rejection.
		return types.stream().filter(t -> Boolean.TRUE.equals(filter.apply(t))).toList();
	}

	@Override
	public String toString() {
		// String conversion of a type yields just its name.
		return name;
	}
}
