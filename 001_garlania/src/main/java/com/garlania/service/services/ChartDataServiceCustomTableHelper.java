/*
 * Turns chart definitions into table rows in two ways. KPI statistics backed by custom tables are
 * expanded in memory into rows of key values, KPI name, values and unit. Stored custom-table rows
 * are read through JPA Criteria queries that filter, sort, group and page them in the database.
 * For stored rows, request properties are first matched against column metadata and become
 * position-based filter, order, grouping and aggregation parameters; a position is the column
 * index shifted down by one when a table-name column leads, so -1 means the owning table's name.
 * Row fetches are preceded by a count under the same predicates, totals come either from aggregate
 * queries or from rows already built, and a separate path builds a GroupedTable tree with one
 * level per grouping column.
 */
package com.garlania.service.services;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.kpi.KpiMetricGetValueInput;
import com.garlania.data.kpi.KpiMetricTypeCustomTableBased;
import com.garlania.data.project.table.SortOrder;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.CustomTableDataRowEntity;
import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.KpiStatistics;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.util.Pair;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.charts.ApiTableChartData;
import com.garlania.service.api.charts.grouping.AggregationType;
import com.garlania.service.api.charts.grouping.ApiIdValueObject;
import com.garlania.service.api.charts.grouping.GroupingAdditionalType;
import com.garlania.service.api.table.Aggregation;
import com.garlania.service.api.table.ApiTableProperties;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.statistics.StatisticsKeyComparator;
import com.garlania.service.business.util.CriteriaUtils;
import com.garlania.service.business.util.StreamUtil;
import com.garlania.service.domain.util.UserAwareFormatters;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.services.grouping.AGroupedTable;
import com.garlania.service.services.grouping.GroupedTable;
import com.garlania.service.services.kpi.KPIServiceCustomTableHelper;
import com.garlania.service.services.kpi.KPIServiceDummyDataHelper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Tuple;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring component whose Lombok-generated constructor takes all five collaborators; the Lombok
 * getters expose them.
 */
@Component
@AllArgsConstructor
@Getter
public class ChartDataServiceCustomTableHelper {

    /**
     * Attribute of the owning table that fills the leading table-name column; filters and sorts on
     * position -1 use it.
     */
    private static final String PROPERTY_NAME_OWNER_NAME = "ownerName";
    /**
     * Association from a row entity to its owning table; the table-id conditions and owner-name
     * paths both go through it.
     */
    private static final String PROPERTY_NAME_TABLE = "table";

    /**
     * Every Criteria query below is created and run through this manager.
     */
    private final EntityManager entityManager;
    private final KPIServiceCustomTableHelper kpiServiceCustomTableHelper;
    /**
     * Used instead of the custom-table helper when no run exists, so the statistics table can
     * still be filled.
     */
    private final KPIServiceDummyDataHelper kpiServiceDummyDataHelper;
    private final RunManager runManager;
    private final ExperimentManager experimentManager;

    /**
     * Builds the KPI statistics table in memory: column metadata and raw rows are built here, then
     * the shared helper filters, sorts and maps them; the Integer in the result comes from that
     * helper.
     */
    @NotNull
    public Pair<List<ApiTableChartData.Row>, Integer> buildStatsTable(ApiTablePropertiesRequest request,
            ChartData chartData,
            LocalizedMessages localizedMessages,
            IContainer container,
            IExperimentData rc,
            boolean dummyData) {

        // Column metadata comes from the chart and its localized labels, and the shared helper
        // matches request filters and sorts against it.
        List<TableHelper.ColumnMeta> columnMeta = ChartDataServiceTableHelper.buildStatsTableColumnMeta(chartData, localizedMessages);

        List<Object[]> rows = buildTableRows(chartData, container, rc, dummyData);

        // For this path, filtering and sorting happen on the built rows in memory, unlike the
        // custom-table path, which does them in the database.
        return ChartDataServiceTableHelper.filterSortAndMapRows(request, columnMeta, rows);
    }

    @NotNull
    public List<Object[]> buildTableRows(ChartData chartData, IContainer container, IExperimentData rc, boolean dummyData) {
        // Detail keys are sorted with StatisticsKeyComparator so the key columns come out in a
        // fixed order, then converted by name; with no detail keys the list is empty and every
        // value goes after the KPI name.
        List<StatisticsKeys> groupBy = Optional.ofNullable(chartData.getTransientDetailKeys()).map(l -> l.stream().sorted(StatisticsKeyComparator.INSTANCE).map(s -> StatisticsKeys.valueOf(s.getName())).toList()).orElse(Collections.emptyList());
        // The settings supply the unit text added to the end of each row.
        Settings settings = rc.getStatisticsSettings();
        // Only KPI statistics whose metric type is custom-table based produce rows; all other
        // statistics are dropped, and each kept statistic can produce many rows.
        return chartData.getStatistics().stream().filter(s -> s instanceof KpiStatistics kpiS && kpiS.getMetricType() instanceof KpiMetricTypeCustomTableBased).map(s  -> (KpiStatistics) s).flatMap(s -> {
            KpiMetricTypeCustomTableBased metricType = (KpiMetricTypeCustomTableBased) s.getMetricType();
            // dummyData switches the value source from the custom-table helper to the dummy
            // helper. Filters are keyed by statistics key, so two filters whose keys have the same
            // name make Collectors.toMap throw IllegalStateException.
            return metricType.getMultiValueFunction().apply(KpiMetricGetValueInput.builder().helper(dummyData ? kpiServiceDummyDataHelper : kpiServiceCustomTableHelper).rc(rc).container(container).type(metricType).groupBy(groupBy).initialFilters(metricType.getInitialFilters()).filters(chartData.getFilters().stream().map(f -> {
                return Map.entry(StatisticsKeys.valueOf(f.getKey().getName()), f.getValues());
            }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))).accumulative(metricType.isAccumulative(chartData.isAccumulative())).build()).stream().map(r -> {
                // output columns: iteration/replication keys, kpi name, remaining values, unit
                ArrayList<Object> preNameValues = new ArrayList<>();
                ArrayList<Object> postNameValues = new ArrayList<>();
                // With grouping, each row from the metric function holds one value per group-by
                // key, in groupBy order, followed by exactly one value; the assert checks this
                // when assertions are enabled. For example, groupBy [ITERATION, K] and r [3, "k1",
                // 12.5] become [3, name, "k1", 12.5, unit].
                int groupByCount = groupBy.size();
                if (groupByCount > 0) {
                    assert groupByCount == r.length - 1;
                    for (int i = 0; i < r.length; i++) {
                        if (i < groupByCount) {
                            StatisticsKeys key = groupBy.get(i);
                            // Iteration and replication values go before the KPI name; any other
                            // key value stays after it.
                            if (key.isOneOf(StatisticsKeys.ITERATION, StatisticsKeys.REPLICATION)) {
                                preNameValues.add(r[i]);
                            } else {
                                postNameValues.add(r[i]);
                            }
                        } else {
                            postNameValues.add(r[i]);
                        }
                    }
                } else {
                    // Without grouping, the whole row follows the KPI name.
                    postNameValues.addAll(List.of(r));
                }
                // A null unit becomes an empty string, so every row ends with a unit cell.
                return StreamUtil.concatStreams(preNameValues.stream(), Stream.of(s.getMetricType().getName()), postNameValues.stream(), Stream.of(Optional.ofNullable(s.getMetricType().getUnitAsString(settings)).orElse("")))
                        .toArray(Object[]::new);
            });
        }).collect(Collectors.toList());
    }

    /**
     * Picks the table source from the experiment type of the given rcId.
     */
    public Pair<List<ApiTableChartData.Row>, Integer> buildTable(
            ChartData chartData,
            ApiTablePropertiesRequest request,
            LocalizedMessages localizedMessages,
            IContainer container,
            long rcId
    ) {
        // Loads the experiment data once; its type picks the path, and the statistics path reads
        // its settings.
        IExperimentData rc = experimentManager.getRC(rcId);

        ExperimentType type = rc.getType();
        // These five experiment types use the KPI statistics table; dummy data is used when
        // RunManager reports no run for rcId.
        if (type.isOneOf(ExperimentType.GFA, ExperimentType.GFA_WITH_ROADS, ExperimentType.NETWORK_OPTIMIZATION, ExperimentType.LAST_MILE_OPTIMIZATION, ExperimentType.COST_TO_SERVE)) {
            return buildStatsTable(request, chartData, localizedMessages, container, rc, !runManager.hasRun(rcId));
        }
        // Every other experiment type goes to the general table helper.
        return ChartDataServiceTableHelper.buildTable(chartData, request, localizedMessages, container);
    }

    /**
     * Build the custom table.
     *
     * @param skip the number of rows to skip
     * @param take the number of rows to take
     */
    @Transactional(readOnly = true)
    @NotNull
    public Pair<List<ApiTableChartData.Row>, Integer> buildCustomTablePartial(int skip, int take, ChartData chartData, ApiTablePropertiesRequest request, LocalizedMessages localizedMessages) {
        // Column metadata is built first because it supplies the ids that the request's filters,
        // sorts and groups are matched against.
        List<TableHelper.ColumnMeta> columnMeta = ChartDataServiceTableHelper.buildCustomTableColumnMeta(chartData, localizedMessages);

        Pair<List<Object[]>, Long> rows = buildCustomTableRows(columnMeta, chartData.getCustomTableData(), request, skip, take);
        // With no columns, the result is empty with total 0 even though the query has already run.
        // Otherwise each raw row is mapped against the column metadata, and the long total is
        // narrowed to int.
        return columnMeta.isEmpty()
                ? Pair.of(Collections.emptyList(), 0)
                : Pair.of(rows.getFirst().stream().map(row -> ChartDataServiceTableHelper.buildRow(columnMeta, row)).toList(),
                (int) (long) rows.getSecond());
    }

    /**
     * Build the custom table. The method fetches all table data from DB
     * and builds the rows without limiting number of rows.
     */
    @Transactional(readOnly = true)
    @NotNull
    public Pair<List<ApiTableChartData.Row>, Integer> buildCustomTableFull(ChartData chartData, ApiTablePropertiesRequest request, LocalizedMessages localizedMessages) {
        // Same column metadata as the partial variant, so positions resolve the same way.
        List<TableHelper.ColumnMeta> columnMeta = ChartDataServiceTableHelper.buildCustomTableColumnMeta(chartData, localizedMessages);

        Pair<List<Object[]>, Long> rows = buildCustomTableRowsFull(columnMeta, chartData.getCustomTableData(), request);
        // Same empty-column rule as the partial variant; the list holds every matching row, and
        // the total is the count query result.
        return columnMeta.isEmpty()
                ? Pair.of(Collections.emptyList(), 0)
                : Pair.of(rows.getFirst().stream().map(row -> ChartDataServiceTableHelper.buildRow(columnMeta, row)).collect(Collectors.toList()),
                (int) (long) rows.getSecond());
    }

    /**
     * Collects every requested table id and decides whether a leading table-name column exists;
     * one table with showName set is enough to add it to all rows.
     */
    private Pair<List<Object[]>, Long> buildCustomTableRows(List<TableHelper.ColumnMeta> columnMeta, List<CustomTableData> customTableData, ApiTablePropertiesRequest request, int skip, int take) {
        List<Long> customTableIdList = new ArrayList<>();
        boolean showTableName = false;
        for (CustomTableData ctd : customTableData) {
            customTableIdList.add(ctd.getId());
            if (ctd.isShowName()) {
                showTableName = true;
            }
        }

        // The flag is passed on so filter, order and grouping positions shift by one and skip the
        // name column.
        Pair<List<CustomTableDataRowEntity>, Long> dataRows = getCustomTableDataRows(showTableName, columnMeta, customTableIdList, request, skip, take);

        List<Object[]> result = new ArrayList<>();
        if (!showTableName) {
            for (CustomTableDataRowEntity dataRow : dataRows.getFirst()) {
                // Rows without data are skipped, so the returned list can be shorter than the
                // total from the count query.
                if (dataRow.getData() != null) {
                    List<Object> values = dataRow.getData().getData();
                    result.add(values.toArray());
                }
            }
        } else {
            for (CustomTableDataRowEntity dataRow : dataRows.getFirst()) {
                if (dataRow.getData() != null) {
                    // Rows of tables that hide their name still get an empty cell, so the data
                    // cells sit at the same index in every row.
                    String name = dataRow.getTable().isShowName() ? dataRow.getTable().getOwnerName() : "";
                    Object[] row = (dataRow.getData().getData().toArray());
                    // prepend name to the row data
                    Object[] newRow = new Object[row.length + 1];
                    // Copies the data one slot to the right to leave index 0 for the name; for
                    // example, data [a, b] becomes [name, a, b].
                    System.arraycopy(row, 0, newRow, 1, row.length);
                    newRow[0] = name;
                    result.add(newRow);
                }
            }
        }
        List<Object[]> allTablesRows = result;
        // The total is the filtered count, not the number of rows built.
        Long allTablesRowsSize = dataRows.getSecond();

        return Pair.of(allTablesRows, allTablesRowsSize);
    }

    /**
     * Same as buildCustomTableRows but without paging or grouping, so every matching row is
     * loaded.
     */
    private Pair<List<Object[]>, Long> buildCustomTableRowsFull(List<TableHelper.ColumnMeta> columnMeta, List<CustomTableData> customTableData, ApiTablePropertiesRequest request) {
        List<Long> customTableIdList = new ArrayList<>();
        boolean showTableName = false;
        for (CustomTableData ctd : customTableData) {
            customTableIdList.add(ctd.getId());
            if (ctd.isShowName()) {
                showTableName = true;
            }
        }

        // The same flag shifts positions here as in the paged variant.
        Pair<List<CustomTableDataRowEntity>, Long> dataRows = getCustomTableDataRowsFull(showTableName, columnMeta, customTableIdList, request);

        List<Object[]> result = new ArrayList<>();
        if (!showTableName) {
            for (CustomTableDataRowEntity dataRow : dataRows.getFirst()) {
                if (dataRow.getData() != null) {
                    List<Object> values = dataRow.getData().getData();
                    result.add(values.toArray());
                }
            }
        } else {
            for (CustomTableDataRowEntity dataRow : dataRows.getFirst()) {
                if (dataRow.getData() != null) {
                    String name = dataRow.getTable().isShowName() ? dataRow.getTable().getOwnerName() : "";
                    Object[] row = (dataRow.getData().getData().toArray());
                    // prepend name to the row data
                    Object[] newRow = new Object[row.length + 1];
                    System.arraycopy(row, 0, newRow, 1, row.length);
                    newRow[0] = name;
                    result.add(newRow);
                }
            }
        }
        List<Object[]> allTablesRows = result;
        Long allTablesRowsSize = dataRows.getSecond();

        return Pair.of(allTablesRows, allTablesRowsSize);
    }

    /**
     * Turns request properties into position-based parameters, counts the matching rows, and
     * queries data only when the count is positive; a zero count returns an empty list together
     * with that count.
     */
    private Pair<List<CustomTableDataRowEntity>, Long> getCustomTableDataRows(boolean containsTableName,
            List<TableHelper.ColumnMeta> columnMeta, List<Long> tableIdList, ApiTablePropertiesRequest request,
            int skip, int take) {
        Map<Integer, Pair<TableHelper.ColumnMeta, String>> filterMap = createFilterMap(containsTableName, columnMeta, request);
        List<CustomTableOrderParameter> orderParameters = createOrderMap(containsTableName, columnMeta, request);
        List<CustomTableGroupingParameter> groupingParameters = createGroupingParameters(containsTableName, columnMeta, request);

        Long rowsCount;
        List<CustomTableDataRowEntity> rows = new ArrayList<>();

        rowsCount = countRows(tableIdList, filterMap);
        if (rowsCount != null && rowsCount > 0) {
            // If the request asks for grouping, the tuple query that groups in the database is
            // used instead.
            if ((groupingParameters.isEmpty())) {
                rows = getRowsNotGrouped(tableIdList, filterMap, orderParameters, skip, take);
            } else {
                rows = getRowsGrouped(tableIdList, filterMap, orderParameters, skip, take, groupingParameters);
            }
        }
        return Pair.of(rows, rowsCount);
    }

    /**
     * Like getCustomTableDataRows without grouping parameters: any grouping in the request is
     * ignored and all matching rows come back unpaged.
     */
    private Pair<List<CustomTableDataRowEntity>, Long> getCustomTableDataRowsFull(boolean containsTableName,
            List<TableHelper.ColumnMeta> columnMeta, List<Long> tableIdList, ApiTablePropertiesRequest request) {
        Map<Integer, Pair<TableHelper.ColumnMeta, String>> filterMap = createFilterMap(containsTableName, columnMeta, request);
        List<CustomTableOrderParameter> orderParameters = createOrderMap(containsTableName, columnMeta, request);

        Long rowsCount;
        List<CustomTableDataRowEntity> rows = new ArrayList<>();

        rowsCount = countRows(tableIdList, filterMap);
        if (rowsCount != null && rowsCount > 0) {
            rows = getRowsFull(tableIdList, filterMap, orderParameters);
        }
        return Pair.of(rows, rowsCount);
    }


    /**
     * Maps each filtered column's shifted position to its metadata and the raw filter text.
     * Entries with empty values are skipped, and when several entries name the same column the
     * last one wins. Example: with columns [name, A, B] and a table-name column, a filter on B
     * gets key 1 and a filter on the name column gets key -1.
     */
    private static Map<Integer, Pair<TableHelper.ColumnMeta, String>> createFilterMap(boolean containsTableName, List<? extends TableHelper.ColumnMeta> columns, ApiTablePropertiesRequest request) {
        Map<Integer, Pair<TableHelper.ColumnMeta, String>> filterMap = new HashMap<>();
        // Without filter parameters the map stays empty and no value predicates are added.
        if (!request.containsFilterParameters()) {
            return filterMap;
        }
        for (int i = 0; i < columns.size(); i++) {
            for (ApiTableProperties.PropertyValue col : request.tableProperties.filter.propertiesList) {
                if (col.value.isEmpty()) {
                    continue;
                }
                TableHelper.ColumnMeta columnMeta = columns.get(i);
                if (col.key.equals(columnMeta.id)) {
                    filterMap.put(i - (containsTableName ? 1 : 0), Pair.of(columnMeta, col.value));
                }
            }
        }
        return filterMap;
    }

    /**
     * Builds grouping parameters in the order of the request's group list; that order sets the
     * nesting level in addRowToGroup and the GROUP BY order. The entry's name holds the date
     * granularity, later read with GroupingAdditionalType.valueOf; an empty name means plain value
     * grouping and is stored as null.
     */
    private static List<CustomTableGroupingParameter> createGroupingParameters(boolean containsTableName, List<? extends TableHelper.ColumnMeta> columns, ApiTablePropertiesRequest request) {
        List<CustomTableGroupingParameter> customTableGroupingParameterList = new ArrayList<>();
        if (request.containsGroupingParameters()) {
            for (ApiIdNameObject groupName : request.tableProperties.groupIdList) {
                // Entries without an id cannot match a column and are ignored.
                if (groupName.getId() == null || groupName.getId().isEmpty()) {
                    continue;
                }
                for (int i = 0; i < columns.size(); i++) {
                    TableHelper.ColumnMeta columnMeta = columns.get(i);
                    if (columnMeta.id.equals(groupName.getId())) {
                        String dateGroup = groupName.getName();
                        CustomTableGroupingParameter groupingParameter;
                        if (!StringUtilities.isEmpty(dateGroup)) {
                            groupingParameter = new CustomTableGroupingParameter(i - (containsTableName ? 1 : 0), columnMeta, dateGroup);
                        } else {
                            groupingParameter = new CustomTableGroupingParameter(i - (containsTableName ? 1 : 0), columnMeta, null);
                        }
                        customTableGroupingParameterList.add(groupingParameter);
                    }
                }
            }
        }
        return customTableGroupingParameterList;
    }

    /**
     * Turns the sort list into order parameters in request order, so the first entry is the
     * primary sort key; entries without a property are ignored, and a property that matches no
     * column adds nothing.
     */
    private static List<CustomTableOrderParameter> createOrderMap(boolean containsTableName, List<? extends TableHelper.ColumnMeta> columns, ApiTablePropertiesRequest request) {
        List<CustomTableOrderParameter> customTableOrderParameterList = new ArrayList<>();
        if (request.containsSortingParameters()) {
            for (ApiTableProperties.Sort sort : request.tableProperties.sortBy) {
                if (sort.property == null || sort.property.isEmpty()) {
                    continue;
                }
                for (int i = 0; i < columns.size(); i++) {
                    TableHelper.ColumnMeta columnMeta = columns.get(i);
                    if (sort.property.equals(columnMeta.id)) {
                        customTableOrderParameterList.add(new CustomTableOrderParameter(i - (containsTableName ? 1 : 0), columnMeta, sort.order));
                    }
                }
            }
        }
        return customTableOrderParameterList;
    }

    /**
     * Fetches one page: the same predicates as the count, the requested orders, then skip as the
     * first result and take as the maximum number of rows.
     */
    private List<CustomTableDataRowEntity> getRowsNotGrouped(List<Long> tableIdList, Map<Integer, Pair<TableHelper.ColumnMeta, String>> filterMap,
                                                             List<CustomTableOrderParameter> orderParameters, int skip, int take) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<CustomTableDataRowEntity> cq = cb.createQuery(CustomTableDataRowEntity.class);
        Root<CustomTableDataRowEntity> root = cq.from(CustomTableDataRowEntity.class);
        List<Predicate> predicates = createPredicates(tableIdList, filterMap, root, cb);
        cq.where(predicates.toArray(Predicate[]::new));
        // Passing true orders by id when no sort was requested, so consecutive pages keep a fixed
        // order.
        List<Order> orders = createOrders(orderParameters, root, cb, true);
        if (!orders.isEmpty()) {
            cq.orderBy(orders);
        }
        TypedQuery<CustomTableDataRowEntity> queryData = entityManager.createQuery(cq);
        queryData.setFirstResult(skip);
        queryData.setMaxResults(take);
        return queryData.getResultList();
    }

    /**
     * Unpaged variant of getRowsNotGrouped, with the same predicates and ordering.
     */
    private List<CustomTableDataRowEntity> getRowsFull(List<Long> tableIdList, Map<Integer, Pair<TableHelper.ColumnMeta, String>> filterMap, List<CustomTableOrderParameter> orderParameters) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<CustomTableDataRowEntity> cq = cb.createQuery(CustomTableDataRowEntity.class);
        Root<CustomTableDataRowEntity> root = cq.from(CustomTableDataRowEntity.class);
        List<Predicate> predicates = createPredicates(tableIdList, filterMap, root, cb);
        cq.where(predicates.toArray(Predicate[]::new));
        List<Order> orders = createOrders(orderParameters, root, cb, true);
        if (!orders.isEmpty()) {
            cq.orderBy(orders);
        }
        TypedQuery<CustomTableDataRowEntity> queryData = entityManager.createQuery(cq);
        return queryData.getResultList();
    }

    /**
     * Groups in the database and pages the grouped tuples; each tuple selects the entity and its
     * data.
     */
    private List<CustomTableDataRowEntity> getRowsGrouped(List<Long> tableIdList, Map<Integer, Pair<TableHelper.ColumnMeta, String>> filterMap,
                                                          List<CustomTableOrderParameter> orderParameters, int skip, int take, List<CustomTableGroupingParameter> groupingParameters) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Tuple> cq = cb.createTupleQuery();
        Root<CustomTableDataRowEntity> root = cq.from(CustomTableDataRowEntity.class);
        List<Predicate> predicates = createPredicates(tableIdList, filterMap, root, cb);
        cq.select(cb.tuple(root, root.get("data")));
        cq.where(predicates.toArray(Predicate[]::new));
        List<Expression<String>> expressions = createGroupingExpressions(groupingParameters, root, cb);
        // Grouped results are ordered and paged by the database after grouping.
        cq.groupBy(expressions.toArray(Expression[]::new));
        List<Order> orders = createOrders(orderParameters, root, cb, true);
        if (!orders.isEmpty()) {
            cq.orderBy(orders);
        }
        TypedQuery<Tuple> queryData = entityManager.createQuery(cq);
        queryData.setFirstResult(skip);
        queryData.setMaxResults(take);
        List<Tuple> resultList = queryData.getResultList();
        // Element 0 of each tuple is the row entity; the data element is dropped.
        return resultList.stream().map(t -> t.get(0, CustomTableDataRowEntity.class)).collect(Collectors.toList());
    }

    /**
     * Builds one GROUP BY expression per grouping parameter: the element path, or a formatted date
     * part when a granularity is set. The row id is added last, so every group key includes it and
     * each row forms its own group.
     */
    private static List<Expression<String>> createGroupingExpressions(List<CustomTableGroupingParameter> groupingParameters, Root<?> root, CriteriaBuilder cb) {
        List<Expression<String>> expressions = new ArrayList<>();
        for (CustomTableGroupingParameter groupingParam : groupingParameters) {
            if (StringUtilities.isEmpty(groupingParam.dateGroupingParameter)) {
                expressions.add(groupingExpression(root, cb, groupingParam.position));
            } else {
                // The stored granularity name must match a GroupingAdditionalType constant,
                // otherwise valueOf throws IllegalArgumentException.
                expressions.add(dateGroupingExpression(root, cb, groupingParam.position, GroupingAdditionalType.valueOf(groupingParam.dateGroupingParameter)));
            }
        }
        expressions.add(root.get("id"));
        return expressions;
    }

    /**
     * Counts rows under the same predicates the data queries use, so the total agrees with the
     * rows that can be paged.
     */
    private Long countRows(List<Long> tableIdList, Map<Integer, Pair<TableHelper.ColumnMeta, String>> filterMap) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<CustomTableDataRowEntity> root = cq.from(CustomTableDataRowEntity.class);
        List<Predicate> predicates = createPredicates(tableIdList, filterMap, root, cb);
        cq.select(cb.count(root));
        cq.where(predicates.toArray(Predicate[]::new));
        TypedQuery<Long> countQuery = entityManager.createQuery(cq);
        return countQuery.getSingleResult();
    }

    /**
     * Builds the WHERE conditions shared by counting, paging and totals. One table id gives an
     * equality, several give an OR of equalities, and an empty list adds no table condition, so
     * rows of every table match. Each filter value is lowercased before use.
     */
    private static List<Predicate> createPredicates(List<Long> ctdId, Map<Integer, Pair<TableHelper.ColumnMeta, String>> filterMap,
                                                    Root<?> root, CriteriaBuilder cb) {
        List<Predicate> predicates = new ArrayList<>();
        if (ctdId.size() == 1) {
            Long tableId = ctdId.get(0);
            predicates.add(cb.equal(root.get(PROPERTY_NAME_TABLE).get("id"), tableId));
        } else if (ctdId.size() > 1) {
            List<Predicate> orPredicatesList = new ArrayList<>(); // list with all OR predicates
            for (Long tableId : ctdId) {
                orPredicatesList.add(cb.equal(root.get(PROPERTY_NAME_TABLE).get("id"), tableId));
            }
            predicates.add(cb.or(orPredicatesList.toArray(Predicate[]::new))); // add to predicate list condition to collection only with OR logic predicates.

        }
        if (!filterMap.isEmpty()) {
            Set<Integer> keyset = filterMap.keySet();
            for (Integer key : keyset) {
                TableHelper.ColumnMeta type = filterMap.get(key).getFirst();
                String value = filterMap.get(key).getSecond().toLowerCase();
                // Key -1 is the table-name column, filtered as a case-insensitive contains on the
                // owning table's owner name.
                if (key == -1) {
                    predicates.add(createAdditionalParameterPredicateLike(cb, root, PROPERTY_NAME_OWNER_NAME, value));
                    continue;
                }
                // Shifted position p addresses JSON element p + 1 of the row data; for example,
                // key 0, the first data column, uses element 1.
                int position = key + 1;
                if (type instanceof TableHelper.NumberColumn || type instanceof TableHelper.BigIntegerColumn) {
                    // Numeric columns require the element to be numeric as well as to match; if
                    // the filter text produces no predicate, the column is not filtered.
                    Predicate predicate = CriteriaUtils.getNumericFilterPredicate(cb, root, position, value);
                    if (predicate != null) {
                        predicates.add(cb.equal(CriteriaUtils.checkIfElementIsNumeric(cb, root, position), true));
                        predicates.add(predicate);
                    }
                } else if (type instanceof TableHelper.DateColumn) {
                    // A date filter that produces no predicate is dropped the same way.
                    Predicate predicate = CriteriaUtils.getDateTimeFilterPredicate(cb, root, position, value);
                    if (null != predicate) {
                        predicates.add(predicate);
                    }
                } else {
                    // Any other column matches when the lowercased element contains the value; a %
                    // or _ in the value acts as a LIKE wildcard.
                    predicates.add(cb.like(getJsonElementToLowerCase(cb, root, position), "%" + value + "%"));
                }
            }
        }
        return predicates;
    }

    /**
     * Variant of createPredicates for group aggregation. Table, name, numeric and date conditions
     * are the same, but other columns must equal the lowercased value exactly, so a filter holding
     * a group's value selects only that group.
     */
    private static List<Predicate> createPredicatesAggregationGroup(List<Long> ctdId, Map<Integer, Pair<TableHelper.ColumnMeta, String>> filterMap,
                                                                    Root<?> root, CriteriaBuilder cb) {
        List<Predicate> predicates = new ArrayList<>();
        if (ctdId.size() == 1) {
            Long tableId = ctdId.get(0);
            predicates.add(cb.equal(root.get(PROPERTY_NAME_TABLE).get("id"), tableId));
        } else if (ctdId.size() > 1) {
            List<Predicate> orPredicatesList = new ArrayList<>(); // list with all OR predicates
            for (Long tableId : ctdId) {
                orPredicatesList.add(cb.equal(root.get(PROPERTY_NAME_TABLE).get("id"), tableId));
            }
            predicates.add(cb.or(orPredicatesList.toArray(Predicate[]::new))); // add to predicate list condition to collection only with OR logic predicates.

        }
        if (!filterMap.isEmpty()) {
            Set<Integer> keyset = filterMap.keySet();
            for (Integer key : keyset) {
                TableHelper.ColumnMeta type = filterMap.get(key).getFirst();
                String value = filterMap.get(key).getSecond().toLowerCase();
                if (key == -1) {
                    predicates.add(createAdditionalParameterPredicateLike(cb, root, PROPERTY_NAME_OWNER_NAME, value));
                    continue;
                }
                int position = key + 1;

                if (type instanceof TableHelper.NumberColumn || type instanceof TableHelper.BigIntegerColumn) {
                    Predicate predicate = CriteriaUtils.getNumericFilterPredicate(cb, root, position, value);
                    if (predicate != null) {
                        predicates.add(cb.equal(CriteriaUtils.checkIfElementIsNumeric(cb, root, position), true));
                        predicates.add(predicate);
                    }
                } else if (type instanceof TableHelper.DateColumn) {
                    Predicate predicate = CriteriaUtils.getDateTimeFilterPredicate(cb, root, position, value);
                    if (null != predicate) {
                        predicates.add(predicate);
                    }
                } else {
                    predicates.add(cb.equal(getJsonElementToLowerCase(cb, root, position), value));
                }
            }
        }
        return predicates;
    }

    /**
     * Case-insensitive contains on a table attribute; callers pass a value already lowercased.
     */
    private static Predicate createAdditionalParameterPredicateLike(CriteriaBuilder cb, Root<?> root, String parameterName, String value) {
        return cb.like(getAdditionalCellValueToLowerCase(cb, root, parameterName), "%" + value + "%");
    }

    /**
     * Turns order parameters into ORDER BY terms in list order. A negative position sorts by owner
     * name, and any other position sorts by JSON element position + 1. With no parameters and
     * defaultOrderById set, rows sort by ascending id; every caller here passes true.
     */
    private static List<Order> createOrders(List<CustomTableOrderParameter> orderMap, Root<?> root, CriteriaBuilder cb,
                                            boolean defaultOrderById) {
        List<Order> orders = new ArrayList<>();

        if (!orderMap.isEmpty()) {
            for (CustomTableOrderParameter order : orderMap) {
                TableHelper.ColumnMeta type = order.columnMeta;
                SortOrder sortOrder = order.sortOrder;
                if (order.position < 0) {
                    orders.add(createAdditionalParameterOrder(cb, root, sortOrder, PROPERTY_NAME_OWNER_NAME));
                    continue;
                }
                int position = order.position + 1;
                orders.add(createJsonParameterOrder(cb, root, position, sortOrder, type));
            }
        } else if (defaultOrderById) {
            orders.add(cb.asc(root.get("id")));
        }

        return orders;
    }

    /**
     * Sorts by a table attribute; any order other than DESC sorts ascending.
     */
    private static Order createAdditionalParameterOrder(CriteriaBuilder cb, Root<?> root, SortOrder sortOrder, String parameterName) {
        if (sortOrder.equals(SortOrder.DESC)) {
            return cb.desc(getAdditionalCellValue(root, parameterName));
        } else {
            return cb.asc(getAdditionalCellValue(root, parameterName));
        }
    }

    /**
     * Number and big-integer columns sort by a CASE expression that gives the numeric value only
     * where the element is numeric. With no ELSE branch it is null for other elements, and where
     * those nulls sort is up to the database. Other column types sort by the JSON element itself.
     */
    private static Order createJsonParameterOrder(CriteriaBuilder cb, Root<?> root, int position, SortOrder sortOrder, TableHelper.ColumnMeta type) {
        CriteriaBuilder.Case<Object> expressionCastNumericForOrdering = cb.selectCase()
                .when(cb.equal(CriteriaUtils.checkIfElementIsNumeric(cb, root, position), true), CriteriaUtils.getJsonElementAsNumeric(cb, root, position));

        if (sortOrder.equals(SortOrder.DESC)) {
            if ((type instanceof TableHelper.NumberColumn) || (type instanceof TableHelper.BigIntegerColumn)) {
                return cb.desc(expressionCastNumericForOrdering);
            }
            return cb.desc(CriteriaUtils.getJsonElement(cb, root, position));
        } else {
            if ((type instanceof TableHelper.NumberColumn) || (type instanceof TableHelper.BigIntegerColumn)) {
                return cb.asc(expressionCastNumericForOrdering);
            }
            return cb.asc(CriteriaUtils.getJsonElement(cb, root, position));
        }
    }

    private static Expression<String> getAdditionalCellValueToLowerCase(CriteriaBuilder cb, Root<?> root, String propertyName) {
        return CriteriaUtils.getToLower(cb, getAdditionalCellValue(root, propertyName));
    }

    /**
     * Path from the row to an attribute of its owning table, such as the owner name.
     */
    private static Expression<String> getAdditionalCellValue(Root<?> root, String propertyName) {
        return root.get(PROPERTY_NAME_TABLE).get(propertyName);
    }

    /**
     * Lowercases the element so text filters compare case-insensitively with the lowercased value.
     */
    private static Expression<String> getJsonElementToLowerCase(CriteriaBuilder cb, Root<?> root, int position) {
        return CriteriaUtils.getToLower(cb, CriteriaUtils.getJsonElement(cb, root, position));
    }

    /**
     * Passes the shifted position to extractPath unchanged, whereas callers of getJsonElement add
     * one.
     */
    private static Expression<String> groupingExpression(Root<?> root, CriteriaBuilder cb, int position) {
        return CriteriaUtils.extractPath(cb, root, position);
    }

    /**
     * Maps a granularity to a date-part expression over the element; any other constant groups by
     * the raw path.
     */
    private static Expression<String> dateGroupingExpression(Root<?> root, CriteriaBuilder cb, int position, GroupingAdditionalType type) {
        return switch (type) {
            case BY_YEAR -> getYearExpression(cb, CriteriaUtils.extractPath(cb, root, position));
            case BY_MONTH -> getMonthExpression(cb, CriteriaUtils.extractPath(cb, root, position));
            case BY_DAY -> getDayExpression(cb, CriteriaUtils.extractPath(cb, root, position));
            case BY_TIME -> getTimeExpression(cb, CriteriaUtils.extractPath(cb, root, position));
            default -> CriteriaUtils.extractPath(cb, root, position);
        };
    }

    private static Expression<String> getYearExpression(CriteriaBuilder cb, Expression<String> value) {
        return createDatePartExpression(cb, value, GroupingAdditionalType.BY_YEAR);
    }

    private static Expression<String> getMonthExpression(CriteriaBuilder cb, Expression<String> value) {
        return createDatePartExpression(cb, value, GroupingAdditionalType.BY_MONTH);
    }

    private static Expression<String> getDayExpression(CriteriaBuilder cb, Expression<String> value) {
        return createDatePartExpression(cb, value, GroupingAdditionalType.BY_DAY);
    }

    /**
     * Formats the element with TO_CHAR-style patterns, so values that share a year, month, day or
     * second give the same string; under YYYY-MM, for example, all values of one month fall into
     * one group. Any other type falls back to the timestamp conversion.
     */
    private static Expression<String> createDatePartExpression(CriteriaBuilder cb, Expression<String> value, GroupingAdditionalType type) {
        return switch (type) {
            case BY_YEAR -> CriteriaUtils.getToChar(cb, value, "YYYY");
            case BY_MONTH -> CriteriaUtils.getToChar(cb, value, "YYYY-MM");
            case BY_DAY -> CriteriaUtils.getToChar(cb, value, "YYYY-MM-DD");
            case BY_TIME -> CriteriaUtils.getToChar(cb, value, "YYYY-MM-DD HH24:MI:SS");
            default -> CriteriaUtils.getJsonElementAsTimestamp(cb, value);
        };
    }

    private static Expression<String> getTimeExpression(CriteriaBuilder cb, Expression<String> value) {
        return createDatePartExpression(cb, value, GroupingAdditionalType.BY_TIME);
    }

    /**
     * Runs one database aggregate per requested aggregation, each under the table's filters, and
     * pairs it with the aggregation's column key; with no aggregations requested, the list is
     * empty.
     */
    @Transactional(readOnly = true)
    @Nullable
    public List<ApiIdValueObject> getTotalFromCustomTableData(List<Long> customTableIdList, List<TableHelper.ColumnMeta> columnMeta,
                                                              boolean containsTableName, ApiTablePropertiesRequest request) {
        List<ApiIdValueObject> response = new ArrayList<>();

        List<CustomTableAggregationParameter> aggregationParameters = createAggregationParameters(containsTableName, columnMeta, request);
        Map<Integer, Pair<TableHelper.ColumnMeta, String>> filterMap = createFilterMap(containsTableName, columnMeta, request);
        for (CustomTableAggregationParameter aggregationParameter : aggregationParameters) {
            Number value = getRowsTotalFromCustomTableData(customTableIdList, filterMap, aggregationParameter);
            ApiIdValueObject apiIdValueObject = new ApiIdValueObject(aggregationParameter.name, value);
            response.add(apiIdValueObject);
        }

        return response;
    }

    /**
     * In-memory counterpart over rows already built: collects the cell at each aggregation's
     * position from every row and aggregates with AGroupedTable.aggregate; a result that is not a
     * Number is left out of the response.
     */
    @Transactional(readOnly = true)
    @Nullable
    public List<ApiIdValueObject> getTotalFromTableData(List<ApiTableChartData.Row> rows, List<TableHelper.ColumnMeta> columnMeta,
                                                        boolean containsTableName, ApiTablePropertiesRequest request) {
        List<ApiIdValueObject> response = new ArrayList<>();

        List<CustomTableAggregationParameter> aggregationParameters = createAggregationParameters(containsTableName, columnMeta, request);
        for (CustomTableAggregationParameter aggregationParameter : aggregationParameters) {
            List<Object> objects = new ArrayList<>();
            for (ApiTableChartData.Row row : rows) {
                // The shifted position indexes the row's cells directly.
                objects.add(row.propertiesList.get(aggregationParameter.position).getValue());
            }
            Object agg = AGroupedTable.aggregate(aggregationParameter.type, objects);
            if (agg instanceof Number number) {
                ApiIdValueObject apiIdValueObject = new ApiIdValueObject(aggregationParameter.name, number);
                response.add(apiIdValueObject);
            }
        }

        return response;
    }

    /**
     * Runs one aggregate query under createPredicates, so text filters here use contains matching.
     */
    private Number getRowsTotalFromCustomTableData(List<Long> tableIdList, Map<Integer, Pair<TableHelper.ColumnMeta, String>> filterMap,
                                                   CustomTableAggregationParameter aggregationParameter) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Number> cq = cb.createQuery(Number.class);
        Root<CustomTableDataRowEntity> root = cq.from(CustomTableDataRowEntity.class);
        List<Predicate> predicates = createPredicates(tableIdList, filterMap, root, cb);
        Selection<? extends Number> selection = createSelection(cb, root, aggregationParameter);
        cq.select(selection);
        cq.where(predicates.toArray(Predicate[]::new));
        TypedQuery<Number> total = entityManager.createQuery(cq);
        return total.getSingleResult();
    }



    /**
     * Builds the client-side group tree from rows already built. Positions are unshifted because
     * no table-name column is assumed, and each row is routed from the root down one level per
     * grouping parameter.
     */
    public GroupedTable createGroups(List<TableHelper.ColumnMeta> columnMeta, List<ApiTableChartData.Row> rows, ApiTablePropertiesRequest request) {
        List<CustomTableGroupingParameter> groupingParameters = createGroupingParameters(false, columnMeta, request);

        List<Pair<Integer, String>> positions = new ArrayList<>();
        for (CustomTableGroupingParameter param : groupingParameters) {
            positions.add(Pair.of(param.position, param.columnMeta.id));
        }

        // The root is a level-0 node with a fixed root id and no parent.
        GroupedTable root = new GroupedTable(0, Pair.of(new ApiIdNameObject("root", ""), "root"), null);
        for (ApiTableChartData.Row row : rows) {
            addRowToGroup(root, row, groupingParameters, 0);
        }

        return root;
    }



    /**
     * Places a row recursively: at each level, the cell under that level's grouping column chooses
     * the subgroup, and once every level is used the row is stored with its depth as groupLevel.
     * With two grouping parameters, for example, every row ends at level 2.
     */
    private void addRowToGroup(GroupedTable group, ApiTableChartData.Row row, List<CustomTableGroupingParameter> groupingParameters, int level) {
        if (level >= groupingParameters.size()) {
            row.groupLevel = level;
            group.addRow(row);
            return;
        }

        CustomTableGroupingParameter groupingParameter = groupingParameters.get(level);
        ApiTableChartData.Cell cell = row.propertiesList.get(groupingParameter.position);
        Object parameterValue = row.propertiesList.get(groupingParameter.position).getValue();
        // Doubles go through the user-aware formatter so group labels match the displayed numbers;
        // null becomes an empty label, and other values use toString.
        String val = (parameterValue instanceof Double doubleValue) ? UserAwareFormatters.format(doubleValue) : (parameterValue == null) ? "" : parameterValue.toString();
        String key = groupingParameter.columnMeta.id;
        String additional = groupingParameter.dateGroupingParameter;
        String value = val;
        // With a date granularity, the formatted date part replaces the label, unless formatting
        // gives an empty string, in which case the plain label stays.
        if (!StringUtilities.isEmpty(additional)) {
            String formattedDateTime = GroupedTable.getGroupingDateTime(cell, new ApiIdNameObject(key, additional));
            if (!StringUtilities.isEmpty(formattedDateTime)) {
                value = formattedDateTime;
            }
        }

        // Gets the child of this group for the column id, label and granularity, passing the next
        // level and this group as parent, then recurses into it.
        GroupedTable subGroup = group.getSubGroup(key, value, additional, level + 1, group);
        addRowToGroup(subGroup, row, groupingParameters, level + 1);
    }

    /**
     * Aggregates within one group: column metadata is rebuilt from the chart, and the request's
     * filters apply with exact text matching through createPredicatesAggregationGroup.
     */
    public List<ApiIdValueObject> getGroupAggregation(ApiTablePropertiesRequest request, boolean containsTableName, List<Long> customTableIdList, ChartData chartData, LocalizedMessages lm) {
        List<TableHelper.ColumnMeta> columnMeta = ChartDataServiceTableHelper.buildCustomTableColumnMeta(chartData, lm);
        List<CustomTableAggregationParameter> aggregationParameters = createAggregationParameters(containsTableName, columnMeta, request);
        Map<Integer, Pair<TableHelper.ColumnMeta, String>> filterMap = createFilterMap(containsTableName, columnMeta, request);
        List<ApiIdValueObject> response = new ArrayList<>();
        for (CustomTableAggregationParameter aggregationParameter : aggregationParameters) {
            Number value = getGroupAggregationFromCustomTableData(customTableIdList, filterMap, aggregationParameter);
            ApiIdValueObject apiIdValueObject = new ApiIdValueObject(aggregationParameter.name, value);
            response.add(apiIdValueObject);
        }
        return response;
    }

    /**
     * Same as getRowsTotalFromCustomTableData except for the exact-match predicates.
     */
    private Number getGroupAggregationFromCustomTableData(List<Long> tableIdList, Map<Integer, Pair<TableHelper.ColumnMeta, String>> filterMap,
                                                          CustomTableAggregationParameter aggregationParameter) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Number> cq = cb.createQuery(Number.class);
        Root<CustomTableDataRowEntity> root = cq.from(CustomTableDataRowEntity.class);
        List<Predicate> predicates = createPredicatesAggregationGroup(tableIdList, filterMap, root, cb);
        Selection<? extends Number> selection = createSelection(cb, root, aggregationParameter);
        cq.select(selection);
        cq.where(predicates.toArray(Predicate[]::new));
        TypedQuery<Number> total = entityManager.createQuery(cq);
        return total.getSingleResult();
    }

    /**
     * Matches each requested aggregation to a column by key, keeping the key as the result name
     * together with the aggregation type; entries without a key are skipped.
     */
    private static List<CustomTableAggregationParameter> createAggregationParameters(boolean containsTableName, List<? extends TableHelper.ColumnMeta> columns, ApiTablePropertiesRequest request) {
        List<CustomTableAggregationParameter> customTableAggregationParameters = new ArrayList<>();
        if (request.containsAggregationParameters()) {
            Aggregation aggregation = request.tableProperties.aggregation;
            for (Aggregation.AggregationValue property : aggregation.propertiesList) {
                if (property.key == null || property.key.isEmpty()) {
                    continue;
                }
                for (int i = 0; i < columns.size(); i++) {
                    TableHelper.ColumnMeta columnMeta = columns.get(i);
                    if (columnMeta.id.equals(property.key)) {
                        CustomTableAggregationParameter aggregationParameter = new CustomTableAggregationParameter(i - (containsTableName ? 1 : 0),
                                columnMeta, property.key, property.value);
                        customTableAggregationParameters.add(aggregationParameter);
                    }
                }
            }
        }
        return customTableAggregationParameters;
    }

    /**
     * Aggregates over getJsonElementAsNumericOrNull at position + 1, and SQL AVG, SUM, MIN and MAX
     * skip null values. Any other aggregation type counts the non-null raw JSON elements at that
     * position.
     */
    private Selection<? extends Number> createSelection(CriteriaBuilder cb, Root<?> root,
                                                        CustomTableAggregationParameter aggregationParameter) {
        int position = aggregationParameter.position;
        Expression<Number> expression = CriteriaUtils.getJsonElementAsNumericOrNull(cb, root, position + 1);
        return switch (aggregationParameter.type) {
            case MEAN -> cb.avg(expression);
            case SUM -> cb.sum(expression);
            case MIN -> cb.min(expression);
            case MAX -> cb.max(expression);
            default -> cb.count(CriteriaUtils.getJsonElement(cb, root, position + 1));
        };
    }

    /**
     * Sort request resolved to a shifted position; -1 selects the table-name column.
     */
    private record CustomTableOrderParameter(int position, TableHelper.ColumnMeta columnMeta, SortOrder sortOrder) {
    }

    /**
     * Grouping request; dateGroupingParameter is a GroupingAdditionalType name, or null for plain
     * grouping.
     */
    private record CustomTableGroupingParameter(int position, TableHelper.ColumnMeta columnMeta, String dateGroupingParameter) {
    }

    /**
     * Aggregation request; name is the column key reported with the result.
     */
    private record CustomTableAggregationParameter(int position, TableHelper.ColumnMeta columnMeta, String name, AggregationType type) {
    }

}
