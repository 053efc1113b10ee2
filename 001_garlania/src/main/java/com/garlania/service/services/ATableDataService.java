/*
 * Builds paged, grouped and checkable table data for the client from plain objects by reading
 * their column annotations through reflection. At startup processAnnotatedClasses scans for
 * TableInfo classes. It records each annotated field or method, with its optional icon, tooltip
 * and name supplier methods, in the info map that the metadata, name, value and data helpers read.
 * Subclasses implement the request endpoints. data stores each request under its TableKey before
 * delegating to dataImpl, and in-memory collapse replays that stored request to walk the full
 * group hierarchy. getData hands rows to TableHelper and GroupingTableService, then applies the
 * collapsed set and the skip/take window and attaches checked, excluded and cell option state.
 */
package com.garlania.service.services;

import com.garlania.data.statistics.template.grouping.GroupingAggregation;
import com.garlania.data.statistics.template.grouping.GroupingFilter;
import com.garlania.data.statistics.template.grouping.GroupingObject;
import com.garlania.data.statistics.template.grouping.GroupingSort;
import com.garlania.data.statistics.template.grouping.GroupingTemplate;
import com.garlania.data.util.Pair;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.api.ApiCheckUncheckResponse;
import com.garlania.service.api.charts.ApiChartMetadata;
import com.garlania.service.api.charts.ApiChartType;
import com.garlania.service.api.charts.ApiTableChartData;
import com.garlania.service.api.charts.grouping.ApiIdValueObject;
import com.garlania.service.api.charts.grouping.GroupedTableCache;
import com.garlania.service.api.table.ApiTableCollapseGroupRequest;
import com.garlania.service.api.table.ApiTablePreferencesResponse;
import com.garlania.service.api.table.ApiTableProperties;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.business.table_info.TableRequestData;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.meta.table.TableColumnInfo;
import com.garlania.service.meta.table.TableInfo;

import jakarta.annotation.PostConstruct;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Abstract Spring service base. Lombok builds a constructor taking the two final fields without
 * initialisers, messageSource and groupingTableService, while the maps below start empty.
 * Subclasses supply the endpoint methods and call the protected helpers with classes that the
 * startup scan registered.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public abstract class ATableDataService {

    /**
     * Column metadata per annotated class, in the order given by TableColumnInfo.order. It is
     * filled once in processAnnotatedClasses and only read afterwards. A class the scan did not
     * register has no entry, so helpers that call info.get(clazz).stream() throw
     * NullPointerException for it.
     */
    private final Map<Class<?>, List<TableColumnMetaData>> info = new HashMap<>();

    protected final IAlxMessageSource messageSource;

    private final GroupingTableService groupingTableService;

    /**
     * Ids of group (technical) rows the user collapsed, per object class and table id, used only
     * when the persistent cache is off. Sets are created on demand by collapse and read by
     * getData.
     */
    private final Map<Class<?>, Map<Long, Set<String>>> collapsedInMemoryRows = new ConcurrentHashMap<>();

    /**
     * The most recent data request per object class and table id, stored by data so that collapse
     * can replay it over the whole table. Only one request is kept per key; a later call
     * overwrites it.
     */
    private final Map<Class<?>, Map<Long, TableRequestData<ApiTablePropertiesRequest>>> requestDatas = new ConcurrentHashMap<>();

    /**
     * Returns the live set when one exists, so callers see and may change the stored state;
     * otherwise it returns an empty immutable set, which means nothing is collapsed.
     */
    protected Set<String> getCollapsedInMemoryRows(@NotNull Class<?> clazz, Long tableId) {
        return collapsedInMemoryRows.getOrDefault(clazz, Collections.emptyMap()).getOrDefault(tableId, Collections.emptySet());
    }

    //method to request additional data in table settings
    public abstract ApiTablePreferencesResponse preferences(TableRequestData<Void> requestData, String requestedUsername);

    //`metaInformation` sends table columns description and data types in order to client could cast, process and show (edit) data
    public abstract ApiChartMetadata metaInformation(TableRequestData<Void> requestData, String requestedUsername);

    /**
     * Must return the class and table id that identify this request's table; collapse later looks
     * up the stored request with the class and table id it is given, so both must use the same
     * pair.
     */
    public abstract TableKey tableKey(TableRequestData<ApiTablePropertiesRequest> requestData);

    @Transactional
    public ApiTableChartData data(TableRequestData<ApiTablePropertiesRequest> requestData, String requestedUsername) {
        TableKey key = tableKey(requestData);
        // The request is stored before dataImpl runs, so it is kept even if dataImpl throws;
        // computeIfAbsent creates the per-class map on first use.
        requestDatas.computeIfAbsent(key.type(), k -> new ConcurrentHashMap<>()).put(key.id(), requestData);
        return dataImpl(requestData, requestedUsername);
    }

    /**
     * Called by data with the user's name, and by collapse with a null name and an unpaged copy of
     * the stored request.
     */
    public abstract ApiTableChartData dataImpl(TableRequestData<ApiTablePropertiesRequest> requestData, String requestedUsername);

    public abstract List<ApiIdValueObject> total(TableRequestData<ApiTablePropertiesRequest> requestData, String requestedUsername);

    public abstract void setGroupMode(TableRequestData<Void> requestData, String requestedUsername);

    public abstract void collapseGroup(TableRequestData<ApiTableCollapseGroupRequest> requestData, String requestedUsername);

    /**
     * `check` selects data by passed ids
     */
    public abstract ApiCheckUncheckResponse check(TableRequestData<ApiTablePropertiesRequest> requestData, String requestedUsername);

    /**
     * `uncheck` deselects data by passed ids
     */
    public abstract ApiCheckUncheckResponse uncheck(TableRequestData<ApiTablePropertiesRequest> requestData, String requestedUsername);

    /**
     * `check_all` checks all data visible in the browser and respects the active filter
     */
    public abstract ApiCheckUncheckResponse checkAll(TableRequestData<ApiTablePropertiesRequest> requestData, String requestedUsername);

    /**
     * `uncheck_all` unchecks all data visible in the browser and respects the active filter
     */
    public abstract ApiCheckUncheckResponse uncheckAll(TableRequestData<ApiTablePropertiesRequest> requestData, String requestedUsername);


    /**
     * One annotated column: the annotation, an id derived from the column name, exactly one of
     * field or method as the value source, and the resolved supplier methods. Each supplier is
     * null when the annotation names none or it could not be found.
     */
    record TableColumnMetaData(TableColumnInfo info, String id, Field field, Method method,
                               Method suffixIconSupplier, Method tooltipSupplier, Method nameFunction) {
        /**
         * Reads the column value from the field first, then from the method, and returns null if
         * neither is set.
         */
        public Object invoke(Object object) {
            if (null != field) {
                return ReflectionUtil.getFieldValue(field, object);
            } else if (null != method) {
                return ReflectionUtil.invokeMethod(method, object);
            }
            return null;
        }
    }

    /**
     * Key for stored requests; type selects the outer map and id the inner one.
     */
    record TableKey(Class<?> type, Long id) {
    }

    /**
     * Request types for in-memory collapse. EXPAND_GROUP is handled without replaying data; the
     * others need the full row list.
     */
    private static final String COLLAPSE_GROUP = "COLLAPSE_GROUP";
    private static final String EXPAND_GROUP = "EXPAND_GROUP";

    private static final String COLLAPSE_ALL_GROUPS = "COLLAPSE_ALL_GROUPS";
    private static final String EXPAND_ALL_GROUPS = "EXPAND_ALL_GROUPS";

    private static final String COLLAPSE_ALL_SUBGROUPS = "COLLAPSE_ALL_SUBGROUPS";
    private static final String EXPAND_ALL_SUBGROUPS = "EXPAND_ALL_SUBGROUPS";

    /**
     * Matches a call signature such as "tooltip(java.lang.String lang)". Group 1 is the text
     * before the parentheses and group 2 the text inside them; nested parentheses do not match.
     */
    private static final Pattern FUNCTION_ARGS_PATTERN = Pattern.compile("([^()]+)\\(([^()]*)\\)");

    /**
     * Runs once after construction. The scanner has no default filters, so only classes carrying
     * TableInfo under the given package are found; they need not be Spring beans.
     */
    @PostConstruct
    public void processAnnotatedClasses() {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        // Add filter for classes with `@TableInfo` annotation
        scanner.addIncludeFilter(new AnnotationTypeFilter(TableInfo.class));
        // Base package to scan
        String basePackage = "com.garlania.service";
        Set<BeanDefinition> candidateComponents = scanner.findCandidateComponents(basePackage);
        // Iterate through candidate components and collect classes with `@TableInfo`
        for (BeanDefinition beanDefinition : candidateComponents) {
            try {
                // Any failure for one class, including a RuntimeException from resolving a
                // supplier's parameter type, is caught below, and only that class is left out of
                // info.
                Class<?> clazz = Class.forName(beanDefinition.getBeanClassName());
                TableInfo annotation = clazz.getAnnotation(TableInfo.class);
                // Field columns and method columns are merged and then sorted by order. The sort
                // is stable, so on equal order fields come before methods and each group keeps the
                // order ReflectionUtil returned.
                if (null != annotation) {
                    // Fetch all fields and methods annotated with `@TableColumnInfo`
                    info.put(clazz, Stream.concat(
                                    ReflectionUtil.getFieldsWithAnnotation(clazz, TableColumnInfo.class).stream()
                                            .map(field -> {
                                                TableColumnInfo info = field
                                                        .getAnnotation(TableColumnInfo.class);
                                                // The id comes from StringUtilities.generateId on
                                                // the display name, the same call getTableMetaData
                                                // uses for property ids, so the two stay equal for a
                                                // column.
                                                return new TableColumnMetaData(info, StringUtilities.generateId(info.name()),
                                                        field,
                                                        null,
                                                        getMethod(clazz, info.suffixIconSupplier()),
                                                        getMethod(clazz, info.tooltipSupplier()),
                                                        getMethod(clazz, info.nameFunction()));
                                            }),
                                    ReflectionUtil.getMethodsWithAnnotation(clazz, TableColumnInfo.class).stream()
                                            .map(method -> {
                                                TableColumnInfo info = method
                                                        .getAnnotation(TableColumnInfo.class);
                                                return new TableColumnMetaData(info, StringUtilities.generateId(info.name()),
                                                        null,
                                                        method,
                                                        getMethod(clazz, info.suffixIconSupplier()),
                                                        getMethod(clazz, info.tooltipSupplier()),
                                                        getMethod(clazz, info.nameFunction()));
                                            })
                            )
                            .sorted(Comparator.comparing(tcmd -> tcmd.info.order()))
                            .toList());
                }
            } catch (Exception e) {
                // Errors are only printed; startup continues and the failed class has no metadata.
                e.printStackTrace();
            }
        }
    }

    /**
     * Without a context function, getColumnName falls back to the annotation name for every
     * column.
     */
    protected ApiChartMetadata getTableMetaData(String id, String name, Class<?> clazz) {
        return getTableMetaData(id, name, clazz, null);
    }

    protected ApiChartMetadata getTableMetaData(String id, String name, Class<?> clazz,
                                                @Nullable Function<String, Object> contextArgsGetFunction) {
        // INTERNAL_ID columns are left out, so the property list matches, in the same order, the
        // values getValues returns and the visible cells getData returns.
        return new ApiChartMetadata(id, name, ApiChartType.TABLE, info.get(clazz).stream()
                .filter(tcmd -> tcmd.info().type() != TableColumnInfo.Type.INTERNAL_ID)
                .map(tcmd -> new ApiChartMetadata.ApiPropertyMetadata(StringUtilities.generateId(tcmd.info.name()),
                        getColumnName(tcmd, contextArgsGetFunction), tcmd
                        .info().editor(), true, true,
                        false, tcmd.info().editor() == EditorEnum.TEXT_EDITOR, tcmd.info().showEmptyAsNA()))
                .toList());
    }

    /**
     * A name supplier runs only when the annotation names one, the caller gave a context function
     * and the method was resolved at startup; otherwise the static annotation name is used. The
     * method is called with a null target, and its result is cast to String.
     */
    private String getColumnName(@NotNull TableColumnMetaData tcmd, @Nullable Function<String, Object> contextArgsGetFunction) {
        if (StringUtils.isNotBlank(tcmd.info.nameFunction()) && Objects.nonNull(contextArgsGetFunction) && Objects.nonNull(tcmd.nameFunction())) {
            return (String) invokeFunctionWithArguments(tcmd.nameFunction(), null, tcmd.info.nameFunction(), contextArgsGetFunction);
        }
        return tcmd.info.name();
    }

    /**
     * Returns the part before the parentheses, e.g. "title" for "title(java.lang.String lang)", or
     * the input unchanged when it has no parenthesised argument list.
     */
    private static String extractMethodName(@Nullable String name) {
        if (null == name) {
            return null;
        }
        Matcher matcher = FUNCTION_ARGS_PATTERN.matcher(name);
        if (matcher.find()) {
            return matcher.group(1); // Function name
        }
        return name;
    }

    /**
     * Extracts method parameter types from the function signature string.
     *
     * @param name A string like "myFunction(Type1 name1, Type2 name2)".
     * @return An array of parameter types as {@link Class} objects, or {@code null} if input is null.
     * @see TableColumnInfo#suffixIconSupplier()
     * @see TableColumnInfo#tooltipSupplier()
     * @see TableColumnInfo#nameFunction()
     */
    private static Class<?>[] extractMethodParameterTypes(@Nullable String name) {
        if (null == name) {
            return null;
        }
        Matcher matcher = FUNCTION_ARGS_PATTERN.matcher(name);
        if (matcher.find()) {
            // Each comma-separated entry is split on single spaces and kept only if it has exactly
            // two parts, type and name. Example: "tooltip(java.lang.String lang, java.lang.Integer
            // size)" gives [String.class, Integer.class]; "icon()" gives an empty array, since its
            // only entry is empty. Types are loaded with Class.forName, so they must be fully
            // qualified.
            return Arrays.stream(matcher.group(2).split(","))
                    .map(String::trim)
                    .map(s -> s.split(" "))
                    .filter(s -> 2 == s.length)
                    .map(s -> {
                        try {
                            return Class.forName(s[0].trim());
                        } catch (ClassNotFoundException e) {
                            // An unknown type name is rethrown unchecked, which aborts processing
                            // of the whole annotated class in processAnnotatedClasses.
                            throw new RuntimeException(e);
                        }
                    })
                    .toArray(Class<?>[]::new);
        }
        // A name with no argument list maps to a method without parameters.
        return new Class<?>[0];
    }

    private Object invokeFunctionWithArguments(@NotNull Method method,
                                               @Nullable Object object,
                                               @NotNull String function,
                                               @NotNull Function<String, Object> contextArgsGetFunction) {
        // Argument values are looked up by the names in the signature, in order. For
        // "title(java.lang.String lang)" the array is [contextArgsGetFunction.apply("lang")]. The
        // same two-part filter as in extractMethodParameterTypes keeps the values aligned with the
        // parameter types the method was resolved with.
        Matcher matcher = FUNCTION_ARGS_PATTERN.matcher(function);
        Object[] args;
        if (matcher.find()) {
            args = Arrays.stream(matcher.group(2).split(","))
                    .map(String::trim)
                    .map(s -> s.split(" "))
                    .filter(s -> 2 == s.length)
                    .map(s -> s[1].trim())
                    .map(contextArgsGetFunction)
                    .toArray();
        } else {
            args = new Object[0];
        }
        String functionName = extractMethodName(function);
        // Checked only when assertions are enabled; the method must be the one resolved from this
        // same signature string.
        assert method.getName().equals(functionName);
        return ReflectionUtil.invokeMethod(method, object, args);
    }

    /**
     * Uses the same filter and order as getValues, so the names line up with each value list.
     */
    protected List<String> getColumnNames(Class<?> clazz, @Nullable Function<String, Object> contextArgsGetFunction) {
        return info.get(clazz).stream()
                .filter(tcmd -> tcmd.info().type() != TableColumnInfo.Type.INTERNAL_ID)
                .map(tcmd -> getColumnName(tcmd, contextArgsGetFunction)).toList();
    }

    /**
     * Produces one list per object with every non-INTERNAL_ID column value in metadata order; the
     * values come straight from TableColumnMetaData.invoke.
     */
    protected <T> List<List<Object>> getValues(Class<?> clazz, List<T> objects) {
        List<TableColumnMetaData> metaList = info.get(clazz);
        return objects.stream().map(o ->
                metaList.stream()
                        .filter(tcmd -> tcmd.info().type() != TableColumnInfo.Type.INTERNAL_ID)
                        .map(tcmd -> tcmd.invoke(o))
                        .toList()
        ).collect(Collectors.toList());
    }

    /**
     * Applies a collapse or expand request, either through groupingTableService when the
     * persistent cache is used, or to the in-memory set for this class and table.
     */
    protected void collapse(Long tableId,
                            Class<?> objectClass,
                            ApiTableCollapseGroupRequest request,
                            boolean usePersistentCache) {
        if (usePersistentCache) {
            groupingTableService.collapse(tableId, objectClass, request);
        } else {
            // Creates the class map and the table's concurrent set on first use, so later getData
            // calls see the same set.
            Set<String> collapsedRows = collapsedInMemoryRows
                    .computeIfAbsent(objectClass, k -> new ConcurrentHashMap<>())
                    .computeIfAbsent(tableId, k -> ConcurrentHashMap.newKeySet());
            String rowId = request.getRowId();
            // Expanding one group removes only its own id; its collapsed descendants stay in the
            // set and are still shown collapsed.
            if (EXPAND_GROUP.equals(request.getType())) {
                collapsedRows.remove(rowId);
            } else {
                // Every other type needs the full group tree, so the last request stored by data
                // is replayed. Without a stored request nothing changes and a warning is logged.
                TableRequestData<ApiTablePropertiesRequest> requestData =
                        requestDatas.getOrDefault(objectClass, Collections.emptyMap()).getOrDefault(tableId, null);
                if (null == requestData) {
                    log.warn("Failed to get requestData for collapse/expand.");
                    return;
                }
                // The replay asks for all rows from position 0, with collapse/expand off and
                // invalid rows shown, so entityList is not cut to the current page. The walk below
                // relies on each group's descendants following it in entityList.
                ApiTableChartData data = dataImpl(requestData.toBuilder()
                                .skip(0).take(Integer.MAX_VALUE)
                                .collapseExpandEnabled(false)
                                .data(requestData.getData().toBuilder().showInvalidRows(true).build())
                                .build(),
                        null);
                // A type that matches no case changes nothing, even after the replay.
                switch (request.getType()) {
                    case COLLAPSE_ALL_GROUPS: {
                        collapsedRows.addAll(data.entityList.stream()
                                .filter(r -> r.technical).map(r -> r.id)
                                .toList());
                        break;
                    }
                    case EXPAND_ALL_GROUPS:
                        data.entityList.stream().filter(r -> r.technical).map(r -> r.id).toList().forEach(collapsedRows::remove);
                        break;
                    // Finds the target group row, then walks the rows after it until a group row
                    // at the same or a higher level ends its subtree. Example with levels A(0),
                    // A1(1), A1a(2), A2(1), B(0): COLLAPSE_GROUP on A adds A, A1, A1a and A2 and
                    // stops at B. COLLAPSE_ALL_SUBGROUPS adds only A1, A1a and A2.
                    // EXPAND_ALL_SUBGROUPS removes A and those three.
                    case COLLAPSE_ALL_SUBGROUPS, EXPAND_ALL_SUBGROUPS, COLLAPSE_GROUP: {
                        if (EXPAND_ALL_SUBGROUPS.equals(request.getType())) {
                            collapsedRows.remove(rowId);
                        } else if (COLLAPSE_GROUP.equals(request.getType())) {
                            collapsedRows.add(rowId);
                        }
                        for (int i = 0; i < data.entityList.size(); i++) {
                            ApiTableChartData.Row row = data.entityList.get(i);
                            if (row.technical && row.id.equals(rowId)) {
                                int level = row.groupLevel;
                                for (int j = i + 1; j < data.entityList.size(); j++) {
                                    ApiTableChartData.Row nextRow = data.entityList.get(j);
                                    if (nextRow.technical) {
                                        // A group row at a level of at most the target's is a
                                        // sibling or an ancestor, so the target's subtree has
                                        // ended.
                                        if (nextRow.groupLevel <= level) {
                                            break;
                                        }
                                        switch (request.getType()) {
                                            case COLLAPSE_ALL_SUBGROUPS, COLLAPSE_GROUP -> collapsedRows.add(nextRow.id);
                                            case EXPAND_ALL_SUBGROUPS -> collapsedRows.remove(nextRow.id);
                                        }
                                    }
                                }
                                // Only the first group row with this id is handled.
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Half-open window: with skip 20 and take 10, positions 20 to 29 are inside.
     */
    private boolean isWithin(int value, int skip, int take) {
        return skip <= value && value < skip + take;
    }

    /**
     * Builds one page of table data for objects of clazz. Each object is mapped to an array of all
     * its column values. Rows come from the grouping cache when its stored template matches the
     * request, and otherwise from TableHelper; groupingTableService then prepares the groups. A
     * final pass sets id, checked and excluded state, hides rows under collapsed groups and cuts
     * the skip/take window after collapsing.
     */
    @Transactional
    protected <T> ApiTableChartData getData(@NotNull ApiTablePropertiesRequest request,
                                            int skip, int take, GroupingTemplate groupingTemplate,
                                            boolean makeGroups, Long tableId, List<T> objects,
                                            Class<T> clazz,
                                            @Nullable Consumer<GroupingTemplate> groupingTemplatePersistConsumer,
                                            @Nullable Function<String, T> getObjectByStringIdFunction,
                                            @Nullable Function<T, Boolean> isCheckedFunction,
                                            @Nullable Function<T, Boolean> isExcludedFunction,
                                            boolean useCache,
                                            boolean collapseExpandEnabled) {

        LocalizedMessages localizedMessages = new LocalizedMessages(LocaleContextHolder
                .getLocale(), messageSource);
        // Unlike getValues, these arrays keep the INTERNAL_ID column. Cell index j later matches
        // metaList.get(j) and columnsMeta index j, which all come from the same info list.
        List<TableColumnMetaData> metaList = info.get(clazz);
        List<TableHelper.ColumnMeta> columnsMeta = getColumnMeta(clazz, localizedMessages);
        List<Object[]> tableDataList = objects.stream()
                .map(o -> metaList.stream()
                        .map(tcmd -> tcmd.invoke(o))
                        .toArray(Object[]::new))
                .collect(Collectors.toList());
        // Index of the first INTERNAL_ID column, or null. Without one the row loop below is
        // skipped: entityList stays empty and no id or checked state is set.
        Integer idColumnIndex = IntStream.range(0, metaList.size())
                .filter(i -> metaList.get(i).info().type() == TableColumnInfo.Type.INTERNAL_ID)
                .boxed()
                .findFirst()
                .orElse(null);

        Pair<List<ApiTableChartData.Row>, Integer> rows = null;
        GroupingTableService.GroupsPrepareParameters prepareParameters = null;

        // The template built from the request is compared with the stored one passed in as
        // groupingTemplate; on a match the cached rows are used instead of recomputing them.
        GroupingTemplate actualGroupingTemplate = buildRequestTemplate(request.tableProperties);
        if (useCache && makeGroups && groupingTableService.checkKey(tableId, clazz)) {
            GroupedTableCache tableCache = new GroupedTableCache(groupingTemplate, new ArrayList<>());
            if (tableCache.checkGroupingTemplate(actualGroupingTemplate)) {
                // Cache hit: rows are taken from groupingTableService for this skip and take, with
                // prepare parameters that differ from those on the miss path below.
                rows = groupingTableService.getFromCache(tableId, clazz, skip, take);
                prepareParameters = new GroupingTableService.GroupsPrepareParameters(
                        false, false, false, true, take, skip);
            }
        }
        // Cache miss, cache off, grouping off or a changed template: rows are built from all
        // objects.
        if (null == rows) {
            rows = TableHelper.filterSortAndMapRows(request, columnsMeta, tableDataList);
            boolean useCacheAndGroups = useCache && makeGroups;
            prepareParameters = new GroupingTableService.GroupsPrepareParameters(
                    makeGroups, useCacheAndGroups, false, false,
                    take, skip);
        }
        // The request template is handed to the consumer whenever grouping is on, on cache hits as
        // well as misses.
        if (makeGroups && null != groupingTemplatePersistConsumer) {
            groupingTemplatePersistConsumer.accept(actualGroupingTemplate);
        }
        // Both paths pass the stored groupingTemplate argument here, not the template built from
        // the request.
        rows = groupingTableService.prepareGroups(clazz, tableId, columnsMeta, rows, request,
                groupingTemplate, prepareParameters, localizedMessages);

        ApiTableChartData tableData = new ApiTableChartData();

        tableData.id = tableId;
        tableData.type = ApiChartType.TABLE;

        // In-memory collapse applies only when the persistent cache is off, matching collapse,
        // which goes through groupingTableService when the cache is used.
        boolean collapseInMemory = !useCache && collapseExpandEnabled;
        Set<String> collapsedInMemoryRows =
                collapseInMemory ? getCollapsedInMemoryRows(clazz, tableId) : null;
        // With group mode on but no grouping columns there are no group rows, so stored collapsed
        // ids are dropped.
        if (null != collapsedInMemoryRows && actualGroupingTemplate.getGroupIdList().isEmpty()
                && request.isGroupModeEnabled()) {
            collapsedInMemoryRows.clear();
        }

        boolean collapsed = false;
        int skipLevel = 0;

        ArrayList<ApiTableChartData.Row> resultRows = new ArrayList<>();
        // rowNumber counts only rows that stay visible after collapse, so skip and take apply to
        // that count. collapsedRowsCount counts rows hidden under a collapsed group and is
        // subtracted from the total at the end.
        int rowNumber = 0;
        int collapsedRowsCount = 0;
        if (null != idColumnIndex) {
            Map<String, RowInfo> idToRowInfo = tableDataList.stream()
                    .map(r -> {
                        // Keyed by the INTERNAL_ID column as a String, the same way the ids are
                        // read from the row cells below. Duplicate ids make toMap throw
                        // IllegalStateException.
                        String rowId = String.valueOf(r[idColumnIndex]);
                        // Without a lookup function, or when it finds nothing, the object,
                        // excluded and checked all stay null.
                        T rowObject = Optional.ofNullable(getObjectByStringIdFunction).map(f -> f.apply(rowId)).orElse(null);
                        Boolean excluded = null;
                        Boolean checked = null;
                        if (null != rowObject) {
                            if (null != isExcludedFunction) {
                                excluded = isExcludedFunction.apply(rowObject);
                            }
                            if (null != isCheckedFunction) {
                                // An excluded row is never checked. Without isCheckedFunction,
                                // every found non-excluded row counts as checked. Example:
                                // excluded true gives checked false; excluded null with
                                // isCheckedFunction returning true gives checked true.
                                checked = !Optional.ofNullable(excluded).orElse(false) && isCheckedFunction.apply(rowObject);
                            } else {
                                checked = !Optional.ofNullable(excluded).orElse(false);
                            }
                        }
                        return Map.entry(rowId, new RowInfo(rowObject, excluded, checked));
                    })
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // Counted over every object, not only the returned page; a null checked counts as
            // unchecked.
            tableData.totalCheckedEntityCount = idToRowInfo.values().stream().filter(r -> Optional.ofNullable(r.checked).orElse(false)).count();
            for (int i = 0; i < rows.getFirst().size(); i++) {
                ApiTableChartData.Row row = rows.getFirst().get(i);
                if (!row.technical) {
                    // Uses String.valueOf on the id cell, the same conversion that keyed
                    // idToRowInfo, so the lookup matches.
                    String id = String.valueOf(row.propertiesList.get(idColumnIndex).value);
                    row.id = id;
                    RowInfo rowInfo = idToRowInfo.get(id);
                    T object = (T) rowInfo.object;

                    row.excluded = rowInfo.excluded;
                    row.checked = rowInfo.checked;

                    boolean hasObject = null != object;
                    // Inside a collapsed group every data row is hidden, whatever its level, until
                    // a group row ends the collapse.
                    if (collapsed) {
                        collapsedRowsCount++;
                    } else if (isWithin(rowNumber++, skip, take)) {
                        resultRows.add(row);
                        // Icons and tooltips are computed only for returned rows that have an
                        // object, by calling the supplier methods on that object; cells of columns
                        // without suppliers keep their options.
                        if (hasObject) {
                            for (int j = 0; j < row.propertiesList.size(); j++) {
                                TableColumnMetaData meta = metaList.get(j);
                                ApiTableChartData.Cell cell = row.propertiesList.get(j);
                                if (null != meta.suffixIconSupplier || null != meta.tooltipSupplier) {
                                    cell.options = ApiTableChartData.Options.builder()
                                            .suffixIcon(Optional.ofNullable(meta.suffixIconSupplier)
                                                    .map(m -> (ApiTableChartData.Icon) ReflectionUtil.invokeMethod(m, object)).orElse(null))
                                            .tooltip(Optional.ofNullable(meta.tooltipSupplier)
                                                    .map(m -> (String) ReflectionUtil.invokeMethod(m, object)).orElse(null))
                                            .build();
                                }
                            }
                        }
                        // Drop the internal id column from the visible cells
                        row.propertiesList = IntStream.range(0, row.propertiesList.size())
                                .filter(k -> k != idColumnIndex)
                                .mapToObj(k -> row.propertiesList.get(k))
                                .toList();
                    }
                } else {
                    // Group rows: without in-memory collapse, each one just takes its place in the
                    // window.
                    if (collapseInMemory) {
                        if (collapsed) {
                            // A group row at or above the collapsed level ends the collapse; it is
                            // shown and may start a new collapse itself. Example: A(0) collapsed
                            // sets skipLevel 0; A1(1) and the data rows under it are hidden and
                            // counted; B(0) is shown and collapses only if its id is in the set.
                            if (row.groupLevel <= skipLevel) {
                                collapsed = collapsedInMemoryRows.contains(row.id);
                                if (collapsed) {
                                    skipLevel = row.groupLevel;
                                    // row.collapsed marks the group as closed for the client; the
                                    // group row itself stays visible.
                                    row.collapsed = true;
                                }
                                if (isWithin(rowNumber++, skip, take)) {
                                    resultRows.add(row);
                                }
                            } else {
                                collapsedRowsCount++;
                            }
                        } else {
                            collapsed = collapsedInMemoryRows.contains(row.id);
                            if (collapsed) {
                                skipLevel = row.groupLevel;
                                row.collapsed = true;
                            }
                            if (isWithin(rowNumber++, skip, take)) {
                                resultRows.add(row);
                            }
                        }
                    } else if (isWithin(rowNumber++, skip, take)) {
                        resultRows.add(row);
                    }
                }
            }
        }
        tableData.entityList = resultRows;
        // Total from the row source minus the hidden rows; e.g. 50 rows with 12 hidden under
        // collapsed groups gives 38.
        tableData.totalEntityCount = rows.getSecond() - collapsedRowsCount;
        // True only if every data row that is not excluded is checked. A null excluded counts as
        // not excluded and a null checked as unchecked, and a result without data rows gives true.
        tableData.allChecked = rows.getFirst().stream()
                .filter(r -> !r.technical && Optional.ofNullable(r.excluded).map(e -> !e).orElse(true))
                .allMatch(r -> Optional.ofNullable(r.checked).orElse(false));
        tableData.computeTotalTechnicalRowCount();

        return tableData;
    }

    /**
     * Per-id lookup result for getData; object is null when nothing was found, and then excluded
     * and checked are null too.
     */
    record RowInfo(Object object, Boolean excluded, Boolean checked) {

    }

    /**
     * Splits an annotation value such as "title(java.lang.String lang)" into name and parameter
     * types and looks up a public method of clazz, inherited ones included. The empty modifiers
     * array means no modifier is required.
     */
    private Method getMethod(@NotNull Class<?> clazz, @Nullable String methodName) {
        String extractedMethodName = extractMethodName(methodName);
        Class<?>[] extractedParameterTypes = extractMethodParameterTypes(methodName);
        return getMethod(clazz, extractedMethodName, new int[0], extractedParameterTypes);
    }

    private Method getMethod(@NotNull Class<?> clazz, @Nullable String methodName, int[] modifiers, Class<?>... parameters) {
        if (StringUtils.isEmpty(methodName)) {
            return null; // Return null if methodName is empty
        }
        try {
            // The lookup needs the exact parameter types. A missing method is logged and yields
            // null, so the column simply works without that supplier.
            Method method = clazz.getMethod(methodName, parameters);

            int methodModifiers = method.getModifiers();
            if (0 != modifiers.length && !Arrays.stream(modifiers)
                    .mapToObj(modifier -> (methodModifiers & modifier) != 0).reduce(true, Boolean::logicalAnd)) {
                log.error("Required modifiers do not fully match for method: " + methodName);
                return method;
            }
            return method;
        } catch (NoSuchMethodException e) {
            // Handle method not found
            log.error("Class " + clazz.getName() + " has no method " + methodName);
        } catch (Exception e) {
            // Handle any other exceptions
            log.error("Failed to get method " + methodName + " for class " + clazz.getName());
            e.printStackTrace();
        }
        return null; // Return null if an exception occurs
    }


    //PRIVATE METHODS

    private List<TableHelper.ColumnMeta> getColumnMeta(Class<?> clazz, LocalizedMessages localizedMessages) {
        // Column kind follows the editor: DOUBLE_EDITOR gives a number column, DATE_TIME_EDITOR a
        // date column, and anything else a string column using the request's localized messages.
        // INTERNAL_ID columns are included, so the indexes match the value arrays in getData.
        return info.get(clazz)
                .stream()
                .map(tcmd -> {
                    TableHelper.ColumnMeta meta;
                    switch (tcmd.info.editor()) {
                        case DOUBLE_EDITOR -> meta = new TableHelper.NumberColumn(tcmd.info.name());
                        case DATE_TIME_EDITOR -> meta = new TableHelper.DateColumn(tcmd.info.name());
                        default -> meta = new TableHelper.StringColumn(tcmd.info.name(), localizedMessages);
                    }
                    return meta;
                })
                .toList();
    }

    /**
     * Copies the request's aggregation, grouping, filter and sort settings into a new
     * GroupingTemplate; each part is added only when the request contains it. getData compares the
     * result with the stored template, hands it to the persist consumer and reads its group list.
     */
    private GroupingTemplate buildRequestTemplate(@NotNull ApiTableProperties tableProperties) {
        GroupingTemplate sortTemplate = new GroupingTemplate();
        if (tableProperties.containsAggregationParameters()) {
            sortTemplate.getAggregations().addAll(
                    tableProperties.aggregation.propertiesList
                            .stream()
                            .map(v -> new GroupingAggregation(v.key, v.value.name()))
                            .collect(Collectors.toList()));
        }
        if (tableProperties.containsGroupingParameters()) {
            sortTemplate.getGroupIdList()
                    .addAll(tableProperties.groupIdList
                            .stream()
                            .map(o -> new GroupingObject(o.getId(), o.getName()))
                            .collect(Collectors.toList()));
        }
        if (tableProperties.containsFilterParameters()) {
            sortTemplate.getFilter().getPropertiesList().addAll(
                    tableProperties.filter.propertiesList
                            .stream()
                            .map(p -> new GroupingFilter.PropertyValue(p.key, p.value))
                            .collect(Collectors.toList()));
        }
        if (tableProperties.containsSortingParameters()) {
            sortTemplate.getSortBy().addAll(
                    tableProperties.sortBy
                            .stream()
                            .map(s -> new GroupingSort(s.property, s.order))
                            .collect(Collectors.toList()));
        }
        return sortTemplate;
    }

}
