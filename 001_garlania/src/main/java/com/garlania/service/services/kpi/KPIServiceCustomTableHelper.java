package com.garlania.service.services.kpi;

import com.garlania.data.kpi.ICustomTableHelper;
import com.garlania.data.kpi.KpiMetricGetValueInput;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.CustomTableDataRowEntity;
import com.garlania.data.statistics.CustomTableDataRowEntityTimePeriod;
import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.service.business.util.StreamUtil;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.IAlxMessageSource;

import jakarta.persistence.EntityManager;
import jakarta.persistence.ParameterMode;
import jakarta.persistence.StoredProcedureQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * Helper for calculating KPI metrics from custom table data.
 */
@Component
@AllArgsConstructor
public class KPIServiceCustomTableHelper implements ICustomTableHelper {

    private final EntityManager entityManager;
    private final IAlxMessageSource messageSource;

    /**
     * Builds a CASE that picks each row's factor by productId. Products missing from the map, and
     * a null or empty map, get 1.0, which leaves the value unchanged.
     */
    private Expression<Double> getAdditionalProductConversionFactor(
        CriteriaBuilder cb,
        Root<?> root,
        @Nullable Map<Long, Double> productIdToAdditionalUnitConversionFactor
    ) {
        if (null == productIdToAdditionalUnitConversionFactor || productIdToAdditionalUnitConversionFactor.isEmpty()) {
            return cb.literal(1.0);
        }

        CriteriaBuilder.Case<Double> caseExpr = cb.selectCase();
        productIdToAdditionalUnitConversionFactor.forEach(
            (productId, factor) -> caseExpr.when(cb.equal(root.get("productId"), productId), factor)
        );
        return caseExpr.otherwise(1.0);
    }

    /**
     * Asks the "has_stale_products" stored procedure whether any of the given products
     * is stale for the given custom tables.
     */
    public boolean hasStaleProducts(
        Set<Long> productIds,
        List<Long> customTableIds
    ) {
        // The stored procedure takes the ids as arrays. Only an output of exactly TRUE counts as
        // stale, so a null output reads as not stale.
        var productIdsArray = productIds.toArray(new Long[0]);
        var customTableIdsArray = customTableIds.toArray(new Long[0]);
        StoredProcedureQuery query = entityManager.createStoredProcedureQuery("has_stale_products");
        query.registerStoredProcedureParameter( 1, Long[].class, ParameterMode.IN);
        query.registerStoredProcedureParameter( 2, Long[].class, ParameterMode.IN);
        query.registerStoredProcedureParameter(3, Boolean.class, ParameterMode.OUT);
        query.setParameter(1, productIdsArray);
        query.setParameter(2, customTableIdsArray);
        query.execute();
        Object result = query.getOutputParameterValue(3);
        return Boolean.TRUE.equals(result);
    }

    /**
     * Retrieves the sum of numeric values from a specified column across multiple custom table data rows.
     * The function adapts its calculation based on the type of metric being evaluated.
     *
     * @param columnPosition the position of the column whose values are to be summed.
     *                       This is a 1-based index.
     * @param input          the input object containing metadata and configuration for the metric calculation.
     *                       It includes information about the table name, iteration ID, and other relevant data.
     * @param selectConstraint optional condition on another column; rows not matching it contribute
     *                         the constraint's "otherwise" value instead of the column value.
     * @return the sum of the values in the specified column. If the unit is defined in the custom table,
     *         the values are multiplied by the product unit conversion factor.
     *         If the metric is product flow-related and involves comparison of values (compare value),
     *         an additional product unit conversion factor is included in the calculation.
     */
    @Override
    public Number getSum(
        @NotNull Integer columnPosition,
        @NotNull KpiMetricGetValueInput input,
        @Nullable Constraint selectConstraint
    ) {
        return getAggregated(input, (cb, root) -> {
            boolean isUnitDefinedInCustomTable = input.getType().isUnitDefinedInCustomTable();
            Expression<Number> valueExpression = getJsonElementAsNumeric(cb, root, columnPosition);

            if (isUnitDefinedInCustomTable) {
                // A row with no conversion factor is taken as factor 1.0 instead of turning the
                // product into null.
                valueExpression = cb.prod(
                    valueExpression,
                    cb.coalesce(root.get("productUnitConversionFactor"), 1.0)
                );
            }

            if (
                input.getType().isProductFlowMetric()
                && KpiMetricGetValueInput.CalculateType.COMPARE_VALUE == input.getCalculateType()
            ) {
                valueExpression = cb.prod(
                    valueExpression,
                    getAdditionalProductConversionFactor(
                        cb,
                        root,
                        input.getProductIdToAdditionalUnitConversionFactor()
                    )
                );
            }

            Expression<Number> selectExpression;
            if (null != selectConstraint) {
                // The switch expression must cover every operator constant, so adding one requires
                // a case here and in the native query builder.
                Predicate condition = switch (selectConstraint.getOperator()) {
                    case LESS -> cb.lt(
                        getJsonElementAsNumeric(cb, root, selectConstraint.getColumnIndex()),
                        selectConstraint.getValue()
                    );
                    case EQUAL -> cb.equal(
                        getJsonElementAsNumeric(cb, root, selectConstraint.getColumnIndex()),
                        selectConstraint.getValue()
                    );
                    case GREATER -> cb.gt(
                        getJsonElementAsNumeric(cb, root, selectConstraint.getColumnIndex()),
                        selectConstraint.getValue()
                    );
                };
                // Rows failing the condition add the otherwise value instead of their own, e.g.
                // otherwise 0 leaves them out of the sum.
                selectExpression = cb
                    .<Number>selectCase()
                    .when(condition, valueExpression)
                    .otherwise(cb.literal(selectConstraint.getOtherwise()));
            } else {
                selectExpression = valueExpression;
            }

            return cb.sum(selectExpression);
        });
    }

    /**
     * Retrieves the sum of numeric values from a specified column across multiple custom table data rows.
     * The function adapts its calculation based on the type of metric being evaluated.
     *
     * @param columnPosition the position of the column whose values are to be summed.
     *                       This is a 1-based index.
     * @param input          the input object containing metadata and configuration for the metric calculation.
     *                       It includes information about the table name, iteration ID, and other relevant data.
     * @return the sum of the values in the specified column. If the unit is defined in the custom table,
     *         the values are multiplied by the product unit conversion factor.
     *         If the metric is product flow-related and involves comparison of values (compare value),
     *         an additional product unit conversion factor is included in the calculation.
     */
    @Override
    public Number getSum(
        @NotNull Integer columnPosition,
        @NotNull KpiMetricGetValueInput input
    ) {
        return getSum(columnPosition, input, null);
    }

    /**
     * Retrieves the sum of combined numeric values computed from a specified operator applied across multiple columns.
     * Each column value is transformed into a numeric value, and the operator is applied iteratively
     * to combine these values. The resulting value is then summed.
     * Only multiplication ("*") is supported when more than one column is given.
     *
     * @param columnPositions a list of positions of columns whose values will be operated upon. Each position
     *                        is a 1-based index.
     * @param operator        the operator to be applied to combine the numeric values of the specified columns.
     * @param input           the input object containing metadata and configuration for the metric calculation.
     *                        It includes table name, iteration ID, and other relevant data.
     * @return the sum of the resulting combined values for all rows in the specified columns.
     */
    @Override
    public Number getSum(
        @NotNull List<Integer> columnPositions,
        @NotNull String operator,
        @NotNull KpiMetricGetValueInput input
    ) {
        // With a single column the operator is ignored. With several, only "*" is accepted.
        if (1 == columnPositions.size()) {
            return getSum(columnPositions.get(0), input);
        } else {
            ManagerException.throwConflictIf(!"*".equals(operator), "Only multiplication is supported.");
        }

        return getAggregated(input, (cb, root) -> {
            // Columns are multiplied pairwise: positions 2, 3, 5 give col2 * col3 * col5. The
            // conversion factor below is applied once to the product.
            Expression<Number> valueExpression = columnPositions.stream()
                .map(pos -> getJsonElementAsNumeric(cb, root, pos))
                .reduce(cb::prod)
                .orElseThrow(() -> new IllegalArgumentException("Column list is empty."));

            if (input.getType().isUnitDefinedInCustomTable()) {
                valueExpression = cb.prod(
                    valueExpression,
                    cb.coalesce(root.get("productUnitConversionFactor"), 1.0)
                );
            }

            if (
                input.getType().isProductFlowMetric()
                    && KpiMetricGetValueInput.CalculateType.COMPARE_VALUE == input.getCalculateType()
            ) {
                valueExpression = cb.prod(
                    valueExpression,
                    getAdditionalProductConversionFactor(
                        cb,
                        root,
                        input.getProductIdToAdditionalUnitConversionFactor()
                    )
                );
            }

            return cb.sum(valueExpression);
        });
    }

    /**
     * Retrieves a list of data arrays representing the sum of numeric values from a specified column,
     * grouped by the input's group-by columns and, when needed, by period dates.
     * If the input type is unit-defined in a custom table, the values are multiplied by the productUnitConversionFactor.
     *
     * @param columnPosition the position of the column whose values will be summed.
     *                       This is a 1-based index.
     * @param input          the KpiMetricGetValueInput object containing metadata and configuration for the metric calculation,
     *                       including type, filters and grouping settings.
     * @param selectConstraint optional condition on another column; rows not matching it contribute
     *                         the constraint's "otherwise" value instead of the column value.
     * @return a list of data arrays containing the grouping keys and the summed values.
     *         Each entry in the list represents an Object array with column values.
     */
    @Override
    public List<Object[]> getMultipleSum(
        @NotNull Integer columnPosition,
        @NotNull KpiMetricGetValueInput input,
        @Nullable Constraint selectConstraint
    ) {
        return getAggregated(columnPosition, "SUM", input, selectConstraint);
    }

    /**
     * Retrieves a list of data arrays representing the sum of numeric values from a specified column,
     * grouped by the input's group-by columns and, when needed, by period dates.
     * If the input type is unit-defined in a custom table, the values are multiplied by the productUnitConversionFactor.
     *
     * @param columnPosition the position of the column whose values will be summed.
     *                       This is a 1-based index.
     * @param input          the KpiMetricGetValueInput object containing metadata and configuration for the metric calculation,
     *                       including type, filters and grouping settings.
     * @return a list of data arrays containing the grouping keys and the summed values.
     *         Each entry in the list represents an Object array with column values.
     */
    @Override
    public List<Object[]> getMultipleSum(
        @NotNull Integer columnPosition,
        @NotNull KpiMetricGetValueInput input
    ) {
        return getAggregated(columnPosition, "SUM", input, null);
    }

    /**
     * Retrieves a list of summed values from the specified columns for custom table data rows,
     * grouped by the input's group-by columns and, when needed, by period dates. The operator
     * combines values from multiple columns before summing.
     *
     * @param columnPositions a list of column positions to include in the calculation, using a 1-based index.
     * @param operator        the operator to combine values of the specified columns (e.g., "*").
     * @param input           the KpiMetricGetValueInput object containing metadata and configuration for the calculation.
     * @return a list of data arrays containing the grouped keys and the aggregated numeric value.
     */
    @Override
    public List<Object[]> getMultipleSum(
        @NotNull List<Integer> columnPositions,
        @NotNull String operator,
        @NotNull KpiMetricGetValueInput input
    )
    {
        // One null constraint per column keeps selectConstraints the same length as the positions,
        // which the query builder indexes in step.
        return getAggregated(
            columnPositions,
            operator,
            "SUM",
            input,
            Collections.nCopies(columnPositions.size(), null)
        );
    }

    /**
     * Retrieves a list of averaged values from the specified column for custom table data rows,
     * grouped by the input's group-by columns and, when needed, by period dates.
     *
     * @param columnPosition   the position of the column to aggregate.
     *                         This is a 1-based index.
     * @param input            the KpiMetricGetValueInput object containing information about the calculation,
     *                         including the table name, filters and grouping settings.
     * @return a list of data arrays containing the grouped keys and the aggregated numeric value.
     */
    @Override
    public List<Object[]> getMultipleAvg(@NotNull Integer columnPosition, @NotNull KpiMetricGetValueInput input) {
        return getAggregated(columnPosition, "AVG", input, null);
    }

    /**
     * Retrieves a list of counts of the specified column for custom table data rows,
     * grouped by the input's group-by columns and, when needed, by period dates.
     *
     * @param columnPosition   the position of the column to aggregate.
     *                         This is a 1-based index.
     * @param input            the KpiMetricGetValueInput object containing information about the calculation,
     *                         including the table name, filters and grouping settings.
     * @return a list of data arrays containing the grouped keys and the aggregated numeric value.
     */
    @Override
    public List<Object[]> getMultipleCount(@NotNull Integer columnPosition, @NotNull KpiMetricGetValueInput input) {
        return getAggregated(columnPosition, "COUNT", input, null);
    }

    /**
     * Retrieves a list of distinct counts of the specified column for custom table data rows,
     * grouped by the input's group-by columns and, when needed, by period dates.
     *
     * @param columnPosition   the position of the column to aggregate.
     *                         This is a 1-based index.
     * @param input            the KpiMetricGetValueInput object containing information about the calculation,
     *                         including the table name, filters and grouping settings.
     * @return a list of data arrays containing the grouped keys and the aggregated numeric value.
     */
    @Override
    public List<Object[]> getMultipleCountDistinct(
        @NotNull Integer columnPosition,
        @NotNull KpiMetricGetValueInput input
    ) {
        return getAggregated(columnPosition, "COUNT_DISTINCT", input, null);
    }

    /**
     * Retrieves the value associated with a specific key within a custom table.
     * The method performs the following steps:
     * 1. Fetches data from the custom table with the given name.
     * 2. Translates the given key to its localized message using the message source.
     * 3. Searches for the localized key in the first column of the table.
     * 4. Converts the second column value associated with the key to a double, if possible.
     * 5. Returns the double value if found; otherwise, returns null.
     *
     * @param tableName the name of the custom table to fetch data from.
     *                  This parameter cannot be null.
     * @param key       the message key whose localized text is looked up in the first column.
     *                  This parameter cannot be null.
     * @param input     the input object containing metadata required to process the custom table data.
     *                  This parameter cannot be null.
     * @return the double value associated with the given key if present and parsable.
     *         Returns null if the key does not exist or if the value cannot be parsed as a double.
     */
    @Override
    public Number getKeyValueTableValue(
            @NotNull String tableName,
            @NotNull String key,
            @NotNull KpiMetricGetValueInput input
    )
    {
        // Only the first row whose first cell equals the localized key text and whose second cell
        // parses as a double is used. Rows that do not parse are skipped, and later matches are
        // tried.
        return input.getContainer().getCustomTableData(tableName)
                .stream()
                .flatMap(table -> table.getValues().stream())
                .filter(values -> Objects.equals(
                                values[0],
                                messageSource.getMessage(key, LocaleContextHolder.getLocale())
                        )
                )
                .map(values -> {
                    try {
                        // Any parse failure, including a null cell that becomes the text "null",
                        // yields null and is filtered out.
                        return Double.parseDouble(String.valueOf(values[1]));
                    } catch (Exception e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * Retrieves the average value of numeric data from a specified column across multiple custom table
     * data rows. Calculation adapts based on the type of metric being used.
     *
     * @param columnPosition the position of the column whose values will be averaged.
     *                       This is a 1-based index.
     * @param input          the KpiMetricGetValueInput object containing metadata and configuration
     *                       for the metric calculation, including type and iteration ID.
     * @return the average value of the operations applied on the specified column values.
     *         Returns raw averages or adapts based on product flow metrics or unit definitions.
     */
    @Override
    public Number getAvg(@NotNull Integer columnPosition, @NotNull KpiMetricGetValueInput input) {
        return getAggregated(input, (cb, root) -> {
            boolean isUnitDefinedInCustomTable = input.getType().isUnitDefinedInCustomTable();
            Expression<Number> valueExpression = getJsonElementAsNumeric(cb, root, columnPosition);

            if (isUnitDefinedInCustomTable) {
                valueExpression = cb.prod(
                        valueExpression,
                        cb.coalesce(root.get("productUnitConversionFactor"), 1.0)
                );
            }

            if (
                    input.getType().isProductFlowMetric()
                            && KpiMetricGetValueInput.CalculateType.COMPARE_VALUE == input.getCalculateType()
            ) {
                valueExpression = cb.prod(
                        valueExpression,
                        getAdditionalProductConversionFactor(
                                cb,
                                root,
                                input.getProductIdToAdditionalUnitConversionFactor()
                        )
                );
            }

            return cb.avg(valueExpression);
        });
    }

    /**
     * Retrieves the total count of entries in a specified column for custom table data rows.
     * The count operation is performed for the specified column and table name, optionally
     * filtered by an iteration ID, providing a numeric aggregate value.
     *
     * @param columnPosition   the position of the column whose entries will be counted.
     *                         This is a 1-based index.
     * @param input            the KpiMetricGetValueInput object containing information about the calculation,
     *                         including the table name and optional iteration ID.
     * @return the count of non-null entries in the specified column for the given input.
     */
    @Override
    public Number getCount(@NotNull Integer columnPosition, @NotNull KpiMetricGetValueInput input) {
        return getAggregated(input, (cb, root) -> {
            // Counts non-null text cells, without a numeric cast.
            return cb.count(getJsonElement(cb, root, columnPosition));
        });
    }

    /**
     * Calculates the number of distinct entries in a specified column for custom table data rows.
     * This function considers the table name and optional iteration ID from the provided input.
     *
     * @param columnPosition   the position of the column whose distinct entries will be counted.
     *                         This is a 1-based index.
     * @param input            the KpiMetricGetValueInput object containing details for the calculation,
     *                         such as table name and iteration ID.
     * @return the count of distinct entries in the specified column for the given input.
     */
    @Override
    public Number getCountDistinct(
        @NotNull Integer columnPosition,
        @NotNull KpiMetricGetValueInput input
    ) {
        return getAggregated(input, (cb, root) -> {
            // Distinct values are counted after the numeric cast, unlike getCount, which counts
            // raw text.
            return cb.countDistinct(getJsonElementAsNumeric(cb, root, columnPosition));
        });
    }

    /**
     * Retrieves aggregated data based on the specified input parameters and selection.
     * The iteration ID and filters from the input are applied to refine the query.
     *
     * @param input the input object containing configuration details for the aggregation
     *              such as table name, optional iteration ID and filters
     * @param getSelection a function that defines the selection criteria for the query, providing
     *                    the desired aggregation logic (e.g., sum, count, average)
     * @return the result of the aggregated query execution, or null if there are no custom tables
     *         or the product conversion data is missing or stale
     */
    private Number getAggregated(
            @NotNull KpiMetricGetValueInput input,
            @NotNull BiFunction<CriteriaBuilder, Root<CustomTableDataRowEntity>, Selection<? extends Number>> getSelection
    ) {
        List<Long> customTableIds = getCustomTableDataIds(input.getContainer(), input.getType().getTableName());
        int customTablesCount = customTableIds.size();
        // No custom tables for this name gives null rather than zero.
        if (0 == customTablesCount) {
            return null;
        }

        // Compare-value product flow metrics need the extra conversion factors. Without the map,
        // or when any of its products is stale for these tables, the result is null and no
        // aggregate query is run.
        if (
                input.getType().isProductFlowMetric()
                        && KpiMetricGetValueInput.CalculateType.COMPARE_VALUE == input.getCalculateType()
        ) {
            if (null == input.getProductIdToAdditionalUnitConversionFactor()) {
                return null;
            }

            Set<Long> productIds = input.getProductIdToAdditionalUnitConversionFactor().keySet();
            if (hasStaleProducts(productIds, customTableIds)) {
                return null;
            }
        }

        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Number> cq = cb.createQuery(Number.class);
        Root<CustomTableDataRowEntity> root = cq.from(CustomTableDataRowEntity.class);
        cq.select(getSelection.apply(cb, root));

        Predicate predicate;
        // A single table uses plain equality, and several tables use an OR of equalities.
        if (1 == customTablesCount) {
            predicate = cb.equal(root.get("table").get("id"), customTableIds.get(0));
        } else {
            predicate = cb.or(
                    customTableIds.stream()
                            .map(id -> cb.equal(root.get("table").get("id"), id))
                            .toArray(Predicate[]::new)
            );
        }

        Long iterationId = input.getIterationId();
        if (null != iterationId) {
            // Column 1 of each row holds the iteration number shifted by one, so iteration id 0
            // matches rows whose first column is 1, and id 4 matches rows holding 5.
            predicate = cb.and(
                predicate,
                cb.equal(getJsonElementAsNumeric(cb, root, 1), iterationId + 1L)
            );
        }

        Map<Integer, Set<String>> filters = input.getIndexedFilters();
        if (null != filters && !filters.isEmpty()) {
            for (Map.Entry<Integer, Set<String>> entry : filters.entrySet()) {
                int index = entry.getKey();
                Set<String> values = entry.getValue();
                List<Predicate> filterPredicates = new ArrayList<>();
                Expression<String> jsonElement = getJsonElement(cb, root, index);

                for (String value : values) {
                    // Same rule as the native filter: a leading or trailing % selects LIKE,
                    // otherwise equality.
                    if (!value.startsWith("%") && !value.endsWith("%")) {
                        filterPredicates.add(cb.equal(jsonElement, value));
                    } else {
                        filterPredicates.add(cb.like(jsonElement, value));
                    }
                }

                // One OR group per filtered column, AND-ed with the rest. With an empty value set,
                // the JPA disjunction of zero predicates is false, so no row matches.
                predicate = cb.and(predicate, cb.or(filterPredicates.toArray(new Predicate[0])));
            }
        }

        cq.where(predicate);
        // SQL SUM and AVG over zero matching rows give null, while COUNT gives 0.
        return entityManager.createQuery(cq).getSingleResult();
    }

    /**
     * Retrieves a list of string values from the specified column and tables
     * representing custom table data rows, leaving out prohibited values.
     *
     * @param customTableIds a list of IDs representing the target custom
     *                       tables from which values will be retrieved.
     * @param columnIndex    the index of the column in the data rows whose
     *                       values need to be fetched.
     * @param distinct       a flag indicating whether only unique values
     *                       should be returned. If true, duplicates are removed.
     * @param prohibitedValues values to leave out of the result.
     * @return a list of string values from the specified column and tables,
     *         or null if no custom table IDs are given.
     */
    @Override
    public List<String> getValues(
        @NotNull List<Long> customTableIds,
        @NotNull Integer columnIndex,
        boolean distinct,
        @Nullable Set<String> prohibitedValues
    ) {
        List<String> values = getValues(customTableIds, columnIndex, distinct);
        // A null list from an empty id list is passed through unchanged, and an empty prohibited
        // set keeps every value.
        if (null != values && null != prohibitedValues && prohibitedValues.size() > 0) {
            return values.stream()
                .filter(v -> !prohibitedValues.contains(v))
                .toList();
        } else {
            return values;
        }
    }

    /**
     * Retrieves a list of string values from the specified column and tables
     * representing custom table data rows. The values can be filtered based
     * on whether they are considered distinct.
     *
     * @param customTableIds a list of IDs representing the target custom
     *                       tables from which values will be retrieved.
     * @param columnIndex    the index of the column in the data rows whose
     *                       values need to be fetched.
     * @param distinct       a flag indicating whether only unique values
     *                       should be returned. If true, duplicates are removed.
     * @return a list of string values from the specified column and tables,
     *         or null if no custom table IDs are given.
     */
    @Override
    public List<String> getValues(
        @NotNull List<Long> customTableIds,
        @NotNull Integer columnIndex,
        boolean distinct
    ) {
        // No table ids gives null, not an empty list.
        int customTablesCount = customTableIds.size();
        if (0 == customTablesCount) {
            return null;
        }

        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<String> cq = cb.createQuery(String.class);
        Root<CustomTableDataRowEntity> root = cq.from(CustomTableDataRowEntity.class);
        cq.select(getJsonElement(cb, root, columnIndex));

        Predicate predicate;
        if (1 == customTablesCount) {
            predicate = cb.equal(root.get("table").get("id"), customTableIds.get(0));
        } else {
            predicate = cb.or(
                customTableIds.stream()
                    .map(id -> cb.equal(root.get("table").get("id"), id))
                    .toArray(Predicate[]::new)
            );
        }

        // With distinct set, duplicates across all the given tables collapse into one value.
        cq.distinct(distinct);
        cq.where(predicate);
        return entityManager.createQuery(cq).getResultList();
    }

    /**
     * Retrieves the aggregated values of the specified column for custom table data rows,
     * grouped by the input's group-by columns and, when needed, by period dates.
     *
     * @param aggColumnPosition   the position of the column to aggregate.
     *                            This is a 1-based index.
     * @param aggFunction         the aggregation function to apply (e.g., "SUM", "COUNT", etc.).
     * @param input               the KpiMetricGetValueInput object containing information about the calculation,
     *                            including the table name, filters and grouping settings.
     * @param selectConstraint    optional condition on another column; rows not matching it contribute
     *                            the constraint's "otherwise" value instead of the column value.
     * @return a list of data arrays containing the grouping keys and the aggregated value.
     */
    private List<Object[]> getAggregated(
        @NotNull Integer aggColumnPosition,
        @NotNull String aggFunction,
        @NotNull KpiMetricGetValueInput input,
        @Nullable Constraint selectConstraint
    ) {
        // singletonList accepts the null constraint, so the list still has one entry per column.
        return getAggregated(
            Collections.singletonList(aggColumnPosition),
            null,
            aggFunction,
            input,
            Collections.singletonList(selectConstraint)
        );
    }

    /**
     * Retrieves the SQL aggregate function to be used for the specified aggregation function.
     * If the provided aggregation function matches a special case (e.g., "COUNT_DISTINCT"),
     * a default SQL function (e.g., "COUNT") is returned. Otherwise, the input function
     * is returned as-is.
     *
     * @param aggFunction the name of the aggregation function to evaluate (e.g., "SUM", "COUNT_DISTINCT").
     *                    This parameter cannot be null.
     * @return the SQL aggregate function corresponding to the provided input. If the input
     *         function is "COUNT_DISTINCT", it returns "COUNT". Otherwise, it returns the
     *         input function unchanged.
     */
    private String getAggFunction(
        @NotNull String aggFunction
    ) {
        // COUNT_DISTINCT is not an SQL function. It is written as COUNT with a distinct argument
        // through the mask, e.g. COUNT(distinct x).
        if (StringUtils.equals(COUNT_DISTINCT, aggFunction)) {
            return COUNT;
        }

        return aggFunction;
    }

    /**
     * Retrieves the string mask representing the structure of an aggregate function
     * for a specific aggregation function. The mask defines how the function should
     * be formatted in an SQL query, where `%s` placeholders correspond to the aggregate
     * function name and its argument.
     *
     * @param aggFunction the name of the aggregate function for which the mask is needed.
     *                    Examples include "SUM", "COUNT", or "COUNT_DISTINCT".
     * @return a string representing the structure of the aggregate function.
     *         For standard functions like "SUM", the mask is `%s(%s)`, which translates to
     *         a function call with one parameter. For "COUNT_DISTINCT", the mask is
     *         `%s(distinct %s)`, reflecting the use of the DISTINCT keyword inside the function.
     */
    private String getAggFunctionMask(
        @NotNull String aggFunction
    ) {
        // The first %s takes the function name and the second takes the combined column
        // expression.
        if (StringUtils.equals(COUNT_DISTINCT, aggFunction)) {
            return "%s(distinct %s)";
        }

        return "%s(%s)";
    }

    /**
     * Dynamically constructs an SQL query to perform aggregation operations on multiple columns
     * and tables based on the provided configuration. The results are returned as a list of data arrays.
     *
     * @param aggColumnPositions A list of column positions to be used in the aggregation.
     * @param operator           The operator (e.g., "+", "-", "*") to combine values of multiple columns.
     *                           Can be null if a single column is specified.
     * @param aggFunction        The aggregation function to apply (e.g., "SUM", "COUNT", "COUNT_DISTINCT").
     * @param input              The KpiMetricGetValueInput object containing calculation metadata,
     *                           filters, grouping criteria, and more.
     * @param selectConstraints  Optional constraints, one per column position.
     * @return A list of Object arrays representing the aggregated values and their associated grouping keys,
     *         or null if there are no custom tables.
     */
    private List<Object[]> getAggregated(
        @NotNull List<Integer> aggColumnPositions,
        @Nullable String operator,
        @NotNull String aggFunction,
        @NotNull KpiMetricGetValueInput input,
        @NotNull List<Constraint> selectConstraints
    )
    {
        // More than one column needs an operator to join the terms, and this is checked before any
        // query work.
        ManagerException.throwConflictIf(
            aggColumnPositions.size() > 1 && null == operator,
            "Operator could not be null if more than one columns position passed."
        );

        List<Long> customTableIds = getCustomTableDataIds(input.getContainer(), input.getType().getTableName());
        int customTablesCount = customTableIds.size();
        if (0 == customTablesCount) {
            return null;
        }

        // The entity names from the metamodel are used directly as table names in native SQL, so
        // they must equal the physical table names.
        String entityTableName = entityManager
            .getMetamodel()
            .entity(CustomTableDataRowEntity.class)
            .getName();
        String timePeriodTableName = entityManager
            .getMetamodel()
            .entity(CustomTableDataRowEntityTimePeriod.class)
            .getName();

        StringBuilder queryBuilder = new StringBuilder();
        String entityAlias = "e";
        String timePeriodAlias = "p";
        String endDate = "enddate";
        String startDate = "startdate";

        List<Integer> groupByColumnsIndexes = input.getIndexedGroupBy();
        // Positions are 1-based and the JSON array is 0-based, so group-by position 3 reads key
        // '2'.
        List<String> keysList = Optional.ofNullable(groupByColumnsIndexes)
            .map(indexes -> indexes.stream()
                .map(index -> String.format(
                    "jsonb_extract_path_text(data, 'data', '%d')",
                    index - 1
                ))
                .toList())
            .orElse(Collections.emptyList());

        List<String> groupByList = new ArrayList<>(keysList);
        List<String> selectList = new ArrayList<>(keysList);

        boolean forGraph = input.isForGraph();
        boolean unitInCustomTableCase = input.getType().isUnitDefinedInCustomTable();
        String startDateWithAlias = String.format("%s.%s", timePeriodAlias, startDate);
        String endDateWithAlias = String.format("%s.%s", timePeriodAlias, endDate);
        // getGroupBy must not be null here, while getIndexedGroupBy may be null and then yields no
        // key columns.
        boolean periodCase = input.getGroupBy().contains(StatisticsKeys.PERIOD);
        boolean accumulateWithPeriodCase = input.isAccumulative() && periodCase;
        // Period dates go into GROUP BY for graphs and for accumulative period grouping, but into
        // SELECT only for graphs. A row is therefore laid out as keys, then [start, end] when
        // forGraph, then the aggregate last.
        if (forGraph || accumulateWithPeriodCase) {
            groupByList.add(startDateWithAlias);
            groupByList.add(endDateWithAlias);
        }

        if (forGraph) {
            selectList.add(startDateWithAlias);
            selectList.add(endDateWithAlias);
        }

        Map<Integer, Set<String>> filters = input.getIndexedFilters();
        queryBuilder
            .append("SELECT ")
            .append(StreamUtil.concatStreams(
                selectList.stream(),
                Stream.of(
                    String.format(
                        getAggFunctionMask(aggFunction),
                        getAggFunction(aggFunction),
                        IntStream.range(0, aggColumnPositions.size())
                            .mapToObj(i -> {
                                Integer aggColumnPosition = aggColumnPositions.get(i);
                                Constraint selectConstraint = selectConstraints.get(i);
                                // A single column term carries the conversion factor, or 1.0 when
                                // the unit is not defined in the custom table. With several columns
                                // the factor is applied once to the combined terms: (a * b) * f.
                                String select = String.format(
                                    "cast_value_to_numeric(jsonb_extract_path_text(%s.data, 'data', '%d')) * %s",
                                    entityAlias,
                                    aggColumnPosition - 1,
                                    1 == aggColumnPositions.size() && unitInCustomTableCase
                                        ? String.format(
                                            "coalesce(%s.productunitconversionfactor, 1.0)",
                                            entityAlias
                                        )
                                        : "1.0"
                                );
                                if (null != selectConstraint) {
                                    // Rows failing the comparison contribute the otherwise value
                                    // instead of the column term. %f writes six decimals, so a
                                    // limit of 2.5 becomes 2.500000 in the SQL.
                                    String constraint = String.format(
                                        "case when cast_value_to_numeric(jsonb_extract_path_text(%s.data, 'data', '%d')) %s %f then %s else %f end",
                                        entityAlias,
                                        selectConstraint.getColumnIndex() - 1,
                                        switch (selectConstraint.getOperator()) {
                                            case LESS -> "<";
                                            case EQUAL -> "=";
                                            case GREATER -> ">";
                                        },
                                        selectConstraint.getValue().doubleValue(),
                                        select,
                                        selectConstraint.getOtherwise().doubleValue()
                                    );
                                    return constraint;
                                } else {
                                    return select;
                                }
                            })
                            .collect(Collectors.joining(
                                Optional.ofNullable(operator).orElse(""),
                                "(",
                                ") * " + (1 < aggColumnPositions.size() && unitInCustomTableCase
                                    ? String.format("coalesce(%s.productunitconversionfactor, 1.0)", entityAlias)
                                    : "1.0")
                            ))
                        )
                    )
                )
                .collect(Collectors.joining(", "))
            )
            .append(" FROM ")
            .append(getFromClause(entityTableName, entityAlias, timePeriodTableName, timePeriodAlias))
            .append(" WHERE ")
            .append(getWhereClause(entityAlias, customTableIds, filters));

        // Without graph, accumulation or period grouping only the latest period is taken
        if (!forGraph && !input.isAccumulative() && !periodCase) {
            // The subquery uses its own aliases, so it is not tied to the outer row. It takes a
            // single maximum end date over all the given tables and filters, not one per group.
            String entityAlias2 = "e2";
            String timePeriodAlias2 = "t2";

            queryBuilder.append(" AND ")
                .append(timePeriodAlias)
                .append(".")
                .append(endDate)
                .append(" = ")
                .append("(")
                .append("SELECT MAX(")
                .append(timePeriodAlias2)
                .append(".")
                .append(endDate)
                .append(")")
                .append(" FROM ")
                .append(getFromClause(entityTableName, entityAlias2, timePeriodTableName, timePeriodAlias2))
                .append(" WHERE ")
                .append(getWhereClause(entityAlias2, customTableIds, filters))
                .append(")");
        }

        // ORDER BY is only added together with GROUP BY. Keys come first, then dates, so each
        // group's periods arrive in start-date order for the running total.
        if (groupByList.size() > 0) {
            queryBuilder.append(" GROUP BY ").append(String.join(", ", groupByList));
            List<String> orderByList = new ArrayList<>();
            orderByList.addAll(keysList);
            if (forGraph || accumulateWithPeriodCase) {
                orderByList.add(startDateWithAlias);
                orderByList.add(endDateWithAlias);
            }

            queryBuilder.append(" ORDER BY ").append(String.join(", ", orderByList));
        }

        List<Object[]> result = new ArrayList<>();
        // A query with several select columns returns Object[] rows, and a bare aggregate returns
        // a scalar, which is wrapped into a one-element array. A null scalar, such as SUM over no
        // rows, is dropped, so the list is empty rather than holding a null.
        List genericResult = entityManager.createNativeQuery(queryBuilder.toString()).getResultList();
        for (Object o : genericResult) {
            if (o instanceof Object[]) {
                result.add((Object[]) o);
            } else if (null != o) {
                result.add(new Object[]{o});
            }
        }

        // Running total of the aggregated value over periods, per group without the period key
        if (accumulateWithPeriodCase) {
            // The period key is dropped by its position in getGroupBy, so the group-by columns at
            // the front of each row must follow the same order as getGroupBy.
            int periodGroupIndex = input.getGroupBy().indexOf(StatisticsKeys.PERIOD);
            HashMap<List<Object>, Double> valuesMap = new HashMap<>();
            for (Object[] row : result) {
                // The key is the group-by columns without the period, leaving out the trailing
                // start and end dates (graph case) and the aggregate in the last column. For keys
                // [region, period] with forGraph, a row [north, Q1, start, end, 10] gives the key
                // [north].
                List<Object> key = IntStream.range(0, row.length - 1 - (forGraph ? 2 : 0))
                    .filter(i -> i != periodGroupIndex)
                    .mapToObj(i -> row[i]).toList();
                // The aggregate may come back as any numeric type and is read as a double. Totals follow
                // the row order of the ORDER BY: periods Q1 = 10 and Q2 = 5 in the same group
                // become 10 and 15.
                double value = ((Number) row[row.length - 1]).doubleValue() + valuesMap.getOrDefault(key, 0.0);
                row[row.length - 1] = value;
                valuesMap.put(key, value);
            }
        }

        return result;
    }

    private String getFromClause(
        @NotNull String entityTableName,
        @NotNull String entityAlias,
        @NotNull String timePeriodTableName,
        @NotNull String timePeriodAlias
    ) {
        // The inner join drops rows that have no time period.
        StringBuilder fromBuilder = new StringBuilder()
                .append(entityTableName)
                .append(" AS ")
                .append(entityAlias)
                .append(" JOIN ")
                .append(timePeriodTableName)
                .append(" AS ")
                .append(timePeriodAlias)
                .append(" ON ")
                .append(timePeriodAlias)
                .append(".")
                .append("id")
                .append(" = ")
                .append(entityAlias)
                .append(".")
                .append("timeperiod_id");

    return fromBuilder.toString();
    }

    private String getWhereClause(
        @NotNull String alias,
        @NotNull List<Long> customTableIds,
        @Nullable Map<Integer, Set<String>> filters
    ) {
        ArrayList<String> whereClauses = new ArrayList<>();
        // Ids are written inline into the IN list. Callers return early on an empty id list, so
        // the list here is never empty.
        whereClauses.add(String.format(
                "%s.table_id IN (%s)",
                alias,
                customTableIds.stream()
                        .map(String::valueOf)
                        .collect(Collectors.joining(", "))
        ));

        if (filters != null && !filters.isEmpty()) {
            for (Map.Entry<Integer, Set<String>> entry : filters.entrySet()) {
                Integer index = entry.getKey();
                ArrayList<String> conditions = new ArrayList<>();

                for (String value : entry.getValue()) {
                    // Single quotes are doubled so the value stays inside the SQL literal, e.g.
                    // O'Neil becomes 'O''Neil'.
                    String escapedValue = value.replace("'", "''");

                    // A value starting or ending with % becomes a LIKE pattern ("abc%" matches by
                    // prefix). Any other value is compared exactly, including one with % only in
                    // the middle.
                    if (!value.startsWith("%") && !value.endsWith("%")) {
                        conditions.add(String.format(
                                "jsonb_extract_path_text(%s.data, 'data', '%d') = '%s'",
                                alias,
                                index - 1,
                                escapedValue
                        ));
                    } else {
                        conditions.add(String.format(
                                "jsonb_extract_path_text(%s.data, 'data', '%d') LIKE '%s'",
                                alias,
                                index - 1,
                                escapedValue
                        ));
                    }
                }

                // Values for one column are OR-ed together, and the groups for different columns
                // are AND-ed. An empty value set matches no row, as in the criteria path.
                whereClauses.add(conditions.isEmpty() ? "FALSE" : "(" + String.join(" OR ", conditions) + ")");
            }
        }

        return String.join(" AND ", whereClauses);
    }

    private Expression<String> getJsonElement(CriteriaBuilder cb, Root<?> root, int position) {
        // Positions are 1-based: position 1 reads JSON key '0' of the "data" array, returned as
        // text.
        return cb.function(
            "jsonb_extract_path_text",
            String.class,
            root.get("data"),
            cb.literal("data"),
            cb.literal(String.valueOf(position - 1))
        );
    }

    private Expression<Number> getJsonElementAsNumeric(CriteriaBuilder cb, Root<?> root, int position) {
        // The text is converted by cast_value_to_numeric in the database and then typed as Number,
        // so it can be used in prod, sum and comparisons.
        return cb.function(
            "cast_value_to_numeric",
            String.class,
            getJsonElement(cb, root, position)
        ).as(Number.class);
    }

    private static List<Long> getCustomTableDataIds(
        @NotNull IContainer container,
        @NotNull String tableName
    ) {
        List<CustomTableData> customTableDataList = container.getCustomTableData(tableName);
        // One id per custom table entry, in container order. Duplicates are not removed.
        return customTableDataList.stream().map(CustomTableData::getId).toList();
    }

    /**
     * Name used by the aggregate function and mask lookups. Callers pass the same literal strings.
     */
    private static final String COUNT = "COUNT";
    private static final String COUNT_DISTINCT = "COUNT_DISTINCT";
}
