/*
 * Filters, sorts and converts tabular data held as Object[] rows, where each cell's position
 * matches the index of its ColumnMeta in the column list. ColumnMeta subclasses supply the
 * per-type comparison and text filter. Sort properties are resolved to columns by case-insensitive
 * id and chained into one comparator, while filter entries are matched by exact id.
 * getFilteredAndSortedRows sorts the caller's list in place before filtering, and
 * filterSortAndMapRows then turns the surviving rows into API rows paired with their count.
 */
package com.garlania.service.services;

import com.garlania.data.project.table.SortOrder;
import com.garlania.data.util.Pair;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.api.charts.ApiTableChartData;
import com.garlania.service.api.table.ApiTableProperties;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.localization.LocalizedMessages;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class TableHelper {

    /**
     * The passed list is reordered in place even though a new filtered list is returned, so
     * callers holding that list see the sorted order. With no usable sort parameters the list
     * keeps its order.
     */
    static List<Object[]> getFilteredAndSortedRows(ApiTablePropertiesRequest apiTablePropertiesRequest, List<TableHelper.ColumnMeta> columnMeta, List<Object[]> rows) {
        getRowsComparator(apiTablePropertiesRequest, columnMeta).ifPresent(rows::sort);
        Map<Integer, Pair<TableHelper.ColumnMeta, String>> filterMap = fillFilterMap(columnMeta, apiTablePropertiesRequest);
        return filterRows(filterMap, rows);
    }

    /**
     * The count in the returned pair is the number of rows left after filtering, not the input
     * size.
     */
    @NotNull
    static Pair<List<ApiTableChartData.Row>, Integer> filterSortAndMapRows(ApiTablePropertiesRequest apiTablePropertiesRequest, List<TableHelper.ColumnMeta> columnMeta, List<Object[]> rows) {
        final List<Object[]> filteredRows = getFilteredAndSortedRows(apiTablePropertiesRequest, columnMeta, rows);

        return Pair.of(filteredRows.stream().map(objects -> buildRow(columnMeta, objects)).collect(Collectors.toList()), filteredRows.size());
    }

    /**
     * Each sortBy entry becomes a column comparator, reversed for DESC, and reduce chains them
     * with thenComparing, so the first entry is the primary key. Example: name ASC then date DESC
     * orders by name and breaks ties with the latest date first. Properties that match no column
     * are dropped; if none match, the result is empty and no sort happens.
     */
    @NotNull
    private static Optional<Comparator<Object[]>> getRowsComparator(ApiTablePropertiesRequest apiTablePropertiesRequest, List<TableHelper.ColumnMeta> columnMeta) {
        return !apiTablePropertiesRequest.containsSortingParameters() ?
                Optional.empty() :
                apiTablePropertiesRequest.tableProperties.sortBy.stream()
                        .map(sortBy -> {
                            Pair<TableHelper.ColumnMeta, Integer> sortColumn = metaAndIndex(sortBy.property, columnMeta);
                            if (sortColumn != null) {
                                TableHelper.ColumnMeta column = sortColumn.getFirst();
                                Integer index = sortColumn.getSecond();
                                final Comparator<Object[]> c = (row1, row2) -> column.compare(row1[index], row2[index]);
                                if (sortBy.order == SortOrder.DESC) {
                                    return c.reversed();
                                }
                                return c;
                            }
                            return null;
                        })
                        .filter(Objects::nonNull)
                        .reduce(Comparator::thenComparing);
    }

    /**
     * Returns the first column whose id equals the property ignoring case, paired with its index,
     * or null when none matches.
     */
    private static Pair<TableHelper.ColumnMeta, Integer> metaAndIndex(String property, List<TableHelper.ColumnMeta> columnMeta) {
        for (int columnIndex = 0; columnIndex < columnMeta.size(); ++columnIndex) {
            final TableHelper.ColumnMeta column = columnMeta.get(columnIndex);
            if (property.equalsIgnoreCase(column.id)) {
                return Pair.of(column, columnIndex);
            }
        }
        return null;
    }

    /**
     * Maps a column index to its column and search text. Filter entries with an empty value are
     * ignored, and keys must equal the column id exactly, case included. If several entries name
     * the same column, the last one in the list wins. Without filter parameters the map is empty.
     */
    static Map<Integer, Pair<TableHelper.ColumnMeta, String>> fillFilterMap
            (List<? extends TableHelper.ColumnMeta> columns, ApiTablePropertiesRequest apiTablePropertiesRequest) {

        final Map<Integer, Pair<TableHelper.ColumnMeta, String>> filterMap = new HashMap<>();

        if (apiTablePropertiesRequest.containsFilterParameters()) {
            for (int i = 0; i < columns.size(); i++) {

                for (ApiTableProperties.PropertyValue col : apiTablePropertiesRequest.tableProperties.filter.propertiesList) {
                    if (col.value.isEmpty()) continue;
                    final TableHelper.ColumnMeta columnMeta = columns.get(i);

                    if (col.key.equals(columnMeta.id)) {
                        filterMap.put(i, Pair.of(columnMeta, col.value));
                    }
                }
            }
        }
        return filterMap;
    }

    /**
     * A row survives only if every filtered column accepts its cell. With an empty filter map
     * allMatch is true, so all rows are kept.
     */
    @NotNull
    private static List<Object[]> filterRows(Map<Integer, Pair<TableHelper.ColumnMeta, String>> filterMap, List<Object[]> rows) {
        return rows.stream().filter(row ->
                filterMap.entrySet().stream().allMatch(e -> {
                    final Integer columnIndex = e.getKey();
                    final TableHelper.ColumnMeta columnMeta = e.getValue().getFirst();
                    final String searchText = e.getValue().getSecond();
                    return columnMeta.filter(row[columnIndex], searchText);
                })
        ).collect(Collectors.toList());
    }


    /**
     * Walks the row's length, so allColumns needs at least as many entries as the row has cells;
     * each cell is keyed by its column's id.
     */
    @NotNull
    static ApiTableChartData.Row buildRow(List<ColumnMeta> allColumns, Object[] row) {
        ArrayList<ApiTableChartData.Cell> propertiesList = new ArrayList<>();
        for (int columnIndex = 0; columnIndex < row.length; columnIndex++) {
            final TableHelper.ColumnMeta meta = allColumns.get(columnIndex);
            propertiesList.add(new ApiTableChartData.Cell(meta.id, row[columnIndex]));
        }
        return new ApiTableChartData.Row(propertiesList);
    }

    /**
     * Serves both as the comparator for one column's cells and as its text filter. Constructors
     * taking a single name derive the id through StringUtilities.generateId and keep the name for
     * display, while those taking id and display name use both as given. showEmptyAsNA is false
     * unless passed.
     */
    @SuppressWarnings("ComparatorNotSerializable")
    abstract static class ColumnMeta implements Comparator<Object> {
        public final String id;
        public final String displayName;
        public final boolean showEmptyAsNA;

        private ColumnMeta(String name) {
            this.id = StringUtilities.generateId(name);
            this.displayName = name;
            this.showEmptyAsNA = false;
        }

        public ColumnMeta(String name, boolean showEmptyAsNA) {
            this.id = StringUtilities.generateId(name);
            this.displayName = name;
            this.showEmptyAsNA = showEmptyAsNA;
        }

        private ColumnMeta(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
            this.showEmptyAsNA = false;
        }

        public ColumnMeta(String id, String displayName, boolean showEmptyAsNA) {
            this.id = id;
            this.displayName = displayName;
            this.showEmptyAsNA = showEmptyAsNA;
        }

        /**
         * Returns true when the cell matches the search text.
         */
        abstract boolean filter(Object cell, String searchText);

        @Override
        public abstract int compare(Object v1, Object v2);
    }

    public static class StringColumn extends ColumnMeta {
        /**
         * Used by both filtering and sorting, so both work on text run through these messages
         * rather than on the raw cell values.
         */
        private final LocalizedMessages localizedMessages;

        public StringColumn(String name, LocalizedMessages localizedMessages) {
            super(name);
            this.localizedMessages = localizedMessages;
        }

        public StringColumn(String name, boolean showEmptyAsNA, LocalizedMessages localizedMessages) {
            super(name, showEmptyAsNA);
            this.localizedMessages = localizedMessages;
        }

        public StringColumn(String id, String displayName, LocalizedMessages localizedMessages) {
            super(id, displayName);
            this.localizedMessages = localizedMessages;
        }

        /**
         * The cell's string form goes through getComplexMessage before matching. Cells must be
         * non-null, since toString is called directly and nothing is caught here.
         */
        @Override
        boolean filter(Object cell, String searchText) {
            String asString = cell.toString();
            return Utils.filterString(localizedMessages.getComplexMessage(asString), searchText);
        }

        /**
         * Strings are looked up through getMessage and other values use toString, then the two are
         * compared ignoring case.
         */
        @Override
        public int compare(Object v1, Object v2) {
            return localize(v1).compareToIgnoreCase(localize(v2));
        }

        private String localize(Object obj) {
            if (obj instanceof String) {
                return localizedMessages.getMessage((String) obj);
            } else {
                return obj.toString();
            }
        }

        @Override
        public String toString() {
            return "StringColumn{" +
                    "name='" + id + '\'' +
                    '}';
        }
    }

    public static class DateColumn extends ColumnMeta {
        public DateColumn(String name) {
            super(name);
        }

        public DateColumn(String name, boolean showEmptyAsNA) {
            super(name, showEmptyAsNA);
        }

        public DateColumn(String id, String displayName) {
            super(id, displayName);
        }

        /**
         * Any exception thrown while matching counts as no match, so one unreadable cell or search
         * text does not fail the whole filter.
         */
        @Override
        boolean filter(Object cell, String searchText) {
            try {
                return Utils.filterDateObject(cell, searchText);
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        public int compare(Object v1, Object v2) {
            // Two strings or two LocalDateTime values are ordered by value. Mixed types are ordered
            // by kind: other values (including null) first, then strings, then dates. Other values
            // compare as equal to each other. Because List.sort is stable, such rows keep their
            // relative order.
            if (v1 instanceof String && v2 instanceof String) {
                String s1 = (String) v1;
                String s2 = (String) v2;
                return s1.compareTo(s2);
            }
            if (v1 instanceof LocalDateTime && v2 instanceof LocalDateTime) {
                LocalDateTime d1 = (LocalDateTime) v1;
                LocalDateTime d2 = (LocalDateTime) v2;
                return d1.compareTo(d2);
            }
            return Integer.compare(rank(v1), rank(v2));
        }

        /**
         * Consulted only when the two values are not both strings or both dates.
         */
        private static int rank(Object v) {
            if (v instanceof LocalDateTime) return 2;
            return v instanceof String ? 1 : 0;
        }

        @Override
        public String toString() {
            return "DateColumn{" +
                    "name='" + id + '\'' +
                    ", displayName='" + displayName + '\'' +
                    '}';
        }
    }

    public static class NumberColumn extends ColumnMeta {
        public NumberColumn(String name) {
            super(name);
        }

        public NumberColumn(String id, String displayName) {
            super(id, displayName);
        }

        public NumberColumn(String name, boolean showEmptyAsNA) {
            super(name, showEmptyAsNA);
        }

        public NumberColumn(String id, String displayName, boolean showEmptyAsNA) {
            super(id, displayName, showEmptyAsNA);
        }

        /**
         * Cells are cast to Number; a non-number cell or any exception during the match makes the
         * row fail this filter.
         */
        @Override
        boolean filter(Object cell, String searchText) {
            try {
                return Utils.filterNumber((Number) cell, searchText);
            } catch (Exception ex) {
                return false;
            }
        }

        /**
         * Both cells must be Number instances, or the cast or unboxing throws and the sort aborts.
         * Values are compared as doubles, so Integer 3 sorts before Double 3.5.
         */
        @Override
        public int compare(Object v1, Object v2) {
            return Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
        }

        @Override
        public String toString() {
            return "NumberColumn{" +
                    "name='" + id + '\'' +
                    ", displayName='" + displayName + '\'' +
                    '}';
        }
    }


    public static class BigIntegerColumn extends ColumnMeta {
        public BigIntegerColumn(String name) {
            super(name);
        }

        public BigIntegerColumn(String id, String displayName) {
            super(id, displayName);
        }

        public BigIntegerColumn(String name, boolean showEmptyAsNA) {
            super(name, showEmptyAsNA);
        }

        /**
         * Same filtering as NumberColumn.
         */
        @Override
        boolean filter(Object cell, String searchText) {
            try {
                return Utils.filterNumber((Number) cell, searchText);
            } catch (Exception ex) {
                return false;
            }
        }

        /**
         * Compares by longValue, so fractional parts are dropped first: 2.9 and 2.1 both become 2
         * and compare equal.
         */
        @Override
        public int compare(Object v1, Object v2) {
            return Long.compare(((Number) v1).longValue(), ((Number) v2).longValue());
        }

        @Override
        public String toString() {
            return "BigIntegerColumn{" +
                    "name='" + id + '\'' +
                    ", displayName='" + displayName + '\'' +
                    '}';
        }
    }
}
