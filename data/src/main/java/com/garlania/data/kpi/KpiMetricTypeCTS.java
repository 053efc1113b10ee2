/*
 * Defines cost-to-serve metric types over one custom table, the light table, whose key columns are
 * fixed in TABLES. The three fixed types each sum one value column, built by lightColumn with no
 * value function, so the superclass supplies the sum. getList(filter, rc) merges them with
 * KpiMetricTypeNOSum's summary types and KpiMetricTypeNO's result-based types for the
 * configuration, keeping the first type of each name. The static helpers answer column questions
 * from TABLES through the shared lookups of KpiMetricTypeCustomTableBased.
 */
package com.garlania.data.kpi;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.resource.Messages;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.annotation.ValueType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Metric types of cost to serve, read from its light table (columns: iteration, period, product,
 * source, destination, amount, product unit, cost to serve per item and total, revenue per item
 * and total, profit per item and total). The result summary types of network optimization
 * ({@link KpiMetricTypeNOSum}) apply as well.
 */
public class KpiMetricTypeCTS extends KpiMetricTypeCustomTableBased {

	public static final String COST_TO_SERVE_LIGHT_TABLE = "i18n-StatisticsNames_CostToServeLight";

	/**
	 * Positions are 1-based; OBJECT maps to column 4, the source column. Map.of makes these maps
	 * immutable, and their iteration order is unspecified.
	 */
	private static final Map<String, Map<StatisticsKeys, Integer>> TABLES = Map.of(
			COST_TO_SERVE_LIGHT_TABLE, Map.of(
					StatisticsKeys.ITERATION, 1,
					StatisticsKeys.PERIOD, 2,
					StatisticsKeys.PRODUCT, 3,
					StatisticsKeys.OBJECT, 4));

	/**
	 * Going by the table layout described above, column 9 is total cost to serve, 6 is amount and
	 * 11 is total revenue. Only cost is marked lower-is-better.
	 */
	private static final List<KpiMetricTypeCTS> TYPES = List.of(
			lightColumn(Messages.KPI_StatisticsName_CostToServeTotal, 9, ValueType.Money, FINANCE_UNIT, true),
			lightColumn(Messages.KPI_StatisticsName_Flow, 6, ValueType.Products, PRODUCT_UNIT, false),
			lightColumn(Messages.KPI_StatisticsName_Revenue, 11, ValueType.Money, FINANCE_UNIT, false));

	protected KpiMetricTypeCTS(Definition definition) {
		super(definition);
	}

	private static KpiMetricTypeCTS lightColumn(String name, int column, ValueType valueType,
			Function<Settings, KpiMetricUnit> unitFunction, boolean lessIsBetter) {
		// Only the product-valued type is flagged as a product flow read in the product's own
		// unit; the money types are not.
		boolean flow = ValueType.Products == valueType;
		return new KpiMetricTypeCTS(Definition.builder()
				.name(name)
				.experimentType(ExperimentType.COST_TO_SERVE)
				.valueType(valueType)
				.lessIsBetter(lessIsBetter)
				.isDefault(true)
				.group(KpiMetricTypeGroup.RECOMMENDED)
				.unitFunction(unitFunction)
				.tableName(COST_TO_SERVE_LIGHT_TABLE)
				.statisticsColumnIndex(column)
				.keyColumns(TABLES.get(COST_TO_SERVE_LIGHT_TABLE))
				.productFlowMetric(flow)
				.unitDefinedInCustomTable(flow)
				.accumulative(true)
				.build());
	}

	/** The fixed types. */
	public static List<KpiMetricTypeCTS> getList() {
		return TYPES;
	}

	/**
	 * The fixed types, the result summary types and the objective member types registered in the
	 * rc's statistics settings that the filter admits; the first type of a name wins.
	 */
	public static List<KpiMetricTypeCustomTableBased> getList(Function<KpiMetricType, Boolean> filter, IExperimentData rc) {
		// Insertion order puts fixed types first, then summary types, then result-based types;
		// putIfAbsent drops any later type with a name already present.
		Map<String, KpiMetricTypeCustomTableBased> byName = new LinkedHashMap<>();
		TYPES.forEach(t -> byName.putIfAbsent(t.getName(), t));
		KpiMetricTypeNOSum.getList().forEach(t -> byName.putIfAbsent(t.getName(), t));
		KpiMetricTypeNO.getResultBasedTypes(rc).forEach(t -> byName.putIfAbsent(t.getName(), t));
		// The filter runs after names are deduplicated, so a first type the filter rejects still
		// hides a later type with the same name.
		return filter(new ArrayList<>(byName.values()), filter);
	}

	/** Default types go to the dashboard and the result options. */
	public static Map<String, List<KpiMetricDestinationType>> getDefaultDestinationsMap() {
		// Built with no filter and no run configuration, so only the fixed and summary types plus
		// whatever the result-based lookup gives for null are considered. Each default type gets
		// its own copy of KpiMetricTypeNO.DEFAULT_DESTINATIONS.
		return getDefaultDestinationsMap(getList(null, null), KpiMetricTypeNO.DEFAULT_DESTINATIONS);
	}

	public static List<String> getTablesWithStatisticsKeys(StatisticsKeys key) {
		return getTablesWithStatisticsKeys(TABLES, key);
	}

	/**
	 * For example, the light table with PRODUCT gives 3; an unknown table or unmapped key gives
	 * null.
	 */
	public static Integer getColumnIndexForStatistics(String tableName, StatisticsKeys key) {
		return getColumnIndexForStatistics(TABLES, tableName, key);
	}
}
