/*
 * Builds a tree of row groups for a table chart. Each node holds its own data rows, its subgroups
 * keyed by grouping value in insertion order, and a technical row that carries the group's header
 * and subtotals. The tree is filled through getSubGroup and addRow, then doAggregate, doSort and
 * doIndex work on it, and appendToRowsList flattens it into display order. doSort must run before
 * doIndex and appendToRowsList, because both walk groupsSorted, which stays empty until doSort
 * fills it. All nodes draw row indexes from one counter kept on the topmost node.
 */
package com.garlania.service.services.grouping;

import com.garlania.data.project.table.SortOrder;
import com.garlania.data.util.Pair;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.charts.ApiTableChartData;
import com.garlania.service.api.charts.grouping.AggregationType;
import com.garlania.service.api.charts.grouping.GroupingAdditionalType;
import com.garlania.service.api.table.Aggregation;
import com.garlania.service.api.table.ApiTableProperties;
import com.garlania.service.localization.LocalizedMessages;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grouped Table
 */
public class GroupedTable extends AGroupedTable {
    /**
     * Prefixed to the path from getTreeTableId to form technical row ids, e.g. a group with value
     * Y under a parent with table id X gets BY_OBJECT_0_X_Y.
     */
    private static final String TECH_ROW_ID_PREFIX = "BY_OBJECT_0_";

    /**
     * Used by compare to report a numeric suffix that fails to parse.
     */
    private static final Logger log = LoggerFactory.getLogger(GroupedTable.class);

    /** Root */
    @Getter
    @Setter
    private GroupedTable root;

    /** Parent node */
    @Getter
    @Setter
    private GroupedTable parent;

    /** Level */
    private final int level;

    /** Pair: Column ID / grouped value for current column */
    @Getter
    private final Pair<Object, String> groupingColumnValue;

    /** Aggregation values (subtotals) */
    private final ApiTableChartData.Row technicalRow;

    /** Rows list */
    @Getter
    private final List<ApiTableChartData.Row> rows;

    /** Sub-groups map */
    @Getter
    Map<String, GroupedTable> groups;

    /** Sub-groups */
    List<GroupedTable> groupsSorted = new ArrayList<>();

    /** Auto increment row for dataStructures rows */
    private long allRowsCounter = 0L;
    /** Is grouped by date */
    @Getter
    @Setter
    private boolean groupedByDate = false;

    /**
     * Constructor
     *
     * @param level level
     * @param techRowValue group name and grouping column
     * @param parent     parent
     */
    public GroupedTable(final int level,
                        final Pair<ApiIdNameObject, String> techRowValue,
                        final GroupedTable parent) {
        // A node made without a parent is its own root, and a child takes the root from its
        // parent, so every node of a tree points at the same top node.
        this.root = (parent != null) ? parent.getRoot() : this;
        this.level = level;
        this.parent = parent;
        this.technicalRow = new ApiTableChartData.Row();
        this.rows = new ArrayList<>();
        // LinkedHashMap keeps subgroups in the order they were first requested, which is the order
        // getSubGroupsAsList, getRowValues and an unsorted doSort use.
        this.groups = new LinkedHashMap<>();

        // Must be set before initTechnicalRow runs, because the technical row id is built by
        // getTreeTableId, which reads this value and the parent set above.
        this.groupingColumnValue = Pair.of(techRowValue.getFirst().getId(), techRowValue.getSecond());

        // A non-empty name marks a date grouping, and it must be a GroupingAdditionalType
        // constant, since valueOf in initTechnicalRow throws otherwise. In this branch the
        // technical row gets no name, only the date info.
        if (techRowValue.getFirst().getName() != null && !techRowValue.getFirst().getName().isEmpty()) {
            this.groupedByDate = true;
            initTechnicalRow(techRowValue.getFirst().getId(), techRowValue.getFirst().getName());
        } else {
            initTechnicalRow();
            this.technicalRow.name = techRowValue.getSecond();
        }
    }

    /**
     * Marks the row as a group header at this node's level and gives it an id built from the
     * node's path in the tree.
     */
    private void initTechnicalRow() {
        technicalRow.technical = true;
        technicalRow.groupLevel = this.level;
        technicalRow.id = TECH_ROW_ID_PREFIX + this.getTreeTableId();
        technicalRow.propertiesList = new ArrayList<>();
    }

    /**
     * Here name receives the grouping column id and value receives the date grouping type name, so
     * the technical info records the column, the type and this group's date value.
     */
    private void initTechnicalRow(final String name, final String value) {
        initTechnicalRow();

        // Add TechnicalInfo
        ApiTableChartData.GroupByDateTime groupByDateTime = new ApiTableChartData.GroupByDateTime();
        groupByDateTime.setId(name);
        groupByDateTime.setType(GroupingAdditionalType.valueOf(value));
        groupByDateTime.setDate(groupingColumnValue.getSecond());
        technicalRow.setTechnicalInfo(new ApiTableChartData.TechnicalInfo(groupByDateTime));
    }

    public ApiTableChartData.Row getTechRow() {
        return technicalRow;
    }

    /**
     * Climbs parents up to the top node and draws the next number from its counter, so numbers are
     * unique over the tree and start at 0. Each call uses up one number.
     */
    public long getAllRowsCounter() {
        if (root == this) {
            return counterGetAndIncrement();
        } else {
            if (parent == null) {
                return counterGetAndIncrement();
            }
            return parent.getAllRowsCounter();
        }
    }

    private long counterGetAndIncrement() {
        final long last = allRowsCounter;
        allRowsCounter += 1;
        return last;
    }

    /**
     * Get/Insert Subgroup
     *
     * @param id          ID of grouped detail object
     * @param value       name of grouped detail object
     * @param name      optional grouped value
     * @param level         nested level
     * @param currentGroup parent table
     * @return Subgroup
     */
    public GroupedTable getSubGroup(final String id, final String value, final String name,
                                    final int level, final GroupedTable currentGroup) {
        // Only the first call for a value creates the group; later calls with the same value
        // return it and ignore id, name, level and currentGroup. A null name becomes empty, so the
        // new group is not a date grouping.
        return groups.computeIfAbsent(value,
                k -> new GroupedTable(level,
                        Pair.of(new ApiIdNameObject(id, name != null ? name : ""), value),
                        currentGroup));
    }

    public List<GroupedTable> getSubGroupsAsList() {
        // Subgroups in insertion order, not the order set by doSort; the returned list is
        // unmodifiable.
        return groups.values().stream().toList();
    }

    public String getTableId() {
        return groupingColumnValue != null ? groupingColumnValue.getSecond() : "";
    }

    /**
     * Joins the table ids from the top node down with underscores, e.g. X, then Y under it, then Z
     * under Y gives X_Y_Z.
     */
    public String getTreeTableId() {
        String techRowId = getTableId();
        if (this.parent != null && this.parent != this) {
            techRowId = parent.getTreeTableId() + "_" + techRowId;
        }
        return techRowId;
    }

    /**
     * Add Row
     *
     * @param row row
     */
    public void addRow(final ApiTableChartData.Row row) {
        rows.add(row);
    }

    /**
     * Add Group technical row property
     *
     * @param property Cell property
     */
    public void addTechnicalRowProperty(final ApiTableChartData.Cell property) {
        // Cells are appended, so a key added twice appears twice.
        technicalRow.propertiesList.add(property);
    }

    /**
     * Aggregation processing
     *
     * @param aggregationProperties aggregation property
     */
    public void doAggregate(final Aggregation aggregationProperties) {

        // Without aggregation settings no technical row at any level gets subtotals.
        if(aggregationProperties == null || aggregationProperties.propertiesList == null) {
            return;
        }

        // Children aggregate first, so their technical rows already hold subtotals when this node
        // reads them below.
        groups.values().forEach(t -> t.doAggregate(aggregationProperties));

        // Each call appends one cell per setting; running doAggregate again adds further cells
        // with the same keys, which the child subtotal step would then also read.
        for (Aggregation.AggregationValue aggregationProperty : aggregationProperties.propertiesList) {
            final String agKey = aggregationProperty.key;
            final AggregationType agType = aggregationProperty.value;

            List<Object> values = new ArrayList<>();
            List<Object> innerAggregationValues = new ArrayList<>();
            // Collects this group's own cell values for the key; values of any type are kept, and
            // aggregate skips non-numbers except for COUNT.
            for (ApiTableChartData.Row row : rows) {
                for (ApiTableChartData.Cell property : row.propertiesList) {
                    if (property.key.equals(agKey)) {
                        values.add(property.getValue());
                    }
                }
            }

            // Reads the subtotal cells children added in their own doAggregate, e.g. COUNT
            // subtotals 3 and 2 give 5 for a group without own rows.
            for (GroupedTable innerTable : groups.values()) {
                if (innerTable.getTechRow() != null && innerTable.getTechRow().propertiesList != null) {
                    for (ApiTableChartData.Cell property : innerTable.getTechRow().propertiesList) {
                        if (property.key.equals(agKey)) {
                            innerAggregationValues.add(property.getValue());
                        }
                    }
                }
            }

            Object result = aggregate(agType, values);
            // Child subtotals are used only when no own row holds the key. A group with both rows
            // and subgroups aggregates its rows only. A mean takes the values of all rows below
            // instead, as a mean of child means would weigh a small child like a large one.
            if(values.isEmpty()){
                // For MEAN with children whose rows hold 1, 2, 3 and 10, this gives 16 / 4 = 4
                // rather than the mean of child means, 6.
                result = aggregateGroupsLevel(agType, agType == AggregationType.MEAN ? getRowValues(agKey) : innerAggregationValues);
            }

            ApiTableChartData.Cell aggregationCell = new ApiTableChartData.Cell(agKey, result);
            addTechnicalRowProperty(aggregationCell);
        }
    }

    /**
     * Values of the key in the rows of this group and of all its subgroups
     *
     * @param agKey aggregation key
     * @return values
     */
    private List<Object> getRowValues(final String agKey) {
        // Own rows first, then each subgroup's rows in insertion order, down through the whole
        // subtree.
        List<Object> values = new ArrayList<>();
        for (ApiTableChartData.Row row : rows) {
            for (ApiTableChartData.Cell property : row.propertiesList) {
                if (property.key.equals(agKey)) {
                    values.add(property.getValue());
                }
            }
        }
        groups.values().forEach(t -> values.addAll(t.getRowValues(agKey)));
        return values;
    }

    /**
     * Sort processing
     *
     * @param sortBy rows sort
     */
    public void doSort(final List<ApiTableProperties.Sort> sortBy, LocalizedMessages localizedMessages) {
        // Rebuilt from the map on each call, so a call with no sort keys puts groups back in
        // insertion order, while rows keep whatever order they had.
        groupsSorted = new ArrayList<>(groups.values());
        if (sortBy != null && !sortBy.isEmpty()) {
            getGroupsComparator(sortBy, localizedMessages).ifPresent(groupsSorted::sort);
            // Rows are sorted in place, which changes the list getRows returns.
            getRowsComparator(sortBy).ifPresent(rows::sort);
        }
        // Every level below is sorted with the same keys.
        groups.values().forEach(t -> t.doSort(sortBy, localizedMessages));
    }

    /**
     * Index processing
     */
    public void doIndex() {
        // Own rows are numbered before subgroups, and subgroups in sorted order, matching the
        // order appendToRowsList emits them; technical rows get no index.
        for (ApiTableChartData.Row row : rows) {
            row.setRowIndex(getAllRowsCounter());
        }
        for (GroupedTable innerTable : groupsSorted) {
            innerTable.doIndex();
        }
    }

    public void appendToRowsList(final List<ApiTableChartData.Row> result, final List<String> collapsedRows) {
        // A collapsed group still emits its header but none of its rows or subgroups, and the
        // collapsed flags of those hidden subgroups are left unchanged.
        technicalRow.collapsed = (collapsedRows != null && collapsedRows.contains(technicalRow.id));
        // Only a node with a parent and a value other than root, in any letter case, emits its
        // header.
        if (parent != null && !groupingColumnValue.getSecond().equalsIgnoreCase("root")) {
            result.add(technicalRow);
        }

        if (!technicalRow.collapsed) {
            result.addAll(rows);
            for (GroupedTable innerTable : groupsSorted) {
                innerTable.appendToRowsList(result, collapsedRows);
            }
        }
    }

    /**
     * Finds cell value by grouping parameter
     *
     * @param row               chart row
     * @param groupingParameter grouping parameter
     * @return cell value
     */
    public static Pair<ApiTableChartData.Row, ApiTableChartData.Cell> getRowCellPair(final ApiTableChartData.Row row,
                                                                                     final ApiIdNameObject groupingParameter) {
        // Matches the cell key to the parameter id ignoring case and returns the first match, or
        // null if the row has no such cell.
        for (ApiTableChartData.Cell property : row.propertiesList) {
            if (property.getKey().equalsIgnoreCase(groupingParameter.getId())) {
                return Pair.of(row, property);
            }
        }
        return null;
    }

    /**
     * Returns formated string for grouping DateTimes with additional type  BY_YEAR, BY_MONTH, BY_DAY.
     *
     * @param rowProperty       rowProperty with date value
     * @param groupingParameter grouping parameter and additional type
     * @return date time in String
     */
    public static String getGroupingDateTime(final ApiTableChartData.Cell rowProperty, final ApiIdNameObject groupingParameter) {
        final DateTimeFormatter formatter;
        // valueOf throws if the parameter name is null or not a GroupingAdditionalType constant.
        final String pattern = switch (GroupingAdditionalType.valueOf(groupingParameter.getName())) {
            case BY_YEAR -> "yyyy";
            case BY_MONTH -> "yyyy-MM";
            case BY_DAY -> "yyyy-MM-dd";
            default -> "yyyy-MM-dd'T'hh:mm:ss";
        };
        formatter = DateTimeFormatter.ofPattern(pattern);
        String result;
        try {
            // The value's text must be an ISO date-time with a time part; anything that fails to
            // parse, such as a date alone, is returned as its plain text.
            result = formatter.format(LocalDateTime.parse(rowProperty.getValue().toString(), DateTimeFormatter.ISO_DATE_TIME));
        } catch (DateTimeParseException e) {
            result = rowProperty.getValue().toString();
        }

        return result;
    }

    private Optional<Comparator<ApiTableChartData.Row>> getRowsComparator(final List<ApiTableProperties.Sort> sort) {
        // One comparator per sort key, chained so later keys only break ties left by earlier ones.
        return (!sort.isEmpty()) ? sort.stream().map(sortBy -> {
            String property = sortBy.property;
            SortOrder order = sortBy.order;
            return (Comparator<ApiTableChartData.Row>) (r1, r2) -> ApiTableChartData.Row.compare(r1, r2, property, order);
        }).filter(Objects::nonNull).reduce(Comparator::thenComparing) : Optional.empty();
    }

    private Optional<Comparator<GroupedTable>> getGroupsComparator(final List<ApiTableProperties.Sort> sort, LocalizedMessages localizedMessages) {
        // Chained the same way as the row comparators, one per sort key.
        return (!sort.isEmpty()) ? sort.stream().map(sortBy -> {
            String property = sortBy.property;
            SortOrder order = sortBy.order;
            return (Comparator<GroupedTable>) (r1, r2) -> GroupedTable.compare(r1, r2, property, order, localizedMessages);
        }).filter(Objects::nonNull).reduce(Comparator::thenComparing) : Optional.empty();
    }

    /**
     * Only groups whose grouping column id equals the sort property are ordered; for any other
     * property the result is 0, leaving the order to the next key.
     */
    public static int compare(GroupedTable a, GroupedTable b, String property, SortOrder order, LocalizedMessages localizedMessages) {
        final Pair<Object, String> aGroupingValue = a.getGroupingColumnValue();
        final Pair<Object, String> bGroupingValue = b.getGroupingColumnValue();
        if (aGroupingValue.getFirst().equals(property) && bGroupingValue.getFirst().equals(property)) {
            Object pa = aGroupingValue.getSecond();
            Object pb = bGroupingValue.getSecond();
            // When both values contain #, the parts after the last # are compared as integers, so
            // Run#2 sorts before Run#10, unlike text order. A value such as # alone splits into
            // nothing and skips this step.
            if (pa.toString().contains("#") && pb.toString().contains("#")) {
                List<String> splitPa = List.of(pa.toString().split("#"));
                List<String> splitPb = List.of(pb.toString().split("#"));
                if (!splitPa.isEmpty() && !splitPb.isEmpty()) {
                    final String iterA = splitPa.get(splitPa.size() - 1);
                    final String iterB = splitPb.get(splitPb.size() - 1);
                    try {
                        final int intIterA = Integer.parseInt(iterA);
                        final int intIterB = Integer.parseInt(iterB);
                        return (order.equals(SortOrder.DESC)) ? Integer.compare(intIterB, intIterA) : Integer.compare(intIterA, intIterB);
                    } catch (Exception e) {
                        log.warn("Warning while comparing {} and {} : {}", pa, pb, e.getMessage());
                    }
                }
            }

            // Text comparison uses the localized form of each value; descending order swaps the
            // operands.
            return (order.equals(SortOrder.DESC)) ? localize(pb.toString(), localizedMessages).compareTo(localize(pa.toString(), localizedMessages)) : localize(pa.toString(), localizedMessages).compareTo(localize(pb.toString(), localizedMessages));

        } else {
            return 0;
        }
    }

    private static String localize(String toLocalize, LocalizedMessages localizedMessages) {
        return localizedMessages.getMessage(toLocalize);
    }
}
