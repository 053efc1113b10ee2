/*
 * Declares the aggregate queries that metric types' value functions run against custom tables. The
 * single-value queries are sums, averages, counts and distinct counts, and the getMultiple forms
 * are their grouped counterparts, returning one Object[] per group. Each query receives a
 * KpiMetricGetValueInput carrying the metric type, iteration, filters and group-by keys.
 * Constraint lets a sum substitute a fixed number for rows that fail a test on another column. The
 * getValues pair reads raw column values: implementations with stored tables override the
 * three-argument form, and the four-argument form filters its result.
 */
package com.garlania.data.kpi;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * Computes KPI values from the rows of a run's custom tables. Column positions are 1-based; the
 * table is the one of the input's metric type, restricted to the input's iteration and filters.
 */
public interface ICustomTableHelper {

	/**
	 * A condition on another column of a row: rows that fail it contribute the otherwise value
	 * instead of their own.
	 */
	@Value
	@Builder
	@AllArgsConstructor
	class Constraint {

		/**
		 * How the cell in columnIndex is tested against value.
		 */
		public enum Operator {
			LESS,
			EQUAL,
			GREATER
		}

		/**
		 * 1-based column position
		 */
		Integer columnIndex;
		Operator operator;
		/**
		 * Operand the constraint column is compared with.
		 */
		Number value;
		/**
		 * Number a row failing the test contributes instead of its own cell.
		 */
		Number otherwise;
	}

	/** Sum of the column over the rows. */
	Number getSum(Integer columnPosition, KpiMetricGetValueInput input);

	/** Sum of the column over the rows, rows failing the constraint counting its otherwise value. */
	Number getSum(Integer columnPosition, KpiMetricGetValueInput input, Constraint selectConstraint);

	/** Sum over the rows of the columns combined with the operator (only "*" for several columns). */
	Number getSum(List<Integer> columnPositions, String operator, KpiMetricGetValueInput input);

	Number getAvg(Integer columnPosition, KpiMetricGetValueInput input);

	/** Number of non-empty cells of the column. */
	Number getCount(Integer columnPosition, KpiMetricGetValueInput input);

	Number getCountDistinct(Integer columnPosition, KpiMetricGetValueInput input);

	/**
	 * Sums of the column grouped by the input's group-by keys (and periods when needed); each row
	 * holds the group values, the period dates for graphs, and the aggregate last.
	 */
	List<Object[]> getMultipleSum(Integer columnPosition, KpiMetricGetValueInput input);

	/**
	 * Grouped form of the constrained sum.
	 */
	List<Object[]> getMultipleSum(Integer columnPosition, KpiMetricGetValueInput input, Constraint selectConstraint);

	/**
	 * Grouped form of the multi-column sum.
	 */
	List<Object[]> getMultipleSum(List<Integer> columnPositions, String operator, KpiMetricGetValueInput input);

	List<Object[]> getMultipleAvg(Integer columnPosition, KpiMetricGetValueInput input);

	List<Object[]> getMultipleCount(Integer columnPosition, KpiMetricGetValueInput input);

	List<Object[]> getMultipleCountDistinct(Integer columnPosition, KpiMetricGetValueInput input);

	/**
	 * The number in the second column of the row of a name/value table whose first column holds
	 * the localized text of the key, or null.
	 */
	Number getKeyValueTableValue(String tableName, String key, KpiMetricGetValueInput input);

	/**
	 * The values of a column of the given stored custom tables, or null when the helper has no
	 * tables to read them from. Helpers that generate their values instead of reading stored rows
	 * (such as dummy data) know no stored cells and keep this default.
	 */
	default List<String> getValues(List<Long> customTableIds, Integer columnIndex, boolean distinct) {
		// Null, not an empty list, means there are no stored tables to read, so callers must tell
		// this apart from a column with no values.
		return null;
	}

	/** The values of a column of the given custom tables, without the prohibited ones. */
	default List<String> getValues(List<Long> customTableIds, Integer columnIndex, boolean distinct,
			Set<String> prohibitedValues) {
		// Delegates to the three-argument form, so an implementation only overrides that one to
		// get prohibited-value filtering as well.
		List<String> values = getValues(customTableIds, columnIndex, distinct);
		// Null values pass through unchanged, and a null or empty prohibited set returns the list
		// as it came, without copying it.
		if (null == values || null == prohibitedValues || prohibitedValues.isEmpty()) {
			return values;
		}
		// Filtering keeps the remaining values in their original order; toList yields an
		// unmodifiable list.
		return values.stream().filter(v -> !prohibitedValues.contains(v)).toList();
	}
}
