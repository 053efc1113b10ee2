/*
 * Turns a chart's custom-table KPI statistics into graph series for line, BMWLineChart, histogram
 * and bar charts. Each builder asks the metric type's multi-value function for rows made of group
 * values followed by start date, end date and value, using either the dummy-data helper or the
 * custom-table helper. Where asked, gaps in a group's time series are filled with zero rows built
 * from the scenario's time periods, which come from the persistable service. Line and BMWLineChart
 * x values are whole days: the day after a row's end date, shifted so the earliest start date is
 * zero. Those two builders can also collapse runs of equal y values down to the first and last
 * point of each run.
 */
package com.garlania.service.services;

import static com.garlania.service.business.util.StreamUtil.concatStreams;
import static com.garlania.service.services.ChartDataServiceGraphHelper.getBaseColor;
import static java.util.Map.entry;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.summarizingDouble;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static lombok.AccessLevel.PRIVATE;
import static org.apache.commons.lang3.time.DateUtils.addDays;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.kpi.KpiMetricGetValueInput;
import com.garlania.data.kpi.KpiMetricType;
import com.garlania.data.kpi.KpiMetricTypeCustomTableBased;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.KpiStatistics;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.service.api.charts.ApiGraphChartData;
import com.garlania.service.api.charts.ApiGraphChartData.Graph;
import com.garlania.service.api.charts.ApiGraphType;
import com.garlania.service.business.statistics.StatisticsKeyComparator;
import com.garlania.service.exception.ManagerException.UnprocessableException;
import com.garlania.service.services.graph.HistogramSmartData;
import com.garlania.service.services.kpi.KPIServiceCustomTableHelper;
import com.garlania.service.services.kpi.KPIServiceDummyDataHelper;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

/**
 * Lombok makes the three instance fields private and final and generates a constructor that takes
 * them, so Spring injects them through it.
 */
@Slf4j
@Component
@RequiredArgsConstructor
@FieldDefaults(level = PRIVATE, makeFinal = true)
public class ChartDataServiceCustomGraphHelper {
	/**
	 * fits accepts only values strictly between these bounds, so infinities and NaN fail the
	 * comparisons and are rejected.
	 */
	private static final double MAX_VALUE = 1e51;
	private static final double MIN_VALUE = -1e51;

	/**
	 * Only one helper goes to the metric's value function: the dummy-data helper when dummyData is
	 * true, this one otherwise.
	 */
	KPIServiceCustomTableHelper kpiServiceCustomTableHelper;
	KPIServiceDummyDataHelper kpiServiceDummyDataHelper;
	/**
	 * Supplies the scenario's TimePeriod records that gap filling pads against.
	 */
	PersistableService persistableService;

	public List<ApiGraphChartData.Graph> buildGraphs(@NotNull ChartData chartData, IExperimentData rc, boolean dummyData,
	        boolean shouldApplyShownFilter) {
		return buildGraphs(chartData, rc, dummyData, shouldApplyShownFilter, false);
	}

	/**
	 * Picks a builder by chart type, and any other chart type throws UnprocessableException. The
	 * shown filter is ignored for BMWLineChart and histogram charts, and crumpling is ignored for
	 * histogram and bar charts.
	 */
	public List<ApiGraphChartData.Graph> buildGraphs(@NotNull ChartData chartData, IExperimentData rc, boolean dummyData,
	        boolean shouldApplyShownFilter, boolean crumplePoints) {
		return switch (chartData.getChartType()) {
			case LINE -> getLineGraphs(chartData, rc, dummyData, shouldApplyShownFilter, crumplePoints);
			case BMWLineChart -> getBMWGraphs(chartData, rc, dummyData, crumplePoints);
			case HISTORGAM_CHART -> getHistogramGraphs(chartData, rc, dummyData);
			case BARCHART -> getBarGraphs(chartData, rc, dummyData, shouldApplyShownFilter);
			default -> throw new UnprocessableException("'" + chartData.getChartType() + "' is not a graph type");
		};
	}

	/**
	 * Uses real data, shows every graph and does no crumpling. Rows still get zero-filled gaps,
	 * because getLineGraphs always asks for them.
	 */
	public List<ApiGraphChartData.Graph> buildRawDataGraphFromChart(@NotNull ChartData chartData, IExperimentData rc) {
		return getLineGraphs(chartData, rc, false, false, false);
	}

	/**
	 * Compares element by element, skipping the last ignoreNLast slots, and arrays of different
	 * length are never equal. With ignoreNLast of 3, two full rows compare only their group values
	 * and ignore start date, end date and value.
	 */
	private boolean areGroupsEqual(Object[] group1, Object[] group2, int ignoreNLast) {
		if (group1.length != group2.length) {
			return false;
		}

		for (int i = group1.length - 1 - ignoreNLast; i >= 0; i--) {
			if (!Objects.equals(group1[i], group2[i])) {
				return false;
			}
		}

		return true;
	}

	private boolean areGroupsEqual(Object[] group1, Object[] group2) {
		return areGroupsEqual(group1, group2, 0);
	}

	private boolean fits(double value) {
		return value > MIN_VALUE && value < MAX_VALUE;
	}

	/**
	 * Appends one metadata entry per added point: the row's group values as strings, without the
	 * trailing start date, end date and value. This keeps the metadata list aligned index by index
	 * with the point list.
	 */
	private void addGroupByValues(@NotNull Graph graph, @NotNull Object[] row) {
		graph.getGroupByMeta()
				.add(Arrays.copyOf(Arrays.stream(row)
						.limit(row.length - 3)
						.map(String::valueOf)
						.toArray(String[]::new), row.length - 3));
	}

	/**
	 * Builds one line graph per metric-and-group combination. The index counter spans all
	 * statistics, so graph ids and colors are unique across the whole result, and the shown set is
	 * matched against those ids.
	 */
	public List<ApiGraphChartData.Graph> getLineGraphs(@NotNull ChartData chartData, IExperimentData rc, boolean dummyData,
	        boolean shouldApplyShownFilter, boolean crumplePoints) {
		log.info("getLineGraphs start");
		Container container = chartData.getContainer();
		AtomicInteger index = new AtomicInteger(0);
		// Dropping PERIOD from the group-by keys makes periods become points of one series rather
		// than separate series. The comparator fixes the key order, so group values always come in
		// the same column order.
		List<StatisticsKeys> groupBy = ofNullable(chartData.getTransientDetailKeys())
				.map(l -> l.stream()
						.filter(this::notPeriod)
						.sorted(StatisticsKeyComparator.INSTANCE)
						.map(s -> StatisticsKeys.valueOf(s.getName()))
						.toList()).orElse(Collections.emptyList());
		final HashSet<Integer> shown = new HashSet<>(chartData.getShown());
		// Holds the earliest start date among visible rows, and it is an AtomicReference because
		// the lambda below must update it.
		AtomicReference<Date> minDate = new AtomicReference<>(null);

		List<ApiGraphChartData.Graph> result = chartData.getStatistics()
				.stream()
				.filter(s -> s instanceof KpiStatistics kpiS && kpiS.getMetricType() instanceof KpiMetricTypeCustomTableBased)
				.map(s -> (KpiStatistics) s)
				.flatMap(s -> {
					KpiMetricTypeCustomTableBased metricType = (KpiMetricTypeCustomTableBased) s.getMetricType();
					boolean isAccumulative = chartData.isAccumulative();
					KpiMetricType kpiMetricType = s.getMetricType();
					if (kpiMetricType instanceof KpiMetricTypeCustomTableBased customTableBased) {
						// The metric type may override the chart-wide accumulative setting.
						isAccumulative = customTableBased.isAccumulative(isAccumulative);
					}

					// The final true asks for gap filling, so each group normally has one row per
					// time period. Rows must arrive grouped, because a new graph starts whenever
					// the group values change.
					final List<Object[]> values = getValues(chartData, container, isAccumulative, groupBy, metricType, rc, dummyData,
							true);
					Object[] previousGroupValues = null;
					ArrayList<ApiGraphChartData.Graph> graphs = new ArrayList<>();
					Graph graph = null;
					// When lastPointIsAdded is false, lastPoint was held back as part of a run of
					// equal y values and must still be written, either before the next point or at
					// the end of the group.
					boolean lastPointIsAdded = true;
					ApiGraphChartData.Point lastPoint = null;
					Object[] lastRow = null;
					double value = 0d;
					final String baseName = s.getName();

					for (Object[] row : values) {
						Object[] groupValues = Arrays.copyOfRange(row, 0, row.length - 3);
						// A change in group values closes the current graph, flushing any
						// held-back point, and starts a new one with a fresh running total.
						if (null == previousGroupValues || !areGroupsEqual(groupValues, previousGroupValues)) {
							if (!lastPointIsAdded) {
								graph.getPointList().add(lastPoint);
								addGroupByValues(graph, lastRow);
							}
							graph = new ApiGraphChartData.Graph();
							int i = index.getAndIncrement();
							graph.id = i;
							graph.type = ApiGraphType.LINE;
							graph.statName = baseName;
							graph.name = getGraphName(baseName, groupValues);
							graph.color = getBaseColor(i);
							// Hidden graphs get immutable empty lists, and their rows are skipped
							// below, so they carry no points and add nothing to minDate.
							if (shouldApplyShownFilter && !shown.contains(i)) {
								graph.setHidden(true);
								graph.pointList = Collections.emptyList();
								graph.groupByMeta = Collections.emptyList();
							} else {
								graph.pointList = new ArrayList<>();
								graph.groupByMeta = new ArrayList<>();
							}
							lastPointIsAdded = true;
							lastPoint = null;
							lastRow = null;
							value = 0d;
							graphs.add(graph);
						}

						if (!graph.isHidden()) {
							Date startDate = (Date) row[row.length - 3];
							if (null == minDate.get() || startDate.before(minDate.get())) {
								minDate.set(startDate);
							}

							double x = getEndDateX(row);
							// In accumulative mode y is the running total within the group: values
							// 2, 3 and 5 give y values of 2, 5 and 10.
							double y = ((Number) row[row.length - 1]).doubleValue() + (isAccumulative ? value : 0);
							value = y;
							ApiGraphChartData.Point point = new ApiGraphChartData.Point();
							point.x = x;
							point.y = y;

							// A y outside the allowed range ends the loop over this statistic's
							// rows. The current graph keeps the points it already has, and groups
							// after it get no graph.
							if (!fits(point.y)) {
								break;
							}

							// With crumpling, a point that repeats the previous y is held back.
							// When y changes, the held point is written first, so a flat run keeps
							// only its first and last points.
							if ((null != lastPoint && lastPoint.y == y) && crumplePoints) {
								lastPointIsAdded = false;
							} else {
								if (!lastPointIsAdded) {
									graph.getPointList().add(lastPoint);
									addGroupByValues(graph, lastRow);
								}
								graph.getPointList().add(point);
								addGroupByValues(graph, row);
								lastPointIsAdded = true;
							}

							lastPoint = point;
							lastRow = row;
						}

						previousGroupValues = groupValues;
					}

					// Flushes a point still held back from the last group.
					if (!lastPointIsAdded) {
						graph.getPointList().add(lastPoint);
						addGroupByValues(graph, lastRow);
					}

					return graphs.stream();
				})
				.collect(Collectors.toList());

		// Shifts every x so the earliest visible start date is day 0: a row that starts on day 100
		// and ends on day 106 gets x = 107 - 100 = 7.
		if (null != minDate.get()) {
			double minX = getX(minDate.get());
			result.forEach(g -> g.pointList.forEach(p -> p.x = p.x - minX));
		}

		// Cuts y to five decimals, rounding toward negative infinity: 1.234567 becomes 1.23456 and
		// -1.234567 becomes -1.23457.
		DecimalFormat decimalFormat = new DecimalFormat("#.#####");
		decimalFormat.setRoundingMode(RoundingMode.FLOOR);
		result.forEach(g -> g.pointList.forEach(p -> p.y = Double.parseDouble(decimalFormat.format(p.y))));
		return result;
	}

	/**
	 * When there are group values, the name lists them after the base name: "Sales" with values
	 * North and 2 becomes "Sales [North, 2]".
	 */
	private String getGraphName(@NotNull String baseName, @NotNull Object[] groupValues) {
		if (groupValues.length > 0) {
			return String.format("%s [%s]", baseName, Arrays.stream(groupValues).map(String::valueOf).collect(joining(", ")));
		}

		return baseName;
	}

	/**
	 * Uses the day after the end date, so each point sits at the end of its period.
	 */
	private double getEndDateX(@NotNull Object[] row) {
		return getX(addDays(getEndDate(row), 1));
	}

	/**
	 * Returns whole days since the epoch, truncated, so the time of day is dropped.
	 */
	private double getX(@NotNull Date date) {
		return TimeUnit.MILLISECONDS.toDays(date.getTime());
	}

	/**
	 * Filters are keyed by StatisticsKeys, and two chart filters with the same key name make toMap
	 * throw IllegalStateException. Dummy data and empty results are returned without gap filling.
	 */
	private List<Object[]> getValues(@NotNull ChartData chartData, Container container, boolean isAccumulative,
	        List<StatisticsKeys> groupBy, KpiMetricTypeCustomTableBased metricType, IExperimentData rc, boolean dummyData,
	        boolean addMissingValues) {
		List<Object[]> realValues = metricType.getMultiValueFunction()
				.apply(KpiMetricGetValueInput.builder()
						.helper(dummyData ? kpiServiceDummyDataHelper : kpiServiceCustomTableHelper)
						.rc(rc)
						.container(container)
						.type(metricType)
						.groupBy(groupBy)
						.initialFilters(metricType.getInitialFilters())
						.filters(chartData.getFilters().stream()
								.map(f -> entry(StatisticsKeys.valueOf(f.getKey().getName()), f.getValues()))
								.collect(toMap(Map.Entry::getKey, Map.Entry::getValue)))
						.accumulative(isAccumulative)
						.forGraph(true)
						.build());
		if (dummyData || realValues.size() == 0) {
			return realValues;
		}

		return addMissingValues ? addMissingValues(rc, realValues) : realValues;
	}

	/*
	 * Inserts zero-valued rows for every time period a group has no row for.
	 * Rows end with start date, end date and value.
	 */
	@NotNull
	private ArrayList<Object[]> addMissingValues(IExperimentData rc, List<Object[]> realValues) {
		// Rows must arrive grouped, each group must be ordered by end date, and every end date
		// must equal one time period's end date. An unmatched end date yields null from
		// endDateToIndex, and unboxing that null throws NullPointerException.
		ArrayList<Object[]> values = new ArrayList<>();
		// Periods are sorted by end date and turned into start and end Dates at midnight in the
		// system time zone. Lookups match only row dates that carry those same midnight values.
		List<List<Date>> timePeriods = persistableService.getPersistables(rc.getScenarioId(), TimePeriod.class)
				.stream()
				.sorted(Comparator.comparing(TimePeriod::getEndDate))
				.map(t -> List.of(
						Date.from(t.getStartDate().atStartOfDay(ZoneId.systemDefault()).toInstant()),
						Date.from(t.getEndDate().atStartOfDay(ZoneId.systemDefault()).toInstant())))
				.toList();
		int timePeriodsCount = timePeriods.size();
		// Two periods with the same end date make toMap throw IllegalStateException.
		Map<Date, Integer> endDateToIndex = IntStream.range(0, timePeriods.size())
				.mapToObj(i -> entry(timePeriods.get(i).get(1), i))
				.collect(toMap(Entry::getKey, Entry::getValue));
		Object[] previousRow = null;
		// Holds the index of the first period after the previous row. For the first row it is 0,
		// so gaps before a group's first row are filled too.
		Integer previousEndDateIndex = 0;
		for (int i = 0; i < realValues.size(); i++) {
			Object[] row = realValues.get(i);
			Date endDate = getEndDate(row);
			// Example with periods P0 to P3 and a group that has rows for P1 and P3: P0 gets a
			// zero row, then comes the P1 row, P2 gets a zero row, then comes the P3 row. Nothing
			// follows, because the next index is 4.
			boolean sameGraph = null == previousRow || areGroupsEqual(row, previousRow, 3);
			Integer endDateIndex = endDateToIndex.get(endDate);

			if (sameGraph) {
				addMissingRows(values, timePeriods, row, previousEndDateIndex, endDateIndex);
			} else {
				// On a group change, the previous group is padded up to the last period and the
				// new group from the first period up to its row.
				addMissingRows(values, timePeriods, previousRow, previousEndDateIndex, timePeriodsCount);
				addMissingRows(values, timePeriods, row, 0, endDateIndex);
			}
			values.add(row);

			previousRow = row;
			previousEndDateIndex = endDateToIndex.get(endDate) + 1;
		}

		// Pads the final group; previousRow is non-null here because the caller never passes an
		// empty list.
		addMissingRows(values, timePeriods, previousRow, previousEndDateIndex, timePeriodsCount);
		return values;
	}

	/**
	 * Copies the row's group values and adds one zero-valued row for each period index in the
	 * half-open range; an empty range adds nothing.
	 */
	private void addMissingRows(ArrayList<Object[]> values, List<List<Date>> timePeriods, Object[] row, Integer startDateIndexInclusive,
	        Integer endDateIndexExclusive) {
		for (int j = startDateIndexInclusive; j < endDateIndexExclusive; j++) {
			Object[] missingRow = new Object[row.length];
			for (int k = 0; k < missingRow.length - 3; k++) {
				missingRow[k] = row[k];
			}
			List<Date> timePeriod = timePeriods.get(j);
			missingRow[missingRow.length - 3] = timePeriod.get(0);
			missingRow[missingRow.length - 2] = timePeriod.get(1);
			missingRow[missingRow.length - 1] = 0d;
			values.add(missingRow);
		}
	}

	private Date getEndDate(Object[] row) {
		return (Date) row[row.length - 2];
	}

	/**
	 * Sums the value column over all rows, which in getGroupedValues output is the second slot of
	 * each pair.
	 */
	private double getAccumulativeValue(List<Object[]> xyValues) {
		return xyValues.stream()
				.mapToDouble(v -> ((Number) v[v.length - 1]).doubleValue())
				.sum();
	}

	/**
	 * Takes the value of the last row. Groups from getGroupedValues always hold at least one row,
	 * so the list is never empty here.
	 */
	private double getLastValue(List<Object[]> xyValues) {
		Object[] row = xyValues.get(xyValues.size() - 1);
		return ((Number) row[row.length - 1]).doubleValue();
	}

	/**
	 * Reduces each metric-and-group combination to one number and draws their distribution as a
	 * histogram with a cumulative curve. Unlike the line builder, the group-by keys keep PERIOD,
	 * and no gap filling is requested.
	 */
	public List<ApiGraphChartData.Graph> getHistogramGraphs(@NotNull ChartData chartData, IExperimentData rc, boolean dummyData) {
		Container container = chartData.getContainer();
		boolean isAccumulative = chartData.isAccumulative();
		List<StatisticsKeys> groupBy = ofNullable(chartData.getTransientDetailKeys())
				.map(l -> l.stream()
						.sorted(StatisticsKeyComparator.INSTANCE)
						.map(s -> StatisticsKeys.valueOf(s.getName()))
						.toList()).orElse(Collections.emptyList());

		Map<List<Object>, List<Object[]>> values = getGroupedValues(chartData, container, isAccumulative, groupBy, rc, dummyData, false);
		// Accumulative metrics use the sum of all their rows and others the last row's value.
		// Sorting puts the lowest value first and the highest last.
		List<Double> allValues = values.entrySet().stream()
				.map(e -> {
					KpiMetricTypeCustomTableBased metricType = (KpiMetricTypeCustomTableBased) e.getKey().get(0);
					if (metricType.isAccumulative(isAccumulative)) {
						return getAccumulativeValue(e.getValue());
					} else {
						return getLastValue(e.getValue());
					}
				})
				.sorted()
				.toList();

		if (0 == allValues.size()) {
			return Collections.emptyList();
		}

		Double highValue = allValues.get(allValues.size() - 1);
		Double lowValue = allValues.get(0);
		int numIntervals = 10;
		// The interval width never drops below 0.01.
		double intervalWidth = Math.max(0.01, (highValue - lowValue) / 2.147483641E09);
		HistogramSmartData histogramSmartData = new HistogramSmartData(numIntervals, intervalWidth, true, false, 0d, 0d);

		// If adding any value throws, the chart is returned empty.
		try {
			allValues.forEach(histogramSmartData::add);
		} catch (Exception e) {
			return Collections.emptyList();
		}

		List<ApiGraphChartData.Point> histogramValues = new ArrayList<>();
		List<ApiGraphChartData.Point> cdfValues = new ArrayList<>();

		int delta = histogramSmartData.firstIntervalToDraw();

		// Each interval yields two points at the same height, one at its lower bound and one at
		// its upper bound, drawing a flat-topped step. The height is the total count times the
		// interval's density.
		for (int i = 0; i < histogramSmartData.noOfIntervalsToDraw(); i++) {
			double xHistogramValueFrom = histogramSmartData.getLowerBound() + (i + delta) * histogramSmartData.getIntervalWidth();
			double xHistogramValueTo = xHistogramValueFrom + histogramSmartData.getIntervalWidth();
			double yHistogramValue = histogramSmartData.count() * histogramSmartData.getPDF(i + delta);
			histogramValues.add(new ApiGraphChartData.Point(xHistogramValueFrom, yHistogramValue));
			histogramValues.add(new ApiGraphChartData.Point(xHistogramValueTo, yHistogramValue));

			// The cumulative curve starts at 0 at the first interval's lower bound, then takes one
			// point per interval at its upper bound.
			if (i == 0) {
				cdfValues.add(new ApiGraphChartData.Point(xHistogramValueFrom, 0));
			}
			double cdfHits = histogramSmartData.getCDF(i + delta);
			cdfValues.add(new ApiGraphChartData.Point(xHistogramValueTo, cdfHits));
		}

		DoubleSummaryStatistics summaryStatistics = histogramValues.stream()
				.mapToDouble(ApiGraphChartData.Point::getY)
				.summaryStatistics();

		// The cumulative values are multiplied by the tallest histogram height, so they are drawn
		// on the histogram's y scale.
		double height = summaryStatistics.getMax();

		List<ApiGraphChartData.Point> normalizedCdfValues = cdfValues.stream()
				.map(p -> new ApiGraphChartData.Point(p.getX(), p.getY() * height))
				.collect(toList());

		Graph histogram = new Graph(0, getBaseColor(0), ApiGraphType.AREA, chartData.getName(), histogramValues, false, false);
		Graph cdf = new Graph(1, getBaseColor(1), ApiGraphType.LINE, "i18n-StatisticsChartLegend_CDF", normalizedCdfValues, false, false);

		return List.of(histogram, cdf);
	}

	@NotNull
	private Map<List<Object>, List<Object[]>> getGroupedValues(@NotNull ChartData chartData, Container container, boolean isAccumulative,
	        List<StatisticsKeys> groupBy, IExperimentData rc, boolean dummyData, boolean addMissingValues) {
		// Each row is prefixed with its metric type, so grouping keeps equal group values of
		// different statistics apart.
		List<Object[]> rows = chartData.getStatistics().stream()
				.filter(s -> s instanceof KpiStatistics kpiS && kpiS.getMetricType() instanceof KpiMetricTypeCustomTableBased)
				.map(s -> (KpiStatistics) s)
				.flatMap(s -> {
					KpiMetricTypeCustomTableBased metricType = (KpiMetricTypeCustomTableBased) s.getMetricType();
					return getValues(chartData, container, metricType.isAccumulative(isAccumulative), groupBy, metricType, rc, dummyData,
							addMissingValues).stream()
							.map(r -> concatStreams(Stream.<Object>of(metricType), Arrays.stream(r)).toArray());
				})
				.toList();

		// The earliest start date over all rows becomes x = 0.
		Date minStartDate = rows.stream()
				.map(r -> (Date) r[r.length - 3])
				.min(Date::compareTo)
				.orElse(null);
		// With no rows there is nothing to group.
		if (null == minStartDate) {
			return Collections.emptyMap();
		}
		assert null != minStartDate;
		double minX = getX(minStartDate);

		// Groups rows by metric type plus group values, then reduces each row to an [x, value]
		// pair, where x is the day after the end date minus minX. The key is a List, so arrays
		// with equal contents share a group, and rows keep their order within a group.
		return rows.stream()
				.collect(groupingBy(o -> List.of(Arrays.copyOfRange(o, 0, o.length - 3))))
				.entrySet().stream()
				.map(e -> entry(e.getKey(), e.getValue().stream()
						.map(r -> new Object[] { getEndDateX(r) - minX, r[r.length - 1] })
						.toList()))
				.collect(toMap(Entry::getKey, Entry::getValue));
	}

	/**
	 * Builds one bar per metric-and-group combination, valued by the sum of its rows for
	 * accumulative metrics and by the last row otherwise. Bars whose value is out of range are
	 * dropped without using up an index, so ids stay consecutive.
	 */
	public List<ApiGraphChartData.Graph> getBarGraphs(@NotNull ChartData chartData, IExperimentData rc, boolean dummyData,
	        boolean shouldApplyShownFilter) {
		final HashSet<Integer> shown = new HashSet<>(chartData.getShown());
		Container container = chartData.getContainer();
		boolean isAccumulative = chartData.isAccumulative();
		List<StatisticsKeys> groupBy = ofNullable(chartData.getTransientDetailKeys())
				.map(l -> l.stream()
						.sorted(StatisticsKeyComparator.INSTANCE)
						.map(s -> StatisticsKeys.valueOf(s.getName()))
						.toList()).orElse(Collections.emptyList());

		Map<List<Object>, List<Object[]>> values = getGroupedValues(chartData, container, isAccumulative, groupBy, rc, dummyData, false);
		// Only shown bars take an x slot, so visible bars sit at x 0, 1, 2 and so on, with no gaps
		// for hidden ones.
		AtomicInteger xShiftIfShowable = new AtomicInteger(0);
		AtomicInteger index = new AtomicInteger(0);
		ArrayList<Graph> result = new ArrayList<>();

		// Bar order follows the map's iteration order, which the code does not sort.
		values.forEach((key, value) -> {
			KpiMetricTypeCustomTableBased metricType = (KpiMetricTypeCustomTableBased) key.get(0);
			double y = metricType.isAccumulative(isAccumulative) ? getAccumulativeValue(value) : getLastValue(value);
			if (!fits(y)) {
				return;
			}
			int i = index.getAndIncrement();
			String baseName = metricType.getName();
			// Colors repeat every 20 bars. The name leaves out the metric type at the head of the
			// key and lists only the group values.
			Graph graph = new Graph(i, getBaseColor(i % 20), ApiGraphType.BAR,
					getGraphName(baseName, key.subList(1, key.size()).toArray(Object[]::new)),
					Collections.emptyList(), false, true);
			graph.statName = baseName;

			// Bars outside the shown set keep the constructor's empty point list and get no
			// metadata.
			if (!shouldApplyShownFilter || shown.contains(i)) {
				graph.setHidden(false);
				graph.setPointList(List.of(new ApiGraphChartData.Point(xShiftIfShowable.getAndIncrement(), y)));
				graph.groupByMeta = Collections.singletonList(key.stream()
						.skip(1)
						.map(String::valueOf)
						.toArray(String[]::new));
			}

			result.add(graph);
		});

		return result;
	}

	/**
	 * Merges all metric-and-group series into three lines, best, mean and worst, taken across the
	 * series at each x.
	 */
	public List<ApiGraphChartData.Graph> getBMWGraphs(@NotNull ChartData chartData, IExperimentData rc, boolean dummyData,
	        boolean crumplePoints) {
		Container container = chartData.getContainer();
		boolean isAccumulative = chartData.isAccumulative();
		List<StatisticsKeys> groupBy = ofNullable(chartData.getTransientDetailKeys())
				.map(l -> l.stream()
						.filter(this::notPeriod)
						.sorted(StatisticsKeyComparator.INSTANCE)
						.map(s -> StatisticsKeys.valueOf(s.getName()))
						.toList()).orElse(Collections.emptyList());
		// Gap filling is requested, so with real data each series normally has a value at every
		// period's x.
		Map<List<Object>, List<Object[]>> values = getGroupedValues(chartData, container, isAccumulative, groupBy, rc, dummyData, true);

		// Best means the minimum only when every metric is less-is-better, and an empty map also
		// gives true.
		boolean isLessIsBetterCase = values.keySet().stream()
				.allMatch(key -> ((KpiMetricTypeCustomTableBased) key.get(0)).isLessIsBetter());
		final HashMap<Double, List<Double>> xToValues = new HashMap<>();
		// Accumulative metrics contribute their running total at each x, and others the raw value.
		// The casts require the value column to hold Doubles.
		values.forEach((key, value) -> {
			KpiMetricTypeCustomTableBased metricType = (KpiMetricTypeCustomTableBased) key.get(0);
			double overallValue = 0d;
			for (Object[] xyPair : value) {
				Double y = (Double) xyPair[1];
				overallValue += y;
				xToValues.computeIfAbsent((Double) xyPair[0], k -> new ArrayList<>())
						.add(metricType.isAccumulative(isAccumulative) ? overallValue : y);
			}
		});

		Graph best = new Graph(0, getBaseColor(0), ApiGraphType.LINE, "i18n-StatisticsChartLegend_Best", new ArrayList<>(), false,
				false);
		Graph mean = new Graph(1, getBaseColor(1), ApiGraphType.LINE, "i18n-StatisticsChartLegend_Mean", new ArrayList<>(), false,
				false);
		Graph worst = new Graph(2, getBaseColor(2), ApiGraphType.LINE, "i18n-StatisticsChartLegend_Worst", new ArrayList<>(), false,
				false);

		// Example at an x with values 3, 7 and 2 in the less-is-better case: best is 2, mean 4 and
		// worst 7. Out-of-range values are left out; if all of them are, the minimum is positive
		// infinity, the maximum negative infinity and the mean 0.
		xToValues.keySet().stream()
				.sorted(Comparator.comparingDouble(d -> d))
				.forEach(x -> {
					List<Double> ys = xToValues.get(x);
					DoubleSummaryStatistics stats = ys.stream()
							.filter(this::fits)
							.collect(summarizingDouble(Double::doubleValue));

					if (isLessIsBetterCase) {
						best.pointList.add(new ApiGraphChartData.Point(x, stats.getMin()));
					} else {
						best.pointList.add(new ApiGraphChartData.Point(x, stats.getMax()));
					}

					mean.pointList.add(new ApiGraphChartData.Point(x, stats.getAverage()));

					if (isLessIsBetterCase) {
						worst.pointList.add(new ApiGraphChartData.Point(x, stats.getMax()));
					} else {
						worst.pointList.add(new ApiGraphChartData.Point(x, stats.getMin()));
					}
				});

		if (crumplePoints) {
			best.pointList = crumplePoints(best.pointList);
			mean.pointList = crumplePoints(mean.pointList);
			worst.pointList = crumplePoints(worst.pointList);
		}

		return List.of(best, mean, worst);
	}

	/**
	 * Keeps the first and last point of each run of equal y: y values 1, 1, 1, 2 become 1, 1, 2,
	 * where the second 1 is the third input point. Equality is an exact double comparison.
	 */
	private List<ApiGraphChartData.Point> crumplePoints(List<ApiGraphChartData.Point> points) {
		boolean lastPointIsAdded = true;
		ApiGraphChartData.Point lastPoint = null;
		ArrayList<ApiGraphChartData.Point> crumpledPoints = new ArrayList<>();
		for (ApiGraphChartData.Point point : points) {
			if (null != lastPoint && lastPoint.y == point.y) {
				lastPointIsAdded = false;
			} else {
				if (!lastPointIsAdded) {
					crumpledPoints.add(lastPoint);
				}
				crumpledPoints.add(point);
				lastPointIsAdded = true;
			}

			lastPoint = point;
		}

		if (!lastPointIsAdded) {
			crumpledPoints.add(lastPoint);
		}

		return crumpledPoints;
	}

	/**
	 * The line and BMWLineChart builders use this to drop PERIOD from the group-by keys.
	 */
	private boolean notPeriod(@NotNull StatisticsKey key) {
		return StatisticsKeys.PERIOD != key;
	}

}
