/*
 * Produces repeatable made-up KPI figures instead of querying stored tables. Every list-returning
 * aggregate goes through getAggregated. That method builds one value list for each statistics key
 * of the metric type, from iteration numbers or persistable names fetched through
 * PersistableService, and adds the scenario's time periods as a final list. It then walks every
 * combination of those lists and gives each combination a seeded random value from 1 to 10. Those
 * values are filtered, grouped and aggregated into sorted rows. Key-value lookups seed their
 * number from the table name and key, so equal inputs give equal results on every call.
 */
package com.garlania.service.services.kpi;

import com.garlania.data.IPersistable;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.data.experiment.no.NetworkOptimizationData;
import com.garlania.data.kpi.ICustomTableHelper;
import com.garlania.data.kpi.KpiMetricGetValueInput;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.util.Pair;
import com.garlania.service.business.statistics.StatisticsKeyComparator;
import com.garlania.service.business.util.CollectionUtil;
import com.garlania.service.services.PersistableService;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.val;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class KPIServiceDummyDataHelper implements ICustomTableHelper {

    /**
     * Caps how many persistable names are fetched for one statistics key, which keeps the
     * combination count small.
     */
    private final Integer persistablesFetchLimit = 10;
    /**
     * Generated values are nextInt(10) + 1, so they always fall in 1..10.
     */
    private final Integer maxGeneratedValue = 10;
    private final PersistableService persistableService;
    /**
     * Added to the aggregated column position to seed the generator, so each column gets its own
     * fixed sequence of values.
     */
    private final int randomSeedBase = 1337;

    /**
     * The scalar aggregates produce no value here and return null; only the list-returning
     * variants and the key-value lookup generate data.
     */
    @Override
    public Number getSum(@NotNull Integer columnPosition, @NotNull KpiMetricGetValueInput input) {
        return null;
    }

    @Override
    public Number getSum(@NotNull Integer columnPosition, @NotNull KpiMetricGetValueInput input, @NotNull Constraint selectConstraint) {
        return null;
    }

    @Override
    public Number getAvg(@NotNull Integer columnPosition, @NotNull KpiMetricGetValueInput input) {
        return null;
    }

    @Override
    public Number getCount(@NotNull Integer columnPosition, @NotNull KpiMetricGetValueInput input) {
        return null;
    }

    @Override
    public Number getCountDistinct(@NotNull Integer columnPosition, @NotNull KpiMetricGetValueInput input) {
        return null;
    }

    @Override
    public Number getSum(@NotNull List<Integer> columnPositions, @NotNull String operator, @NotNull KpiMetricGetValueInput input) {
        return null;
    }

    @Override
    public List<Object[]> getMultipleSum(@NotNull Integer columnPosition, @NotNull KpiMetricGetValueInput input, @NotNull Constraint selectConstraint) {
        // The select constraint does not influence the generated rows; they depend only on the
        // column position, function and input.
        return getAggregated(columnPosition, "SUM", input);
    }

    @Override
    public List<Object[]> getMultipleSum(@NotNull List<Integer> columnPositions, @NotNull String operator, @NotNull KpiMetricGetValueInput input) {
        //noinspection DataFlowIssue
        return getAggregated(0, "SUM", input);
    }

    @Override
    public List<Object[]> getMultipleSum(@NotNull Integer columnPosition, @NotNull KpiMetricGetValueInput input) {
        return getAggregated(columnPosition, "SUM", input);
    }

    @Override
    public List<Object[]> getMultipleAvg(@NotNull Integer columnPosition, @NotNull KpiMetricGetValueInput input) {
        return getAggregated(columnPosition, "AVG", input);
    }

    @Override
    public List<Object[]> getMultipleCount(@NotNull Integer columnPosition, @NotNull KpiMetricGetValueInput input) {
        return getAggregated(columnPosition, "COUNT", input);
    }

    @Override
    public List<Object[]> getMultipleCountDistinct(@NotNull Integer columnPosition, @NotNull KpiMetricGetValueInput input) {
        return getAggregated(columnPosition, "COUNT", input);
    }

    @Override
    public Number getKeyValueTableValue(@NotNull String tableName, @NotNull String key, @NotNull KpiMetricGetValueInput input) {
        String base = String.format("%s:%s", tableName, key);

        // Seeding with the hash of "table:key" makes the result a pure function of those two
        // strings, so repeated calls agree.
        final Random random = new Random(base.hashCode());
        return random.nextInt(maxGeneratedValue) + 1;
    }

    /**
     * For a time-period row [start, end] this returns the end date; any other last element gives
     * null.
     */
    private Date getEndDate(List<?> row) {
        if(row.get(row.size()-1) instanceof Date date) {
            return date;
        }
        return null;
    }

    private List<Object[]> getAggregated(
            @NotNull Integer aggColumnPosition,
            @NotNull String aggFunction,
            @NotNull KpiMetricGetValueInput input) {
        final IExperimentData rc = input.getRc();
        final boolean isForGraph = input.isForGraph();
        final boolean isAccumulative = input.isAccumulative();

        // Keys are sorted with the shared comparator so that positions used in filters, group-by
        // and value lists all refer to the same order.
        var allKeys = input.getType().getStatisticsKeys().stream()
                .sorted(StatisticsKeyComparator.INSTANCE)
                .toList();

        // Maps a key's position in allKeys to the set of values allowed for it; keys without a
        // filter are absent.
        val filters = IntStream.range(0, allKeys.size())
                .filter(i -> input.getFilters().containsKey(allKeys.get(i)))
                .mapToObj(i -> Pair.of(i, Set.copyOf(input.getFilters().get(allKeys.get(i)))))
                .collect(Collectors.toMap(Pair::getFirst, Pair::getSecond));

        val groupBySet = new HashSet<>(input.getGroupBy());
        val groupByColumnIndexes = IntStream.range(0, allKeys.size())
                .filter(i -> groupBySet.contains(allKeys.get(i)))
                .boxed()
                .collect(Collectors.toSet());

        List<List<?>> allValues = new ArrayList<>();
        // position of each key's value set in allValues, since some keys add no set.
        final Map<Integer, Integer> rowIndexes = new HashMap<>();
        // Each iteration adds at most one value list, so list positions can lag behind key
        // positions; rowIndexes records the mapping.
        for(int i = 0; i < allKeys.size(); i++) {
            var statisticsKeys = allKeys.get(i);
            // Iteration values are the strings "1" to nBest; with nBest of 0 the list is empty and
            // is not added, so that key takes no part in combinations.
            if(statisticsKeys == StatisticsKeys.ITERATION && rc instanceof NetworkOptimizationData noRc) {
                List<String> values = IntStream.range(1, noRc.getNBest() + 1)
                        .mapToObj(String::valueOf)
                        .toList();
                if (!values.isEmpty()) {
                    allValues.add(values);
                }
            } else if(statisticsKeys == StatisticsKeys.ITERATION && rc instanceof CostToServeData ctsRc) {
                List<String> values = IntStream.range(1, ctsRc.getNBest() + 1)
                        .mapToObj(String::valueOf)
                        .toList();
                if (!CollectionUtil.isEmpty(values)) {
                    allValues.add(values);
                }
            } else {
                // Keys without a persistable class add no list. A fetched name list that ends up
                // empty is still added, which makes the combination count zero and the result
                // empty.
                Class<? extends IPersistable> cls = statisticsKeys.getPersistableClass();
                if (null != cls) {
                    boolean hasFilter = filters.containsKey(i);
                    // With a filter the cap is the smaller of 10 and the filter size, e.g. a
                    // 3-value filter fetches at most 3 matching names.
                    int limit = hasFilter ? Math.min(persistablesFetchLimit, filters.get(i).size()) : persistablesFetchLimit;
                    int finalI = i;
                    allValues.add(persistableService.getPersistables(rc.getScenarioId(), cls).stream()
                            .map(IPersistable::getName)
                            .filter(name -> !hasFilter || filters.get(finalI).contains(name))
                            .sorted()
                            .limit(limit)
                            .toList());
                }
            }
            // Example: keys A (adds a list), B (no class), C (adds a list) give rowIndexes {0→0,
            // 2→1}.
            if (allValues.size() > rowIndexes.size()) {
                rowIndexes.put(i, allValues.size() - 1);
            }
        }
        // group-by positions in allValues, for the same reason.
        final Set<Integer> groupByRowIndexes = groupByColumnIndexes.stream()
                .filter(rowIndexes::containsKey)
                .map(rowIndexes::get)
                .collect(Collectors.toSet());
        // Periods are ordered by end date and turned into [start, end] Date pairs at local
        // midnight. They are added last, so the last element of every row is its period.
        List<List<Date>> timePeriods = persistableService.getPersistables(rc.getScenarioId(), TimePeriod.class).stream()
                .sorted(Comparator.comparing(TimePeriod::getEndDate))
                .map(t -> List.of(Date.from(t.getStartDate().atStartOfDay(ZoneId.systemDefault()).toInstant()),
                        Date.from(t.getEndDate().atStartOfDay(ZoneId.systemDefault()).toInstant())))
                .toList();
        allValues.add(timePeriods);

        // The same column position always yields the same value sequence, so repeated queries over
        // unchanged data return identical numbers.
        final Random random = new Random(randomSeedBase + aggColumnPosition);
        // The product of all list sizes, e.g. sizes 3, 2 and 4 give 24 combinations; no periods
        // give 0 and thus no rows.
        int totalCombinations = 1;
        for (var set : allValues) {
            totalCombinations *= set.size();
        }

        int[] metricValues = new int[totalCombinations];
        for (int i = 0; i < totalCombinations; i++) {
            metricValues[i] = random.nextInt(maxGeneratedValue) + 1;
        }

        final Map<List<Object>, SumAndCount> statsMap = new HashMap<>();

        // End date of the latest period; non-graph, non-accumulative queries count only rows in
        // this period.
        final Date lastPeriod = timePeriods.size() > 0 ? getEndDate(timePeriods.get(timePeriods.size()-1)) : null;

        for (int index = 0; index < totalCombinations; index++) {
            final var key = new ArrayList<Object>();
            final var row = new ArrayList<Object>();

            // decode the combination index into one element per value set
            int remaining = index;
            // Mixed-radix decoding, e.g. sizes [3,2,4] and index 13: divisor 8 gives element 1
            // with remainder 5, divisor 4 gives element 1 with remainder 1, and divisor 1 gives
            // element 1, so 1·8+1·4+1 = 13.
            int divisor = totalCombinations;

            for (int i = 0; i < allValues.size(); i++) {
                final List<?> currentSet = allValues.get(i);
                divisor /= currentSet.size();
                int elementIndex = remaining / divisor;
                remaining %= divisor;

                if (groupByRowIndexes.contains(i)) {
                    key.add(currentSet.get(elementIndex));
                }
                row.add(currentSet.get(elementIndex));
            }

            // For graphs the period pair joins the grouping key, so every period becomes its own
            // series point.
            if (isForGraph) {
                key.add(row.get(row.size() - 1));
            }

            if (isForGraph || isAccumulative || (null != lastPeriod && lastPeriod.equals(getEndDate((List<?>) row.get(row.size() - 1))))) {
                boolean passFilter = true;
                // Filter keys that added no value list have no row position and are skipped; the
                // others must contain the row's name or iteration string.
                for (Integer i : filters.keySet()) {
                    Integer rowIndex = rowIndexes.get(i);
                    if (null != rowIndex && !filters.get(i).contains((String) row.get(rowIndex))) {
                        passFilter = false;
                        break;
                    }
                }
                if (passFilter) {
                    // The record is immutable, so each hit replaces the entry with a new sum and
                    // count.
                    final SumAndCount sumAndCount = statsMap.getOrDefault(key, new SumAndCount(0, 0));
                    statsMap.put(key,
                            new SumAndCount(sumAndCount.sum + metricValues[index], sumAndCount.count + 1));
                }
            }
        }

        return statsMap.entrySet().stream()
                .map((Map.Entry<List<Object>, SumAndCount> e) -> {
                    // The period list inside a key is expanded into separate start and end Date
                    // entries, so a graph row ends with both dates before the value.
                    List<Object> flatKey = e.getKey().stream()
                            .flatMap((Object o) ->
                                    {
                                        if (o instanceof List) {
                                            return ((List<?>) o).stream();
                                        } else {
                                            return Stream.of(o);
                                        }
                                    }
                            )
                            .toList();
                    int groupsCount = flatKey.size();
                    final Object[] result = new Object[groupsCount + 1];
                    for (int i = 0; i < groupsCount; i++) {
                        result[i] = flatKey.get(i);
                    }
                    // SUM and AVG are returned as doubles, e.g. sum 7 over count 2 gives 3.5;
                    // COUNT stays an Integer, and any other function leaves the last slot null.
                    if ("SUM".equals(aggFunction)) {
                        result[groupsCount] = (double)e.getValue().sum;
                    } else if ("AVG".equals(aggFunction)) {
                        result[groupsCount] = (double)e.getValue().sum / e.getValue().count;
                    } else if ("COUNT".equals(aggFunction)) {
                        result[groupsCount] = e.getValue().count;
                    }
                    return result;
                })
                .sorted((a, b) -> {
                    // Rows are ordered column by column using each value's natural order, so rows
                    // sort first by group values, then by dates, then by the aggregate.
                    for (int i = 0; i < a.length; i++) {
                        //noinspection unchecked,rawtypes
                        final int comparison = ((Comparable) a[i]).compareTo(b[i]);
                        if (comparison != 0) {
                            return comparison;
                        }
                    }
                    return 0;
                })
                .toList();
    }

    /**
     * Running total and number of counted combinations for one grouping key.
     */
    record SumAndCount(int sum, int count) {}
}
