/*
 * Turns a Definition record into a metric type whose single and grouped values come from functions
 * of a KpiMetricGetValueInput, which query through the input's ICustomTableHelper. The constructor
 * uses explicit functions when they are given, otherwise sums of the statistics column. Failing
 * both, the grouped function wraps the single value as one row. keyColumns maps statistics keys to
 * 1-based positions, and KpiMetricGetValueInput uses it to turn filters and group-by keys into
 * columns. The static helpers serve subclasses' own table maps.
 */
package com.garlania.data.kpi;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.annotation.ValueType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import lombok.Builder;
import lombok.Getter;

/**
 * A metric type whose values are computed from the rows of a run's custom table (through an
 * {@link ICustomTableHelper}): a single value for KPIs, and values grouped by statistics keys for
 * charts and tables.
 */
@Getter
public abstract class KpiMetricTypeCustomTableBased extends KpiMetricType {

	/**
	 * Everything that defines a custom-table-based type. Without value functions, the values are
	 * the sum of the statistics column.
	 */
	@Builder
	public record Definition(String name,
			ExperimentType experimentType,
			ValueType valueType,
			boolean lessIsBetter,
			boolean isDefault,
			KpiMetricTypeGroup group,
			Function<Settings, KpiMetricUnit> unitFunction,
			String tableName,
			Integer statisticsColumnIndex,
			Map<StatisticsKeys, Integer> keyColumns,
			boolean productFlowMetric,
			boolean unitDefinedInCustomTable,
			boolean accumulative,
			Map<Integer, Set<String>> initialFilters,
			Function<KpiMetricGetValueInput, Number> valueFunction,
			Function<KpiMetricGetValueInput, List<Object[]>> multiValueFunction) {
	}

	/** Name of the custom table the values come from. */
	private final String tableName;

	/** 1-based position of the value column, or null when the value is not a column. */
	private final Integer statisticsColumnIndex;

	/** 1-based position of the column holding each statistics key. */
	@Getter(lombok.AccessLevel.NONE)
	private final Map<StatisticsKeys, Integer> keyColumns;

	/** The value is an amount of products, converted per product when compared. */
	private final boolean productFlowMetric;

	/** Rows hold amounts in the product's own unit and carry the factor to the settings unit. */
	private final boolean unitDefinedInCustomTable;

	/**
	 * No getter is generated; isAccumulative combines this flag with the caller's request.
	 */
	@Getter(lombok.AccessLevel.NONE)
	private final boolean accumulative;

	/** Filters always applied to the table: 1-based column position to allowed values. */
	private final Map<Integer, Set<String>> initialFilters;

	/**
	 * Never null after construction; the constructor either assigns it or throws.
	 */
	private final Function<KpiMetricGetValueInput, Number> valueFunction;

	/**
	 * Never null after construction; each branch of the constructor assigns one.
	 */
	private final Function<KpiMetricGetValueInput, List<Object[]>> multiValueFunction;

	protected KpiMetricTypeCustomTableBased(Definition d) {
		super(d.name(), d.experimentType(), d.valueType(), d.lessIsBetter(), d.isDefault(),
				null == d.group() ? KpiMetricTypeGroup.OTHER : d.group(), d.unitFunction());
		this.tableName = d.tableName();
		this.statisticsColumnIndex = d.statisticsColumnIndex();
		// The defensive copy keeps later changes to the caller's map out. getStatisticsKeys
		// follows this map's iteration order, which for a Map.of source is unspecified.
		this.keyColumns = null == d.keyColumns() ? Collections.emptyMap() : new LinkedHashMap<>(d.keyColumns());
		this.productFlowMetric = d.productFlowMetric();
		this.unitDefinedInCustomTable = d.unitDefinedInCustomTable();
		this.accumulative = d.accumulative();
		// Kept by reference and may be null.
		this.initialFilters = d.initialFilters();
		Integer column = d.statisticsColumnIndex();
		if (null != d.valueFunction()) {
			this.valueFunction = d.valueFunction();
		} else if (null != column) {
			this.valueFunction = input -> input.getHelper().getSum(column, input);
		} else {
			// A definition with neither fails at construction, so types built in static fields
			// such as KpiMetricTypeCTS.TYPES fail when their class initialises.
			throw new IllegalArgumentException("Metric type " + d.name() + " has neither a value function nor a column");
		}
		if (null != d.multiValueFunction()) {
			this.multiValueFunction = d.multiValueFunction();
		} else if (null != column && null == d.valueFunction()) {
			this.multiValueFunction = input -> input.getHelper().getMultipleSum(column, input);
		} else {
			// the single value is the only row
			Function<KpiMetricGetValueInput, Number> single = this.valueFunction;
			// The wrapped row holds no group values, only the number as a double. For example, a
			// value of 42 gives one row [42.0], and a null value gives an empty list.
			this.multiValueFunction = input -> {
				Number value = single.apply(input);
				List<Object[]> rows = new ArrayList<>();
				if (null != value) {
					rows.add(new Object[]{value.doubleValue()});
				}
				return rows;
			};
		}
	}

	/** 1-based position of the column holding the key, or null when the table has none. */
	public Integer getColumnIndex(StatisticsKeys key) {
		// Null for keys this table has no column for.
		return keyColumns.get(key);
	}

	@Override
	public List<StatisticsKeys> getStatisticsKeys() {
		// A new list each call, so callers may change it freely.
		return new ArrayList<>(keyColumns.keySet());
	}

	@Override
	public boolean isAccumulative(boolean requested) {
		// Both must hold; for example, a request for accumulation on a type whose flag is false
		// gives false.
		return requested && accumulative;
	}

	/** Names of the tables of the map that have a column for the key. */
	protected static List<String> getTablesWithStatisticsKeys(Map<String, Map<StatisticsKeys, Integer>> tables,
			StatisticsKeys key) {
		// Keeps tables whose key map contains the key; the result order follows the map's
		// iteration order.
		return tables.entrySet().stream()
				.filter(e -> e.getValue().containsKey(key))
				.map(Map.Entry::getKey)
				.toList();
	}

	/** 1-based position of the key's column in the table of the map, or null. */
	protected static Integer getColumnIndexForStatistics(Map<String, Map<StatisticsKeys, Integer>> tables,
			String tableName, StatisticsKeys key) {
		// An unknown table is treated as having no key columns, giving null rather than an
		// exception.
		return tables.getOrDefault(tableName, Collections.emptyMap()).get(key);
	}

	/** Destinations of the default types of the list, by type name. */
	protected static Map<String, List<KpiMetricDestinationType>> getDefaultDestinationsMap(
			List<? extends KpiMetricType> types, List<KpiMetricDestinationType> destinations) {
		Map<String, List<KpiMetricDestinationType>> result = new LinkedHashMap<>();
		// Only default types get entries; the first type of a name wins, and each entry gets its
		// own copy of the destinations, so editing one list leaves the others untouched.
		types.stream()
				.filter(KpiMetricType::isDefault)
				.forEach(t -> result.putIfAbsent(t.getName(), new ArrayList<>(destinations)));
		return result;
	}

	/** The usual unit for values of the value type, or null for unitless values. */
	protected static Function<Settings, KpiMetricUnit> unitFunctionFor(ValueType valueType) {
		// No value type gives no unit function, which makes getUnit return null.
		if (null == valueType) {
			return null;
		}
		return switch (valueType) {
			// Money, Cash and ObjectiveMemberBased share the finance unit; value types not listed
			// are unitless.
			case Money, Cash, ObjectiveMemberBased -> FINANCE_UNIT;
			case Products -> PRODUCT_UNIT;
			case Distance -> DISTANCE_UNIT;
			case Time -> TIME_UNIT;
			default -> null;
		};
	}
}
