/*
 * Builds the fixed catalogue of greenfield analysis metric types and exposes it through static
 * lookups. Every type reads one column of the flows details table and is flagged accumulative,
 * default and recommended. The TABLES map gives, for each table, the column index of each
 * statistics key. flowsColumn puts that map's entry into every definition, and the lookup methods
 * hand the same map to the base class helpers. As a result, the keys a type is broken down by
 * always match the keys the table answers for.
 */
package com.garlania.data.kpi;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.resource.Messages;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.annotation.ValueType;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Metric types of greenfield analysis, read from its flows table (columns: from, to, product,
 * period, flow, distance, flow cost estimation).
 */
public class KpiMetricTypeGFA extends KpiMetricTypeCustomTableBased {

	public static final String FLOWS_DETAILS_TABLE = "i18n-StatisticsNames_FlowsDetails";

	/**
	 * Key columns are 1-based and follow the column list above: from (1) serves as the object key,
	 * product is 3 and period is 4.
	 */
	private static final Map<String, Map<StatisticsKeys, Integer>> TABLES = Map.of(
			FLOWS_DETAILS_TABLE, Map.of(
					StatisticsKeys.OBJECT, 1,
					StatisticsKeys.PRODUCT, 3,
					StatisticsKeys.PERIOD, 4));

	/**
	 * Column 5 is the flow, 6 the distance and 7 the flow cost estimation. Only the flow is a
	 * product flow and is higher-is-better. The cost unit is the product unit times the distance
	 * unit, and it is null when either of them is unset in the settings.
	 */
	private static final List<KpiMetricTypeGFA> TYPES = List.of(
			flowsColumn(Messages.KPI_StatisticsName_ProductFlows, 5, ValueType.Products, PRODUCT_UNIT, false, true),
			flowsColumn(Messages.KPI_StatisticsName_TotalDistance, 6, ValueType.Distance, DISTANCE_UNIT, true, false),
			flowsColumn(Messages.KPI_StatisticsName_TotalFlowCost, 7, ValueType.Number,
					s -> null == s.getProductUnit() || null == s.getDistanceUnit() ? null
							: new KpiMetricUnit(List.of(s.getProductUnit(), s.getDistanceUnit())),
					true, false));

	protected KpiMetricTypeGFA(Definition definition) {
		super(definition);
	}

	/**
	 * Only name, column, value type, unit, direction and the product-flow flag vary. Table, key
	 * columns, group, default and accumulative flags are the same for every type built here.
	 */
	private static KpiMetricTypeGFA flowsColumn(String name, int column, ValueType valueType,
			Function<Settings, KpiMetricUnit> unitFunction, boolean lessIsBetter,
			boolean productFlow) {
		return new KpiMetricTypeGFA(Definition.builder()
				.name(name)
				.experimentType(ExperimentType.GFA)
				.valueType(valueType)
				.lessIsBetter(lessIsBetter)
				.isDefault(true)
				.group(KpiMetricTypeGroup.RECOMMENDED)
				.unitFunction(unitFunction)
				.tableName(FLOWS_DETAILS_TABLE)
				.statisticsColumnIndex(column)
				.keyColumns(TABLES.get(FLOWS_DETAILS_TABLE))
				.productFlowMetric(productFlow)
				.accumulative(true)
				.build());
	}

	public static List<KpiMetricTypeGFA> getList() {
		return TYPES;
	}

	/** The types the filter admits; a null filter admits all. */
	public static List<KpiMetricTypeGFA> getList(Function<KpiMetricType, Boolean> filter) {
		return filter(TYPES, filter);
	}

	/** Default types go to the dashboard. */
	public static Map<String, List<KpiMetricDestinationType>> getDefaultDestinationsMap() {
		return getDefaultDestinationsMap(TYPES, List.of(KpiMetricDestinationType.DASHBOARD));
	}

	/**
	 * Answered from TABLES, so only the flows table and its three keys are known here.
	 */
	public static List<String> getTablesWithStatisticsKeys(StatisticsKeys key) {
		return getTablesWithStatisticsKeys(TABLES, key);
	}

	public static Integer getColumnIndexForStatistics(String tableName, StatisticsKeys key) {
		return getColumnIndexForStatistics(TABLES, tableName, key);
	}
}
