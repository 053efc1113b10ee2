/*
 * Backs a dialog in which a user marks rows, generated from a parent table's collection cell, as
 * included or not, and then writes that choice back into the parent's collection as undoable
 * commands. tableData generates the rows from the first selected parent row and caches them under
 * a per-user key, along with a cycle flag per row computed by a recursive SQL query; later calls
 * serve sorted and filtered pages from that cache. updateTableSet flips the included flag in
 * cached rows, and getValueAndEditor reports the common value of a selection. applyChanges turns
 * the cache into add and remove commands for the selected parent rows, applies them and drops the
 * cache. tableData must therefore fill the cache before updateTableSet, getValueAndEditor or
 * applyChanges read it, and openDialog clears any earlier cache for the user.
 */
package com.garlania.service.services;

import com.garlania.data.IModelObject;
import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.project.table.Properties;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.ITableDataSource;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.ApiClassMetadata;
import com.garlania.service.api.ApiEditorValue;
import com.garlania.service.api.ApiOptionList;
import com.garlania.service.api.mapper.ValueToApiMapper;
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
import com.garlania.service.business.command.AddAllToCollectionCommand;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.command.CommandStack;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.ICommand;
import com.garlania.service.business.command.RemoveFromCollectionCommand;
import com.garlania.service.business.generated.CustomerInclusion;
import com.garlania.service.business.generated.FacilityGroupInclusion;
import com.garlania.service.business.generated.SiteInclusion;
import com.garlania.service.business.generated.SupplierInclusion;
import com.garlania.service.business.util.JSONUtils;
import com.garlania.service.business.validation.Status;
import com.garlania.service.business.validation.ValidationUtil;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.PropertyMetadata;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.meta.table.PersistableTableData;
import com.garlania.service.meta.table.TableData;
import com.garlania.service.repository.nativesql.utils.EclipseLinkMappingUtils;
import com.garlania.service.services.dialog.DialogData;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/*
   business flow:
   1. getValueAndEditor:
      1.1 - get a list of editors for selection range, if there are any unknown editors - then return NONE editor.
      1.2 - check what is the value inside of selection.
   3. tableOptions - methods for loading options for combo box editor.
   4. updateTableSet - called on popup selection or values selection in the combo box.
      it will iterate over the whole selection and set properties.
   5. applyPendingCommand

*/
@Service
public class GeneratedInternalTableService extends CommandExecutableService {

    /**
     * Boolean column of each cached row that updateTableSet writes and
     * buildParentCollectionSyncCommands reads to decide whether the row's entity belongs in the
     * parent collection.
     */
    private static final String INCLUDED_COLUMN_NAME = "included";
    /**
     * Cache parameter key under which prepareCache stores the map from row entity id to its cycle
     * flag.
     */
    private static final String HAS_CYCLES_MAP_PARAMETER = "hasCycles";
    /**
     * Expected value type for each cache parameter key, checked by addParameterToCache before
     * storing; only the cycles map is registered.
     */
    private static final Map<String, Class<?>> CLASS_BY_PARAMETER_NAMES = Map.of(
            HAS_CYCLES_MAP_PARAMETER, Map.class
    );

    /**
     * Editors for which openDialog builds dialog metadata; for any other editor openDialog returns
     * null.
     */
    private static final List<EditorEnum> ALLOWED_EDITORS = List.of(
            EditorEnum.DIALOG_EDITOR_LIST_OF_CUSTOMERS,
            EditorEnum.DIALOG_EDITOR_LIST_OF_SITES,
            EditorEnum.DIALOG_EDITOR_LIST_OF_SUPPLIERS,
            EditorEnum.DIALOG_EDITOR_GROUPS_IN_GROUP,
            EditorEnum.DIALOG_EDITOR_LIST_OF_PERIODS,
            EditorEnum.DIALOG_EDITOR_LIST_OF_PRODUCTS,
            EditorEnum.DIALOG_EDITOR_LIST_OF_LOCATIONS
    );
    /**
     * Container-managed persistence context, used by the native cycle query, the mapping lookup
     * and the collection commands.
     */
    @PersistenceContext
    private EntityManager entityManager;
    private final TableManager tableManager;
    private final ScenarioManager scenarioManager;
    private final PersistableService persistableService;
    private final IAlxMessageSource messageSource;
    private final CustomTypeManager customTypeManager;

    protected GeneratedInternalTableService(
            CommandStack commandStack,
            EntityManager entityManager,
            TableManager tableManager,
            ScenarioManager scenarioManager,
            PersistableService persistableService,
            IAlxMessageSource messageSource,
            CustomTypeManager customTypeManager) {
        super(commandStack, entityManager);
        this.tableManager = tableManager;
        this.scenarioManager = scenarioManager;
        this.persistableService = persistableService;
        this.messageSource = messageSource;
        this.customTypeManager = customTypeManager;
    }

    @Override
    public ApiClassMetadata openDialog(
            long scenarioId,
            String tableId,
            ApiIndexSelectionRequest apiIndexSelectionRequest,
            Function<String, String> getDialogId,
            EditorEnum editor,
            Locale locale,
            String requestedUsername) {
            // Dialog id derived from the fixed "ExtendedComboEditor" key by the caller-supplied
            // function.
            String dialogId = getDialogId.apply("ExtendedComboEditor");

        // Dropping the user's cache here makes the next tableData call regenerate rows instead of
        // serving rows left over from an earlier dialog.
        removeCache(cacheKey(requestedUsername));
        if (!ALLOWED_EDITORS.contains(editor)) {
                        return null;
        }
            // Metadata with a single property, named after the editor and bound to it.
            return new ApiClassMetadata(
                    dialogId,
                    "Some",
                    List.of(
                            new ApiClassMetadata.ApiPropertyMetadata(editor.name(), "Name", editor, true, true, true, false)
                    )
            );
    }

    /**
     * Returns one page of generated rows and a total. If the user's cache exists, the cached rows
     * are sorted and filtered with the request's properties, and the page is taken from them with
     * the total equal to the filtered count; for example, 35 matching rows with skip 20 and take
     * 10 give rows 20 to 29 and total 35. Otherwise the rows are generated from the parent cell,
     * paged, cached, and returned.
     */
    @Override
    public ApiTableData tableData(
            String propertyName,
            ApiTablePropertiesRequest tableProperties,
            int skip,
            int take,
            DialogData dialogData,
            Locale locale,
            String requestedUsername) {

        long scenarioId = dialogData.getScenarioId();
        String cacheKey = cacheKey(requestedUsername);
        String parentTableId = dialogData.getTableId();
        ApiIndexSelectionRequest parentTableSelection = dialogData.getApiIndexSelectionRequest();
        List<ApiIndexColumnSelection> selectionRanges = parentTableSelection.indexSelectionList;
        PersistableTableData<?> td = tableManager.getTableData(parentTableId);

        // The editor of the parent selection picks the internal table definition; its name is the
        // key passed to tableManager.
        EditorEnum editor = getSingleEditor(parentTableSelection, selectionRanges, td);
        
        TableData tableData = tableManager.getInternalTableData(editor.toString());
        // Internal properties sort and filter the generated rows as the dialog requests them.
        Properties internalProperties = Utils.mapProperties(tableProperties.tableProperties, tableData);

        // Parent properties reproduce the parent table's order and filters, so the selection's row
        // index addresses the same persistable the user sees.
        Properties properties = Utils.mapProperties(parentTableSelection.tableProperties, td);
        List<ITableDataSource> values = new ArrayList<>();
        long baseId = -1L;
        // Once the cache exists, rows come only from it, so included flags set by updateTableSet
        // survive paging and re-sorting until the cache is removed.
        if (hasCache(cacheKey)) {
            List<ApiClassData> all = Utils.sortAndFilter(
                 getCachedEntities(cacheKey),
                 internalProperties,
                 0L,
                 Long.MAX_VALUE,
                 tableData
            );
            return new ApiTableData(all.size(), all.stream().skip(skip).limit(take).collect(Collectors.toList()));
        }
        // With an empty selection, values stays empty and baseId stays -1, so generation starts
        // from no current members and -1 is passed as the parent id to the cycle check.
        if (!selectionRanges.isEmpty()){
            // the first item of the first selection range is used as the base row
            ApiIndexColumnSelection indexColumn = selectionRanges.getFirst();
            // Fetches exactly one persistable, the one at rowFrom of the first range, under the
            // parent's sort and filter.
            IPersistable persistable = (IPersistable)persistableService.getPersistables(
                scenarioId,
                parentTableId,
                properties,
                locale,
                indexColumn.rowFrom,
                1
            ).getFirst();
            PropertyMetadata column = td.getPropertyMetadata(indexColumn.columnId);
            // The cell's current collection becomes the input of generateFrom; the cast requires
            // the column value to be a list.
            values.addAll((List<ITableDataSource>)ValueToApiMapper.getValue(column, persistable));
            baseId = persistable.getId();
        }
        Scenario scenario = scenarioManager.getScenario(scenarioId);
        List<ITableDataSource> generated = tableData.generateFrom(scenario, values);
        // Custom types of the entity behind each inclusion row are resolved before the rows are
        // sorted, mapped and cached.
        resolveCustomTypes(generated);
        List<ITableDataSource> all = Utils.sortAndFilter(
            generated,
            internalProperties,
            0L,
            Long.MAX_VALUE,
            tableData
        );
        // Page slice of the filtered rows; the full filtered list stays available for the total.
        List<ITableDataSource> result = all.stream().skip(skip).limit(take).toList();
        // Without filters the total is the full generated count. With filters it is the count of
        // all matching rows.
        ApiTableData apiTableData = InternalTableDataMapper.INSTANCE.instanceToApiTableData(tableData,result,
            internalProperties.getFilters().isEmpty() ? Long.valueOf(generated.size()) : Long.valueOf(all.size())
        );
        // The cache is built from the full generated list, not the filtered one, so later requests
        // with other filters still find every row.
        prepareCache(scenarioId, baseId, generated,  tableData, requestedUsername);
        return apiTableData;
    }

    /**
     * Sorts the generated rows with empty Properties (default order, no filters), maps them to API
     * rows, and wraps each one in ApiClassDataForCache carrying its entity id. The collected ids
     * go to checkGroupCycles. Any row that is not an IModelObject throws IllegalArgumentException,
     * and nothing is cached.
     */
    private void prepareCache(long scenarioId, long baseGroupId, List<ITableDataSource> generated, TableData<ITableDataSource> tableData, String requestedUsername) {
        List<ITableDataSource> sortedAndFilteredGeneratedData = Utils.sortAndFilter(
             generated,
             new Properties(),
             0L,
             Long.MAX_VALUE,
             tableData
        );
        ApiTableData apiTableDataForCache = InternalTableDataMapper.INSTANCE.instanceToApiTableData(
                tableData,
                sortedAndFilteredGeneratedData,
                (long)sortedAndFilteredGeneratedData.size() );
        
        ArrayList<Long> potentialChildIds = new ArrayList<>();
        // Pairs API rows with source rows by index, so it relies on the mapper emitting one API
        // row per source row in the same order.
        apiTableDataForCache.entityList = IntStream.range(0, apiTableDataForCache.entityList.size()).<ApiClassData>mapToObj(index -> {
            var rowObject = sortedAndFilteredGeneratedData.get(index);
            if (rowObject instanceof IModelObject obj) {
                long id = obj.getId();
                potentialChildIds.add(id);
                return new ApiClassDataForCache(
                    apiTableDataForCache.entityList.get(index),
                    id
                );
            }
            throw new IllegalArgumentException("Cached table row must implement IModelObject");
        }).toList();

        // Cycle flags keyed by child id, computed against baseGroupId as the would-be parent.
        Map<Long, Boolean> hasCyclesStatus = checkGroupCycles(scenarioId, baseGroupId, potentialChildIds);
        String cacheKey = cacheKey(requestedUsername);
        // The cache entry must exist before addParameterToCache, which looks the entry up and adds
        // the parameter to it.
        putCache(cacheKey, apiTableDataForCache);
        addParameterToCache(cacheKey, HAS_CYCLES_MAP_PARAMETER, hasCyclesStatus);
    }

    /**
     * Unwraps site, customer, supplier and facility group inclusion rows to their entity and
     * resolves its custom types; any other row maps to null and is skipped.
     */
    private void resolveCustomTypes(List<ITableDataSource> generated) {
        generated.stream().map(ds -> {
                if (ds instanceof SiteInclusion siteInclusion) {
                        return siteInclusion.getSite();
                } else if (ds instanceof CustomerInclusion customerInclusion) {
                        return customerInclusion.getCustomerData();
                } else if (ds instanceof SupplierInclusion supplierInclusion) {
                    return supplierInclusion.getSupplier();
                }  else if (ds instanceof FacilityGroupInclusion facilityGroupInclusion) {
                    return facilityGroupInclusion.getFacilityGroup();
                } else {
                    return null;
                }
        }).filter(Objects::nonNull).forEach(customTypeManager::resolveCustomTypes);
    }

    @Override
    public ApiTableMetadata tableMetaInformation(
        String propertyName,
        DialogData dialogData,
        Locale locale
    ) {
        // propertyName is used directly as the internal table key.
        return TableMetadataMapper.INSTANCE.tableDataToApiTableMetadata(tableManager.getInternalTableData(propertyName));
    }

    /**
     * Generated rows are fixed by generation, so adding is rejected with an exception on every
     * call.
     */
    @Override
    public int updateTableAdd(String commandUUID, String internalTableId, DialogData dialogData, Locale locale,
                              String requestedUsername) {
        throw new ManagerException.UnimplementedException("Generated table lines can not be added/removed");
    }

    /**
     * Removing generated rows is likewise rejected on every call.
     */
    @Override
    public void updateTableRemove(String commandUUID, String ctPropertyName, ApiIndexSelectionRequest ctTableSelection,
                                  DialogData dialogData, Locale locale, String requestedUsername) {

        throw new ManagerException.UnimplementedException("Generated table lines can not be added/removed");
    }

    /**
     * Sets the included flag on the cached rows addressed by the selection. The cache is first
     * sorted and filtered with the request's properties, so the row indexes resolve against the
     * same view the client displays.
     */
    @Override
    public void updateTableSet(
        String commandUUID,
        String propertyName,
        ApiIndexSelectionValueRequest tableSelection,
        DialogData dialogData,
        Locale locale,
        String requestedUsername
    ) {
        String cacheKey = cacheKey(requestedUsername);

        ApiIndexSelectionRequest parentTableSelection = dialogData.getApiIndexSelectionRequest();
        List<ApiIndexColumnSelection> selectionRanges = parentTableSelection.indexSelectionList;
        PersistableTableData<?> parentTableData = tableManager.getTableData(dialogData.getTableId());

        EditorEnum editor = getSingleEditor(parentTableSelection, selectionRanges, parentTableData);

        Properties internalProperties = Utils.mapProperties(tableSelection.tableProperties, tableManager.getInternalTableData(editor.toString()));
        TableData<?> tableData = tableManager.getInternalTableData(editor.toString());
        
        DialogDataCacheDto cacheDto = getCache(cacheKey);
        List<ApiClassData> baseCache = cacheDto.getCachedEntities();
        @SuppressWarnings("unchecked")
        Map<Long, Boolean> hasCyclesByIds = (Map<Long, Boolean>) cacheDto.getParameter(HAS_CYCLES_MAP_PARAMETER);

        List<ApiClassData> sortedAndFilteredCache = Utils.sortAndFilter(
            baseCache,
            internalProperties,
            0L,
            Long.MAX_VALUE,
            tableData
        );

        // Parsing goes through toString, so only text equal to "true", ignoring case, gives true;
        // for example "TRUE" gives true and "yes" gives false.
        boolean value = Boolean.parseBoolean(tableSelection.value.toString());
        for (ApiIndexColumnSelection selection : tableSelection.normalizeAndGetIndexSelectionList()) {
            // rowFrom and rowTo are both inclusive; for example, 2 to 4 touches three rows.
            IntStream.rangeClosed(selection.rowFrom, selection.rowTo).forEach(i -> {
                    var data = (ApiClassDataForCache) sortedAndFilteredCache.get(i);
                    // Rows flagged as forming a cycle keep their value; ids missing from the map
                    // count as having no cycle.
                    if (!hasCyclesByIds.getOrDefault(data.entityId, false)) {
                        data.getProperty(INCLUDED_COLUMN_NAME).value = value;
                    }
                }
            );
        }
    }

    /**
     * For each parent row in each normalized selection range, builds commands that sync that
     * parent's collection with the included cached rows. It gathers them into one CompoundCommand,
     * registers it as pending for the scenario and user, and executes it. deniedGroupIds is shared
     * across all parents, so a group rejected for one parent is also left out for the parents
     * handled after it. Nothing is registered when no command results.
     */
    public void applyTableCache(
        DialogDataCacheDto cache,
        DialogData dialogData,
        Locale locale,
        String requestedUsername
    ) {
        String parentTableId = dialogData.getTableId();
        ApiIndexSelectionRequest parentTableSelection = dialogData.getApiIndexSelectionRequest();
        List<ApiIndexColumnSelection> selectionRanges = parentTableSelection.normalizeAndGetIndexSelectionList();
        PersistableTableData<?> parentTableData = tableManager.getTableData(parentTableId);
        // Parent properties keep row addressing consistent with the parent table view, so rowFrom
        // and take() reach the rows the user selected.
        Properties properties = Utils.mapProperties(parentTableSelection.tableProperties, parentTableData);

        EditorEnum editor = getSingleEditor(parentTableSelection, selectionRanges, parentTableData);
        
        TableData<?> internalTableData = tableManager.getInternalTableData(editor.toString());
        
        long scenarioId = dialogData.getScenarioId();
        Scenario scenario = scenarioManager.getScenario(scenarioId);

        List<ApiClassData> cachedRows = cache.getApiTableData().entityList;
        CompoundCommand command = new CompoundCommand();
        List<ICommand> commands = new ArrayList<>();
        Set<Long> deniedGroupIds = new HashSet<>();
        for (ApiIndexColumnSelection r : selectionRanges) {
            PropertyMetadata column = parentTableData.getPropertyMetadata(r.columnId);
            // Fetches take() parent rows starting at rowFrom for this range.
            List<IPersistable> persistables = persistableService.getPersistables(scenarioId, parentTableId, properties, locale, r.rowFrom, r.take());
            for (IPersistable parent : persistables) {
                commands.addAll(buildParentCollectionSyncCommands(
                    parent,
                    column,
                    internalTableData,
                    scenario,
                    cachedRows,
                    deniedGroupIds,
                    parentTableId
                ));
            }
        }
        if (commands.isEmpty()) {
            return;
        }
        commands.forEach(command::addCommand);

        // The command is registered as pending under the scenario-derived id and user before it
        // runs; applyChanges then applies that pending command.
        commandStack.addPendingCommand(getId(scenarioId), command, requestedUsername);
        executeAndSavePendingCommand(command);
    }

    /**
     * Compares the parent's current collection with the included cached rows by entity id. The
     * rows generated from the current collection are keyed by the id of their extracted entity,
     * and each included cached row takes its entity from that map. Values to add are desired
     * values not already present that pass the group cycle check; values to remove are existing
     * values whose id is not desired. For example, existing ids 1 and 2 with included ids 2 and 3
     * add 3 and remove 1. A value that is not an IModelObject has no id, so such a desired value
     * is always added and such an existing value always removed.
     */
    private List<ICommand> buildParentCollectionSyncCommands(
        IPersistable parent,
        PropertyMetadata column,
        TableData internalTableData,
        Scenario scenario,
        List<ApiClassData> cachedRows,
        Set<Long> deniedGroupIds,
        String parentTableId
    ) {
        List<ICommand> commands = new ArrayList<>();
        long scenarioId = scenario.getId();
        long projectId = scenarioManager.getProjectIdByScenarioId(scenarioId);

        List<ITableDataSource> existing = ((List<ITableDataSource>)PropertyUtil.getPropertyValue(parent, column.getPropertyName()));
        Set<Object> existingIds = existing.stream()
            .filter(o -> o instanceof IModelObject)
            .map(o -> ((IModelObject) o).getId())
            .collect(Collectors.toSet());

        // Collectors.toMap throws IllegalStateException if two generated rows extract to the same
        // id.
        Map<Long, ITableDataSource> generatedById = ((List<ITableDataSource>)internalTableData.generateFrom(scenario, existing))
            .stream()
            .collect(Collectors.toMap(
                row -> ((IModelObject) internalTableData.extract(row)).getId(),
                Function.identity()
            ));
        List<ITableDataSource> desiredValues = new ArrayList<>();
        for (ApiClassData cachedRow : cachedRows) {
            // String.valueOf turns a null value into "null", which parses as false, so rows
            // without a value count as excluded.
            boolean included = Boolean.parseBoolean(String.valueOf(cachedRow.getProperty(INCLUDED_COLUMN_NAME).value));
            if (!included) {
                continue;
            }
            // A cached row whose id is not among the rows generated for this parent contributes
            // nothing to it.
            ITableDataSource generatedRow = generatedById.get(((ApiClassDataForCache) cachedRow).entityId);
            if (generatedRow == null) {
                continue;
            }
            ITableDataSource value = (ITableDataSource)internalTableData.extract(generatedRow);
            desiredValues.add(value);
        }
        Set<Object> desiredIds = desiredValues.stream()
            .filter(o -> o instanceof IModelObject)
            .map(o -> ((IModelObject) o).getId())
            .collect(Collectors.toSet());
        List<ITableDataSource> valuesToAdd = desiredValues.stream()
            .filter(value -> notContainsById(existingIds, value))
            .filter(value -> validateAddingToCollection(parent, value, column.getPropertyName(), scenario, deniedGroupIds))
            .filter(value -> !(value instanceof FacilityGroup facilityGroup) || !deniedGroupIds.contains(facilityGroup.getId()))
            .toList();
        List<ITableDataSource> valuesToRemove = existing.stream()
                .filter(value -> notContainsById(desiredIds, value))
                .toList();

        // One change model, tagged with project, scenario and parent table, is attached to both
        // the add and the remove command.
        ChangeModel changeModel = ChangeModel.builder()
            .projectId(projectId)
            .scenarioId(scenarioId)
            .tableId(parentTableId)
            .type("table-data")
            .build();

        // Commands are created only for non-empty lists, and the add command precedes the remove
        // command in the returned list.
        if (!valuesToAdd.isEmpty()) {
            AddAllToCollectionCommand<ITableDataSource> addToCollectionCommand = new AddAllToCollectionCommand<>(
                entityManager,
                parent,
                column.getPropertyName(),
                valuesToAdd
            );
            addToCollectionCommand.addChangeModel(changeModel);
            commands.add(addToCollectionCommand);
        }

        if (!valuesToRemove.isEmpty()) {
            RemoveFromCollectionCommand<ITableDataSource> removeFromCollectionCommand = new RemoveFromCollectionCommand<>(
                entityManager,
                parent,
                column.getPropertyName(),
                valuesToRemove
            );
            removeFromCollectionCommand.addChangeModel(changeModel);
            commands.add(removeFromCollectionCommand);
        }

        return commands;
    }

    /**
     * Runs the group cycle validation only when the property is "groups" and both owner and value
     * are FacilityGroup instances. A non-OK status records the value's id in deniedGroupIds and
     * rejects the value; every other combination is accepted.
     */
    private boolean validateAddingToCollection(
        Object collectionOwner,
        Object value,
        String collectionPropertyName,
        Scenario scenario,
        Set<Long> deniedGroupIds
    ) {
        if ("groups".equals(collectionPropertyName)
            && collectionOwner instanceof FacilityGroup
            && value instanceof FacilityGroup) {
            Status status = ValidationUtil.groupCyclesValidation(
                (FacilityGroup) collectionOwner,
                (FacilityGroup) value,
                scenario
            );
            boolean isOk = Status.OK == status;
            if (!isOk) {
                deniedGroupIds.add(((FacilityGroup) value).getId());
            }
            return isOk;
        }
        return true;
    }

    /**
     * Loads combo options for the internal table named by propertyName, using the scenario from
     * the dialog data.
     */
    @Override
    public ApiOptionList tableOptions(
        String propertyName,
        ApiIndexSelectionRequest tableSelection,
        DialogData dialogData,
        Locale locale,
        String searchText,
        int skip,
        int take
    ) {
        Scenario scenario = scenarioManager.getScenario(dialogData.getScenarioId());
        TableData internalTableData = tableManager.getInternalTableData(propertyName);
        return Utils.getApiOptionList(
            tableSelection, 
            searchText, 
            skip, 
            take, 
            scenario, 
            internalTableData, 
            locale, 
            messageSource
        );
    }

    /**
     * Chooses the editor and shared value for a selection in the dialog table. It proceeds only
     * when exactly one editor type spans the selected columns, and a COMBO or COMBO_MULTI editor
     * may appear on at most one column; two distinct COMBO columns, for example, give a count of 2
     * and fall back to NONE. The value is the first cell's value; any differing cell changes it to
     * the string "null".
     */
    @Override
    public ApiEditorValue getValueAndEditor(
        String propertyName,
        ApiIndexSelectionRequest tableSelection,
        DialogData dialogData,
        Locale locale,
        String requestedUsername
    ) {
        TableData internalTableData = tableManager.getInternalTableData(propertyName);
        List<ApiIndexColumnSelection> selectionRanges = tableSelection.normalizeAndGetIndexSelectionList();
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        // Column ids are made distinct before mapping, so each count is per column rather than per
        // range.
        Map<EditorEnum, Long> editors = selectionRanges.stream()
            .map(r -> r.columnId)
            .distinct()
            .map(columnId -> (EditorEnum) internalTableData.getPropertyMetadata(columnId).getEditor())
            .collect(
                Collectors.groupingBy(e -> e, Collectors.counting())
            );
        TableData<?> tableData = tableManager.getInternalTableData(propertyName);
        ApiEditorValue response = new ApiEditorValue();

        Object value = null;
        boolean valueInitialized = false;
        if (editors.size() == 1
             && editors.getOrDefault(EditorEnum.COMBO, 0L) <= 1L
             && editors.getOrDefault(EditorEnum.COMBO_MULTI, 0L) <= 1L) {

            // Check if the selected columns are editable
            boolean isEditable = checkIfEditable(tableSelection, internalTableData);
            if (!isEditable){
                response.message = localizedMessages.getMessage("i18n-Text_ElementsAreNotEditable");
                response.editor = EditorEnum.NONE;
                response.value = "null";
                return response;
            }

            List<ApiClassData> sortedAndFilteredCache = Utils.sortAndFilter(
                getCachedEntities(cacheKey(requestedUsername)),
                Utils.mapProperties(tableSelection.tableProperties, internalTableData),
                0L,
                Long.MAX_VALUE,
                tableData
            );
            for (ApiIndexColumnSelection selection : tableSelection.normalizeAndGetIndexSelectionList()) {
                // Clamps the range to the cache bounds; for example, rowTo 50 over 40 cached rows
                // stops at row 39.
                int from = Math.max(0, selection.rowFrom);
                int to = Math.min(selection.rowTo, sortedAndFilteredCache.size() - 1);
                for (int i = from; i <= to; i++) {
                    ApiClassData data = sortedAndFilteredCache.get(i);
                    Object currentValue = data.getProperty(selection.columnId).value;
                    if (!valueInitialized) {
                        value = currentValue;
                        valueInitialized = true;
                    }
                    // Mixed values collapse to "null", which the client reads as no common value.
                    if (!Objects.equals(currentValue, value)) {
                        value = "null";
                    }
                }
            }
            // editors has exactly one key here, so this is the shared editor.
            response.editor = editors.keySet().iterator().next();
            // A null common value is also sent as "null".
            response.value = (value == null) ? "null" : value;
            return response;
        } else {
            response.editor = EditorEnum.NONE;
            response.value = "null";
            return response;
        }
    }

    @Override
    public ApiClassData data(DialogData dialogData, Locale locale, String requestedUsername, String commandUUID) {
        // Returns an empty ApiClassData; this dialog has no per-dialog record data.
        return new ApiClassData();
    }

    @Override
    public void updateParameter(String commandUUID, String property, Object value, DialogData dialogData, Locale locale,
            String requestedUsername) {
        throw new UnsupportedOperationException("Unimplemented update parameter method execution!"); // throw exception once operation is called
    }

    /**
     * True when the value has no id, because it is not an IModelObject, or when its id is absent
     * from the given set.
     */
    private static boolean notContainsById(Collection<Object> existingIds, ITableDataSource value) {
        return !(value instanceof IModelObject)
                || !existingIds.contains(((IModelObject) value).getId());
    }

    /**
     * Checks the raw indexSelectionList and reports not editable at the first column that is not
     * editable; an empty selection counts as editable.
     */
    private boolean checkIfEditable(ApiIndexSelectionRequest tableSelection, TableData<?> tableData) {
        boolean isReadOnly = false;
        for (ApiIndexColumnSelection selection : tableSelection.indexSelectionList) {
            if (!tableData.getColumn(selection.columnId).isEditable()) {
                isReadOnly = true;
                break;
            }
        }
        return !isReadOnly;
    }

    /**
     * In a single transaction, reads the user's cache, builds and executes the sync commands,
     * applies the pending command for the scenario and user, merges the entities it reports, and
     * finally removes the cache.
     */
    @Override
    @Transactional
    public void applyChanges(
        DialogData dialogData,
        Locale locale,
        String requestedUsername
    ) {
        String cacheKey = cacheKey(requestedUsername);

        DialogDataCacheDto cache = getCache(cacheKey);
        applyTableCache(cache, dialogData, locale, requestedUsername);

        ICommand command = commandStack.applyPendingCommand(getId(dialogData.getScenarioId()), requestedUsername);
        // applyPendingCommand can return null, for example when applyTableCache registered nothing
        // because no changes resulted.
        if (command != null){
            command.getToUnmerge().forEach(entityManager::merge);
        }
        // Reached only if the earlier steps did not throw, so on failure the cache stays
        // available.
        removeCache(cacheKey);
    }

    /**
     * Looks up the user's entry in the static dialog cache and casts it to DialogDataCacheDto.
     */
    private static DialogDataCacheDto getCache(String key) {
        return (DialogDataCacheDto) DIALOG_DATA_CACHE.get(key);
    }

    private static void putCache(String key, ApiTableData dto) {
        DIALOG_DATA_CACHE.put(key, new DialogDataCacheDto(dto));
    }

    /**
     * Rejects values whose type differs from the one registered for the key, then adds the
     * parameter to the existing cache entry.
     */
    private static void addParameterToCache(String cashKey, String parameterKey, Object value) {
        if (!CLASS_BY_PARAMETER_NAMES.get(parameterKey).isInstance(value)) {
            throw new IllegalArgumentException("incorrect parameter type");
        }
        getCache(cashKey).addParameter(parameterKey, value);
    }

    private static List<ApiClassData> getCachedEntities(String key) {
        return getCache(key).getCachedEntities();
    }

    /**
     * For each candidate child id, reports whether the parent group can be reached from the child
     * by following the groups join table from source to target. Only groups of this scenario with
     * inclusiontype 0 and the FacilityGroup discriminator take part. For example, parent 10, child
     * 20 and join rows 20 to 30 and 30 to 10 reach 10, so child 20 gets true. An empty id list
     * returns an empty map without running a query.
     */
    private Map<Long, Boolean> checkGroupCycles(long scenarioId, long parentId, List<Long> childIds) {
        if (childIds.isEmpty()) {
            return Map.of();
        }

        // Table, discriminator and join-table names come from the persistence mapping of
        // FacilityGroup and are formatted into the SQL, while values are bound as parameters.
        EclipseLinkMappingUtils.EntityMappingInfo mappingInfo = EclipseLinkMappingUtils.getEntityMappingInfo(entityManager, FacilityGroup.class);
        String mainTableName = mappingInfo.tableName();
        String  discriminatorColumn = mappingInfo.discriminatorColumn();
        Object discriminatorValue = mappingInfo.discriminatorValue();

        EclipseLinkMappingUtils.JoinTableMappingInfo  groupJoinTableInfo = mappingInfo.joinTablesByPropertyNames().get("groups");
        String joinTableName = groupJoinTableInfo.tableName();
        String sourceColumnName = groupJoinTableInfo.sourceColumnName();
        String targetColumnName = groupJoinTableInfo.targetColumnName();

        // input_children unpacks the JSON array into distinct ids. reachable_groups starts at each
        // child that is an applicable group and recursively follows join rows. UNION, not UNION
        // ALL, discards repeated pairs, so the recursion ends on looping graphs. A child that is
        // not an applicable group never reaches the parent and gets false.
        String sql = """
                WITH RECURSIVE
                    input_children AS (
                        SELECT DISTINCT value::bigint AS child_id
                        FROM jsonb_array_elements_text(
                            CAST(?1 AS jsonb)
                        ) AS input(value)
                    ),
                    applicable_groups AS (
                        SELECT afd.id
                        FROM %1$s afd
                        WHERE afd.%2$s = ?4
                          AND afd.scenario_id = ?2
                          AND afd.inclusiontype = 0
                    ),
                    parent_group AS (
                        SELECT id
                        FROM applicable_groups
                        WHERE id = ?3
                    ),
                    reachable_groups AS (
                        SELECT
                            input.child_id,
                            input.child_id AS current_group_id
                        FROM input_children input
                        JOIN applicable_groups applicable
                          ON applicable.id = input.child_id

                        UNION

                        SELECT
                            reachable.child_id,
                            relation.%5$s AS current_group_id
                        FROM reachable_groups reachable
                        JOIN %3$s relation
                          ON relation.%4$s = reachable.current_group_id
                        JOIN applicable_groups applicable
                          ON applicable.id = relation.%5$s
                    )
                SELECT
                    input.child_id,
                    EXISTS (
                        SELECT 1
                        FROM reachable_groups reachable
                        JOIN parent_group parent
                          ON parent.id = reachable.current_group_id
                        WHERE reachable.child_id = input.child_id
                    ) AS has_cycle
                FROM input_children input
                """.formatted(mainTableName, discriminatorColumn, joinTableName, sourceColumnName, targetColumnName);

        Query query = entityManager.createNativeQuery(sql);
        // The ids are sent as a single JSON array parameter, which the SQL casts to jsonb, so the
        // statement shape does not depend on how many ids there are.
        query.setParameter(1, JSONUtils.toJson(childIds));
        query.setParameter(2, scenarioId);
        query.setParameter(3, parentId);
        query.setParameter(4, discriminatorValue);

        List<Object[]> rows = query.getResultList();
        // Each distinct input id yields one row; has_cycle is mapped to true only when the driver
        // returns Boolean.TRUE.
        return rows.stream()
                .collect(Collectors.toMap(
                        row -> ((Number) row[0]).longValue(),
                        row -> Boolean.TRUE.equals(row[1])
                ));
    }

}
