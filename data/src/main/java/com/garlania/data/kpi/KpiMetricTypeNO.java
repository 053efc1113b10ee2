/*
 * Supplies the network optimization metric types: four fixed columns of the flows details table,
 * plus types built at runtime by create and createMetricTypeNoForObjectiveMembers. The
 * three-argument getList merges the fixed types, the summary types of KpiMetricTypeNOSum and the
 * result-based types stored in a run configuration's statistics settings. It keeps the first type
 * of each name, then applies the filter. The default destinations map is built from that merge
 * without a run configuration. TABLES is shared by every factory and lookup.
 */
package com.garlania.data.kpi;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.resource.Messages;
import com.garlania.data.statistics.ResultBasedKpiStatistics;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.StatisticsConfiguration;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.annotation.ValueType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Metric types of network optimization. The fixed ones are read from the flows table (columns:
 * iteration, period, from, to, destination period, product, flow, unit, ..., transportation cost
 * total at 20, tariff total at 22, CO2 total at 29); further ones are created at runtime from the
 * optimization results ({@link KpiMetricTypeNOSum}) and from the objective members.
 */
public class KpiMetricTypeNO extends KpiMetricTypeCustomTableBased {

	public static final String FLOWS_DETAILS_TABLE = "i18n-StatisticsNames_FlowsDetails";
	public static final String OBJECTIVE_MEMBERS_BY_ITERATION_TABLE = "i18n-StatisticsNames_objectiveMembersByIteration";

	/**
	 * Key column indices per table. In the flows table, iteration is 1, period 2, from (the
	 * object) 3 and product 6. The objective members table is keyed only by its iteration column.
	 */
	private static final Map<String, Map<StatisticsKeys, Integer>> TABLES = Map.of(
			FLOWS_DETAILS_TABLE, Map.of(
					StatisticsKeys.ITERATION, 1,
					StatisticsKeys.PERIOD, 2,
					StatisticsKeys.OBJECT, 3,
					StatisticsKeys.PRODUCT, 6),
			OBJECTIVE_MEMBERS_BY_ITERATION_TABLE, Map.of(
					StatisticsKeys.ITERATION, 1));

	/**
	 * Flow (column 7) and revenue (22, the tariff total) are defaults in RECOMMENDED.
	 * Transportation costs (20) and CO2 (29, no unit) are in OTHER, and lower is better for both.
	 */
	private static final List<KpiMetricTypeNO> TYPES = List.of(
			flowsColumn(Messages.KPI_StatisticsName_Flow, 7, ValueType.Products, PRODUCT_UNIT, false, true,
					KpiMetricTypeGroup.RECOMMENDED),
			flowsColumn(Messages.KPI_StatisticsName_Revenue, 22, ValueType.Money, FINANCE_UNIT, false, true,
					KpiMetricTypeGroup.RECOMMENDED),
			flowsColumn(Messages.KPI_StatisticsName_TransportationCosts, 20, ValueType.Money, FINANCE_UNIT, true, false,
					KpiMetricTypeGroup.OTHER),
			flowsColumn(Messages.KPI_StatisticsName_CO2, 29, ValueType.Number, null, true, false,
					KpiMetricTypeGroup.OTHER));

	/** Result options are shown for every iteration and can be compared. */
	static final List<KpiMetricDestinationType> DEFAULT_DESTINATIONS = List.of(
			KpiMetricDestinationType.DASHBOARD,
			KpiMetricDestinationType.RESULT_OPTIONS,
			KpiMetricDestinationType.RESULT_OPTIONS_COMPARISON);

	protected KpiMetricTypeNO(Definition definition) {
		super(definition);
	}

	private static KpiMetricTypeNO flowsColumn(String name, int column, ValueType valueType,
			Function<Settings, KpiMetricUnit> unitFunction, boolean lessIsBetter, boolean isDefault,
			KpiMetricTypeGroup group) {
		// Only a products-typed column counts as a product flow and takes its unit from the custom
		// table. In the fixed list, that is the flow column alone.
		boolean flow = ValueType.Products == valueType;
		return new KpiMetricTypeNO(Definition.builder()
				.name(name)
				.experimentType(ExperimentType.NETWORK_OPTIMIZATION)
				.valueType(valueType)
				.lessIsBetter(lessIsBetter)
				.isDefault(isDefault)
				.group(group)
				.unitFunction(unitFunction)
				.tableName(FLOWS_DETAILS_TABLE)
				.statisticsColumnIndex(column)
				.keyColumns(TABLES.get(FLOWS_DETAILS_TABLE))
				.productFlowMetric(flow)
				.unitDefinedInCustomTable(flow)
				.accumulative(true)
				.build());
	}

	/**
	 * A type whose value is computed by the given function, e.g. from the optimization results.
	 *
	 * @param tableName table the value relates to; its key columns, if known, become the type's
	 */
	public static KpiMetricTypeNO create(String tableName, String name, boolean isDefault, boolean lessIsBetter,
			KpiMetricTypeGroup group, Function<Settings, KpiMetricUnit> unitFunction,
			Function<KpiMetricGetValueInput, Number> valueFunction, ValueType valueType) {
		// No column index is set, so the value comes only from valueFunction. A table missing from
		// TABLES gives null key columns.
		return new KpiMetricTypeNO(Definition.builder()
				.name(name)
				.experimentType(ExperimentType.NETWORK_OPTIMIZATION)
				.valueType(valueType)
				.lessIsBetter(lessIsBetter)
				.isDefault(isDefault)
				.group(group)
				.unitFunction(unitFunction)
				.tableName(tableName)
				.keyColumns(TABLES.get(tableName))
				.accumulative(false)
				.valueFunction(valueFunction)
				.build());
	}

	/**
	 * A type for one objective member: the sum of its column in the objective-members-by-iteration
	 * table.
	 *
	 * @param columnIndex 0-based index of the member's column (column 0 holds the iteration)
	 */
	public static KpiMetricTypeNO createMetricTypeNoForObjectiveMembers(String tableName, String name, int columnIndex,
			boolean lessIsBetter, ValueType valueType) {
		// An unknown table falls back to the iteration key at column 1, which is the layout of the
		// objective members table.
		Map<StatisticsKeys, Integer> keyColumns = TABLES.getOrDefault(tableName, Map.of(StatisticsKeys.ITERATION, 1));
		// Statistics column indices are 1-based (the iteration at 0-based column 0 is key column
		// 1), so a member at index 2 is read from column 3. The unit is derived from the value
		// type by unitFunctionFor.
		return new KpiMetricTypeNO(Definition.builder()
				.name(name)
				.experimentType(ExperimentType.NETWORK_OPTIMIZATION)
				.valueType(valueType)
				.lessIsBetter(lessIsBetter)
				.isDefault(false)
				.group(KpiMetricTypeGroup.OTHER)
				.unitFunction(unitFunctionFor(valueType))
				.tableName(tableName)
				.statisticsColumnIndex(columnIndex + 1)
				.keyColumns(keyColumns)
				.accumulative(false)
				.build());
	}

	/** The fixed types. */
	public static List<KpiMetricTypeNO> getList() {
		return TYPES;
	}

	/** The fixed types the filter admits; a null filter admits all. */
	public static List<KpiMetricTypeNO> getList(Function<KpiMetricType, Boolean> filter) {
		return filter(TYPES, filter);
	}

	/**
	 * The fixed types, the types created from the optimization results and, when a run
	 * configuration is given, the objective member types registered in its statistics settings;
	 * the first type of a name wins.
	 */
	public static List<KpiMetricTypeNO> getList(Function<KpiMetricType, Boolean> filter, IExperimentData rc) {
		// Insertion order puts fixed types first, then summary types, then result-based ones.
		// putIfAbsent drops any later type whose name was already seen, e.g. a result-based type
		// named like the fixed flow type.
		Map<String, KpiMetricTypeNO> byName = new LinkedHashMap<>();
		TYPES.forEach(t -> byName.putIfAbsent(t.getName(), t));
		KpiMetricTypeNOSum.getList().forEach(t -> byName.putIfAbsent(t.getName(), t));
		getResultBasedTypes(rc).forEach(t -> byName.putIfAbsent(t.getName(), t));
		// Filtering comes after the merge, so an earlier type the filter rejects still hides a
		// later type of the same name.
		return filter(new ArrayList<>(byName.values()), filter);
	}

	/** Default types go to the dashboard and the result options. */
	public static Map<String, List<KpiMetricDestinationType>> getDefaultDestinationsMap() {
		// With a null filter and a null rc, the merge holds only the fixed and summary types.
		// Result-based types of a run configuration get no entry in this map.
		return getDefaultDestinationsMap(getList(null, null), DEFAULT_DESTINATIONS);
	}

	public static List<String> getTablesWithStatisticsKeys(StatisticsKeys key) {
		return getTablesWithStatisticsKeys(TABLES, key);
	}

	public static Integer getColumnIndexForStatistics(String tableName, StatisticsKeys key) {
		return getColumnIndexForStatistics(TABLES, tableName, key);
	}

	/** Network optimization types of the result-based statistics in the rc's settings. */
	static List<KpiMetricTypeNO> getResultBasedTypes(IExperimentData rc) {
		// A missing link anywhere from rc to its configuration list gives an empty list instead of
		// an exception.
		if (null == rc || null == rc.getStatisticsSettings()
				|| null == rc.getStatisticsSettings().getStatisticsConfigurations()) {
			return List.of();
		}
		// Configurations without statistics, statistics of other kinds and metric types of other
		// families are skipped without notice.
		return rc.getStatisticsSettings().getStatisticsConfigurations().stream()
				.map(StatisticsConfiguration::getStatistics)
				.filter(Objects::nonNull)
				.filter(s -> s instanceof ResultBasedKpiStatistics)
				.map(s -> ((ResultBasedKpiStatistics) s).getMetricType())
				.filter(t -> t instanceof KpiMetricTypeNO)
				.map(t -> (KpiMetricTypeNO) t)
				.toList();
	}
}
