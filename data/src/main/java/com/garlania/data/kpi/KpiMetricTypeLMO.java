/*
 * Defines the last mile optimization metric types as a fixed list and the static lookups over it.
 * Twelve types each read the row named after them from the key/value statistics table through a
 * value function; they have no key columns and are never charted. One type sums column 5 of the
 * milk runs table, keyed by its source column, and is the only chartable one. All lookups pass the
 * TABLES map, so that map decides which tables and keys callers see.
 */
package com.garlania.data.kpi;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.resource.Messages;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.annotation.ValueType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import lombok.Getter;

/**
 * Metric types of last mile optimization. Most are rows of the name/value statistics table and
 * are only usable as KPIs; the total distance is summed from the milk runs table (columns: source,
 * destinations, vehicle type, drive time, total distance) and can be charted.
 */
@Getter
public class KpiMetricTypeLMO extends KpiMetricTypeCustomTableBased {

	/** Cell text written where a result has no value. */
	public static final String NO_VALUE_DASH = "-";

	public static final String STATISTICS_TABLE = "i18n-StatisticsNames_LastMileOptimizationStatistics";
	public static final String MILK_RUNS_TABLE = "i18n-StatisticsNames_MilkRuns";

	/**
	 * The statistics table maps no keys, so its rows cannot be broken down. The milk runs table
	 * uses its source column (1) as the object key.
	 */
	private static final Map<String, Map<StatisticsKeys, Integer>> TABLES = Map.of(
			MILK_RUNS_TABLE, Map.of(StatisticsKeys.OBJECT, 1),
			STATISTICS_TABLE, Map.of());

	/**
	 * Only objective, transportation costs and drive time are defaults, and therefore recommended.
	 * Satisfied orders count and revenue are the two where more is better. The total distance sets
	 * no default flag, sits in OTHER, is not accumulative and is the only type built with
	 * allowedForCharts true.
	 */
	private static final List<KpiMetricTypeLMO> TYPES = List.of(
			statisticsRow(Messages.KPI_StatisticsName_Objective, ValueType.Number, null, true, true),
			statisticsRow(Messages.KPI_StatisticsName_TransportationCosts, ValueType.Money, FINANCE_UNIT, true, true),
			statisticsRow(Messages.KPI_StatisticsName_DriveTime, ValueType.Time, TIME_UNIT, true, true),
			statisticsRow(Messages.KPI_StatisticsName_SlackTime, ValueType.Time, TIME_UNIT, true, false),
			statisticsRow(Messages.KPI_StatisticsName_CO2, ValueType.Number, null, true, false),
			statisticsRow(Messages.KPI_StatisticsName_CO2_FromProcessing, ValueType.Number, null, true, false),
			statisticsRow(Messages.KPI_StatisticsName_ProcessingTime, ValueType.Time, TIME_UNIT, true, false),
			statisticsRow(Messages.KPI_StatisticsName_ProcessingCost, ValueType.Money, FINANCE_UNIT, true, false),
			statisticsRow(Messages.KPI_StatisticsName_NumberOfUsedVehicles, ValueType.Number, null, true, false),
			statisticsRow(Messages.KPI_StatisticsName_SatisfiedOrdersCount, ValueType.Number, null, false, false),
			statisticsRow(Messages.KPI_StatisticsName_UnsatisfiedOrdersCount, ValueType.Number, null, true, false),
			statisticsRow(Messages.KPI_StatisticsName_RevenueLMO, ValueType.Money, FINANCE_UNIT, false, false),
			new KpiMetricTypeLMO(Definition.builder()
					.name(Messages.KPI_StatisticsName_TotalDistance)
					.experimentType(ExperimentType.LAST_MILE_OPTIMIZATION)
					.valueType(ValueType.Distance)
					.lessIsBetter(true)
					.group(KpiMetricTypeGroup.OTHER)
					.unitFunction(DISTANCE_UNIT)
					.tableName(MILK_RUNS_TABLE)
					.statisticsColumnIndex(5)
					.keyColumns(TABLES.get(MILK_RUNS_TABLE))
					.accumulative(false)
					.build(), true));

	/** Whether the values can be shown in charts (broken down by keys), not only as a KPI. */
	private final boolean allowedForCharts;

	protected KpiMetricTypeLMO(Definition definition, boolean allowedForCharts) {
		super(definition);
		this.allowedForCharts = allowedForCharts;
	}

	/** A type read from the row of the statistics table named by the type's message key. */
	private static KpiMetricTypeLMO statisticsRow(String name, ValueType valueType,
			Function<Settings, KpiMetricUnit> unitFunction, boolean lessIsBetter, boolean isDefault) {
		// The group follows the default flag: defaults go to RECOMMENDED, the rest to OTHER. No
		// column index is set. The value function looks up the row named by the type's own name,
		// e.g. the transportation costs type reads the row keyed by
		// Messages.KPI_StatisticsName_TransportationCosts.
		return new KpiMetricTypeLMO(Definition.builder()
				.name(name)
				.experimentType(ExperimentType.LAST_MILE_OPTIMIZATION)
				.valueType(valueType)
				.lessIsBetter(lessIsBetter)
				.isDefault(isDefault)
				.group(isDefault ? KpiMetricTypeGroup.RECOMMENDED : KpiMetricTypeGroup.OTHER)
				.unitFunction(unitFunction)
				.tableName(STATISTICS_TABLE)
				.keyColumns(TABLES.get(STATISTICS_TABLE))
				.accumulative(false)
				.valueFunction(input -> input.getHelper().getKeyValueTableValue(STATISTICS_TABLE, name, input))
				.build(), false);
	}

	/** The types the filter admits; a null filter admits all. */
	public static List<KpiMetricTypeLMO> getList(Function<KpiMetricType, Boolean> filter) {
		return filter(TYPES, filter);
	}

	/** Default types go to the dashboard. */
	public static Map<String, List<KpiMetricDestinationType>> getDefaultDestinationsMap() {
		return getDefaultDestinationsMap(TYPES, List.of(KpiMetricDestinationType.DASHBOARD));
	}

	public static List<String> getTablesWithStatisticsKeys(StatisticsKeys key) {
		return getTablesWithStatisticsKeys(TABLES, key);
	}

	public static Integer getColumnIndexForStatistics(String tableName, StatisticsKeys key) {
		return getColumnIndexForStatistics(TABLES, tableName, key);
	}

	/**
	 * Cell values of the key's column that are not object names (the dash of missing values), or
	 * null when the table has no column for the key.
	 */
	public static Set<String> getIgnoredCellValuesForStatistics(String tableName, StatisticsKeys key) {
		// With TABLES as given, only the milk runs table has a key column (OBJECT). So only a
		// lookup such as (MILK_RUNS_TABLE, OBJECT) can yield the dash set; the statistics table
		// maps no keys at all.
		return null == getColumnIndexForStatistics(tableName, key) ? null : Set.of(NO_VALUE_DASH);
	}
}
