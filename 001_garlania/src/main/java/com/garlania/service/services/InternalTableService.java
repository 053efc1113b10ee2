/*
 * Serves the dialog-backed internal tables, meaning the list-valued properties (component lists,
 * milk-run destinations, product priorities) held by rows of a parent table. Each call receives
 * DialogData naming the scenario, the parent table and the parent cell selection. It loads the
 * selected parent rows through PersistableService range by range and reads the list property of
 * each range's column. It then either returns entries, metadata or a common value, or builds add,
 * remove and property-change commands. Every mutation is gathered into one CompoundCommand,
 * registered as pending on the CommandStack under the scenario's id, then executed and saved.
 * Metadata for the internal table comes from TableManager, looked up by the editor's string form.
 */
package com.garlania.service.services;

import com.garlania.data.IModelObject;
import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.FactoryData;
import com.garlania.data.basic.production.BOMString;
import com.garlania.data.project.table.Properties;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.path.MilkRunData;
import com.garlania.data.simulation.path.MilkRunDestination;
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
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.UniverseValuesManager;
import com.garlania.service.business.command.AddToCollectionCommand;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.command.CommandStack;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.PropertyChangeCommand;
import com.garlania.service.business.command.RemoveFromCollectionCommand;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.meta.PropertyMetadata;
import com.garlania.service.meta.table.ColumnData;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.meta.table.PersistableTableData;
import com.garlania.service.meta.table.TableData;
import com.garlania.service.services.dialog.DialogData;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Spring service bean; the superclass receives the same command stack and entity manager and
 * supplies getId and executeAndSavePendingCommand, which every mutating method here calls after
 * building its command.
 */
@Service
public class InternalTableService extends CommandExecutableService {

    private final PersistableService persistableService;
    private final TableManager tableManager;
    private final ScenarioManager scenarioManager;
    /**
     * Kept here as well as in the superclass because each mutating method registers its compound
     * command on this stack before executing it.
     */
    private final CommandStack commandStack;
    /**
     * Passed to every collection and property command, which apply their changes to entities
     * through it.
     */
    private final EntityManager entityManager;
    private final ApiToDomainMapper apiToDomainMapper;
    private final UniverseValuesManager universeValuesManager;
    private final IAlxMessageSource messageSource;

    public InternalTableService(PersistableService persistableService,
								TableManager tableManager,
								ScenarioManager scenarioManager,
								CommandStack commandStack,
								EntityManager entityManager,
								ApiToDomainMapper apiToDomainMapper,
								UniverseValuesManager universeValuesManager,
								IAlxMessageSource messageSource) {

        // Must run first in the constructor; the inherited execute-and-save helper depends on the
        // stack and entity manager given here.
        super(commandStack, entityManager);
        this.persistableService = persistableService;
        this.tableManager = tableManager;
        this.scenarioManager = scenarioManager;
        this.commandStack = commandStack;
        this.entityManager = entityManager;
        this.apiToDomainMapper = apiToDomainMapper;
        this.universeValuesManager = universeValuesManager;
        this.messageSource = messageSource;
    }

    /**
     * Builds the dialog's class metadata from the editor alone; the parent table is consulted only
     * for its data class name. Each handled editor yields exactly one property whose id is the
     * editor's enum name, so the client sees a single list editor per dialog.
     */
    @Override
    public ApiClassMetadata openDialog(long scenarioId, String tableId,
                                       ApiIndexSelectionRequest apiIndexSelectionRequest,
                                       Function<String, String> getDialogId,
                                       EditorEnum editor, Locale locale, String requestedUsername) {

        // Needed only by the BOM branch, which names the dialog after the simple name of the
        // parent row class.
        Class<IPersistable> dataClass = tableManager.getTableData(tableId).getDataClass();

        switch (editor) {
            // Both BOM editors share one layout; only the editor stored on the property differs,
            // so the later calls can tell components from subproducts.
            case DIALOG_EDITOR_BOMCOMPONENTS, DIALOG_EDITOR_SUBPRODUCTS -> {
                ApiClassMetadata apiBomClassMetadata = new ApiClassMetadata();
                apiBomClassMetadata.id = getDialogId.apply(dataClass.getSimpleName());
                apiBomClassMetadata.name = Messages.DialogService_BOM_Strings;
                apiBomClassMetadata.properties = new ArrayList<>();
                ApiClassMetadata.ApiPropertyMetadata apiBomPropertyMetadata = new ApiClassMetadata.ApiPropertyMetadata();
                apiBomPropertyMetadata.id = editor.name();
                apiBomPropertyMetadata.name = Messages.DialogService_Components;
                apiBomPropertyMetadata.editor = editor;
                apiBomClassMetadata.properties.add(apiBomPropertyMetadata);

                return apiBomClassMetadata;
            }
            // The dialog id here is built from the fully qualified class name of MilkRunData, not
            // the simple name as in the BOM branch, so the two id forms differ in shape.
            case DIALOG_EDITOR_MILKRUNDESTINATIONS -> {
                return new ApiClassMetadata(getDialogId.apply(MilkRunData.class.getName()), "Some", List.of(new ApiClassMetadata.ApiPropertyMetadata(
                        editor.name(), "Name", editor, true, true, true, false)));
            }
            // Same layout as the milk-run branch, with the dialog id taken from the fully
            // qualified FactoryData class name.
            case DIALOG_EDITOR_PRODUCT_PRIORITIES -> {
                return new ApiClassMetadata(getDialogId.apply(FactoryData.class.getName()), "Some", List.of(new ApiClassMetadata.ApiPropertyMetadata(
                        editor.name(), "Name", editor, true, true, true, false)));
            }
        }
        // Any editor not listed in the switch ends here and the caller receives null metadata.
        return null;
    }

    /**
     * Unifies the list property across several selected ranges. It first compares each later
     * range's values with the first range's values row by row. If anything differs, it replaces
     * each later range's list with copies of the matching first-range row's entries, all in one
     * compound command executed at once. If nothing differs, nothing is written.
     */
    private void prepareDialog(long scenarioId,
                               String tableId,
                               String internalTableId,
                               ApiIndexSelectionRequest apiIndexSelectionRequest,
                               Locale locale,
                               String requestedUsername,
                               EditorEnum editor) {
        List<ApiIndexColumnSelection> selectionRanges = apiIndexSelectionRequest.indexSelectionList;
        // A single range has nothing to be compared with, so no unification is needed.
        if (selectionRanges.size() < 2) {
            return;
        }

        // more then 1 field, need to check if they have different value
        PersistableTableData<IPersistable> parentTableData = tableManager.getTableData(tableId);
        // Sorting and filtering from the request are applied so the rows fetched per range are the
        // same rows the client selected on screen.
        Properties properties = Utils.mapProperties(apiIndexSelectionRequest.tableProperties, parentTableData);

        PersistableTableData<IPersistable> tableData = tableManager.getTableData(tableId);

        // Once this flag turns true, no further values are read or compared, but the rows of every
        // range are still fetched for the rewrite phase.
        boolean differentValuesCase = false;
        List<Object> sampleValuesToCompareWith = new ArrayList<>();
        // Keyed by range position 0..n-1; the rewrite phase reads index 0 as the template and the
        // rest as targets.
        Map<Integer, List<IPersistable>> rangeIndexToPersistables = new HashMap<>();

        for (int i = 0; i < selectionRanges.size(); i++) {

            ApiIndexColumnSelection r = selectionRanges.get(i);
            // Fetches r.take() rows starting at r.rowFrom under the parent table's current sort
            // and filter.
            List<IPersistable> persistables = persistableService.getPersistables(scenarioId, tableId, properties, locale, r.rowFrom, r.take());
            rangeIndexToPersistables.put(i, persistables);


            boolean shouldHandleCase = !differentValuesCase;
            // the first range fills the sample values, later ranges are compared against them
            List<Object> valuesToCompareWith = (shouldHandleCase)? (i > 0)? new ArrayList<>() : (sampleValuesToCompareWith) : null;

            for (IPersistable p : persistables) {

                if (shouldHandleCase) {
                    // Each range resolves its own column, so ranges on different list columns are
                    // compared by their values, not by column identity.
                    final ColumnData<?> propertyMetadata = (ColumnData<?>) tableData.getPropertyMetadata(r.columnId);
                    final Object value = ValueToApiMapper.getValue(propertyMetadata, p);
                    valuesToCompareWith.add(value);
                }

            }

            if (shouldHandleCase && i > 0) {

                // Different row counts already mean different content; for example, 3 sample rows
                // against 2 rows in range 1 set the flag without inspecting any entry.
                if (sampleValuesToCompareWith.size() != valuesToCompareWith.size()) {
                    // obviously they are not equal!
                    differentValuesCase = true;
                } else {

                    for (int j = 0; j < sampleValuesToCompareWith.size(); j++) {

                        Object sampleValue = sampleValuesToCompareWith.get(j);
                        Object value = valuesToCompareWith.get(j);

                        // Both values must be lists of the same class and the same length. The
                        // pattern variable listValue binds the sample list, which the element loop
                        // below reads in parallel with the current value.
                        if (!(sampleValue.getClass() == value.getClass() && sampleValue instanceof List listValue
                                && listValue.size() == ((List<?>) value).size())) {
                            differentValuesCase = true;
                            // if its different we stop here
                            break;
                        } else {
                            for (int k = 0; k < ((List<?>) value).size(); k++) {

                                final Object valueElement = ((List<?>) value).get(k);
                                final Object sampleValueElement = listValue.get(k);

                                // Two BOMString entries match only if both lack a product or both
                                // products share the same id, and their quantities are equal. For
                                // example, same product id with quantities 2 and 3 sets the flag.
                                if (valueElement instanceof BOMString bomStringValue && sampleValueElement instanceof BOMString bomStringSampleValue) {
                                    if ((null == bomStringValue.getProduct()) != (null == bomStringSampleValue.getProduct())) {
                                        differentValuesCase = true;
                                        // if its different we stop here
                                    } else {
                                        differentValuesCase = (null != bomStringValue.getProduct() && !bomStringValue.getProduct().getId().equals(bomStringSampleValue.getProduct().getId()))
                                                ? true : bomStringValue.getQuantity() != bomStringSampleValue.getQuantity();
                                    }
                                } else if (valueElement instanceof MilkRunDestination milkRunDestinationValue
                                        && sampleValueElement instanceof MilkRunDestination milkRunDestinationSampleValue) {

                                    // Destinations match when both are absent or share an id, and
                                    // their value indexes are equal; any mismatch in these three
                                    // checks sets the flag.
                                    differentValuesCase = ((null == milkRunDestinationValue.getDestination()) != (null == milkRunDestinationSampleValue.getDestination()))
                                            || (null != milkRunDestinationValue.getDestination()
                                            && !milkRunDestinationValue.getDestination().getId().equals(milkRunDestinationSampleValue.getDestination().getId()))
                                            || milkRunDestinationValue.getValueIndex() != milkRunDestinationSampleValue.getValueIndex();
                                } else {
                                    // invalid values
                                    differentValuesCase = true;
                                    // set this flag true so we get out of loop
                                }
                                // Leaves the element loop at the first mismatching pair.
                                if (differentValuesCase) break; // get out of loop cuz no use further to compare some other values
                            }
                            // Carries the element-level break out to the row loop; the range loop
                            // keeps going only to fetch rows.
                            if (differentValuesCase) {
                                // we get out of loop cuz no use further to compare some other outer loop values cuz differentValuesCase is true here
                                break;
                            }
                        }
                    }
                }
            }

        }

        // Rewrites each later range from the template range: first remove the current entries,
        // then add copies of the template row's entries. Removal and addition are queued per row
        // in that order inside one compound command.
        if (differentValuesCase) {
            // blank it, unify if it has some values and replace by first row value
            final CompoundCommand command = new CompoundCommand();

            // Rows of the first range are the template for every other range.
            List<IPersistable> samplePersistables = rangeIndexToPersistables.get(0);
            // The map holds one entry per range, so its size equals the number of ranges.
            for (int i = 1; i < rangeIndexToPersistables.size(); i++) {
                List<IPersistable> persistables = rangeIndexToPersistables.get(i);
                // Only checked when assertions are enabled. Otherwise the min below pairs rows up
                // to the shorter list; for example, a 3-row template and a 2-row target rewrite
                // only the target's first two rows.
                assert persistables.size() == samplePersistables.size();

                // The target range's column is used to read both the target row and the template
                // row, so template values are read through the target's property.
                final PropertyMetadata columnData = tableData.getPropertyMetadata(selectionRanges.get(i).columnId);
                for (int j = 0; j < Math.min(persistables.size(), samplePersistables.size()); j++) {

                    IPersistable persistable = persistables.get(j);
                    IPersistable samplePersistable = samplePersistables.get(j);

                    // FIRST remove all current values of this property
                    final List<?> valuesList = (List<?>) ValueToApiMapper.getValue(columnData, persistable);
                    if (valuesList.size() > 0) {
                        // A copy of the current entries is handed to the command, so later changes
                        // to the live collection do not alter which entries it removes.
                        final RemoveFromCollectionCommand<?> subCommand = new RemoveFromCollectionCommand(entityManager, persistable, columnData.getPropertyName(), new ArrayList(valuesList));

                        // Marks the change as table data of this scenario and parent table, so the
                        // parent table's view is flagged as changed.
                        subCommand.addChangeModel(
                                ChangeModel.builder()
                                        .scenarioId(scenarioId)
                                        .tableId(tableId)
                                        .type("table-data")
                                        .build()
                        );
                        command.addCommand(subCommand);
                    }

                    // SECOND add clones of the sample values of this property
                    final List<?> sampleValuesList = (List<?>) ValueToApiMapper.getValue(columnData, samplePersistable);
                    // Each target row receives new entry objects that copy the product or
                    // destination reference and the quantity or value index. Rows therefore never
                    // share entry instances.
                    sampleValuesList.forEach(objectToClone -> {

                        Object o1 = null;

                        if (objectToClone instanceof BOMString bomStringToClone) {
                            BOMString clonedBomString = new BOMString();
                            clonedBomString.setProduct(bomStringToClone.getProduct());
                            clonedBomString.setQuantity(bomStringToClone.getQuantity());
                            o1 = clonedBomString;
                        } else if (objectToClone instanceof MilkRunDestination milkRunDestinationToClone) {
                            MilkRunDestination clonedMilkRunDestination = new MilkRunDestination();
                            clonedMilkRunDestination.setDestination(milkRunDestinationToClone.getDestination());
                            clonedMilkRunDestination.setValueIndex(milkRunDestinationToClone.getValueIndex());
                            o1 = clonedMilkRunDestination;
                        }


                        // Entries of any other type produce no copy, so they are removed above but
                        // not re-added.
                        if (null != o1) {
                            final AddToCollectionCommand<IModelObject> subCommand1 = new AddToCollectionCommand(entityManager, persistable, columnData.getPropertyName(), o1);

                            subCommand1.addChangeModel(
                                    ChangeModel.builder()
                                            .scenarioId(scenarioId)
                                            .tableId(tableId)
                                            .type("table-data")
                                            .build()
                            );
                            command.addCommand(subCommand1);
                        }

                    });
                }
            }

            // Registered as pending for the requesting user under the scenario's command id before
            // execution, the same order every mutating method here follows.
            commandStack.addPendingCommand(this.getId(scenarioId), command, requestedUsername);
            this.executeAndSavePendingCommand(command);
        }

    }

    /**
     * Returns one page of the internal entries behind the parent selection. It concatenates the
     * list property of every selected row, sorts and filters the whole list with the internal
     * table's properties, then skips and takes.
     */
    @Override
    public ApiTableData tableData(String propertyName, ApiTablePropertiesRequest tableProperties,
                                  int skip, int take,
                                  DialogData dialogData,
                                  Locale locale,
                                  String requestedUsername) {

        final long scenarioId = dialogData.getScenarioId();
        final String parentTableId = dialogData.getTableId();
        final ApiIndexSelectionRequest parentTableSelection = dialogData.getApiIndexSelectionRequest();

        List<ApiIndexColumnSelection> selectionRanges = parentTableSelection.indexSelectionList;

        // some properties stuff preparations
        final PersistableTableData<?> td = tableManager.getTableData(parentTableId);
        final Properties properties = Utils.mapProperties(parentTableSelection.tableProperties, td);


        // Resolves the one editor that the parent selection's columns share; it also selects which
        // internal table metadata is used.
        final EditorEnum editor = getSingleEditor(parentTableSelection, selectionRanges, td);

        // For these list editors with several ranges, the ranges are unified first. That may
        // execute a command, and it runs before any reading. Afterwards all ranges hold equal
        // values, so showing the first range alone represents the whole selection.
        if ((EditorEnum.DIALOG_EDITOR_BOMCOMPONENTS == editor
                || EditorEnum.DIALOG_EDITOR_SUBPRODUCTS == editor
                || EditorEnum.DIALOG_EDITOR_MILKRUNDESTINATIONS == editor
                || EditorEnum.DIALOG_EDITOR_PRODUCT_PRIORITIES == editor)
                && selectionRanges.size() > 1) {
            // with multiple selected ranges, unify them with the first one and continue with that one only
            prepareDialog(scenarioId, parentTableId, propertyName, parentTableSelection, locale, requestedUsername, editor);
            // A view holding only the first range; only it is read below.
            selectionRanges = selectionRanges.subList(0, 1);
        }

        List<ITableDataSource> values = new ArrayList<>();

        for (ApiIndexColumnSelection r : selectionRanges) {

            // Entries are appended in range order, then in row order within each range, before any
            // internal sorting.
            List<? extends IPersistable> persistables = persistableService.getPersistables(scenarioId, parentTableId, properties, locale, r.rowFrom, r.take());

            final PropertyMetadata column = td.getPropertyMetadata(r.columnId);
            persistables.stream()
                    .map(p -> ((List) ValueToApiMapper.getValue(column, p)))
                    .forEach(values::addAll);
        }

        // The internal table is looked up by the editor's string form, matching the key used by
        // the add, set and remove methods.
        final TableData internalTableData = tableManager.getInternalTableData(editor.toString());
        final Properties internalProperties = Utils.mapProperties(tableProperties.tableProperties, internalTableData);
        // The full filtered list is built with an unbounded take, so its size is known before
        // paging.
        List<ITableDataSource> all = Utils.sortAndFilter(values, internalProperties, 0, Long.MAX_VALUE, internalTableData);
        // Paging happens here on the sorted and filtered list. For example, 10 entries with skip 4
        // and take 3 return entries 5 to 7.
        List<ITableDataSource> result = all.stream().skip(skip).limit(take).toList();

        // The reported total is the unfiltered entry count when no filters are set, otherwise the
        // filtered count. For example, 10 entries with a filter matching 4 report 4 even if the
        // page shows only 2.
        return InternalTableDataMapper.INSTANCE.instanceToApiTableData(internalTableData, result, internalProperties.getFilters().isEmpty() ? (long) values.size() : all.size());
    }

    /**
     * Uses propertyName directly as the internal table key, so callers must pass the same key the
     * other methods derive from the editor.
     */
    @Override
    public ApiTableMetadata tableMetaInformation(String propertyName,
                                                 DialogData dialogData,
                                                 Locale locale) {
        return TableMetadataMapper.INSTANCE.tableDataToApiTableMetadata(tableManager.getInternalTableData(propertyName));
    }

    /**
     * Appends one newly created entry to the list property of every selected parent row, as one
     * compound command.
     */
    @Override
    public int updateTableAdd(String commandUUID,
                              String internalTableId,
                              DialogData dialogData,
                              Locale locale,
                              String requestedUsername) {
        final long scenarioId = dialogData.getScenarioId();
        final String parentTableId = dialogData.getTableId();
        final ApiIndexSelectionRequest parentTableSelection = dialogData.getApiIndexSelectionRequest();

        final Scenario scenario = scenarioManager.getScenario(scenarioId);
        List<ApiIndexColumnSelection> selectionRanges = parentTableSelection.indexSelectionList;

        // some properties stuff preparations
        final PersistableTableData parentTableData = tableManager.getTableData(parentTableId);
        final Properties properties = Utils.mapProperties(parentTableSelection.tableProperties, parentTableData);

        final EditorEnum editor = getSingleEditor(parentTableSelection, selectionRanges, parentTableData);


        // some properties and config stuff
        final TableData internalTableData = tableManager.getInternalTableData(editor.toString());

        // Checked before any command is built, so a refused add leaves the data untouched.
        if(!internalTableData.isAddable()){
            throw new ManagerException.UnprocessableException("Adding rows is not allowed");
        }

        // action
        CompoundCommand command = new CompoundCommand();

        for (ApiIndexColumnSelection r : selectionRanges) {

            // some properties stuff again preparations
            final PropertyMetadata column = parentTableData.getPropertyMetadata(r.columnId);


            // Rows are fetched per range under the parent table's current sort and filter, so the
            // affected rows are those the client selected.
            List<? extends IPersistable> persistables = persistableService.getPersistables(scenarioId, parentTableId, properties, locale, r.rowFrom, r.take());
            persistables.stream()
                    .map(p -> new AddToCollectionCommand<>(entityManager, p, column.getPropertyName(), internalTableData.createInstance(scenario)))
                    .forEach(propertyChangeCommand -> {
                        // Unlike the remove commands, the change here also carries the project id,
                        // taken from the loaded scenario.
                        propertyChangeCommand.addChangeModel(ChangeModel.builder()
                                .projectId(scenario.getProjectId())
                                .scenarioId(scenarioId)
                                .tableId(parentTableId)
                                .type("table-data")
                                .build());

                        command.addCommand(propertyChangeCommand);
                    });
        }

        commandStack.addPendingCommand(this.getId(scenarioId), command, requestedUsername);
        this.executeAndSavePendingCommand(command);
        // The return value is always 0.
        return 0;
    }

    /**
     * Writes one parsed value into the selected internal columns of the selected entries of every
     * selected parent row, with one property-change command per affected entry.
     */
    @Override
    public void updateTableSet(String commandUUID,
                               String internalTableId,
                               ApiIndexSelectionValueRequest internalTableSelection,
                               DialogData dialogData,
                               Locale locale,
                               String requestedUsername) {
        final long scenarioId = dialogData.getScenarioId();
        final String parentTableId = dialogData.getTableId();
        final ApiIndexSelectionRequest parentTableSelection = dialogData.getApiIndexSelectionRequest();

        List<ApiIndexColumnSelection> selectionRanges = parentTableSelection.indexSelectionList;

        // some properties stuff preparations
        final PersistableTableData parentTableData = tableManager.getTableData(parentTableId);
        final Properties properties = Utils.mapProperties(parentTableSelection.tableProperties, parentTableData);

        final EditorEnum editor = getSingleEditor(parentTableSelection, selectionRanges, parentTableData);


        // some properties and config stuff
        final TableData internalTableData = tableManager.getInternalTableData(editor.toString());
        // Internal sort and filter are applied so internal row indexes address the entries in the
        // order the client sees them.
        final Properties internalProperties = Utils.mapProperties(internalTableSelection.tableProperties, internalTableData);


        // info for updates
        final long projectId = scenarioManager.getProjectIdByScenarioId(scenarioId);

        // action
        CompoundCommand command = new CompoundCommand();

        for (ApiIndexColumnSelection r : parentTableSelection.indexSelectionList) {

            // some properties stuff again preparations
            final PropertyMetadata column = parentTableData.getPropertyMetadata(r.columnId);

            for (IPersistable p : persistableService.getPersistables(scenarioId, parentTableId, properties, locale, r.rowFrom, r.take())) {
                for (ApiIndexColumnSelection internalColumn : internalTableSelection.indexSelectionList) {
                    // The single value from the request is parsed separately against each internal
                    // column's metadata, so one input can be applied to columns of different
                    // types.
                    final Object parsedValue = apiToDomainMapper.parseValueFromApiValue(internalTableData, internalTableData.getPropertyMetadata(internalColumn.columnId),
                            internalTableSelection.value, scenarioId);

                    // multiply by internal values (value may be used multiple times)
                    List<IModelObject> toUpdate = Utils.sortAndFilter((List<IModelObject>) PropertyUtil.getPropertyValue(p, column.getPropertyName()),
                            internalProperties, internalColumn.rowFrom, internalColumn.take(), internalTableData);
                    for (IModelObject o : toUpdate) {
                        // The property named by the internal column id is set on the entry; the
                        // command carries the caller's commandUUID.
                        final PropertyChangeCommand<IModelObject, Object> propertyChangeCommand = new PropertyChangeCommand<>(commandUUID, entityManager, o, internalColumn.columnId, parsedValue);
                        propertyChangeCommand.addChangeModel(
                                ChangeModel.builder()
                                        .projectId(projectId)
                                        .scenarioId(scenarioId)
                                        .type("table-data")
                                        .tableId(parentTableId)
                                        .build()
                        );
                        command.addCommand(propertyChangeCommand);
                    }
                }
            }
        }

        commandStack.addPendingCommand(this.getId(scenarioId), command, requestedUsername);
        this.executeAndSavePendingCommand(command);
    }

    /**
     * Lists the choices for a column of the internal table, with paging and search text. The
     * internal table is looked up by the given internalTableId; the scenario and message source
     * give Utils the data and localization it needs.
     */
    @Override
    public ApiOptionList tableOptions(String internalTableId, ApiIndexSelectionRequest internalTableSelection,
                                      DialogData dialogData, Locale locale, String searchText, int skip, int take) {
        final Scenario scenario = scenarioManager.getScenario(dialogData.getScenarioId());
        final TableData internalTableData = tableManager.getInternalTableData(internalTableId);
        return Utils.getApiOptionList(internalTableSelection, searchText, skip, take, scenario, internalTableData, locale, messageSource);
    }

    /**
     * Reports the value shared by all selected internal cells, plus their common editor. The
     * parent selection supplies the rows and the internal selection supplies the cells within each
     * row's list.
     */
    @Override
    public ApiEditorValue getValueAndEditor(String internalTableId,
                                            ApiIndexSelectionRequest internalTableSelection,
                                            DialogData dialogData,
                                            Locale locale,
                                            String requestedUsername) {
        final long scenarioId = dialogData.getScenarioId();
        final String parentTableId = dialogData.getTableId();
        final ApiIndexSelectionRequest parentTableSelection = dialogData.getApiIndexSelectionRequest();

        // some properties stuff preparations
        final PersistableTableData parentTableData = tableManager.getTableData(parentTableId);

        // some properties and config stuff
        final TableData internalTableData = tableManager.getInternalTableData(internalTableId);
        final Properties internalProperties = Utils.mapProperties(internalTableSelection.tableProperties, internalTableData);

        // preparation
        List<ApiIndexColumnSelection> selectionRanges = internalTableSelection.indexSelectionList;

        final Properties properties = Utils.mapProperties(parentTableSelection.tableProperties, parentTableData);

        Object value = null;
        EditorEnum editor = null;
        // check if all editors are equal
        Map<EditorEnum, Long> editors = selectionRanges.stream()
                .map(r -> r.columnId)
                .distinct()
                .map(columnId -> internalTableData.getPropertyMetadata(columnId).getEditor())
                .collect(Collectors.groupingBy(e -> e, Collectors.counting()));
        // if more then 1, then meaningless to compare (selection has different editors)
        // same if there is more then 1 combo column
        if (editors.size() == 1
                && editors.getOrDefault(EditorEnum.COMBO, 0L) <= 1
                && editors.getOrDefault(EditorEnum.COMBO_MULTI, 0L) <= 1) {
            // we have only 1 editor in the whole selection
            editor = editors.keySet().iterator().next();

            // The label lets a mismatch at the innermost level end all four loops at once.
            toppest:
            for (ApiIndexColumnSelection r : parentTableSelection.indexSelectionList) {

                // some properties stuff again preparations
                final PropertyMetadata column = parentTableData.getPropertyMetadata(r.columnId);

                for (IPersistable p : persistableService.getPersistables(scenarioId, parentTableId, properties, locale, r.rowFrom, r.take())) {
                    for (ApiIndexColumnSelection internalColumnApi : internalTableSelection.indexSelectionList) {

                        // multiply by internal values (value may be used multiple times)
                        List<?> internalObjects = Utils.sortAndFilter((List<?>) PropertyUtil.getPropertyValue(p, column.getPropertyName()),
                                internalProperties, internalColumnApi.rowFrom, internalColumnApi.take(), internalTableData);


                        for (Object o : internalObjects) {
                            // Compared in API form, so entries that map to the same API value
                            // count as equal.
                            Object newValue = ValueToApiMapper.getAPIValue(internalTableData,
                                    internalTableData.getPropertyMetadata(internalColumnApi.columnId), o);

                            // The first non-null value becomes the baseline; null API values leave
                            // the baseline unset and are passed over.
                            if (value == null) {
                                value = newValue;
                            } else if (!value.equals(newValue)) {
                                // they are not equal so it makes no sense to  compare
                                value = "null";
                                break toppest;
                            }

                        }
                    }
                }
            }

        }

        ApiEditorValue response = new ApiEditorValue();
        // The response always holds a value: the common one, or "null" when values differ, none
        // exist or the editor check failed.
        response.value = value == null ? "null" : value;
        response.editor = editor;

        return response;
    }

    /**
     * Removes the selected internal entries from the list property of every selected parent row,
     * with one remove command per row and internal range.
     */
    @Override
    public void updateTableRemove(String commandUUID,
                                  String internalTableId,
                                  ApiIndexSelectionRequest internalTableSelection,
                                  DialogData dialogData,
                                  Locale locale,
                                  String requestedUsername) {
        final long scenarioId = dialogData.getScenarioId();
        final String parentTableId = dialogData.getTableId();
        final ApiIndexSelectionRequest parentTableSelection = dialogData.getApiIndexSelectionRequest();

        List<ApiIndexColumnSelection> selectionRanges = parentTableSelection.indexSelectionList;

        // some properties stuff preparations
        final PersistableTableData parentTableData = tableManager.getTableData(parentTableId);
        final Properties properties = Utils.mapProperties(parentTableSelection.tableProperties, parentTableData);

        final EditorEnum editor = getSingleEditor(parentTableSelection, selectionRanges, parentTableData);


        // some properties and config stuff
        final TableData internalTableData = tableManager.getInternalTableData(editor.toString());
        // Checked before any command is built, so a refused removal changes nothing.
        if(!internalTableData.isRemovable()){
            throw new ManagerException.UnprocessableException("Removing rows is not allowed");
        }
        final Properties internalProperties = Utils.mapProperties(internalTableSelection.tableProperties, internalTableData);

        // action
        CompoundCommand command = new CompoundCommand();

        for (ApiIndexColumnSelection r : parentTableSelection.indexSelectionList) {

            // some properties stuff again preparations
            final PropertyMetadata column = parentTableData.getPropertyMetadata(r.columnId);

            for (IPersistable p : persistableService.getPersistables(scenarioId, parentTableId, properties, locale, r.rowFrom, r.take())) {
                for (ApiIndexColumnSelection internalColumn : internalTableSelection.indexSelectionList) {

                    // multiply by internal values (value may be used multiple times)
                    List<IModelObject> toRemove = Utils.sortAndFilter((List<IModelObject>) PropertyUtil.getPropertyValue(p, column.getPropertyName()),
                            internalProperties, internalColumn.rowFrom, internalColumn.take(), internalTableData);
                    // A remove command is added for every row and internal range, even when the
                    // selection in that row is empty.
                    final RemoveFromCollectionCommand<IModelObject> subCommand = new RemoveFromCollectionCommand<>(entityManager, p, column.getPropertyName(),
                            toRemove);

                    subCommand.addChangeModel(ChangeModel.builder()
                            .scenarioId(scenarioId)
                            .tableId(parentTableId)
                            .type("table-data")
                            .build());
                    command.addCommand(subCommand);

                }
            }
        }

        commandStack.addPendingCommand(this.getId(scenarioId), command, requestedUsername);
        this.executeAndSavePendingCommand(command);
    }

    /**
     * Returns the dialog's data record with the parent row class's simple name as id. Only the two
     * BOM editors add a property, keyed by the editor name with an empty value; the other editors
     * leave name and properties unset.
     */
    @Override
    public ApiClassData data(DialogData dialogData, Locale locale, String requestedUsername, String commandUUID) {
        final PersistableTableData<IPersistable> tableData = tableManager.getTableData(dialogData.getTableId());
        ApiClassData data = new ApiClassData();
        data.id = tableData.getDataClass().getSimpleName();

        final EditorEnum editor = dialogData.getEditor();

        switch (editor){
            case DIALOG_EDITOR_BOMCOMPONENTS,
                 DIALOG_EDITOR_SUBPRODUCTS -> {
                data.name = Messages.DialogService_Components;
                final ApiClassData.ApiPropertyData bomStringEditProperty = new ApiClassData.ApiPropertyData();
                bomStringEditProperty.key = editor.toString();
                bomStringEditProperty.value = "";
                data.propertiesList = Collections.singletonList(bomStringEditProperty);
            } default -> {

            }
        }

        return data;
    }

    @Override
    public void updateParameter(String commandUUID, String property, Object value,
                                DialogData dialogData,
                                Locale locale, String requestedUsername) {
        // Parameter edits are not supported by this dialog; every call throws.
        throw new UnsupportedOperationException("Unimplemented update parameter method execution!");
    }
}
