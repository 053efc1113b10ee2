/*
 * Serves the dialog that edits custom-type parameters attached to selected rows of a persisted
 * table, including parameters whose values are nested tables of rows. Opening the dialog clears
 * the caller's cache entry. data then builds a per-user DialogCustomTypeCache in the inherited
 * DIALOG_DATA_CACHE, and tableData later stores each nested table's rows inside that same class
 * data, so data must run before tableData. The update methods change only this cache: flat values,
 * added rows, removal flags and per-cell edits. applyChanges turns the cache into property-change,
 * add-to-collection and remove-from-collection commands, runs them through the command stack, and
 * copies the first selected custom type's differing values onto the other selected ones.
 * discardChanges just drops the cache entry.
 */
package com.garlania.service.services;

import com.garlania.data.IModelObject;
import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.custom_type.ParameterEntity;
import com.garlania.data.custom_type_multi.IGenericMultiCustomizedObject;
import com.garlania.data.custom_type_multi.IGenericReducedCustomizedObject;
import com.garlania.data.project.table.Properties;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.model.ProductionLineState;
import com.garlania.data.util.ITableDataSource;
import com.garlania.data.util.Pair;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.ApiClassMetadata;
import com.garlania.service.api.ApiEditorValue;
import com.garlania.service.api.ApiOptionList;
import com.garlania.service.api.mapper.ValueToApiMapper;
import com.garlania.service.api.mapper.customtype.CustomTypeInstanceMapper;
import com.garlania.service.api.mapper.customtype.CustomTypeMetadataMapper;
import com.garlania.service.api.mapper.table.InternalTableDataMapper;
import com.garlania.service.api.mapper.table.TableMetadataMapper;
import com.garlania.service.api.table.ApiIndexColumnSelection;
import com.garlania.service.api.table.ApiIndexSelectionRequest;
import com.garlania.service.api.table.ApiIndexSelectionValueRequest;
import com.garlania.service.api.table.ApiTableData;
import com.garlania.service.api.table.ApiTableMetadata;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.command.AddToCollectionCommand;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.command.CommandStack;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.PropertyChangeCommand;
import com.garlania.service.business.command.RemoveFromCollectionCommand;
import com.garlania.service.business.data.DataSuppliers;
import com.garlania.service.business.data.ScenarioContext;
import com.garlania.service.business.util.CollectionUtil;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.ClassMetadata;
import com.garlania.service.meta.IContext;
import com.garlania.service.meta.PropertyMetadata;
import com.garlania.service.meta.customtype.CustomTypeMetaProvider;
import com.garlania.service.meta.customtype.CustomTypeMetadata;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.meta.table.PersistableTableData;
import com.garlania.service.meta.table.TableData;
import com.garlania.service.services.dialog.DialogData;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import jakarta.persistence.EntityManager;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Getter;
import lombok.Setter;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CustomTypeService extends CommandExecutableService {

    /**
     * Name of the property on ParameterEntity that the flat, collection and sync commands in this
     * class write to.
     */
    private static final String PROPERTY_NAME_VALUE = "value";
    /**
     * Shared Jackson mapper used by snapshotValue to turn cached values into JSON text for change
     * detection. JavaTimeModule lets java.time values such as LocalDateTime serialize.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule());

    private final DataSuppliers dataSuppliers;
    private final PersistableService persistableService;
    private final CustomTypeManager customTypeManager;
    private final TableManager tableManager;
    private final ScenarioManager scenarioManager;
    private final ApiToDomainMapper apiToDomainMapper;
    private final EntityManager entityManager;
    private final CommandStack commandStack;
    private final IAlxMessageSource messageSource;

    public CustomTypeService(
            TableManager tableManager,
            DataSuppliers dataSuppliers,
            PersistableService persistableService,
            CustomTypeManager customTypeManager,
            ScenarioManager scenarioManager,
            ApiToDomainMapper apiToDomainMapper,
            EntityManager entityManager,
            CommandStack commandStack,
            IAlxMessageSource messageSource
    ) {
        // The command stack and entity manager are also handed to the superclass, which supplies
        // executeAndSavePendingCommand used by applyChanges and the sync helper.
        super(commandStack, entityManager);
        this.tableManager = tableManager;
        this.dataSuppliers = dataSuppliers;
        this.persistableService = persistableService;
        this.customTypeManager = customTypeManager;
        this.scenarioManager = scenarioManager;
        this.apiToDomainMapper = apiToDomainMapper;
        this.entityManager = entityManager;
        this.commandStack = commandStack;
        this.messageSource = messageSource;
    }

    // ======================== Metadata ========================

    public CustomTypeMetadata getCustomTypeMetadata(
            long scenarioId,
            String tableId,
            ApiIndexSelectionRequest request,
            Locale locale
    ) {
        // Passing false reads r.take() rows of each selected range rather than one, so the
        // generated metadata covers every selected custom type, not just the first.
        List<CustomType<?>> customTypes = findCustomTypes(scenarioId, tableId, request, locale, false);
        return CustomTypeMetaProvider.generateCustomTypeMetadata(customTypes);
    }

    @Override
    public ApiClassMetadata openDialog(
            long scenarioId,
            String tableId,
            final ApiIndexSelectionRequest apiIndexSelectionRequest,
            Function<String, String> getDialogId,
            final EditorEnum editor,
            final Locale locale,
            final String requestedUsername
    ) {
        // Only the custom-type dialog editor is handled here; any other editor gets null.
        if (editor != EditorEnum.DIALOG_EDITOR_CUSTOMTYPE) return null;
        CustomTypeMetadata customTypeMetadata = getCustomTypeMetadata(scenarioId, tableId, apiIndexSelectionRequest, locale);
        return openDialog(getDialogId, editor, customTypeMetadata, requestedUsername);
    }

    public ApiClassMetadata openDialog(
            final Function<String, String> getDialogId,
            final EditorEnum editor,
            CustomTypeMetadata customTypeMetadata,
            final String requestedUsername
    ) {
        // Ensure a fresh class-property/table cache for this dialog.
        removeCache(cacheKey(requestedUsername));

        // The cache was already removed above, so a call with another editor still discards the
        // user's dialog state before returning null.
        if (editor != EditorEnum.DIALOG_EDITOR_CUSTOMTYPE) return null;
        // The caller-supplied function turns the custom type's class id into the dialog id, which
        // replaces the id set by the mapper.
        String dialogId = getDialogId.apply(customTypeMetadata.getClassId());
        ApiClassMetadata apiMetadata = CustomTypeMetadataMapper.INSTANCE.classMetadataToApiClassMetadata(customTypeMetadata);
        apiMetadata.id = dialogId;
        return apiMetadata;
    }

    // ======================== Data (table-mode) ========================

    @Override
    public ApiClassData data(DialogData dialogData, Locale locale, String requestedUsername, String commandUUID) {
        // An existing class entry is returned as is, so repeated loads of the dialog show unsaved
        // edits instead of re-reading the database.
        if (hasClassCache(cacheKey(requestedUsername)))
            return getCache(cacheKey(requestedUsername)).getApiClassData();

        // true reads only the first row of each selected range. Nested custom types are resolved
        // in place before metadata and values are generated, and the dialog shows the first custom
        // type found.
        List<CustomType<?>> customTypes = findCustomTypes(dialogData, locale, true);
        customTypes.forEach(customType -> customTypeManager.resolveCustomTypes(customType.getInstance()));
        CustomTypeMetadata customTypeMetadata = CustomTypeMetaProvider.generateCustomTypeMetadata(customTypes);
        ApiClassData apiClassData = CustomTypeInstanceMapper.INSTANCE.instanceToApiData(customTypeMetadata, customTypes.getFirst());

        // initializeClassCache converts LocalDateTime values to text and snapshots the original
        // values, so the first response and later cached reads share the same form.
        return initializeClassCache(cacheKey(requestedUsername), apiClassData);
    }

    // ======================== Combo Options (single selection) ========================

    @Override
    public ApiOptionList options(
            DialogData dialogData,
            Locale locale,
            String propertyId,
            String searchText,
            int skip,
            int take
    ) {
        // The context carries search text, paging and locale, so the supplier can filter and page
        // the options itself.
        Scenario scenario = scenarioManager.getScenario(dialogData.getScenarioId());
        ScenarioContext context = new ScenarioContext(scenario, searchText, skip, take, locale);

        // Reads every selected custom type but uses only the class of the first to locate the
        // parameter field.
        List<CustomType<?>> customTypes = findCustomTypes(dialogData, locale);
        Class<?> ctClass = customTypes.getFirst().getCls();
        // The combo property is matched by field name among the fields annotated with Parameter.
        // The annotation's type then picks the option supplier.
        Field field = ReflectionUtil.getFieldsWithAnnotation(ctClass, Parameter.class).stream()
                .filter(f -> f.getName().equals(propertyId))
                .findFirst()
                .orElse(null);
        Parameter annotation = field.getAnnotation(Parameter.class);
        Pair<List<?>, Long> pair = mapParameterToComboOptionSupplier(annotation).apply(context);
        // Nested custom types of each option entity are resolved before the page is mapped to
        // localized API options.
        pair.getFirst().forEach(customTypeManager::resolveCustomTypes);
        return Utils.mapToApiOptionsList(pair, new LocalizedMessages(locale, messageSource));
    }

    // ======================== Table-related endpoints ========================

    @Override
    public ApiTableMetadata tableMetaInformation(String propertyName, DialogData dialogData, Locale locale) {
        CustomType<?> firstCts = findCustomTypes(dialogData, locale,true).getFirst();
        ClassMetadata meta = CustomTypeMetaProvider.generateMetadata(firstCts);
        PropertyMetadata propertyMeta = meta.getPropertyMetadata(propertyName);
        // The property's editor enum name is the key under which TableManager holds the internal
        // table definition for its rows.
        TableData<?> td = tableManager.getInternalTableData(propertyMeta.getEditor().name());
        return TableMetadataMapper.INSTANCE.tableDataToApiTableMetadata(td);
    }

    @Override
    public ApiTableData tableData(
            String ctPropertyName,
            ApiTablePropertiesRequest ctTableProperties,
            int skip,
            int take,
            DialogData dialogData,
            Locale locale,
            String requestedUsername
    ) {
        // Whether the plain user name is a key of the shared cache decides between reading one row
        // per range and reading every selected row.
        boolean hasCache = DIALOG_DATA_CACHE.containsKey(requestedUsername);
        List<CustomType<?>> cts = findCustomTypes(dialogData, locale, hasCache);
        final List<ParameterEntity<?>> parameterEntities;
        // Every selected custom type must own the property. A NoSuchElementException from any of
        // them becomes a not-found error naming the property.
        try {
            parameterEntities = new ArrayList<>();
            for (CustomType<?> ct : cts) {
                parameterEntities.add(ct.getParameter(ctPropertyName));
            }
        } catch (NoSuchElementException e) {
            ManagerException.throwNotFound("Property", ctPropertyName);
            return null;
        }

        ClassMetadata meta = CustomTypeMetaProvider.generateMetadata(cts.getFirst());
        PropertyMetadata propertyMeta = meta.getPropertyMetadata(ctPropertyName);
        TableData<ITableDataSource> td = tableManager.getInternalTableData(propertyMeta.getEditor().name());

        // Client sort and filter settings are translated against the internal table definition, so
        // column ids resolve to its properties.
        Properties internalProperties = Utils.mapProperties(ctTableProperties.tableProperties, td);

        // Once a table is cached, every page is served from the cache so that added, removed and
        // edited rows appear. The whole cached list is sorted and filtered and then paged here.
        // For example, 25 matching rows with skip 20 and take 10 return rows 20 to 24 with a total
        // of 25.
        if (hasTableCache(cacheKey(requestedUsername), ctPropertyName)) {
            ApiTableData cache = getTableCache(cacheKey(requestedUsername), ctPropertyName);
            List<ApiClassData> all = Utils.sortAndFilter(cache.entityList, internalProperties, 0, Long.MAX_VALUE, td);
            return new ApiTableData(all.size(), all.stream().skip(skip).limit(take).collect(Collectors.toList()));
        } else {
            // Rows come from the first custom type's parameter only. Its value must be a List
            // whose elements implement IModelObject and ITableDataSource, as the casts below
            // require.
            List<?> list = (List<?>) parameterEntities.getFirst().getValue();
            List<?> allRows = list;

            // The unfiltered size is taken before paging and serves as the total when no filters
            // are set.
            long count = list.size();
            // Only the requested page is produced here; allRows still points at the full list for
            // resolving, counting and caching.
            list = Utils.sortAndFilter(list, internalProperties, skip, take, td);

            // Nested custom types are resolved on every row, not just the page, because all rows
            // are mapped into the cache below.
            allRows.forEach(customTypeManager::resolveCustomTypes);

            InternalTableDataMapper mapper = InternalTableDataMapper.INSTANCE;
            // With no filters the total is the plain row count. With filters the whole list is
            // filtered again without paging to count matches. For example, 40 rows of which 12
            // match give a total of 12, while the page holds at most take rows.
            ApiTableData apiTableData = mapper.instanceToApiTableData(
                    td,
                    (List) list,
                    internalProperties.getFilters().isEmpty() ? count
                            : Utils.sortAndFilter(allRows, internalProperties, 0, Long.MAX_VALUE, td).size()
            );
            // Every row, not only the page, is cached together with its entity id. That id later
            // keys the update and remove commands built in applyChanges.
            List<ApiClassData> cacheData =
                    allRows
                            .stream()
                            .map(c -> new ApiClassDataForCache(
                                    mapper.instanceToApiClassData(td, (ITableDataSource) c),
                                    ((IModelObject) c).getId()
                            ))
                            .collect(Collectors.toCollection(ArrayList::new));

            // The table is stored inside the class cache, so this throws unless data has already
            // built the class cache for this user.
            putTableCache(cacheKey(requestedUsername), ctPropertyName, new ApiTableData(cacheData.size(), cacheData));
            return apiTableData;
        }
    }

    // ======================== Utility ========================

    /**
     * Finds a CustomType instance for a given persistable and selected column.
     */
    public CustomType<?> findCustomType(String tableId, String columnId, IPersistable p) {
        // Only reduced customized objects carry a single custom type, which is resolved through
        // the manager before it is returned.
        if (p instanceof IGenericReducedCustomizedObject) {
            CustomType<?> ct = ((IGenericReducedCustomizedObject) p).getCustomType();
            return customTypeManager.resolveCustomType(ct);
        } else if (p instanceof IGenericMultiCustomizedObject) {
            // Multi-customized objects are rejected as unimplemented, and any other persistable
            // type is reported as not found.
            throw new ManagerException.UnimplementedException("IGenericMultiCustomizedObject is not supported");
        } else {
            throw new ManagerException.ElementNotFoundException("Custom type not found for " + p.getClass());
        }
    }

    // ======================== Updates (table-mode) ========================
    // These methods collect changes in memory (dialog cache) and only persist on applyChanges.

    @Override
    public void updateParameter(
            String commandUUID,
            String property,
            Object value,
            DialogData dialogData,
            Locale locale,
            String requestedUsername
    ) {
        // Every selected custom type must own the property; otherwise a not-found error is raised
        // before the cache is touched.
        List<CustomType<?>> cts = findCustomTypes(dialogData, locale, true);
        try {
            for (CustomType<?> ct : cts) {
                ct.getParameter(property);
            }
        } catch (NoSuchElementException e) {
            ManagerException.throwNotFound("Property", property);
            return;
        }

        // The new value is written into the cached class data only. Nothing is persisted until
        // applyChanges.
        DialogCustomTypeCache cache = getCache(cacheKey(requestedUsername));
        ApiClassData cachedData = cache.getApiClassData();
        cachedData.getProperty(property).value = value;
        // Change tracking compares JSON snapshots with the value seen when the cache was created,
        // so setting a value back to its original clears the mark.
        cache.markPropertyChangedIfNeeded(property);
    }

    @Override
    public int updateTableAdd(
            String commandUUID,
            String ctProperty,
            DialogData dialogData,
            Locale locale,
            String requestedUsername
    ) {
        // Default project units are initialized on the scenario before createInstance builds the
        // new row below.
        Scenario scenario = scenarioManager.getScenario(dialogData.getScenarioId());
        scenarioManager.initDefaultProjectUnits(scenario);

        List<CustomType<?>> cts = findCustomTypes(dialogData, locale, true);
        ClassMetadata meta = CustomTypeMetaProvider.generateMetadata(cts.getFirst());
        PropertyMetadata propertyMeta = meta.getPropertyMetadata(ctProperty);
        TableData<ITableDataSource> td = tableManager.getInternalTableData(propertyMeta.getEditor().name());

        try {
            for (CustomType<?> ct : cts) {
                ct.getParameter(ctProperty);
            }
        } catch (NoSuchElementException e) {
            ManagerException.throwNotFound("Property", ctProperty);
            return -1;
        }

        // Tables whose internal definition forbids adding reject the request before the cache is
        // changed.
        if (!td.isAddable()) {
            throw new ManagerException.UnprocessableException("Adding rows is not allowed");
        }

        // The new row is built from a fresh domain instance but lives only in the cache with no
        // entity id. applyChanges later creates the entity from its property values.
        ApiClassDataForCache newInstance = new ApiClassDataForCache(
                InternalTableDataMapper.INSTANCE.instanceToApiClassData(td, td.createInstance(scenario)),
                null
        );
        // Requires tableData to have cached this property already. The row is appended to the end
        // of the cached list, the count is refreshed, and 0 is returned.
        ApiTableData cachedApiTableData = getTableCache(cacheKey(requestedUsername), ctProperty);
        cachedApiTableData.entityList.add(newInstance);
        cachedApiTableData.totalEntityCount = cachedApiTableData.entityList.size();
        return 0;
    }

    @Override
    public void updateTableRemove(
            String commandUUID,
            String ctPropertyName,
            ApiIndexSelectionRequest ctTableSelection,
            DialogData dialogData,
            Locale locale,
            String requestedUsername
    ) {
        // The selections are turned into sorted, merged, inclusive ranges before any row is
        // touched.
        List<Pair<Long, Long>> normalizedRanges = normalizeDeleteRanges(ctTableSelection.indexSelectionList);
        DialogCustomTypeCache baseCache = getCache(cacheKey(requestedUsername));

        // true makes the helper reject the request when the table forbids removing rows. The row
        // indices in the request address this sorted and filtered view.
        List<ApiClassData> sortedAndFilteredCache =
                sortedAndFilteredCache(baseCache, ctPropertyName, ctTableSelection, dialogData, locale, true);

        // Rows are only flagged in this pass, so index positions into the view stay valid while
        // each range is processed. For example, ranges (1,5) and (8,9) flag seven rows.
        // Math.toIntExact throws if an index exceeds the int range.
        normalizedRanges.forEach(range -> {
            int from = Math.toIntExact(range.getFirst());
            int to = Math.toIntExact(range.getSecond());
            IntStream.rangeClosed(from, to).forEach(i -> ((ApiClassDataForCache) sortedAndFilteredCache.get(i)).isRemoved = true);
        });

        // Flagged rows are then dropped from the cache list itself. Ids of rows not flagged isNew
        // are queued in idsToRemove for applyChanges, while rows flagged isNew are simply
        // discarded.
        ApiTableData cachedApiTableData = baseCache.getTableData(ctPropertyName);
        Iterator<ApiClassData> iterator = cachedApiTableData.entityList.iterator();
        while (iterator.hasNext()) {
            ApiClassDataForCache data = (ApiClassDataForCache) iterator.next();
            if (data.isRemoved) {
                if (!data.isNew) baseCache.getIdsToRemove().add(data.entityId);
                iterator.remove();
            }
        }
        cachedApiTableData.totalEntityCount = cachedApiTableData.entityList.size();
    }

    /**
     * Turns client selections into sorted, non-overlapping, inclusive row ranges. Each range is
     * reordered so from <= to, ranges are sorted by start and then end, and ranges that overlap or
     * touch are merged. For example, [5..3], [1..2] and [8..9] become [3..5], [1..2] and [8..9],
     * sort to [1..2], [3..5], [8..9] and merge to (1,5) and (8,9). Null entries are skipped, null
     * or empty input yields an empty list, and column ids are not kept.
     */
    private List<Pair<Long, Long>> normalizeDeleteRanges(List<ApiIndexColumnSelection> selections) {
        if (selections == null || selections.isEmpty()) return List.of();

        List<ApiIndexColumnSelection> sortedRanges = selections.stream()
                .filter(Objects::nonNull)
                .map(selection -> {
                    // Fresh objects are built, so neither the swap here nor the merge below
                    // modifies the caller's selections.
                    ApiIndexColumnSelection normalized = new ApiIndexColumnSelection();
                    normalized.rowFrom = Math.min(selection.rowFrom, selection.rowTo);
                    normalized.rowTo = Math.max(selection.rowFrom, selection.rowTo);
                    return normalized;
                })
                .sorted(Comparator
                        .comparingLong((ApiIndexColumnSelection range) -> range.rowFrom)
                        .thenComparingLong(range -> range.rowTo))
                .toList();

        List<ApiIndexColumnSelection> mergedRanges = new ArrayList<>();
        for (ApiIndexColumnSelection range : sortedRanges) {
            if (mergedRanges.isEmpty()) {
                mergedRanges.add(range);
                continue;
            }
            ApiIndexColumnSelection last = mergedRanges.getLast();
            // Adjacent ranges merge as well as overlapping ones: a last range ending at 2 and a
            // next range starting at 3 give 2 + 1 >= 3.
            boolean overlapsOrTouches = last.rowTo + 1 >= range.rowFrom;
            if (overlapsOrTouches) {
                last.rowTo = Math.max(last.rowTo, range.rowTo);
            } else {
                mergedRanges.add(range);
            }
        }

        return mergedRanges.stream()
                .map(range -> Pair.of((long) range.rowFrom, (long) range.rowTo))
                .toList();
    }

    @Override
    public void updateTableSet(
            String commandUUID,
            String ctPropertyName,
            ApiIndexSelectionValueRequest ctTableSelectionValue,
            DialogData dialogData,
            Locale locale,
            String requestedUsername
    ) {
        DialogCustomTypeCache baseCache = getCache(cacheKey(requestedUsername));
        List<CustomType<?>> cts = findCustomTypes(dialogData, locale, true);
        PropertyMetadata propertyMeta = CustomTypeMetaProvider.generateMetadata(cts.getFirst())
                .getPropertyMetadata(ctPropertyName);
        TableData<? extends ITableDataSource> td = tableManager.getInternalTableData(propertyMeta.getEditor().name());

        // false skips the removable check. Row indices in the request address this sorted and
        // filtered view of the cached table.
        List<ApiClassData> sortedAndFilteredCache =
                sortedAndFilteredCache(baseCache, ctPropertyName, ctTableSelectionValue, dialogData, locale, false);

        // Every cell of every range receives the same request value. Ranges here are not
        // normalized, so a range whose rowFrom exceeds its rowTo yields no rows from rangeClosed.
        ctTableSelectionValue.indexSelectionList.forEach(is -> IntStream.rangeClosed(is.rowFrom, is.rowTo).forEach(i -> {
            ApiClassDataForCache data = (ApiClassDataForCache) sortedAndFilteredCache.get(i);
            // The API value is parsed into a domain value and mapped back, so the cache holds it
            // in the API form the mapper produces, not the raw request form.
            Object parsedValue = apiToDomainMapper.parseValueFromApiValue(
                    td,
                    td.getPropertyMetadata(is.columnId),
                    ctTableSelectionValue.value,
                    dialogData.getScenarioId()
            );
            data.getProperty(is.columnId).value =
                    ValueToApiMapper.getAPIValue(td, td.getPropertyMetadata(is.columnId), parsedValue, true);
            // Recording the column makes applyChanges emit an update command for it. Columns that
            // were never set are left alone.
            data.editableProperties.add(is.columnId);
        }));
    }

    // ======================== Private helpers (request-based) ========================

    @NotNull
    private List<CustomType<?>> findCustomTypes(long scenarioId, String tableId, ApiIndexSelectionRequest request, Locale locale, boolean shouldTakeFirst) {
        // Ranges are normalized by the request itself before the table's rows are read.
        List<ApiIndexColumnSelection> selectionRanges = request.normalizeAndGetIndexSelectionList();
        PersistableTableData<? extends IPersistable> td = tableManager.getTableData(tableId);
        Properties properties = Utils.mapProperties(request.tableProperties, td);

        List<CustomType<?>> customTypes = new ArrayList<>();
        for (ApiIndexColumnSelection r : selectionRanges) {
            // Each range is fetched with the table's sort and filter applied, starting at its
            // first row. shouldTakeFirst limits the fetch to one row; otherwise r.take() rows are
            // read.
            List<? extends IPersistable> persistables =
                    persistableService.getPersistables(
                            scenarioId,
                            tableId,
                            properties,
                            locale,
                            r.rowFrom,
                            shouldTakeFirst ? 1 : r.take()
                    );
            // Each persistable contributes its custom type, so the result is ordered by range and
            // then by row.
            customTypes.addAll(persistables
                    .stream().map(p -> findCustomType(tableId, r.columnId, p)).toList());
        }
        // An empty result is reported as not found, so callers take getFirst without checking.
        ManagerException.throwNotFoundIf(customTypes.isEmpty(), "", null);
        return customTypes;
    }

    // ======================== Private helpers (DialogData-based) ========================

    @NotNull
    private List<CustomType<?>> findCustomTypes(DialogData dialogData, Locale locale, boolean shouldTakeFirst) {
        // Scenario, table and cell selection are all taken from the stored dialog state.
        long scenarioId = dialogData.getScenarioId();
        String tableId = dialogData.getTableId();
        ApiIndexSelectionRequest request = dialogData.getApiIndexSelectionRequest();
        return findCustomTypes(scenarioId, tableId, request, locale, shouldTakeFirst);
    }

    @NotNull
    private List<CustomType<?>> findCustomTypes(DialogData dialogData, Locale locale) {
        // Same as the overload above, but with shouldTakeFirst false, so r.take() rows of each
        // range are read.
        long scenarioId = dialogData.getScenarioId();
        String tableId = dialogData.getTableId();
        ApiIndexSelectionRequest request = dialogData.getApiIndexSelectionRequest();
        return findCustomTypes(scenarioId, tableId, request, locale, false);
    }

    /**
     * Each combo editor type maps to a supplier that takes an IContext and returns a page of
     * options with a total count. The measurement unit editors restrict the allowed unit types,
     * and string combos take their choices from the annotation itself. Any other type is reported
     * as unimplemented.
     */
    private Function<IContext, Pair<List<?>, Long>> mapParameterToComboOptionSupplier(Parameter annotation) {
        return switch (annotation.type()) {
            case CustomerCombo -> dataSuppliers.createCustomerOptionsSupplier();
            case FacilityCombo -> dataSuppliers.createIFacilityDataOptionsSupplier();
            case FactoryCombo -> dataSuppliers.createFactoryOptionsSupplier();
            case MeasurementUnitTimeEditor -> dataSuppliers.createUnitOptionsSupplier(new MeasurementUnitType[]{MeasurementUnitType.Time});
            case MeasurementUnitVolumeEditor -> dataSuppliers.createUnitOptionsSupplier(MeasurementUnitType.getVWC());
            case ProductCombo -> dataSuppliers.createAProductOptionsSupplier();
            case SiteCombo -> dataSuppliers.createASiteOptionsSupplier();
            case SourceCombo -> dataSuppliers.createISourceDataOptionsSupplier();
            case VehicleCombo -> dataSuppliers.createPersistableOptionsSupplier(new Class[]{VehicleType.class});
            case DestinationCombo -> dataSuppliers.createPersistableOptionsSupplier(new Class[]{CustomerData.class, SiteData.class});
            case StringCombo -> dataSuppliers.createStringComboSupplier(annotation.comboboxValues());
            case ProductionStateCombo -> dataSuppliers.createEnumComboSupplier(ProductionLineState.class);
            case PathCombo -> dataSuppliers.createPathComboOptionsSupplier();
            default -> throw new ManagerException.UnimplementedException("Undefined editor type: " + annotation.type());
        };
    }

    @Override
    public ApiOptionList tableOptions(
            String ctPropertyName,
            ApiIndexSelectionRequest ctTableSelection,
            DialogData dialogData,
            Locale locale,
            String searchText,
            int skip,
            int take
    ) {
        Scenario scenario = scenarioManager.getScenario(dialogData.getScenarioId());
        List<CustomType<?>> cts = findCustomTypes(dialogData, locale);
        ClassMetadata meta = CustomTypeMetaProvider.generateMetadata(cts.getFirst());
        PropertyMetadata propertyMeta = meta.getPropertyMetadata(ctPropertyName);
        // Options for a nested table cell come from the internal table definition of the property,
        // with search and paging applied by Utils.
        TableData<? extends ITableDataSource> internalTableData = tableManager.getInternalTableData(propertyMeta.getEditor().name());
        return Utils.getApiOptionList(ctTableSelection, searchText, skip, take, scenario, internalTableData, locale, messageSource);
    }

    @Override
    public ApiEditorValue getValueAndEditor(
            String ctPropertyName,
            ApiIndexSelectionRequest ctTableSelection,
            DialogData dialogData,
            Locale locale,
            String requestedUsername
    ) {
        List<CustomType<?>> cts = findCustomTypes(dialogData, locale, true);
        PropertyMetadata propertyMeta = CustomTypeMetaProvider.generateMetadata(cts.getFirst())
                .getPropertyMetadata(ctPropertyName);
        TableData<? extends ITableDataSource> internalTableData = tableManager.getInternalTableData(propertyMeta.getEditor().name());
        List<ApiIndexColumnSelection> selectionRanges = ctTableSelection.normalizeAndGetIndexSelectionList();
        Properties properties = Utils.mapProperties(ctTableSelection.tableProperties, internalTableData);

        // Distinct selected columns are grouped by editor type, counting the columns per editor.
        // For example, two text columns give one entry with a count of 2.
        Map<EditorEnum, Long> editors = selectionRanges.stream()
                .map(r -> r.columnId).distinct()
                .map(id -> internalTableData.getPropertyMetadata(id).getEditor())
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

        Object value = null;
        EditorEnum editor = null;

        ApiTableData cache = getTableCache(cacheKey(requestedUsername), ctPropertyName);

        // A value is returned only when all selected columns share one editor and, for combo
        // editors, at most one such column is selected. For example, one COMBO column passes,
        // while two COMBO columns give a count of 2 and fail, leaving value and editor null.
        if (editors.size() == 1
                && editors.getOrDefault(EditorEnum.COMBO, 0L) <= 1
                && editors.getOrDefault(EditorEnum.COMBO_MULTI, 0L) <= 1) {
            editor = editors.keySet().iterator().next();
            // Reads the row at the first range's start in the sorted and filtered cached table and
            // takes the first range's column from it.
            ApiClassDataForCache firstItemValue = (ApiClassDataForCache) Utils.sortAndFilter(
                            cache.entityList, properties,
                            selectionRanges.getFirst().rowFrom, 1, internalTableData)
                    .stream()
                    .map(x -> (ApiClassDataForCache) x)
                    .toList().getFirst();
            value = firstItemValue.getProperty(selectionRanges.getFirst().columnId).value;
        }

        ApiEditorValue response = new ApiEditorValue();
        // A missing value is sent as the text "null". editor stays null when the selected columns
        // use different editors.
        response.value = value == null ? "null" : value;
        response.editor = editor;
        return response;
    }

    // ======================== Apply / Discard ========================

    @Override
    @Transactional
    public void applyChanges(final DialogData dialogData, final Locale locale, final String requestedUsername) {
        DialogCustomTypeCache cache = getCache(cacheKey(requestedUsername));
        // idsToRemove collects the persisted row ids removed from any nested table during this
        // dialog.
        Set<Long> idsToRemove = cache.getIdsToRemove();

        long scenarioId = dialogData.getScenarioId();
        // All selected custom types are read. The first one, the sample, receives the cached
        // edits, and the rest are synced to it afterwards.
        List<CustomType<?>> customTypes = findCustomTypes(dialogData, locale);

        // The first custom type serves as the sample for metadata resolution.
        CustomType<?> sampleCustomType = customTypes.getFirst();
        ClassMetadata meta = CustomTypeMetaProvider.generateMetadata(sampleCustomType);

        Scenario scenario = scenarioManager.getScenario(scenarioId);
        String parentTableId = dialogData.getTableId();

        CompoundCommand command = new CompoundCommand();
        boolean hasCommands = false;

        // Table-valued properties expand into row remove, add and update commands. Every other
        // property gets one change command that sets its cached value, whether or not it was
        // edited.
        for (ApiClassData.ApiPropertyData property : cache.apiClassData.propertiesList) {
            if (property.value instanceof ApiTableData) {
                boolean hasNewCommand = addTablePropertyChangeCommands(command, meta, parentTableId, property, scenario, sampleCustomType, idsToRemove);
                if (hasNewCommand) hasCommands = true;
            } else {
                boolean hasNewCommand = addFlatPropertyChangeCommand(command, meta, parentTableId, property, scenario, sampleCustomType);
                if (hasNewCommand) hasCommands = true;
            }
        }

        // The sample's commands are registered and executed before the sync step, which reads the
        // sample's parameters.
        if (hasCommands) {
            commandStack.addPendingCommand(UUID.randomUUID().toString(), command, requestedUsername);
            executeAndSavePendingCommand(command);
        }

        int customTypesSize = customTypes.size();
        CompoundCommand syncCustomTypesWithSampleCommand = new CompoundCommand();

        // With a single selected custom type there is nothing to sync, and the sync command stays
        // empty.
        if (customTypesSize > 1) {
            addCommandsToSyncCustomTypesWithSample(customTypes, scenarioId, parentTableId, requestedUsername, syncCustomTypesWithSampleCommand);
        }

        // Both compound commands are registered together under the id getId returns for this
        // scenario and are then applied through the command stack.
        CompoundCommand syncCustomTypesCommand = new CompoundCommand();
        syncCustomTypesCommand.addCommand(command);
        syncCustomTypesCommand.addCommand(syncCustomTypesWithSampleCommand);

        commandStack.addPendingCommand(getId(scenarioId), syncCustomTypesCommand, requestedUsername);
        commandStack.applyPendingCommand(getId(scenarioId), requestedUsername);
    }

    /**
     * Copies the sample's parameter values onto every other selected custom type. Each parameter
     * is compared in API form using the sample's metadata, and only differing ones get a change
     * command carrying the sample's clonedValue. The filled command is also registered and
     * executed here under its own id before the caller wraps it.
     */
    private void addCommandsToSyncCustomTypesWithSample(List<CustomType<?>> customTypes, long scenarioId, String parentTableId, String requestedUsername, CompoundCommand command) {
        CustomType<?> sampleCustomType = customTypes.getFirst();
        ClassMetadata meta = CustomTypeMetaProvider.generateMetadata(sampleCustomType);
        String commandId = UUID.randomUUID().toString();
        ApiClassData sampleCustomTypeData = CustomTypeInstanceMapper.INSTANCE.instanceToApiData(meta, sampleCustomType);
        int parametersCount = sampleCustomTypeData.propertiesList.size();
        for (int i = 1; i < customTypes.size(); i++) {
            CustomType<?> customType = customTypes.get(i);
            ApiClassData customTypeData = CustomTypeInstanceMapper.INSTANCE.instanceToApiData(meta, customType);
            // Parameters are walked by position in the sample's property list and looked up by key
            // in the target, so the order of parameters in the target does not matter.
            for (int j = 0; j < parametersCount; j++) {
                ApiClassData.ApiPropertyData samplePropertyData = sampleCustomTypeData.propertiesList.get(j);
                ParameterEntity<?> sampleCustomTypePropertyData = sampleCustomType.getParameter(samplePropertyData.key);
                ParameterEntity<?> parameter;
                try {
                    // Any exception from this lookup is taken to mean the target lacks the
                    // parameter.
                    parameter = customType.getParameter(sampleCustomTypePropertyData.getFieldName());
                } catch (Exception ignored) {
                    // Parameter is missing in this custom type, skip it
                    continue;
                }

                ApiClassData.ApiPropertyData propertyData = customTypeData.getProperty(samplePropertyData.key);
                // Equal API values need no command. For example, a sample value of 5 and a target
                // value of 5 are skipped, while a target value of 3 gets a command that sets 5.
                if (Objects.equals(samplePropertyData.value, propertyData.value)) continue;
                Object value = sampleCustomTypePropertyData.clonedValue();

                PropertyChangeCommand<? extends ParameterEntity<?>, Object> cmd =
                        new PropertyChangeCommand<>(UUID.randomUUID().toString(), entityManager, parameter, PROPERTY_NAME_VALUE, value);

                cmd.addChangeModel(ChangeModel.builder().tableId(parentTableId).scenarioId(scenarioId).type("table-data").build());
                command.addCommand(cmd);
            }
        }
        commandStack.addPendingCommand(commandId, command, requestedUsername);
        executeAndSavePendingCommand(command);
    }

    /**
     * Adds the commands for one nested-table property and reports whether any were added. It
     * covers removals of persisted rows listed in idsToRemove, additions of rows flagged isNew,
     * and updates of persisted rows with edited columns. Removal commands come first, followed by
     * add and update commands in cached row order.
     */
    private boolean addTablePropertyChangeCommands(
            CompoundCommand command,
            ClassMetadata meta,
            String parentTableId,
            ApiClassData.ApiPropertyData property,
            Scenario scenario,
            CustomType<?> ct,
            Set<Long> idsToRemove
    ) {
        PropertyMetadata propertyMeta = meta.getPropertyMetadata(property.key);
        TableData<?> data = tableManager.getInternalTableData(propertyMeta.getEditor().name());

        ParameterEntity<?> parameterEntity;
        try {
            parameterEntity = ct.getParameter(property.key);
        } catch (NoSuchElementException e) {
            ManagerException.throwNotFound("Property", property.key);
            return false;
        }

        List<ApiClassDataForCache> rowsList =
                ((ApiTableData) property.value).entityList.stream().map(x -> (ApiClassDataForCache) x).toList();

        // Maps the persisted rows by id; Collectors.toMap throws IllegalStateException if two rows
        // share an id.
        Map<Long, IModelObject> objectsById =
                ((List<?>) parameterEntity.getValue()).stream()
                        .map(IModelObject.class::cast)
                        .collect(Collectors.toMap(IModelObject::getId, Function.identity()));

        boolean hasCommands = false;

        ApplyChangesContext context = new ApplyChangesContext(data, scenario, parameterEntity, parentTableId, command);

        // idsToRemove is shared by all table properties of the dialog. The remove step runs only
        // when at least one id belongs to this table's persisted rows.
        if (idsToRemove.stream().anyMatch(objectsById::containsKey)) {
            addTableRowRemoveCommands(context, idsToRemove, objectsById);
            hasCommands = true;
        }

        // Rows flagged isNew become add commands. Persisted rows become update commands only when
        // some column was set, and untouched rows add nothing.
        for (ApiClassDataForCache row : rowsList) {
            if (row.isNew) {
                addTableRowAddCommands(context, row);
                hasCommands = true;
            } else if (row.entityId != null && !CollectionUtil.isEmpty(row.editableProperties)) {
                // A row whose id is not among the persisted rows yields no command, although
                // hasCommands is still set.
                addTableRowUpdateCommands(context, row, objectsById.getOrDefault(row.entityId, null));
                hasCommands = true;
            }
        }
        return hasCommands;
    }

    /**
     * Builds a new domain row from the table definition and sets every cached column on it, then
     * adds an AddToCollectionCommand for the parameter's value list. LocalDateTime values are
     * first turned into the same ISO-8601 text that initializeClassCache stores.
     */
    private void addTableRowAddCommands(ApplyChangesContext context, ApiClassDataForCache row) {
        TableData<?> data = context.data;
        Scenario scenario = context.scenario;
        Object newInstance = data.createInstance(scenario);
        Long scenarioId = scenario.getId();
        for (ApiClassData.ApiPropertyData propertyData : row.propertiesList) {
            String propertyName = propertyData.key;
            Object parsedValue = apiToDomainMapper.parseValueFromApiValue(
                    data, data.getPropertyMetadata(propertyName), normalizeValue(propertyData.value), scenarioId);
            PropertyUtil.setPropertyValue(newInstance, propertyName, parsedValue);
        }
        AddToCollectionCommand<?> collectionCommand = new AddToCollectionCommand<>(
                entityManager, context.parameterEntity, PROPERTY_NAME_VALUE, newInstance);
        collectionCommand.addChangeModel(
                ChangeModel.builder()
                        .projectId(scenario.getProjectId())
                        .scenarioId(scenarioId)
                        .tableId(context.parentTableId)
                        .type("table-data")
                        .build());
        context.command.addCommand(collectionCommand);
    }

    /**
     * The removable check repeats here because ids can come from any table property. Ids that are
     * not among this table's rows are skipped.
     */
    private void addTableRowRemoveCommands(ApplyChangesContext context, Set<Long> idsToRemove, Map<Long, IModelObject> objectsById) {
        TableData<?> data = context.data;
        if (!data.isRemovable()) throw new ManagerException.UnprocessableException("Removing rows is not allowed");

        Scenario scenario = context.scenario;
        Long scenarioId = scenario.getId();
        for (Long id : idsToRemove) {
            Object toRemove = objectsById.getOrDefault(id, null);
            if (toRemove == null) continue;
            RemoveFromCollectionCommand<Object> removeFromCollectionCommand = new RemoveFromCollectionCommand<>(
                    entityManager, context.parameterEntity, PROPERTY_NAME_VALUE, toRemove);
            removeFromCollectionCommand.addChangeModel(
                    ChangeModel.builder()
                            .projectId(scenario.getProjectId())
                            .scenarioId(scenarioId)
                            .tableId(context.parentTableId)
                            .type("table-data")
                            .build());
            context.command.addCommand(removeFromCollectionCommand);
        }
    }

    /**
     * Emits one PropertyChangeCommand per set column of a persisted row, writing the parsed value
     * to the entity property of the same name. A null entity means the row was not found, and
     * nothing is added.
     */
    private void addTableRowUpdateCommands(ApplyChangesContext context, ApiClassDataForCache row, IModelObject object) {
        if (object == null) return;

        TableData<?> data = context.data;
        Scenario scenario = context.scenario;
        Long scenarioId = scenario.getId();
        for (ApiClassData.ApiPropertyData propertyData : row.propertiesList) {
            if (!row.editableProperties.contains(propertyData.key)) continue;
            Object parsedValue = apiToDomainMapper.parseValueFromApiValue(
                    data, data.getPropertyMetadata(propertyData.key), propertyData.value, scenarioId);

            PropertyChangeCommand<IModelObject, Object> cmd =
                    new PropertyChangeCommand<>(
                            UUID.randomUUID().toString(), entityManager, object, propertyData.key, parsedValue);
            cmd.addChangeModel(
                    ChangeModel.builder()
                            .projectId(scenario.getProjectId())
                            .scenarioId(scenarioId)
                            .tableId(context.parentTableId)
                            .type("table-data")
                            .build());
            context.command.addCommand(cmd);
        }
    }

    /**
     * Emits one change command for a non-table property. It parses the cached API value with the
     * custom type's own metadata and writes it to the parameter's value. It returns true whenever
     * the parameter exists.
     */
    private boolean addFlatPropertyChangeCommand(
            CompoundCommand command,
            ClassMetadata meta,
            String parentTableId,
            ApiClassData.ApiPropertyData property,
            Scenario scenario,
            CustomType<?> ct
    ) {
        PropertyMetadata propertyMeta = meta.getPropertyMetadata(property.key);
        Long scenarioId = scenario.getId();
        // Parsing runs before the parameter lookup, so a parse failure surfaces before a
        // missing-property error.
        Object parsedValue = apiToDomainMapper.parseValueFromApiValue(meta, propertyMeta, property.value, scenarioId);
        final ParameterEntity<?> parameterEntity;
        try {
            parameterEntity = ct.getParameter(property.key);
        } catch (NoSuchElementException e) {
            ManagerException.throwNotFound("Property", property.key);
            return false;
        }
        PropertyChangeCommand<ParameterEntity<?>, Object> propertyChangeCommand =
                new PropertyChangeCommand<>(
                        UUID.randomUUID().toString(), entityManager, parameterEntity, PROPERTY_NAME_VALUE, parsedValue);
        propertyChangeCommand.addChangeModel(
                ChangeModel.builder()
                        .projectId(scenario.getProjectId())
                        .scenarioId(scenarioId)
                        .tableId(parentTableId)
                        .type("table-data")
                        .build());
        command.addCommand(propertyChangeCommand);
        return true;
    }

    @Override
    public void discardChanges(DialogData dialogData, String requestedUsername) {
        // Dropping the cache entry discards all unapplied edits. The update methods never
        // persisted anything, so nothing in the database needs undoing.
        removeCache(cacheKey(requestedUsername));
    }

    /**
     * Returns the whole cached table of the property sorted and filtered with the request's
     * settings, with no paging, so request row indices resolve against the rows the client sees.
     * With the flag set, it first rejects tables that forbid removing rows.
     */
    public List<ApiClassData> sortedAndFilteredCache(DialogCustomTypeCache baseCache, String ctPropertyName, ApiIndexSelectionRequest ctTableSelectionValue, DialogData dialogData, Locale locale, boolean shouldValidateRemoveAllowed) {
        List<CustomType<?>> cts = findCustomTypes(dialogData, locale, true);
        PropertyMetadata propertyMeta = CustomTypeMetaProvider.generateMetadata(cts.getFirst())
                .getPropertyMetadata(ctPropertyName);
        TableData<? extends ITableDataSource> td = tableManager.getInternalTableData(propertyMeta.getEditor().name());

        Properties internalProperties = Utils.mapProperties(ctTableSelectionValue.tableProperties, td);
        TableData<? extends ITableDataSource> internalTableData = tableManager.getInternalTableData(propertyMeta.getEditor().name());

        if (shouldValidateRemoveAllowed) {
            if (!internalTableData.isRemovable()) throw new ManagerException.UnprocessableException("Removing rows is not allowed");
        }
        return Utils.sortAndFilter(baseCache.getTableData(ctPropertyName).entityList, internalProperties, 0, Long.MAX_VALUE, td);
    }

    /**
     * Bundles the values shared by the row add, remove and update helpers for one table property.
     */
    private record ApplyChangesContext(
            TableData<?> data,
            Scenario scenario,
            ParameterEntity<?> parameterEntity,
            String parentTableId,
            CompoundCommand command
    ) { }

    // ======================== CT-specific cache helpers ========================
    // Class-property and table cache are inherited from CommandExecutableService.DIALOG_DATA_CACHE.

    public static class DialogCustomTypeCache {
        /**
         * Per-user dialog state. Table-valued properties of this class data also hold the cached
         * rows of each nested table.
         */
        @Setter
        @Getter
        private ApiClassData apiClassData = null;
        /**
         * Ids of persisted rows removed from any nested table, turned into remove commands by
         * applyChanges.
         */
        @Getter
        private final Set<Long> idsToRemove = new HashSet<>();
        /**
         * JSON snapshots of each non-table value, taken when the class data is set.
         */
        @Getter
        private final Map<String, String> originalValuesByPropertyName = new HashMap<>();
        /**
         * Non-table properties whose current snapshot differs from the original snapshot.
         */
        @Getter
        private final Set<String> changedPropertyNames = new HashSet<>();

        public DialogCustomTypeCache(ApiClassData apiClassData) {
            this.apiClassData = apiClassData;
            // Snapshots are taken right away, so changes are measured against the values the
            // dialog first received.
            rememberOriginalValues();
        }

        /**
         * An entry may exist with no class data; hasClassCache uses this check to tell the two
         * states apart.
         */
        public boolean hasData() {
            return apiClassData != null;
        }

        /**
         * Adds or removes the property in changedPropertyNames by comparing snapshots. For
         * example, with an original of 5, setting 7 marks the property and setting 5 again unmarks
         * it.
         */
        public void markPropertyChangedIfNeeded(String propertyName) {
            ApiClassData.ApiPropertyData propertyData = apiClassData.getProperty(propertyName);
            // Table properties and unknown names are not tracked.
            if (propertyData == null || propertyData.value instanceof ApiTableData) return;

            String originalValueSnapshot = originalValuesByPropertyName.get(propertyName);
            String currentValueSnapshot = snapshotValue(propertyData.value);

            if (Objects.equals(originalValueSnapshot, currentValueSnapshot)) {
                changedPropertyNames.remove(propertyName);
            } else {
                changedPropertyNames.add(propertyName);
            }
        }

        public boolean hasTableData(String propertyName) {
            ApiClassData.ApiPropertyData propertyData = apiClassData.getProperty(propertyName);
            return propertyData != null && propertyData.value instanceof ApiTableData;
        }

        public ApiTableData getTableData(String propertyName) {
            ApiClassData.ApiPropertyData propertyData = apiClassData.getProperty(propertyName);
            // Returns null for unknown names and for properties whose value is not yet a table.
            if (propertyData == null || !(propertyData.value instanceof ApiTableData)) return null;
            return (ApiTableData) propertyData.value;
        }

        public void putTableData(String propertyName, ApiTableData data) {
            ApiClassData.ApiPropertyData propertyData = apiClassData.getProperty(propertyName);
            // The property must already exist in the class data; the table replaces its value.
            if (propertyData == null) throw new IllegalArgumentException("Property not found in class cache: " + propertyName);
            propertyData.value = data;
        }

        /**
         * Clears both collections and snapshots every non-null, keyed, non-table property. It runs
         * when class data is first set or replaced.
         */
        private void rememberOriginalValues() {
            originalValuesByPropertyName.clear();
            changedPropertyNames.clear();

            if (apiClassData == null || apiClassData.propertiesList == null) return;

            for (ApiClassData.ApiPropertyData propertyData : apiClassData.propertiesList) {
                if (propertyData == null || propertyData.key == null || propertyData.value instanceof ApiTableData) continue;
                originalValuesByPropertyName.put(propertyData.key, snapshotValue(propertyData.value));
            }
        }

        /**
         * JSON text compares values independently of object identity and numeric type: Integer 5
         * and Long 5 both give 5, while the string "5" gives quoted text. A serialization failure
         * becomes an IllegalStateException.
         */
        private String snapshotValue(Object value) {
            try {
                return MAPPER.writeValueAsString(value);
            } catch (JsonProcessingException e) {
                throw new IllegalStateException("Cannot create cache value snapshot", e);
            }
        }
    }

    // ======================== Key helpers ========================
    // cacheKey is inherited from CommandExecutableService.

    private static boolean hasClassCache(String key) {
        // True only when an entry exists and already holds class data.
        return DIALOG_DATA_CACHE.containsKey(key) && getCache(key).hasData();
    }

    /**
     * True only when the class cache exists and the property's value is already a table.
     */
    private static boolean hasTableCache(String key, String propertyName) {
        return DIALOG_DATA_CACHE.containsKey(key) && getCache(key).hasTableData(propertyName);
    }

    private static DialogCustomTypeCache getCache(String key) {
        // Entries in the inherited map are cast to DialogCustomTypeCache, and a missing key yields
        // null, so callers check first or rely on an earlier data call.
        return (DialogCustomTypeCache) DIALOG_DATA_CACHE.get(key);
    }

    private static ApiTableData getTableCache(String key, String propertyName) {
        // Returns null when the property has no cached table yet. The user's entry must exist,
        // since getCache yields null for a missing key.
        return getCache(key).getTableData(propertyName);
    }

    private static void putTableCache(String key, String propertyName, ApiTableData data) {
        // Class cache must exist BEFORE putting table cache (table data is stored
        // inside the class data).
        if (!hasCache(key)) throw new IllegalStateException("Class cache should be created before table cache");
        DialogCustomTypeCache cache = getCache(key);
        cache.putTableData(propertyName, data);
    }

    /**
     * Reuses an existing entry without class data, which keeps its idsToRemove, or creates a new
     * entry. In both cases the originals are snapshotted after normalization.
     */
    private static ApiClassData initializeClassCache(String key, ApiClassData data) {
        if (hasClassCache(key)) throw new IllegalStateException("Class cache already exists");
        // Normalizing before the snapshot makes the snapshots and later reads use text for
        // date-time values.
        data.propertiesList.forEach(property -> property.value = normalizeValue(property.value));

        if (hasCache(key)) {
            DialogCustomTypeCache cache = getCache(key);
            cache.setApiClassData(data);
            cache.rememberOriginalValues();
            return data;
        }
        DialogCustomTypeCache cache = new DialogCustomTypeCache(data);
        DIALOG_DATA_CACHE.put(key, cache);
        return data;
    }

    private static Object normalizeValue(Object value) {
        // Only LocalDateTime changes, becoming its ISO-8601 text from toString; other values,
        // including null, pass through unchanged.
        if (value instanceof LocalDateTime localDateTime) return localDateTime.toString();
        return value;
    }
}
