/*
 * Builds, queues and applies undoable batches of commands that edit the linear expressions hanging
 * off rows selected in a dialog: members, piecewise entries, right-hand sides, assigned names and
 * constraint types. Each entry point resolves the selected persistables, either by cached id
 * ranges or by row windows, and picks the editor that governs the selection. It then wraps one
 * sub-command per object in a CompoundCommand and hands it to addPendingCommand. That method files
 * the batch under LCC_assignedName or LCC_expression, depending on whether it sets assignedName,
 * then registers and executes it. applyLhsChanges and applyRhsChanges later apply or undo the
 * pending batches by those keys, and clearCache empties the two maps this instance keeps between
 * calls.
 */
package com.garlania.service.services;

import com.garlania.data.IModelObject;
import com.garlania.data.IPersistable;
import com.garlania.data.no.constraint.ConstraintType;
import com.garlania.data.no.constraint.IExpressionHolder;
import com.garlania.data.no.constraint.IPossiblyLinearExpression;
import com.garlania.data.no.constraint.LEMember;
import com.garlania.data.no.constraint.LinearCustomConstraint;
import com.garlania.data.no.constraint.LinearExpression;
import com.garlania.data.no.constraint.LinearRange;
import com.garlania.data.no.constraint.ObjectiveMember;
import com.garlania.data.no.constraint.PiecewiseEntry;
import com.garlania.data.no.constraint.RhsType;
import com.garlania.data.project.table.Properties;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.ITableDataSource;
import com.garlania.data.util.Pair;
import com.garlania.service.api.mapper.ValueToApiMapper;
import com.garlania.service.api.table.ApiIndexColumnSelection;
import com.garlania.service.api.table.ApiIndexSelectionRequest;
import com.garlania.service.api.table.ApiIndexSelectionValueRequest;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.command.AbstractCommand;
import com.garlania.service.business.command.AddLinearExpressionCommand;
import com.garlania.service.business.command.AddToCollectionCommand;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.command.CommandStack;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.ICommand;
import com.garlania.service.business.command.PropertyChangeCommand;
import com.garlania.service.business.command.RemoveFromCollectionCommand;
import com.garlania.service.business.command.RemoveLinearExpressionCommand;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.meta.table.ColumnData;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.meta.table.PersistableTableData;
import com.garlania.service.meta.table.TableData;
import com.garlania.service.services.dialog.DialogData;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance carries pending-batch state in its two maps from call to call, so dialog calls that
 * belong together must go through the same instance until clearCache is called.
 */
public class LinearExpressionServiceHelper {
	private final PersistableService persistableService;
	private final TableManager tableManager;
	private final ScenarioManager scenarioManager;
	private final ApiToDomainMapper apiToDomainMapper;
	private final EntityManager entityManager;
	private final CommandStack commandStack;
	/**
	 * The only key that reaches this map is LCC_ASSIGNED_NAME, written by addPendingCommand and by
	 * the isAssignedName branch. A put replaces the previous batch, so applyLhsChanges always sees
	 * the most recent assignedName change.
	 */
	private final Map<Object, CompoundCommand> assignedNamePendingCommandsCache = new HashMap<>();
	/**
	 * Under LCC_ASSIGNED_NAME or LCC_EXPRESSION, each batch is appended to one growing
	 * CompoundCommand created on first use by computeIfAbsent, instead of replacing earlier ones.
	 */
	private final Map<Object, CompoundCommand> expressionPendingCommandsCache = new HashMap<>();
	private final CommandExecutableService commandExecutableService;
	/**
	 * Serves both as a command-stack key and as the commandUUID given to the commands built in
	 * applyLhsChanges.
	 */
	private static final String LCC_ASSIGNED_NAME = "LCC_assignedName";
	/**
	 * Serves as the stack key for expression edits and is also passed as commandUUID for the rhs
	 * reset commands built in updateCustomConstraintProperty.
	 */
	private static final String LCC_EXPRESSION = "LCC_expression";


	public LinearExpressionServiceHelper(PersistableService persistableService, TableManager tableManager,
										 ScenarioManager scenarioManager, ApiToDomainMapper apiToDomainMapper,
										 EntityManager entityManager, CommandStack commandStack,
										 CommandExecutableService commandExecutableService) {
		this.persistableService = persistableService;
		this.tableManager = tableManager;
		this.scenarioManager = scenarioManager;
		this.apiToDomainMapper = apiToDomainMapper;
		this.entityManager = entityManager;
		this.commandStack = commandStack;
		this.commandExecutableService = commandExecutableService;
	}

	/**
	 * Queues the add batch through addPendingCommand, so it is registered and executed
	 * immediately. The shown code always returns 0.
	 */
	public int updateTableAdd(final String commandUUID, final String internalTableId,
							  final DialogData dialogData, Locale locale,
							  String requestedUsername) {
		final CompoundCommand command = createTableAddCommand(commandUUID, internalTableId, dialogData, locale);
		addPendingCommand(command, requestedUsername);
		return 0;
	}

	@NotNull
	private CompoundCommand createTableAddCommand(final String commandUUID, final String internalTableId,
												  final DialogData dialogData, Locale locale) {
		final long scenarioId = dialogData.getScenarioId();
		final String parentTableId = dialogData.getTableId();
		final ApiIndexSelectionRequest parentTableSelection = dialogData.getApiIndexSelectionRequest();
		final Scenario scenario = scenarioManager.getScenario(scenarioId);
		final List<ApiIndexColumnSelection> selectionRanges = parentTableSelection.indexSelectionList;
		final PersistableTableData parentTableData = tableManager.getTableData(parentTableId);
		// The mapped Properties are discarded here. The call is made before column metadata is
		// read from parentTableData, in the same order as in the other entry points.
		Utils.mapProperties(parentTableSelection.tableProperties, parentTableData);
		final EditorEnum editor = getSingleEditor(internalTableId, parentTableSelection, selectionRanges, parentTableData);
		final TableData internalTableData = tableManager.getInternalTableData(internalTableId);
		if (!internalTableData.isAddable()) {
			throw new ManagerException.UnprocessableException("Adding rows is not allowed");
		}

		CompoundCommand command = new CompoundCommand();
		List<IPersistable> persistables = findCachedPersistables(dialogData, parentTableData, locale);
		// Adds exactly one new member or entry to each selected persistable. A persistable without
		// an expression first gets an attach command, so the batch can grow by two sub-commands
		// per row.
		addLEMemberToPersistable(commandUUID, dialogData, scenario, editor, internalTableData, command, persistables);
		return command;
	}

	/**
	 * Removes the members or piecewise entries picked by each internal row window from the
	 * expression of every selected parent object, then queues the whole batch as a single pending
	 * command.
	 */
	public void updateTableRemove(final String commandUUID, final String ccPropertyName,
								  final ApiIndexSelectionRequest internalTableSelection,
								  final DialogData dialogData, Locale locale,
								  String requestedUsername) {
		final long scenarioId = dialogData.getScenarioId();
		final String parentTableId = dialogData.getTableId();
		final ApiIndexSelectionRequest parentTableSelection = dialogData.getApiIndexSelectionRequest();
		final List<ApiIndexColumnSelection> selectionRanges = parentTableSelection.indexSelectionList;
		final Scenario scenario = scenarioManager.getScenario(scenarioId);
		final PersistableTableData<IPersistable> parentTableData = tableManager.getTableData(parentTableId);
		// parentTableSelection might define the cell in the child table
		Utils.mapProperties(parentTableSelection.tableProperties, parentTableData);
		// assume the same editor for all columns
		final EditorEnum editor = getSingleEditor(ccPropertyName, parentTableSelection, selectionRanges, parentTableData);
		// Unlike createTableSetCommand, the internal table metadata is looked up by the resolved
		// editor's name rather than by ccPropertyName.
		final TableData<? extends ITableDataSource> internalTableData = tableManager.getInternalTableData(editor.toString());
		if (!internalTableData.isRemovable()) {
			throw new ManagerException.UnprocessableException("Removing rows is not allowed");
		}
		// These properties drive the sort and filter in Utils.sortAndFilter, so rowFrom and take
		// index into the list as sorted there, not into the raw collection order.
		final Properties internalProperties = Utils.mapProperties(internalTableSelection.tableProperties, internalTableData);

		CompoundCommand command = new CompoundCommand();
		List<IPersistable> persistables = findCachedPersistables(dialogData, parentTableData, locale);
		// Loops over persistables times column ranges. Two selected parents and two internal
		// ranges give up to four RemoveFromCollectionCommands, each scoped to one parent's
		// expression.
		for (IPersistable p : persistables) {
			for (ApiIndexColumnSelection internalColumn : internalTableSelection.indexSelectionList) {
				LinearExpression expression = getLinearExpressionFromPersistable(p, editor);
				// A parent whose slot holds no expression contributes no command, and nothing is
				// created for it.
				if (expression != null) {
					List<? extends ITableDataSource> toRemove =
							Utils.sortAndFilter(getMembersOrPiecewiseEntries(expression, editor),
									internalProperties, internalColumn.rowFrom, internalColumn.take(),
									internalTableData);
					// The owner passed to the command is the same expression the items were
					// filtered from, and getPropertyName(editor) names the collection they are
					// removed from.
					RemoveFromCollectionCommand<? extends ITableDataSource> removeFromCollectionCommand =
							new RemoveFromCollectionCommand(entityManager,
									(IModelObject) getLinearExpressionFromPersistable(p, editor), getPropertyName(editor),
									(Collection) toRemove);
					removeFromCollectionCommand.addChangeModel(ChangeModel.builder()
							.projectId(scenario.getProjectId())
							.scenarioId(scenarioId)
							.tableId(parentTableId)
							.type("table-data")
							.build());
					command.addCommand(removeFromCollectionCommand);
				}
			}
		}
		// The batch is queued even when no item matched. In that case addPendingCommand receives
		// an empty CompoundCommand and files it under LCC_EXPRESSION.
		addPendingCommand(command, requestedUsername);
	}

	public void updateTableSet(final String commandUUID, final String ccPropertyName,
							   final ApiIndexSelectionValueRequest ctTableSelectionValue,
							   final DialogData dialogData, Locale locale,
							   String requestedUsername) {
		CompoundCommand command = createTableSetCommand(commandUUID, ccPropertyName, ctTableSelectionValue, dialogData, locale);
		addPendingCommand(command, requestedUsername);
	}

	@NotNull
	private CompoundCommand createTableSetCommand(final String commandUUID, final String ccPropertyName,
												  final ApiIndexSelectionValueRequest ctTableSelectionValue,
												  final DialogData dialogData, Locale locale) {
		// Filtering by the internal row window is the default, so only the rows the user selected
		// receive the new value.
		return createTableSetCommand(commandUUID, ccPropertyName, ctTableSelectionValue, dialogData, locale, true);
	}

	@NotNull
	private CompoundCommand createTableSetCommand(final String commandUUID, final String ccPropertyName,
												  final ApiIndexSelectionValueRequest ctTableSelectionValue,
												  final DialogData dialogData, Locale locale, boolean filterPersistables) {
		final long scenarioId = dialogData.getScenarioId();
		final String parentTableId = dialogData.getTableId();
		final ApiIndexSelectionRequest parentTableSelection = dialogData.getApiIndexSelectionRequest();
		final Scenario scenario = scenarioManager.getScenario(scenarioId);
		final List<ApiIndexColumnSelection> selectionRanges = parentTableSelection.indexSelectionList;
		final PersistableTableData<IPersistable> parentTableData = tableManager.getTableData(parentTableId);
		// parentTableSelection might define the cell in the child table
		Utils.mapProperties(parentTableSelection.tableProperties, parentTableData);
		// assume the same editor for all columns
		final EditorEnum editor = getSingleEditor(ccPropertyName, parentTableSelection, selectionRanges, parentTableData);
		final TableData<? extends ITableDataSource> internalTableData = tableManager.getInternalTableData(ccPropertyName);
		// The same mapped properties order the items for sortAndFilter below, keeping the row
		// window aligned with what the internal table shows.
		final Properties internalProperties = Utils.mapProperties(ctTableSelectionValue.tableProperties, internalTableData);

		final CompoundCommand command = new CompoundCommand();
		List<IPersistable> persistables = findCachedPersistables(dialogData, parentTableData, locale);
		for (IPersistable p : persistables) {
			for (ApiIndexColumnSelection internalColumn : ctTableSelectionValue.indexSelectionList) {
				// The raw value is parsed once per column range, against that column's metadata.
				// The same API value can therefore become a different domain type for each
				// selected column.
				final Object parsedValue = apiToDomainMapper.parseValueFromApiValue(internalTableData,
						internalTableData.getPropertyMetadata(internalColumn.columnId), ctTableSelectionValue.value,
						scenarioId);
				LinearExpression expression = getLinearExpressionFromPersistable(p, editor);
				if (expression != null) {
					// Example: one parent, one range with rowFrom 1 and take 2, and an expression
					// with four members. Filtering keeps sorted members 1 and 2, so two
					// PropertyChangeCommands are added.
					List<? extends ITableDataSource> toUpdate = filterPersistables ? Utils.sortAndFilter(getMembersOrPiecewiseEntries(expression, editor),
							internalProperties, internalColumn.rowFrom, internalColumn.take(),
							internalTableData) : getMembersOrPiecewiseEntries(expression, editor);
					// Each item gets its own PropertyChangeCommand carrying the column id as
					// property name and the shared parsed value, all under the caller's
					// commandUUID.
					toUpdate.forEach(m -> {
						PropertyChangeCommand propertyChangeCommand = new PropertyChangeCommand(commandUUID, entityManager,
								(IModelObject) m, internalColumn.columnId, parsedValue);
						propertyChangeCommand.addChangeModel(ChangeModel.builder()
								.projectId(scenario.getProjectId())
								.scenarioId(scenarioId)
								.tableId(parentTableId)
								.type("table-data")
								.build());
						command.addCommand(propertyChangeCommand);
					});
				}
			}
		}
		return command;
	}

	@Nullable
	public LinearExpression getLinearExpressionFromPersistable(IPersistable p, EditorEnum editor) {
		if (p instanceof LinearCustomConstraint linearCustomConstraint) {
			return switch (editor) {
				case DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION, DIALOG_EDITOR_LINEAR_EXPRESSION_LHS ->
						linearCustomConstraint.getLhs();
				case DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION_RHS, DIALOG_EDITOR_LINEAR_EXPRESSION_RHS, DIALOG_EDITOR_PIECEWISE_ENTRY, DIALOG_EDITOR_STEP_ENTRY ->
						linearCustomConstraint.getRhs();
				default -> null;
			};
		} else {
			if (p instanceof IExpressionHolder iExpressionHolder) {
				return iExpressionHolder.getExpression();
			}
		}
		return null;
	}

	/**
	 * For each persistable, ensures an expression exists in the editor's slot and appends one new
	 * row instance to its collection. Both steps go into the caller's compound command, so they
	 * are queued together.
	 */
	private void addLEMemberToPersistable(String commandUUID, DialogData dialogData, Scenario scenario,
										  EditorEnum editor, TableData internalTableData,
										  CompoundCommand command, List<IPersistable> persistables) {
		long scenarioId = dialogData.getScenarioId();
		String parentTableId = dialogData.getTableId();

		for (IPersistable p : persistables) {
			LinearExpression linearExpressionFromPersistable = getLinearExpressionFromPersistable(p, editor);
			if (linearExpressionFromPersistable == null) {
				// A missing expression is created in memory and attached through a property-change
				// command added before the add-to-collection command. This keeps the attach ahead
				// of the add inside the same batch.
				linearExpressionFromPersistable = new LinearExpression();
				CompoundCommand createCommand = createCommand(scenarioId, parentTableId,
						commandUUID, getPropertyConstant(editor), linearExpressionFromPersistable,
						List.of(p));
				command.addCommand(createCommand);
			}

			AddToCollectionCommand<ITableDataSource> addToCollection =
					new AddToCollectionCommand(entityManager, linearExpressionFromPersistable, getPropertyName(editor),
							internalTableData.createInstance(scenario));
			addToCollection.addChangeModel(ChangeModel.builder()
					.projectId(scenario.getProjectId())
					.scenarioId(scenarioId)
					.tableId(parentTableId)
					.type("table-data")
					.build());
			command.addCommand(addToCollection);
		}
	}


	/**
	 * Routes a single property edit from the constraint dialog. When the first selected column is
	 * rhsText, the edit targets each constraint's rhs expression. Otherwise it targets the
	 * selected objects themselves, except for isAssignedName, which is handled on its own and
	 * returns early. The tableData parameter is not read; parent metadata is fetched again by
	 * table id.
	 */
	void updateCustomConstraintProperty(final String commandUUID, final String property, Object value,
										final DialogData dialogData, Locale locale,
										PersistableTableData<IPersistable> tableData,
										String requestedUsername) {
		final long scenarioId = dialogData.getScenarioId();
		final String parentTableId = dialogData.getTableId();
		final ApiIndexSelectionRequest request = dialogData.getApiIndexSelectionRequest();
		final PersistableTableData<IPersistable> parentTableData = tableManager.getTableData(parentTableId);
		List<? extends IModelObject> objectsList = findCachedPersistables(dialogData, parentTableData, locale);

		// Reads element 0, so the selection must hold at least one column range or this line
		// throws.
		if (request.indexSelectionList.get(0).columnId.equals("rhsText")) {
			final TableData<LinearExpression> linearExpressionTableMetadata = tableManager.getInternalTableData(EditorEnum.DIALOG_EDITOR_LINEAR_EXPRESSION_PROPERTIES.name());
			// An "expression" edit on the rhs is a replacement of the rhs members, handed to
			// updatePiecewiseExpression, and the method returns without the final property
			// command.
			if (property.equals("expression")) {
				updatePiecewiseExpression(commandUUID, value, scenarioId, parentTableId, objectsList, requestedUsername);
				return;
			}
			value = apiToDomainMapper.parseValueFromApiValue(linearExpressionTableMetadata,
					linearExpressionTableMetadata.getPropertyMetadata(property), value, scenarioId);
			final Object finalValue = value;
			// Maps each constraint to its rhs, so the final createCommand writes the property onto
			// the rhs expressions. Objects that are not LinearCustomConstraint pass through
			// unchanged.
			objectsList = objectsList.stream().map(object -> {
				if (object instanceof LinearCustomConstraint linearCustomConstraint) {
					LinearExpression rhs = linearCustomConstraint.getRhs();
					// A missing rhs is created and attached through its own pending batch right
					// away. The new object is then returned, so the later property command targets
					// it.
					if (rhs == null) {
						rhs = new LinearExpression();
						CompoundCommand createCommand = createCommand(scenarioId, parentTableId,
								commandUUID, "rhs", rhs,
								List.of(object));
						addPendingCommand(createCommand, requestedUsername);
					} else {
						if (property.equals("rhsType")) {
							RhsType rhsType = (RhsType) finalValue;
							CompoundCommand resetFieldsCommand = new CompoundCommand();
							Scenario s = scenarioManager.getScenario(scenarioId);
							scenarioManager.initDefaultProjectUnits(s);
							// Example: switching from PIECEWISE to STEP gives {piecewiseEntries,
							// members} on both sides, so those two fields keep their values and
							// every other field is reset. Switching from MIN to STEP gives
							// different sets, so nothing is ignored and every field except rhsType
							// is reset to its default.
							List<String> rhsFieldsToIgnore = getRhsFieldsToIgnore(rhsType, linearCustomConstraint.getRhsType());
							for (ColumnData<LinearExpression> p : linearExpressionTableMetadata.getProperties()) {
								if (!p.getPropertyName().equals("rhsType") && !rhsFieldsToIgnore.contains(p.getPropertyName())) {
									// Each reset becomes its own small compound. When the default
									// is a List, createUpdateCustomConstraintPropertyCommand first
									// empties the current collection.
									CompoundCommand propertyChangeCommand = createUpdateCustomConstraintPropertyCommand(scenarioId, parentTableId,
											LCC_EXPRESSION, p.getPropertyName(),
											p.getDefaultValueBuilder().getDefaultValue(s, rhs), List.of(rhs));
									resetFieldsCommand.addCommand(propertyChangeCommand);
								}
							}
							// The reset batch is queued per constraint, before the rhsType value
							// itself is written by the final command after the loop.
							addPendingCommand(resetFieldsCommand, requestedUsername);
						}
					}
					return rhs;
				}

				return object;
			}).collect(Collectors.toList());
		} else {
			if (property.equals("isAssignedName")) {
				// Only an explicit false does anything. A true or any other value returns without
				// creating a command.
				if (Boolean.FALSE.equals(value)) {
					CompoundCommand command = createCommand(scenarioId, parentTableId,
							commandUUID, "assignedName", "",
							objectsList);
					String commandId = getCommandId(command);
					// The cleared value "" is what applyLhsChanges later reads from this cache. An
					// empty name sends it down the branch that resets ASSIGN constraint types.
					assignedNamePendingCommandsCache.put(commandId, command);
					//expose the command to the client as an applied command
					commandStack.addPendingCommand(LCC_EXPRESSION, command, requestedUsername);
					commandExecutableService.executeAndSavePendingCommand(command);
				}
				return;
			}
		}
		// Reached for every non-rhsText property other than isAssignedName, and for rhs properties
		// other than "expression". It writes the possibly parsed value onto each object in
		// objectsList.
		CompoundCommand command = createCommand(scenarioId, parentTableId,
				commandUUID, property, value,
				objectsList);
		addPendingCommand(command, requestedUsername);
	}

	/**
	 * Replaces the members of each selected constraint's rhs with a single new member whose var is
	 * the parsed value. Each expression gets a distinct LEMember instance, and all of the
	 * per-expression compounds go into one outer batch.
	 */
	private void updatePiecewiseExpression(final String commandUUID, Object value, final long scenarioId, final String parentTableId, final List<? extends IModelObject> objectsList, String requestedUsername) {
		final List<LinearExpression> linearExpressions = objectsList.stream()
				.map(o -> getLinearExpressionFromPersistable((IPersistable) o, EditorEnum.DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION_RHS))
				.collect(Collectors.toList());
		final TableData<? extends ITableDataSource> internalTableData = tableManager.getInternalTableData(EditorEnum.DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION_RHS.name());
		// The value is parsed as the "var" column of the simple rhs editor table, so it must map
		// to an IPossiblyLinearExpression for the cast below.
		final Object parsedValue = apiToDomainMapper.parseValueFromApiValue(internalTableData,
				internalTableData.getPropertyMetadata("var"), value,
				scenarioId);
		final CompoundCommand compoundCommand = new CompoundCommand();
		linearExpressions.forEach(linearExpression -> {
			LEMember leMember = (LEMember) internalTableData.createInstance(scenarioManager.getScenario(scenarioId));
			leMember.setVar((IPossiblyLinearExpression) parsedValue);
			// The batch nests compounds, so getCommandId does not find a top-level assignedName
			// change and files it under LCC_EXPRESSION.
			compoundCommand.addCommand(createCommand(scenarioId, parentTableId,
					commandUUID, "members", List.of(leMember),
					List.of(linearExpression)));
		});
		addPendingCommand(compoundCommand, requestedUsername);
	}

	@NotNull
	private CompoundCommand createCommand(Long scenarioId, String parentTableId, String commandUUID, String property, Object value, List<? extends IModelObject> persistableList) {
		CompoundCommand command = new CompoundCommand();
		Scenario scenario = this.scenarioManager.getScenario(scenarioId);
		persistableList.forEach(p -> {
			PropertyChangeCommand<? extends IModelObject, Object> propertyChangeCommand = new PropertyChangeCommand(commandUUID, entityManager, p,
					property, value);
			propertyChangeCommand.addChangeModel(ChangeModel.builder()
					.projectId(scenario.getProjectId())
					.scenarioId(scenarioId)
					.tableId(parentTableId)
					.type("table-data")
					.build());
			command.addCommand(propertyChangeCommand);
		});
		return command;
	}

	@NotNull
	private CompoundCommand createUpdateCustomConstraintPropertyCommand(Long scenarioId, String parentTableId, String commandUUID,
																		String property, Object value,
																		List<? extends IModelObject> persistableList) {
		CompoundCommand command = new CompoundCommand();
		Scenario scenario = this.scenarioManager.getScenario(scenarioId);

		persistableList.forEach(p -> {
			if (value instanceof List) {
				@SuppressWarnings("unchecked") RemoveFromCollectionCommand<Object> removeFromCollectionCommand =
						new RemoveFromCollectionCommand(entityManager,
								p, property,
								(Collection) PropertyUtil.getPropertyValue(p, property));
				removeFromCollectionCommand.addChangeModel(ChangeModel.builder()
						.projectId(scenario.getProjectId())
						.scenarioId(scenarioId)
						.tableId(parentTableId)
						.type("table-data")
						.build());
				command.addCommand(removeFromCollectionCommand);
			}
			PropertyChangeCommand<? extends IModelObject, Object> propertyChangeCommand = new PropertyChangeCommand(commandUUID, entityManager, p,
					property, value);
			propertyChangeCommand.addChangeModel(ChangeModel.builder()
					.projectId(scenario.getProjectId())
					.scenarioId(scenarioId)
					.tableId(parentTableId)
					.type("table-data")
					.build());
			command.addCommand(propertyChangeCommand);
		});
		return command;
	}

	/**
	 * Gives the property on the parent object that holds the expression or entry list for an
	 * editor: lhs, rhs or piecewiseEntries. Any other editor maps to the empty string.
	 */
	private String getPropertyConstant(EditorEnum editor) {
		return switch (editor) {
			case DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION, DIALOG_EDITOR_LINEAR_EXPRESSION_LHS -> "lhs";
			case DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION_RHS, DIALOG_EDITOR_LINEAR_EXPRESSION_RHS -> "rhs";
			case DIALOG_EDITOR_PIECEWISE_ENTRY, DIALOG_EDITOR_STEP_ENTRY -> "piecewiseEntries";
			default -> "";
		};
	}

	/**
	 * Prefers the cached id ranges when the dialog holds them, so the same objects are hit even if
	 * row positions have shifted since the dialog opened.
	 */
	public List<IPersistable> findCachedPersistables(DialogData dialogData, PersistableTableData<IPersistable> tableData, Locale locale) {
		return dialogData.containsCachedIdList() ? findPersistablesByCachedIdList(dialogData, tableData) : findPersistables(dialogData, locale, tableData);
	}

	@NotNull
	public List<IPersistable> findPersistables(DialogData dialogData, Locale locale, PersistableTableData<IPersistable> tableData) {
		final long scenarioId = dialogData.getScenarioId();
		final String tableId = dialogData.getTableId();
		final ApiIndexSelectionRequest request = dialogData.getApiIndexSelectionRequest();
		List<IPersistable> selectedPersistableList = new ArrayList<>();
		request.indexSelectionList.stream()
				.map(r -> persistableService.getPersistables(scenarioId, tableId,
						Utils.mapProperties(request.tableProperties, tableData), locale, r.rowFrom, r.take()))
				.forEach(selectedPersistableList::addAll);
		return selectedPersistableList;
	}

	@NotNull
	public List<IPersistable> findPersistablesByCachedIdList(DialogData dialogData, PersistableTableData<IPersistable> tableData) {
		List<IPersistable> selectedPersistableList = new ArrayList<>();
		if (dialogData.containsCachedIdList()) {
			List<Pair<Long, Long>> selections = dialogData.getSelections();
			for (Pair<Long, Long> s : selections) {
				selectedPersistableList.addAll(persistableService.getPersistablesBetweenId(tableData.getDataClass(), s.getFirst(), s.getSecond()));
			}
		}
		return selectedPersistableList;
	}


	/**
	 * Commits the left-hand-side dialog. With an empty or missing cached assigned name, it applies
	 * the pending expression batch, first clearing constraintType on ASSIGN constraints when an
	 * assignedName batch was cached. With a non-empty name, it undoes both pending batches and
	 * executes one batch directly on the stack. That batch clears lhs, sets assignedName and sets
	 * constraintType to ASSIGN on every selected object.
	 */
	public void applyLhsChanges(DialogData dialogData, Locale locale, String requestedUsername) {
		boolean existingChanges = true;
		final long scenarioId = dialogData.getScenarioId();
		final String tableId = dialogData.getTableId();
		CompoundCommand assignedNameCompoundCommand = assignedNamePendingCommandsCache.get(LCC_ASSIGNED_NAME);
		// A copy of the cached sub-commands. When the cache has no entry the list is empty, which
		// marks that there are no existing assigned-name changes.
		List<ICommand> lastAssignNameCommands = assignedNamePendingCommandsCache.containsKey(LCC_ASSIGNED_NAME) ? new ArrayList(assignedNameCompoundCommand.getCommands()) : Collections.emptyList();
		if (lastAssignNameCommands.isEmpty()) {
			existingChanges = false;
		}
		// Only the first sub-command's new value is used. Every sub-command built by createCommand
		// for one batch shares the same value, so the first is representative.
		final String lastAssignNameValue = (!lastAssignNameCommands.isEmpty() && lastAssignNameCommands.get(0) != null) ? ((PropertyChangeCommand) lastAssignNameCommands.get(0)).getNewValue().toString() : "";
		//we need fresh persistables
		final PersistableTableData<IPersistable> parentTableData = this.tableManager.getTableData(tableId);
		List<IPersistable> persistables = findCachedPersistables(dialogData, parentTableData, locale);
		boolean isAssignedNameEmpty = lastAssignNameValue.isEmpty();
		if (isAssignedNameEmpty) {
			//if any constraint is an ASSIGN constraint, reset the constraint type
			if (persistables.stream().anyMatch(p -> ((LinearCustomConstraint) p).getConstraintType() == ConstraintType.ASSIGN) && existingChanges) {
				CompoundCommand command = createCommand(scenarioId, tableId,
						LCC_EXPRESSION, "constraintType", null,
						persistables);
				commandStack.addPendingCommand(LCC_EXPRESSION, command, requestedUsername);
				commandExecutableService.executeAndSavePendingCommand(command);
			}
			applyPendingCommandChanges(LCC_EXPRESSION, requestedUsername);
		} else {
			//undo the pending commands, then clear lhs and turn the constraints into assignments
			ICommand commandExpression = commandStack.undoPendingCommand(LCC_EXPRESSION, requestedUsername);
			// Both undo calls may return null when nothing is pending under that key, and the null
			// checks below handle that.
			ICommand commandAssignedName = commandStack.undoPendingCommand(LCC_ASSIGNED_NAME, requestedUsername);
			List<IModelObject> toUnmerge = new ArrayList<>();
			if (commandExpression != null) {
				toUnmerge.addAll(commandExpression.getToUnmerge());
			}
			if (commandAssignedName != null) {
				toUnmerge.addAll(commandAssignedName.getToUnmerge());
			}
			// Only the first object reported by the undone commands is merged back into the entity
			// manager.
			if (!CollectionUtils.isEmpty(toUnmerge)) {
				IModelObject iModelObject = toUnmerge.get(0);
				entityManager.merge(iModelObject);
			}
			//we need fresh objects
			List<IPersistable> persistableList2 = findCachedPersistables(dialogData, parentTableData, locale);
			CompoundCommand applyLhsChangesCommand = new CompoundCommand();
			// The three batches run in this order: lhs cleared to null, then assignedName set,
			// then constraintType set to ASSIGN. Each adds one command per object, so three
			// objects give nine sub-commands in one execution.
			applyLhsChangesCommand.addCommands(createCommand(scenarioId, tableId,
					LCC_ASSIGNED_NAME, "lhs", null,
					persistableList2).getCommands());
			applyLhsChangesCommand.addCommands(createCommand(scenarioId, tableId,
					LCC_ASSIGNED_NAME, "assignedName", lastAssignNameValue,
					persistableList2).getCommands());
			applyLhsChangesCommand.addCommands(createCommand(scenarioId, tableId,
					LCC_ASSIGNED_NAME, "constraintType", ConstraintType.ASSIGN,
					persistableList2).getCommands());
			commandStack.execute(applyLhsChangesCommand, requestedUsername);
		}
	}

	/**
	 * Only the pending LCC_expression batch is applied. dialogData and locale are not read.
	 */
	public void applyRhsChanges(DialogData dialogData, Locale locale, String requestedUsername) {
		applyPendingCommandChanges(LCC_EXPRESSION, requestedUsername);
	}

	/**
	 * Only the two local maps are emptied. Pending commands already registered on the command
	 * stack are left untouched.
	 */
	public void clearCache() {
		assignedNamePendingCommandsCache.clear();
		expressionPendingCommandsCache.clear();
	}

	/**
	 * A null result means nothing was pending under the key, and nothing is merged. Otherwise
	 * every object the command reports for unmerging is merged into the entity manager.
	 */
	private void applyPendingCommandChanges(String lccExpression, String requestedUsername) {
		ICommand command = this.commandStack.applyPendingCommand(lccExpression, requestedUsername);
		if (command != null) {
			command.getToUnmerge().forEach(entityManager::merge);
		}
	}


	/**
	 * Every batch in this class is queued through here. The key comes from getCommandId;
	 * assignedName batches replace their cache entry, while expression batches are appended. The
	 * batch is then registered on the stack under that key and executed at once.
	 */
	private void addPendingCommand(CompoundCommand command, String requestedUsername) {
		final String commandId = getCommandId(command);
		if (commandId.endsWith("assignedName")) {
			assignedNamePendingCommandsCache.put(commandId,command);
		} else if (commandId.endsWith("expression")) {
			CompoundCommand compoundCommand = expressionPendingCommandsCache.computeIfAbsent(commandId, x -> new CompoundCommand());
			compoundCommand.addCommand(command);
		}

		this.commandStack.addPendingCommand(commandId, command, requestedUsername);
		this.commandExecutableService.executeAndSavePendingCommand(command);
	}

	/**
	 * Gives the collection property on a LinearExpression that the internal table rows live in:
	 * members for the simple and properties editors, piecewiseEntries for the piecewise and step
	 * editors, and the empty string for every other editor.
	 */
	private String getPropertyName(EditorEnum editor) {
		return switch (editor) {
			case DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION,
					DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION_RHS,
					DIALOG_EDITOR_LINEAR_EXPRESSION_PROPERTIES -> "members";

			case DIALOG_EDITOR_PIECEWISE_ENTRY, DIALOG_EDITOR_STEP_ENTRY -> "piecewiseEntries";
			default -> "";
		};
	}

	@NotNull
	private String getCommandId(CompoundCommand command) {
		String commandId;
		if (command.getCommands().stream().anyMatch((c -> c instanceof PropertyChangeCommand && ((PropertyChangeCommand) c).getPropertyName().equals("assignedName")))) {
			commandId = LCC_ASSIGNED_NAME;
		} else {
			commandId = LCC_EXPRESSION;
		}
		return commandId;
	}

	@NotNull
	private List<LinearExpression> findExpressions(long scenarioId, String tableId, ApiIndexSelectionRequest request, Locale locale) {
		final List<ApiIndexColumnSelection> selectionRanges = request.indexSelectionList;
		final PersistableTableData<IPersistable> td = tableManager.getTableData(tableId);
		final Properties properties = Utils.mapProperties(request.tableProperties, td);
		final EditorEnum editor = getSingleEditor(tableId, request, selectionRanges, td);

		List<LinearExpression> linearExpressions = new ArrayList<>();
		for (ApiIndexColumnSelection r : selectionRanges) {
			List<? extends IPersistable> persistables = persistableService.getPersistables(scenarioId, tableId, properties, locale, r.rowFrom, r.take());
			linearExpressions.addAll(persistables.stream()
					.map(p -> getLinearExpressionFromPersistable(p, editor))
					.collect(Collectors.toList()));
		}
		ManagerException.throwNotFoundIf(linearExpressions.isEmpty(), "", null);
		return linearExpressions;
	}

	/**
	 * Two rhs types share ignored fields only when their field lists match as collections.
	 * Example: MIN and MAX both give [members], so members keeps its value. MIN and CONT_VAR
	 * differ, so the result is empty and all fields are reset.
	 */
	private List<String> getRhsFieldsToIgnore(RhsType rhsType1, RhsType rhsType2) {
		List<String> fieldsForCompare1 = getRhsFieldsForCompare(rhsType1);
		List<String> fieldsForCompare2 = getRhsFieldsForCompare(rhsType2);
		if (CollectionUtils.isEqualCollection(fieldsForCompare1, fieldsForCompare2)) {
			return fieldsForCompare1;
		} else {
			return Collections.emptyList();
		}
	}

	@NotNull
	private List<String> getRhsFieldsForCompare(RhsType rhsType) {
		List<String> fieldsToIgnore = new ArrayList<>();
		switch (rhsType) {
			case STEP, PIECEWISE -> {
				fieldsToIgnore.add("piecewiseEntries");
				fieldsToIgnore.add("members");
			}
			case MIN, MAX, EXPRESSION -> fieldsToIgnore.add("members");
			case CONT_VAR, INT_VAR, SEMI_CONT_VAR -> {
				fieldsToIgnore.add("lowerBound");
				fieldsToIgnore.add("upperBound");
			}
			case LIMIT_INPUTS, LIMIT_OUTPUTS -> fieldsToIgnore.add("limitSite");
		}
		return fieldsToIgnore;
	}

	/**
	 * The five dialog editor names are matched first by exact, case-sensitive comparison with the
	 * constant's name. Any other name falls back to the editors of the selected parent columns,
	 * which must resolve to exactly one distinct editor.
	 */
	public EditorEnum getSingleEditor(String tableEditorName, ApiIndexSelectionRequest parentTableSelection,
									  List<ApiIndexColumnSelection> selectionRanges, PersistableTableData<?> parentTableData) {
		if (tableEditorName.equals(EditorEnum.valueOf(String.valueOf(EditorEnum.DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION)).name())) {
			return EditorEnum.DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION;
		}

		if (tableEditorName.equals(EditorEnum.valueOf(String.valueOf(EditorEnum.DIALOG_EDITOR_PIECEWISE_ENTRY)).name())) {
			return EditorEnum.DIALOG_EDITOR_PIECEWISE_ENTRY;
		}

		if (tableEditorName.equals(EditorEnum.valueOf(String.valueOf(EditorEnum.DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION_RHS)).name())) {
			return EditorEnum.DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION_RHS;
		}

		if (tableEditorName.equals(EditorEnum.valueOf(String.valueOf(EditorEnum.DIALOG_EDITOR_STEP_ENTRY)).name())) {
			return EditorEnum.DIALOG_EDITOR_STEP_ENTRY;
		}

		if (tableEditorName.equals(EditorEnum.valueOf(String.valueOf(EditorEnum.DIALOG_EDITOR_LINEAR_EXPRESSION_PROPERTIES)).name())) {
			return EditorEnum.DIALOG_EDITOR_LINEAR_EXPRESSION_PROPERTIES;
		}

		// Example: two selected columns, both with the piecewise editor, give a map of size 1 and
		// that editor is returned. Mixed editors, or an empty selection giving size 0, raise the
		// conflict below.
		final Map<EditorEnum, Long> editors = selectionRanges.stream()
				.map(r -> parentTableData.getPropertyMetadata(r.columnId).getEditor())
				.collect(Collectors.groupingBy(e -> e, Collectors.counting()));
		ManagerException.throwConflictIf(editors.size() != 1, "Common editor", parentTableSelection);

		return editors.keySet().iterator().next();
	}

	/**
	 * Other editors get a fresh empty list, so set and remove calls through them match nothing.
	 */
	List<? extends ITableDataSource> getMembersOrPiecewiseEntries(LinearExpression expression, EditorEnum editor) {
		return switch (editor) {
			case DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION, DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION_RHS ->
					expression.getMembers();
			case DIALOG_EDITOR_PIECEWISE_ENTRY, DIALOG_EDITOR_STEP_ENTRY -> expression.getPiecewiseEntries();
			default -> new ArrayList<>();
		};
	}

	/**
	 * Ensures every selected persistable has an expression in the editor's slot, creating and
	 * attaching any that are missing. For the RHS editor with more than one range, it also
	 * compares each range's cell values with the first range's. Once they differ, the rhs of every
	 * row in the later ranges is replaced by a copy of the rhs of the row at the same index in the
	 * first range.
	 */
	public void initLinearExpressionIfNotExists(long scenarioId, String tableId,
												ApiIndexSelectionRequest apiIndexSelectionRequest,
												EditorEnum editor, Locale locale, String requestedUsername) {
		Scenario scenario = scenarioManager.getScenario(scenarioId);
		List<ApiIndexColumnSelection> selectionRanges = apiIndexSelectionRequest.indexSelectionList;
		PersistableTableData<IPersistable> parentTableData = tableManager.getTableData(tableId);
		Properties properties = Utils.mapProperties(apiIndexSelectionRequest.tableProperties, parentTableData);
		boolean rhsCase = EditorEnum.DIALOG_EDITOR_LINEAR_EXPRESSION_RHS == editor && selectionRanges.size() > 1;
		boolean rhsDifferentValuesCase = false;
		PersistableTableData<IPersistable> tableData = tableManager.getTableData(tableId);
		ArrayList<Object> rhsSampleValuesToCompareWith = new ArrayList<>();
		CompoundCommand command = new CompoundCommand();
		Map<Integer, List<IPersistable>> rangeIndexToPersistables = new HashMap<>();
		Map<IPersistable, LinearExpression> newExpressions = new HashMap<>();
		for (int i = 0; i < selectionRanges.size(); i++) {
			ApiIndexColumnSelection r = selectionRanges.get(i);
			List<IPersistable> persistables = persistableService.getPersistables(scenarioId, tableId, properties, locale, r.rowFrom, r.take());
			rangeIndexToPersistables.put(i, persistables);

			// Once a difference has been found, later ranges skip the value collection but are
			// still fetched and still get missing expressions created.
			boolean shouldHandleRhsCase = rhsCase && !rhsDifferentValuesCase;
			// the reference for the 1st range, and the current values to compare with one from next range
			List<Object> rhsValuesToCompareWith = shouldHandleRhsCase ? (i > 0 ? new ArrayList<>() : rhsSampleValuesToCompareWith) : null;
			for (IPersistable p : persistables) {
				if (shouldHandleRhsCase) {
					// we care only of rhs for comparison with those in selectionRanges except the 1st
					ColumnData<?> propertyMetadata = tableData.getPropertyMetadata(r.columnId);
					Object value = ValueToApiMapper.getValue(propertyMetadata, p);
					rhsValuesToCompareWith.add(value);
				}

				LinearExpression linearExpressionFromPersistable = getLinearExpressionFromPersistable(p, editor);
				if (linearExpressionFromPersistable == null) {
					linearExpressionFromPersistable = new LinearExpression();
					// New expressions are remembered per persistable, because the sample row's
					// getRhs can still be null when its expression exists only in the queued
					// commands. The copy step reads it from this map instead.
					newExpressions.put(p, linearExpressionFromPersistable);
					addCommandWithChangeModel(command, new AddLinearExpressionCommand(entityManager, linearExpressionFromPersistable), scenarioId, tableId);
					addCommandWithChangeModel(command, new PropertyChangeCommand(entityManager, p, getPropertyConstant(editor),
							linearExpressionFromPersistable), scenarioId, tableId);
				}
			}
			if (shouldHandleRhsCase && i > 0) {
				// we care only of rhs for comparison
				rhsDifferentValuesCase = !Utils.isValueEquals(rhsSampleValuesToCompareWith, rhsValuesToCompareWith);
			}
		}

		if (rhsCase && rhsDifferentValuesCase) {
			List<IPersistable> samplePersistables = rangeIndexToPersistables.get(0);
			for (int i = 1; i < rangeIndexToPersistables.size(); i++) {
				List<IPersistable> persistables = rangeIndexToPersistables.get(i);
				// Later ranges must hold as many rows as the first, because rows are paired by
				// index j.
				assert persistables.size() == samplePersistables.size();
				for (int j = 0; j < persistables.size(); j++) {
					LinearCustomConstraint persistable = (LinearCustomConstraint) persistables.get(j);
					LinearCustomConstraint samplePersistable = (LinearCustomConstraint) samplePersistables.get(j);

					// An existing rhs is detached from the constraint and then removed, before the
					// copy is created and attached.
					if (null != persistable.getRhs()) {
						addCommandWithChangeModel(command, new PropertyChangeCommand(entityManager, persistable,
								getPropertyConstant(editor), null), scenarioId, tableId);
						addCommandWithChangeModel(command, new RemoveLinearExpressionCommand(entityManager, persistable.getRhs()), scenarioId, tableId);
					}

					LinearExpression sampleRhs = samplePersistable.getRhs() != null ? samplePersistable.getRhs() : newExpressions.get(samplePersistable);
					LinearExpression linearExpression = getLinearExpressionCopy(sampleRhs, scenario, locale);
					addCommandWithChangeModel(command, new AddLinearExpressionCommand(entityManager, linearExpression), scenarioId, tableId);
					// getLinearExpressionCopy does not carry members over, so they are copied here
					// as separate add commands into the new expression.
					createAddToMembersCollectionCommands(sampleRhs.getMembers(), linearExpression, scenario, tableId, command);
					addCommandWithChangeModel(command,
							new PropertyChangeCommand(entityManager, persistable, getPropertyConstant(editor), linearExpression), scenarioId, tableId);
				}
			}
		}

		// The batch is queued even when it is empty, which happens when every expression existed
		// and all ranges matched.
		addPendingCommand(command, requestedUsername);
	}

	/**
	 * Copies in ascending id order, so the target's members are added in a stable order. Each
	 * clone takes the coefficient and the same var reference; its id is not copied.
	 */
	private void createAddToMembersCollectionCommands(List<LEMember> membersToCopy, LinearExpression targetLinearExpression, Scenario scenario, String tableId, CompoundCommand command) {
		membersToCopy.stream()
				.sorted(Comparator.comparing(LEMember::getId))
				.forEach(m -> {
					LEMember clone = new LEMember();
					clone.setCoeff(m.getCoeff());
					clone.setVar(m.getVar());
					addCommandWithChangeModel(command,
							new AddToCollectionCommand(entityManager, targetLinearExpression, "members", clone),
							scenario.getScenarioId(), tableId);
				});
	}

	@Nullable
	private LinearExpression getLinearExpressionProperty(IPersistable parent) {
		if (parent instanceof LinearRange linearRange) {
			return linearRange.getExpression();
		} else if (parent instanceof ObjectiveMember objectiveMember) {
			return objectiveMember.getExpression();
		}
		return null;
	}

	/**
	 * The simple-expression counterpart of the RHS handling in initLinearExpressionIfNotExists. It
	 * compares cell values across ranges and, on a difference, replaces each later row's
	 * expression with a copy of the first range's row. Fewer than two ranges return at once and
	 * nothing is queued.
	 */
	public void prepareSimpleLinearExpression(long scenarioId, String tableId, ApiIndexSelectionRequest apiIndexSelectionRequest, Locale locale, String requestedUsername) {
		Scenario scenario = scenarioManager.getScenario(scenarioId);
		List<ApiIndexColumnSelection> selectionRanges = apiIndexSelectionRequest.indexSelectionList;
		if (selectionRanges.size() < 2) return;

		PersistableTableData<IPersistable> parentTableData = tableManager.getTableData(tableId);
		// The request table properties are applied here, as in the other lookups.
		Properties properties = Utils.mapProperties(apiIndexSelectionRequest.tableProperties, parentTableData);
		boolean differentValuesCase = false;
		PersistableTableData<IPersistable> tableData = tableManager.getTableData(tableId);
		ArrayList<Object> sampleValuesToCompareWith = new ArrayList<>();
		CompoundCommand command = new CompoundCommand();
		Map<Integer, List<IPersistable>> rangeIndexToPersistables = new HashMap<>();
		for (int i = 0; i < selectionRanges.size(); i++) {
			ApiIndexColumnSelection r = selectionRanges.get(i);
			List<IPersistable> persistables = persistableService.getPersistables(scenarioId, tableId, properties, locale, r.rowFrom, r.take());
			rangeIndexToPersistables.put(i, persistables);
			if (!differentValuesCase) {
				// the reference for the 1st range, and the current values to compare with one from next range
				List<Object> rhsValuesToCompareWith = i > 0 ? new ArrayList<>() : sampleValuesToCompareWith;
				for (IPersistable p : persistables) {
					// we care only of standard field (var or expression) for comparison with those in selectionRanges except the 1st
					ColumnData<?> propertyMetadata = tableData.getPropertyMetadata(r.columnId);
					Object value = ValueToApiMapper.getValue(propertyMetadata, p);
					// Values are compared by their string forms, so two values with equal toString
					// output count as equal.
					rhsValuesToCompareWith.add(value.toString());
				}
				if (i > 0) {
					// compare with the values of the 1st range
					differentValuesCase = !Utils.isValueEquals(sampleValuesToCompareWith, rhsValuesToCompareWith);
				}
			}
		}

		if (differentValuesCase) {
			List<IPersistable> samplePersistables = rangeIndexToPersistables.get(0);
			for (int i = 1; i < rangeIndexToPersistables.size(); i++) {
				List<IPersistable> persistables = rangeIndexToPersistables.get(i);
				assert persistables.size() == samplePersistables.size();
				for (int j = 0; j < persistables.size(); j++) {

					IPersistable samplePersistable = samplePersistables.get(j);
					IPersistable persistable = persistables.get(j);

					// The target's expression is removed even when the sample row has none, in
					// which case no copy replaces it below.
					LinearExpression persistableExpression = getLinearExpressionProperty(persistable);
					if (null != persistableExpression) {
						addCommandWithChangeModel(command, new PropertyChangeCommand(entityManager, persistable,
								"expression", null), scenarioId, tableId);
						addCommandWithChangeModel(command, new RemoveLinearExpressionCommand(entityManager, persistableExpression), scenarioId, tableId);
					}

					LinearExpression sampleLinearExpression = getLinearExpressionProperty(samplePersistable);
					if (null != sampleLinearExpression) {
						LinearExpression linearExpression = getLinearExpressionCopy(sampleLinearExpression, scenario, locale);
						addCommandWithChangeModel(command, new AddLinearExpressionCommand(entityManager, linearExpression), scenarioId, tableId);
						createAddToMembersCollectionCommands(sampleLinearExpression.getMembers(), linearExpression, scenario, tableId, command);

						addCommandWithChangeModel(command,
								new PropertyChangeCommand(entityManager, persistable, "expression", linearExpression), scenarioId, tableId);
					}
				}
			}
		}
		addPendingCommand(command, requestedUsername);
	}

	/**
	 * The change model here carries only scenario id, table id and type, with no project id,
	 * unlike the models built elsewhere in this class.
	 */
	private void addCommandWithChangeModel(CompoundCommand compoundCommand, AbstractCommand command, Long scenarioId, String tableId) {
		compoundCommand.addCommand(command);
		command.addChangeModel(ChangeModel.builder().scenarioId(scenarioId).tableId(tableId).type("table-data").build());
	}

	/**
	 * Builds a fresh LinearExpression with new piecewise entries made by PiecewiseEntry's copy
	 * constructor, plus the same rhsType, limitSite and bounds. Members are not copied here, so
	 * callers add them afterwards through createAddToMembersCollectionCommands.
	 */
	private LinearExpression getLinearExpressionCopy(LinearExpression linearExpressionToClone, Scenario scenario, Locale locale) {
		LinearExpression clonedLinearExpression = new LinearExpression();

		ArrayList<PiecewiseEntry> pwe = new ArrayList<>();
		linearExpressionToClone.getPiecewiseEntries().stream()
				.map(PiecewiseEntry::new)
				.forEach(pwe::add);

		clonedLinearExpression.setPiecewiseEntries(pwe);
		clonedLinearExpression.setRhsType(linearExpressionToClone.getRhsType());
		clonedLinearExpression.setLimitSite(linearExpressionToClone.getLimitSite());
		clonedLinearExpression.setLowerBound(linearExpressionToClone.getLowerBound());
		clonedLinearExpression.setUpperBound(linearExpressionToClone.getUpperBound());

		return clonedLinearExpression;
	}
}
