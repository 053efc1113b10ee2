/*
 * Turns chart data into table rows and matching column metadata for the table chart API. Each
 * buildTable and buildCustomTable overload builds a column list and a row list with cells in the
 * same order. It passes both to filterSortAndMapRows from TableHelper. Overloads that take skip
 * and take then cut one page out of the result with rowsApplySkipAndTake. Standard tables get one
 * row per drawable of the chart, while custom tables join the prepared rows of every
 * CustomTableData. StatisticsKeyComparator orders detail keys for both the headers and the cells,
 * so values stay under their columns.
 */
package com.garlania.service.services;

import com.garlania.data.resource.Messages;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.CustomTableColumnMeta;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.drawable.DrawableListTemplate;
import com.garlania.data.statistics.drawable.IDrawable;
import com.garlania.data.util.Pair;
import com.garlania.service.api.charts.ApiTableChartData;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.localization.LocalizedMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

@Slf4j
class ChartDataServiceTableHelper extends TableHelper {

    /**
     * Immutable through List.of; checkSpecialGroupableColumns tests a column id against these
     * entries.
     */
    private static final List<String> specialGroupableColumns = List.of("intextiteration");

    /**
     * Builds the whole table for the container's current time and settings, then returns one page.
     * The second element of the pair is the count from filterSortAndMapRows, which paging passes
     * through unchanged, so the client still sees the total.
     */
    @NotNull
    static Pair<List<ApiTableChartData.Row>, Integer> buildTable(int skip, int take, ChartData chartData, ApiTablePropertiesRequest request, LocalizedMessages localizedMessages, IContainer container) {
        List<ColumnMeta> columnMeta = buildTableColumnMeta(chartData, localizedMessages);
        List<Object[]> rows = buildTableRows(chartData, container.time(), container.getSettings());
        Pair<List<ApiTableChartData.Row>, Integer> filteredAndSortedRows = filterSortAndMapRows(request, columnMeta, rows);
        return rowsApplySkipAndTake(filteredAndSortedRows, skip, take);
    }

    /**
     * Same pipeline as the paged overload, but it returns every filtered and sorted row.
     */
    static Pair<List<ApiTableChartData.Row>, Integer> buildTable(ChartData chartData, ApiTablePropertiesRequest request, LocalizedMessages localizedMessages, IContainer container) {
        List<ColumnMeta> columnMeta = buildTableColumnMeta(chartData, localizedMessages);
        List<Object[]> rows = buildTableRows(chartData, container.time(), container.getSettings());
        return filterSortAndMapRows(request, columnMeta, rows);
    }

    /**
     * Headers come from the first entry of customTableData alone, while rows come from every
     * entry.
     */
    @NotNull
    static Pair<List<ApiTableChartData.Row>, Integer> buildCustomTable(int skip, int take, List<CustomTableData> customTableData, ApiTablePropertiesRequest request, LocalizedMessages localizedMessages) {
        List<ColumnMeta> columnMeta = buildCustomTableColumnMeta(customTableData, localizedMessages);
        List<Object[]> rows = buildCustomTableRows(customTableData);
        Pair<List<ApiTableChartData.Row>, Integer> filteredAndSortedRows = filterSortAndMapRows(request, columnMeta, rows);
        return rowsApplySkipAndTake(filteredAndSortedRows, skip, take);
    }

    /**
     * Reads the custom tables from the chart data and pages the result.
     */
    @NotNull
    static Pair<List<ApiTableChartData.Row>, Integer> buildCustomTable(int skip, int take, ChartData chartData, ApiTablePropertiesRequest request, LocalizedMessages localizedMessages) {
        List<ColumnMeta> columnMeta = buildCustomTableColumnMeta(chartData, localizedMessages);
        List<Object[]> rows = buildCustomTableRows(chartData);
        Pair<List<ApiTableChartData.Row>, Integer> filteredAndSortedRows = filterSortAndMapRows(request, columnMeta, rows);
        return rowsApplySkipAndTake(filteredAndSortedRows, skip, take);
    }

    /**
     * Unpaged variant of the chart-based custom table build.
     */
    static Pair<List<ApiTableChartData.Row>, Integer> buildCustomTable(ChartData chartData, ApiTablePropertiesRequest request, LocalizedMessages localizedMessages) {
        List<ColumnMeta> columnMeta = buildCustomTableColumnMeta(chartData, localizedMessages);
        List<Object[]> rows = buildCustomTableRows(chartData);
        return filterSortAndMapRows(request, columnMeta, rows);
    }

    /**
     * Returns rows from skip up to skip + take, stopping at the end of the list. With 100 rows,
     * skip 20 and take 10, the first branch returns subList(20, 30). With 25 rows and the same
     * skip and take, 25 < 30, so the else branch returns subList(20, 25), which is five rows. With
     * 25 rows and skip 30, skip lies past the end, so a warning is logged and the first page,
     * subList(0, 10), comes back instead of an exception. The page is a subList view of the
     * filtered list.
     */
    public static Pair<List<ApiTableChartData.Row>, Integer> rowsApplySkipAndTake(Pair<List<ApiTableChartData.Row>, Integer> rows, int skip, int take) {
        if (rows.getFirst().size() >= (take + skip)) {
            if (skip > (take + skip)) {
                createPaginationWarning(skip, take + skip);
                return Pair.of(rows.getFirst().subList(0, Math.min(take, rows.getFirst().size())), rows.getSecond());
            }
            return Pair.of(rows.getFirst().subList(skip, take + skip), rows.getSecond());
        } else {
            // A skip beyond the size would make subList throw, so this branch falls back to the
            // first page.
            if (skip > rows.getFirst().size()) {
                createPaginationWarning(skip, rows.getFirst().size());
                return Pair.of(rows.getFirst().subList(0, Math.min(take, rows.getFirst().size())), rows.getSecond());
            }
            return Pair.of(rows.getFirst().subList(skip, rows.getFirst().size()), rows.getSecond());
        }
    }

    /**
     * Only logs; the caller still returns its fallback page.
     */
    private static void createPaginationWarning(int from, int to) {
        log.warn("Pagination warning: index from({}) > index to({})", from, to);
    }

    // Each row: statistics text, detail key values sorted by key, value, unit; duplicate rows are dropped
    @NotNull
    static List<Object[]> buildTableRows(ChartData chartData, int time, Settings settings) {
        // Arrays compare by identity, so each row becomes a List for distinct() and then an array
        // again. Two drawables with the same text, key values, value and unit therefore give a
        // single row.
        return chartData.getDrawables()
                .stream()
                .map(drawable -> {
                    IStatistics statistics = getStatistics(drawable);
                    final List<StatisticsKey> keys = drawable.getKeys();
                    final List<String> keyValues = drawable.getKeyValues();
                    // The number of detail cells is the smallest of three sizes: the chart's
                    // transient detail keys, the drawable's keys and its key values. So a drawable
                    // with extra keys never adds cells beyond the headers. The pairs are sorted
                    // with the comparator that buildTableColumnMeta uses, which keeps each value
                    // in line with its column.
                    return Stream.of(
                            Stream.of(statistics.getText()),
                            IntStream.range(0, Math.min(chartData.getTransientDetailKeys().size(), Math.min(keys.size(), keyValues.size())))
                                    .mapToObj(i -> Pair.of(keys.get(i), keyValues.get(i)))
                                    .sorted(Comparator.comparing(Pair::getFirst, StatisticsKeyComparator.INSTANCE))
                                    .map(Pair::getSecond),
                            Stream.of(getDrawableValue(chartData, time, drawable)),
                            Stream.of(statistics.isMeasuredInProductUnits() ? Messages.TableManager_Product_Unit : settings.getUnitName(statistics))
                    )
                            .flatMap(s -> s)
                            .toArray(Object[]::new);
                })
                .map(Arrays::asList)
                .distinct()
                .map(list -> list.toArray(new Object[0]))
                .collect(Collectors.toList());
    }

    /**
     * Joins the rows of all tables in list order. Without showName the row arrays are added as
     * they are. With it, each row is copied into a new array one cell longer, leaving the stored
     * arrays unchanged.
     */
    static List<Object[]> buildCustomTableRows(List<CustomTableData> customTableData) {
        List<Object[]> allTablesRows = new ArrayList<>();
        for (CustomTableData ctd : customTableData) {
            List<Object[]> allRows = ctd.getValues();
            if (ctd.isShowName()) {
                // prepend the owner name as first cell
                allRows = allRows.stream().map(row -> {
                    Object[] newRow = new Object[row.length + 1];
                    System.arraycopy(row, 0, newRow, 1, row.length);
                    newRow[0] = ctd.getOwnerName();
                    return newRow;
                }).collect(Collectors.toList());
            }
            allTablesRows.addAll(allRows);
        }
        return allTablesRows;
    }

    @NotNull
    static List<Object[]> buildCustomTableRows(ChartData chartData) {
        return buildCustomTableRows(chartData.getCustomTableData());
    }

    /**
     * The column order must match buildTableRows: statistics name, one string column per sorted
     * transient detail key, then value and unit. Built-in keys use their i18n name as the column
     * id, custom keys their plain name.
     */
    @NotNull
    static List<ColumnMeta> buildTableColumnMeta(ChartData chartData, LocalizedMessages localizedMessages) {
        List<ColumnMeta> allColumns = new ArrayList<>();
        allColumns.add(new StringColumn("statistics", ChartServiceColumnKeys.KEY_STATISTICS_DISPLAY_NAME, localizedMessages));
        allColumns.addAll(chartData.getTransientDetailKeys().stream()
                .sorted(StatisticsKeyComparator.INSTANCE)
                .map(sk -> sk instanceof StatisticsKeys ? ((StatisticsKeys) sk).getI18nName() : sk.getName())
                .map(name -> new StringColumn(name, localizedMessages))
                .collect(Collectors.toList()));
        allColumns.add(new NumberColumn("value", ChartServiceColumnKeys.KEY_VALUE_DISPLAY_NAME));
        allColumns.add(new StringColumn("unit", ChartServiceColumnKeys.KEY_UNIT_DISPLAY_NAME, localizedMessages));
        return allColumns;
    }

    // Iteration and replication columns go before the statistics name column, other keys after it
    static List<ColumnMeta> buildStatsTableColumnMeta(ChartData chartData, LocalizedMessages localizedMessages) {
        ArrayList<ColumnMeta> allColumns = new ArrayList<>();
        List<StatisticsKey> keys = chartData.getTransientDetailKeys()
                .stream()
                .sorted(StatisticsKeyComparator.INSTANCE)
                .toList();
        ArrayList<ColumnMeta> preNameColumns = new ArrayList<>();
        ArrayList<ColumnMeta> postNameColumns = new ArrayList<>();
        keys.forEach(key -> {
            String name = key instanceof StatisticsKeys ? ((StatisticsKeys) key).getI18nName() : key.getName();
            // Identity comparison is enough because StatisticsKeys is an enum. Keys on either side
            // keep their relative order from the sorted list.
            if (StatisticsKeys.ITERATION == key || StatisticsKeys.REPLICATION == key) {
                preNameColumns.add(new StringColumn(name, localizedMessages));
            } else {
                postNameColumns.add(new StringColumn(name, localizedMessages));
            }
        });
        allColumns.addAll(preNameColumns);
        allColumns.add(new StringColumn("statistics", ChartServiceColumnKeys.KEY_STATISTICS_DISPLAY_NAME, localizedMessages));
        allColumns.addAll(postNameColumns);
        allColumns.add(new NumberColumn("value", ChartServiceColumnKeys.KEY_VALUE_DISPLAY_NAME, true));
        allColumns.add(new StringColumn("unit", ChartServiceColumnKeys.KEY_UNIT_DISPLAY_NAME, localizedMessages));
        return allColumns;
    }

    /**
     * Headers come from the first custom table only. If there is no table, or the first has a null
     * or empty column list, the result is empty even when later tables hold data. Otherwise the
     * column metas of that first table are converted with map. When its showName is set, an
     * object-name column goes in at index 0 for the owner-name cell put in front of each row.
     */
    public static List<ColumnMeta> buildCustomTableColumnMeta(List<CustomTableData> customTableData, LocalizedMessages localizedMessages) {
        if (customTableData.isEmpty()) {
            return Collections.emptyList();
        }
        CustomTableData firstCustomTableData = customTableData.get(0);
        List<String> columns = firstCustomTableData.getColumns();
        if (columns == null || columns.isEmpty()) {
            return Collections.emptyList();
        }
        List<ColumnMeta> result = firstCustomTableData.getColumnMeta()
                .stream()
                .map(meta -> map(meta, localizedMessages))
                .collect(Collectors.toList());
        if (firstCustomTableData.isShowName()) {
            result.add(0, new StringColumn(StatisticsKeys.OBJECT.getI18nName(), localizedMessages));
        }
        return result;
    }

    @NotNull
    static List<ColumnMeta> buildCustomTableColumnMeta(ChartData chartData, LocalizedMessages localizedMessages) {
        List<CustomTableData> customTableData = chartData.getCustomTableData();
        return buildCustomTableColumnMeta(customTableData, localizedMessages);
    }

    /**
     * Carries over the column name and the show-empty-as-NA flag. Any type without a case here
     * throws IllegalArgumentException, which aborts the whole table build.
     */
    private static ColumnMeta map(CustomTableColumnMeta meta, LocalizedMessages localizedMessages) {
        return switch (meta.getColumnType()) {
            case NUMBER -> new NumberColumn(meta.getColumnName(), meta.isShowEmptyAsNA());
            case BIG_INTEGER -> new BigIntegerColumn(meta.getColumnName(), meta.isShowEmptyAsNA());
            case STRING -> new StringColumn(meta.getColumnName(), meta.isShowEmptyAsNA(), localizedMessages);
            case DATE -> new DateColumn(meta.getColumnName(), meta.isShowEmptyAsNA());
            default -> throw new IllegalArgumentException("unknown meta type");
        };
    }

    /**
     * Accumulative charts read getAccumulativeValue, others getValue, both at the same time index.
     */
    private static double getDrawableValue(ChartData chartData, int time, IDrawable drawable) {
        return chartData.isAccumulative() ? drawable.getAccumulativeValue(time) : drawable.getValue(time);
    }

    /**
     * A DrawableListTemplate supplies its single statistics and any other drawable its own, so
     * each row has one statistics for its name and unit.
     */
    private static IStatistics getStatistics(IDrawable drawable) {
        return drawable instanceof DrawableListTemplate drawableListTemplate ?
                drawableListTemplate.getSingleStatistics() :
                drawable.getStatistics();
    }

    /**
     * Static helpers only; no instances.
     */
    private ChartDataServiceTableHelper() {
    }

    // Built-in keys first in declaration order, custom keys after them by name
    private enum StatisticsKeyComparator implements Comparator<StatisticsKey> {

        INSTANCE;

        /**
         * Ordinals follow enum declaration order, so two built-in keys compare by their declared
         * positions. A built-in key against a custom one gives -1, and the reverse gives 1. Custom
         * names use String.compareTo, which is case-sensitive, so "Zone" sorts before "area".
         */
        @Override
        public int compare(StatisticsKey o1, StatisticsKey o2) {
            if (o1 instanceof StatisticsKeys) {
                if (o2 instanceof StatisticsKeys) {
                    return Integer.compare(((StatisticsKeys) o1).ordinal(), ((StatisticsKeys) o2).ordinal());
                } else {
                    return -1;
                }
            } else {
                if (o2 instanceof StatisticsKeys) {
                    return 1;
                } else {
                    return o1.getName().compareTo(o2.getName());
                }
            }
        }
    }

    /**
     * True only when the column id equals an entry of specialGroupableColumns exactly.
     */
    public static boolean checkSpecialGroupableColumns(ColumnMeta column) {
        return specialGroupableColumns.contains(column.id);
    }
}
