/*
 * Gathers the inputs a custom-table value function needs into one immutable, builder-made object.
 * These are the table helper, run configuration, container, run, metric type, iteration, filters,
 * group-by keys and display flags. getIndexedFilters and getIndexedGroupBy translate the
 * statistics-key filters and grouping into the 1-based column positions of the metric type's
 * table. They use the type's column map, so without a type only the initial filters survive and
 * grouping is empty.
 */
package com.garlania.data.kpi;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.StatisticsKeys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

/**
 * Everything a value function of a custom-table-based metric type needs to compute its value(s).
 */
@Getter
@Builder
public class KpiMetricGetValueInput {

	/** Why a value is computed. */
	public enum CalculateType {
		/** The metric's own value. */
		VALUE,
		/** The value in a compared result, which may need product unit conversion. */
		COMPARE_VALUE
	}

	/** Reads the custom tables (real or generated data). */
	private final ICustomTableHelper helper;

	private final IExperimentData rc;

	private final IContainer container;

	private final IExperimentRun<?> run;

	private final KpiMetricTypeCustomTableBased type;

	/** Result option (iteration) to read, or null for all rows. */
	private final Long iterationId;

	/** Filters the metric type always applies: 1-based column position to allowed values. */
	private final Map<Integer, Set<String>> initialFilters;

	/** Filters requested by the caller, by statistics key. */
	@Builder.Default
	private final Map<StatisticsKeys, List<String>> filters = new HashMap<>();

	/** Keys the values are grouped by, in the order of the result columns. */
	@Builder.Default
	private final List<StatisticsKeys> groupBy = new ArrayList<>();

	/**
	 * Whether the caller asks for values accumulated over time.
	 */
	private final boolean accumulative;

	/** Values per period with start and end dates, for graphs. */
	private final boolean forGraph;

	/** Extra conversion factor per product id, for compared product flows. */
	private final Map<Long, Double> productIdToAdditionalUnitConversionFactor;

	/**
	 * The builder leaves this at VALUE unless told otherwise.
	 */
	@Builder.Default
	private final CalculateType calculateType = CalculateType.VALUE;

	/**
	 * The initial filters together with the caller's filters, by 1-based column position of the
	 * metric type's table. Filters on keys the table has no column for are left out; filters on
	 * the same column must all hold, so their value sets are intersected.
	 */
	public Map<Integer, Set<String>> getIndexedFilters() {
		// A fresh map on each call; merge copies each value set when it first enters, so the
		// intersections never alter initialFilters or filters.
		Map<Integer, Set<String>> result = new HashMap<>();
		if (null != initialFilters) {
			// Initial filters already use column positions and go in unchanged.
			initialFilters.forEach((index, values) -> merge(result, index, values));
		}
		if (null != filters && null != type) {
			filters.forEach((key, values) -> {
				// A key the table has no column for is dropped silently rather than rejected. For
				// example, a filter on PRODUCT with values B and C, where PRODUCT is column 3 and
				// the initial filters hold {3: A, B}, leaves {3: B}.
				Integer index = type.getColumnIndex(key);
				if (null != index && null != values) {
					merge(result, index, values);
				}
			});
		}
		return result;
	}

	/**
	 * The 1-based column positions of the group-by keys, in group-by order; keys without a column
	 * in the metric type's table are left out.
	 */
	public List<Integer> getIndexedGroupBy() {
		// Keeps group-by order so result columns line up with groupBy; with no type, the result is
		// always empty.
		List<Integer> result = new ArrayList<>();
		if (null != groupBy && null != type) {
			for (StatisticsKeys key : groupBy) {
				Integer index = type.getColumnIndex(key);
				if (null != index) {
					result.add(index);
				}
			}
		}
		return result;
	}

	/**
	 * The first value set for a column is copied into an insertion-ordered set, and later sets
	 * narrow it with retainAll. A disjoint pair leaves an empty set, meaning no value passes that
	 * column.
	 */
	private static void merge(Map<Integer, Set<String>> result, Integer index, Collection<String> values) {
		Set<String> existing = result.get(index);
		if (null == existing) {
			result.put(index, new LinkedHashSet<>(values));
		} else {
			existing.retainAll(values);
		}
	}
}
