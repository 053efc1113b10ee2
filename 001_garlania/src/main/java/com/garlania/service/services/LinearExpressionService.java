/*
 * Serves the dialogs that edit linear custom constraints. It opens the left-hand side, right-hand
 * side, simple range and piecewise dialogs, fills their property panels and option lists, pages
 * the member tables of an expression, and draws a piecewise chart. Most state is held by a
 * LinearExpressionServiceHelper built with this service. Every response here is built from the
 * helper's cached persistables for the dialog's selection. The expected order is openDialog first,
 * which creates the expression if needed, then data, option and table calls and updates. The
 * session ends with applyChanges, which clears the helper cache, or discardChanges, which drops
 * the pending commands stored under the two LCC keys.
 */
package com.garlania.service.services;

import com.garlania.data.IModelObject;
import com.garlania.data.IPersistable;
import com.garlania.data.basic.IGroup;
import com.garlania.data.basic.facility.AllCustomersGroup;
import com.garlania.data.basic.facility.AllSitesGroup;
import com.garlania.data.basic.facility.AllSuppliersGroup;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.no.constraint.ConstraintType;
import com.garlania.data.no.constraint.DefaultCost;
import com.garlania.data.no.constraint.LEMember;
import com.garlania.data.no.constraint.LinearCustomConstraint;
import com.garlania.data.no.constraint.LinearExpression;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.constraint.LinearRange;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.no.constraint.PiecewiseEntry;
import com.garlania.data.no.constraint.RhsType;
import com.garlania.data.project.table.Properties;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.model.ProductionLineState;
import com.garlania.data.simulation.production.ProductionPolicy;
import com.garlania.data.util.ITableDataSource;
import com.garlania.data.util.Pair;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.ApiClassMetadata;
import com.garlania.service.api.ApiEditorValue;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.ApiOptionList;
import com.garlania.service.api.charts.ApiChartType;
import com.garlania.service.api.charts.ApiGraphChartData;
import com.garlania.service.api.charts.ApiGraphType;
import com.garlania.service.api.mapper.ValueToApiMapper;
import com.garlania.service.api.mapper.table.InternalTableDataMapper;
import com.garlania.service.api.mapper.table.TableMetadataMapper;
import com.garlania.service.api.table.ApiIndexColumnSelection;
import com.garlania.service.api.table.ApiIndexSelectionRequest;
import com.garlania.service.api.table.ApiIndexSelectionValueRequest;
import com.garlania.service.api.table.ApiTableData;
import com.garlania.service.api.table.ApiTableMetadata;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.command.CommandStack;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.ICommand;
import com.garlania.service.business.data.DataSuppliers;
import com.garlania.service.business.data.ScenarioContext;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.IContext;
import com.garlania.service.meta.PropertyMetadata;
import com.garlania.service.meta.table.ColumnData;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.meta.table.IDefaultValueBuilder;
import com.garlania.service.meta.table.PersistableTableData;
import com.garlania.service.meta.table.TableData;
import com.garlania.service.services.dialog.DialogData;
import com.garlania.service.services.notifications.NotificationService;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Dialog requests reach this bean through the overridden CommandExecutableService methods. Each
 * method dispatches on the EditorEnum, the property id or the selected column id carried in the
 * request.
 */
@Service
public class LinearExpressionService extends CommandExecutableService {
	private final DataSuppliers dataSuppliers;
	private final PersistableManager persistableManager;
	private final PersistableService persistableService;
	private final TableManager tableManager;
	private final ScenarioManager scenarioManager;
	private final ApiToDomainMapper apiToDomainMapper;
	private final EntityManager entityManager;
	private final CommandStack commandStack;
	private final NotificationService notificationService;
	/**
	 * Maps of pending compound commands keyed by arbitrary objects. Both are emptied whenever a
	 * left-hand or right-hand side dialog is opened, in getApiClassMetadataForLinearExpression.
	 */
	private final Map<Object, CompoundCommand> assignedNamePendingCommandsCache = new HashMap<>();
	private final Map<Object, CompoundCommand> expressionPendingCommandsCache  = new HashMap<>();
	/**
	 * Built in the constructor rather than injected, and handed this service itself, so the helper
	 * can call back into the service while it works.
	 */
	private final LinearExpressionServiceHelper expressionServiceHelper;
    private final IAlxMessageSource messageSource;

	public LinearExpressionService(final TableManager tableManager,
								   final DataSuppliers dataSuppliers,
								   final PersistableManager persistableManager,
								   final PersistableService persistableService,
								   final ScenarioManager scenarioManager,
								   final ApiToDomainMapper apiToDomainMapper,
								   final EntityManager entityManager,
								   final CommandStack commandStack,
								   final NotificationService notificationService,
								   final IAlxMessageSource messageSource
	) {
		super(commandStack, entityManager);
		this.tableManager = tableManager;
		this.dataSuppliers = dataSuppliers;
		this.persistableManager = persistableManager;
		this.persistableService = persistableService;
		this.scenarioManager = scenarioManager;
		this.apiToDomainMapper = apiToDomainMapper;
		this.entityManager = entityManager;
		this.commandStack = commandStack;
		this.notificationService = notificationService;
        this.messageSource = messageSource;
        // Runs last so that every collaborator field is already assigned when the helper receives
        // them together with this.
        expressionServiceHelper = new LinearExpressionServiceHelper(this.persistableService, this.tableManager, this.scenarioManager, this.apiToDomainMapper, this.entityManager, this.commandStack, this);
	}

	/**
	 * Prepares the model for the requested editor and returns the dialog's metadata. The simple
	 * range editor first prepares its expression and the piecewise editor prepares nothing. The
	 * LHS and RHS editors create the linear expression if it does not exist yet, then share one
	 * metadata builder that differs only in the displayed name.
	 */
	@Override
	public ApiClassMetadata openDialog(long scenarioId, String tableId,
									   ApiIndexSelectionRequest apiIndexSelectionRequest, Function<String, String> getDialogId,
									   EditorEnum editor, Locale locale,
									   String requestedUsername) {
        // A switch statement without a default, so any editor not listed here falls through to the
        // null return below.
        switch (editor) {
            case DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION -> {
                expressionServiceHelper.prepareSimpleLinearExpression(scenarioId, tableId, apiIndexSelectionRequest, locale, requestedUsername);
                return new ApiClassMetadata(getDialogId.apply(LinearRange.class.getSimpleName()), Messages.DialogService_LinearRanges,
                        List.of(new ApiClassMetadata.ApiPropertyMetadata(editor.name(), Messages.DialogService_LinearRanges, editor, true, true, true, false)));
            }
            case DIALOG_EDITOR_PIECEWISE_ENTRY -> {
                return new ApiClassMetadata(getDialogId.apply(PiecewiseEntry.class.getSimpleName()), Messages.DialogService_PiecewiseEntry,
                        List.of(new ApiClassMetadata.ApiPropertyMetadata(editor.name(), Messages.DialogService_PiecewiseEntry, editor, true, true, true, false)));
            }
            case DIALOG_EDITOR_LINEAR_EXPRESSION_LHS -> {
            	expressionServiceHelper.initLinearExpressionIfNotExists(scenarioId, tableId, apiIndexSelectionRequest, editor, locale, requestedUsername);
                return getApiClassMetadataForLinearExpression(getDialogId, editor, Messages.DialogService_LeftHandSide);
            }
            case DIALOG_EDITOR_LINEAR_EXPRESSION_RHS -> {
            	expressionServiceHelper.initLinearExpressionIfNotExists(scenarioId, tableId, apiIndexSelectionRequest, editor, locale, requestedUsername);
                return getApiClassMetadataForLinearExpression(getDialogId, editor, Messages.DialogService_RightHandSide);
            }
        }
        // Reached only for editors this service does not handle.
        return null;
    }

	/**
	 * The dialog id is always derived from LinearCustomConstraint, for both sides. The single
	 * property uses the editor name as its id, so later data and update calls can be routed by
	 * that name. The two pending-command caches are cleared first, so that commands left from an
	 * earlier dialog are not combined with the new session.
	 */
	@NotNull
	private ApiClassMetadata getApiClassMetadataForLinearExpression(Function<String, String> getDialogId, EditorEnum editor, String editorName) {
		this.assignedNamePendingCommandsCache.clear();
		this.expressionPendingCommandsCache.clear();
		ApiClassMetadata apiLhsClassMetadata = new ApiClassMetadata();
		apiLhsClassMetadata.id = getDialogId.apply(LinearCustomConstraint.class.getSimpleName());
		apiLhsClassMetadata.name = Messages.DialogService_LinearCustomConstraint;
		apiLhsClassMetadata.properties = new ArrayList<>();
		ApiClassMetadata.ApiPropertyMetadata apiLhsPropertyMetadata = new ApiClassMetadata.ApiPropertyMetadata();
		apiLhsPropertyMetadata.id = editor.name();
		apiLhsPropertyMetadata.name = editorName;
		apiLhsPropertyMetadata.editor = editor;
		apiLhsClassMetadata.properties.add(apiLhsPropertyMetadata);
		return apiLhsClassMetadata;
	}

	/**
	 * Returns panel data for the open dialog, built from the helper's cached persistables for the
	 * current selection. Only the LHS and RHS editors produce filled data. Any other editor gets a
	 * bare object whose id is the simple name of the table's data class, for example
	 * "LinearCustomConstraint".
	 */
	@Override
	public ApiClassData data(DialogData dialogData, Locale locale, String requestedUsername, String commandUUID) {
		EditorEnum editor = dialogData.getEditor();
		PersistableTableData<IPersistable> tableData = this.tableManager.getTableData(dialogData.getTableId());

		// Looked up before the switch, so the LHS and RHS builders both work on the same
		// selection.
		var selectedPersistableList = expressionServiceHelper.findCachedPersistables(dialogData, tableData, locale);
		ApiClassData data = new ApiClassData();
		data.id = tableData.getDataClass().getSimpleName();

		return switch (editor) {
            case DIALOG_EDITOR_LINEAR_EXPRESSION_LHS -> this.generateLeftHandSideData(editor, selectedPersistableList);
            case DIALOG_EDITOR_LINEAR_EXPRESSION_RHS ->
                    this.generateRightHandSideData(dialogData.getScenarioId(), editor, selectedPersistableList);
            default -> data;
        };
	}

	/**
	 * Supplies combo options for three panel properties, using a ScenarioContext built from the
	 * search text, skip, take and locale. Any other property id yields an empty option list.
	 */
	@Override
	public ApiOptionList options(DialogData dialogData, Locale locale, String propertyId, String searchText, int skip, int take) {
		Scenario scenario = scenarioManager.getScenario(dialogData.getScenarioId());
		ScenarioContext context = new ScenarioContext(scenario, searchText, skip, take, locale);
        var persistables = expressionServiceHelper.findCachedPersistables(dialogData, this.tableManager.getTableData(dialogData.getTableId()), locale);

		switch (propertyId) {
			case "rhsType" -> {
                // Only the reduced expression types are offered if any selected constraint has a
                // left side and is not an ASSIGN constraint. For example, if every selected
                // constraint is ASSIGN or has no left side, all RhsType values are offered.
                var expressionMatch = persistables.stream().anyMatch(p -> ((LinearCustomConstraint) p).getLhs() != null && ((LinearCustomConstraint) p).getConstraintType() != ConstraintType.ASSIGN);
				RhsType[] rhsTypes = expressionMatch ? RhsType.expressionTypes() : RhsType.values();
        		return new ApiOptionList(
        				Arrays.stream(rhsTypes).map(rhsType-> new ApiIdNameObject(rhsType.name(), rhsType.readableText())).collect(Collectors.toList()));
			}
			case "limitSite" -> {
				// Reads only the first cached constraint, so at least one must be present; get(0)
				// throws on an empty list.
				final var rhsType = ((LinearCustomConstraint) persistables.get(0)).getRhsType();
				// The candidate classes depend on the right-hand type. LIMIT_INPUTS pairs sites
				// with customers (AllCustomersGroup and CustomerData). Every other type, including
				// a null type, pairs sites with suppliers.
				Pair<List<?>, Long> facilityDataOptionsList = dataSuppliers.createPersistableOptionsSupplier(AllSitesGroup.class,
						rhsType == RhsType.LIMIT_INPUTS ? AllCustomersGroup.class : AllSuppliersGroup.class,
						FacilityGroup.class,
						SiteData.class,
						rhsType == RhsType.LIMIT_INPUTS ? CustomerData.class : SupplierData.class
				).apply(context);
				// The supplier's list and count are mapped to API options, with names localized
				// for the request locale.
				return Utils.mapToApiOptionsList(facilityDataOptionsList, new LocalizedMessages(locale, messageSource));
			}
			case "expression" -> {
				// Offers the objects of the five listed classes that can be used as an expression
				// on the right-hand side.
				Pair<List<?>, Long> pair = dataSuppliers.createIPossiblyLinearExpressionOptionsSupplier(
						LinearFlowConstraint.class, ProductionPolicy.class, LinearSiteConstraint.class, DefaultCost.class, LinearCustomConstraint.class
				).apply(context);
				return Utils.mapToApiOptionsList(pair, new LocalizedMessages(locale, messageSource));
			}
		}

		return new ApiOptionList();
	}

	@Override
	public ApiTableMetadata tableMetaInformation(String propertyName,
												 DialogData dialogData,
												 Locale locale) {
		// The internal table is looked up by the property name alone; the dialog data does not
		// affect the result.
		TableData<?> td = tableManager.getInternalTableData(propertyName);
		return TableMetadataMapper.INSTANCE.tableDataToApiTableMetadata(td);
	}

	@Override
	public int updateTableAdd(String commandUUID, String internalTableId, DialogData dialogData, Locale locale, String requestedUsername) {
		// Adding, removing and setting rows of internal tables are delegated wholly to the helper,
		// which receives the command UUID unchanged.
		return expressionServiceHelper.updateTableAdd(commandUUID, internalTableId, dialogData, locale, requestedUsername);
	}

	@Override
	public void updateTableRemove(String commandUUID, String ctPropertyName, ApiIndexSelectionRequest ctTableSelection, DialogData dialogData, Locale locale, String requestedUsername) {
		expressionServiceHelper.updateTableRemove(commandUUID, ctPropertyName, ctTableSelection, dialogData, locale, requestedUsername);
	}

	@Override
	public void updateTableSet(String commandUUID, String ctPropertyName, ApiIndexSelectionValueRequest ctTableSelectionValue, DialogData dialogData, Locale locale, String requestedUsername) {
		expressionServiceHelper.updateTableSet(commandUUID, ctPropertyName, ctTableSelectionValue, dialogData, locale, requestedUsername);
	}

	/**
	 * Builds one page of the internal table for ctPropertyName. It reads the expression of the
	 * first selected parent row range and collects either its members or its piecewise entries,
	 * depending on the editor. The collected rows are then sorted, filtered and paged with the
	 * internal table's own properties.
	 */
	@Override
	public ApiTableData tableData(String ctPropertyName,
								  ApiTablePropertiesRequest tableProperties,
								  int skip,
								  int take,
								  DialogData dialogData,
								  Locale locale,
								  String requestedUsername) {
		// get list of main selected objects
		// extract internal objects for selected property - either Variable ids or PiecewiseEntry objects
		String parentTableId = dialogData.getTableId();
		ApiIndexSelectionRequest parentTableSelection = dialogData.getApiIndexSelectionRequest();
		List<ApiIndexColumnSelection> selectionRanges = parentTableSelection.indexSelectionList;

		PersistableTableData<?> td = tableManager.getTableData(parentTableId);
		// The parent's sort and filter settings are applied so that rowFrom and take address the
		// same rows the client sees and selected.
		Properties properties = Utils.mapProperties(parentTableSelection.tableProperties, td);

		// determine property editor from selected properties
		EditorEnum editor = expressionServiceHelper.getSingleEditor(ctPropertyName, parentTableSelection, selectionRanges, td);
		List<ITableDataSource> values = new ArrayList<>();

		// we support only single selection for now (suppose that property values of all selected entities are the same
		// TODO add support of adding and removing criteria for multiple selected entities
		selectionRanges = selectionRanges.subList(0, 1);

		for (ApiIndexColumnSelection r : selectionRanges)
		{
			List<? extends IPersistable> persistables = persistableService.getPersistables(dialogData.getScenarioId(), parentTableId, properties, locale,
					r.rowFrom, r.take());
			persistables.forEach(p -> {
				// Rows whose expression on this side is null add nothing to the table.
				LinearExpression le = expressionServiceHelper.getLinearExpressionFromPersistable(p, editor);
				if (le != null) {
					values.addAll(expressionServiceHelper.getMembersOrPiecewiseEntries(le, editor));
				}
			});
		}

		TableData internalTableData = tableManager.getInternalTableData(ctPropertyName);
		Properties internalProperties = Utils.mapProperties(tableProperties.tableProperties, internalTableData);
		// Without filters the reported total is the full collected count. For example, 25 members
		// with skip 0 and take 10 return 10 rows and a total of 25.
		List<ITableDataSource> result = Utils.sortAndFilter(values, internalProperties, skip, take, internalTableData);
		return InternalTableDataMapper.INSTANCE.instanceToApiTableData(internalTableData, result,
				internalProperties.getFilters().isEmpty() ?
						values.size() : result.size());
	}

	/**
	 * Commits the dialog's pending edits inside one transaction. The first selected column picks
	 * the side: lhsText applies left-hand changes, while rhsText or expression applies right-hand
	 * changes.
	 */
	@Override
	@Transactional
	public void applyChanges(DialogData dialogData, Locale locale, String requestedUsername) {
		ApiIndexSelectionRequest apiIndexSelectionRequest = dialogData.getApiIndexSelectionRequest();
		// Assumes a non-empty selection list; only its first entry decides the branch.
		if (apiIndexSelectionRequest.indexSelectionList.get(0).columnId.equals("lhsText")) {
			expressionServiceHelper.applyLhsChanges(dialogData, locale, requestedUsername);
		} else if (apiIndexSelectionRequest.indexSelectionList.get(0).columnId.equals("rhsText") || apiIndexSelectionRequest.indexSelectionList.get(0).columnId.equals("expression")) {
			expressionServiceHelper.applyRhsChanges(dialogData, locale, requestedUsername);
		}
		// Runs whichever branch was taken, including none, so the next dialog starts without
		// cached persistables.
		expressionServiceHelper.clearCache();
	}

	/**
	 * Discards this user's pending commands under both LCC keys and collects the objects each
	 * command reports for unmerging, the expression command's objects first. If anything was
	 * collected, only the first object is merged back into the persistence context.
	 */
	@Override
	@Transactional
	public void discardChanges(DialogData dialogData, String requestedUsername) {
		ICommand commandAssignedName = commandStack.discardPendingCommand(LCC_ASSIGNED_NAME, requestedUsername);
		ICommand commandExpression = commandStack.discardPendingCommand(LCC_EXPRESSION, requestedUsername);
		List<IModelObject> toUnmerge = new ArrayList<>();
		if (commandExpression != null) {
			toUnmerge.addAll(commandExpression.getToUnmerge());
		}
		if (commandAssignedName != null) {
			toUnmerge.addAll(commandAssignedName.getToUnmerge());
		}
		// If neither command existed, or neither listed any object, nothing is merged.
		if (!CollectionUtils.isEmpty(toUnmerge)) {
			IModelObject iModelObject = toUnmerge.get(0);
			entityManager.merge(iModelObject);
		}
	}

	/**
	 * Maps the editor type declared on a Parameter annotation to the matching options supplier.
	 * For example, VehicleCombo lists VehicleType persistables, and StringCombo lists the fixed
	 * values taken from the annotation. Any unlisted type throws UnimplementedException.
	 */
	private Function<IContext, Pair<List<?>, Long>> mapParameterToComboOptionSupplier(Parameter annotation) {
		Function<IContext, Pair<List<?>, Long>> resultFunction;
		resultFunction = switch (annotation.type()) {
			case CustomerCombo -> dataSuppliers.createPersistableOptionsSupplier(CustomerData.class);
			case FacilityCombo -> dataSuppliers.createIFacilityDataOptionsSupplier();
			case FactoryCombo -> dataSuppliers.createFactoryOptionsSupplier();
			case MeasurementUnitTimeEditor -> dataSuppliers.createUnitOptionsSupplier(MeasurementUnitType.Time);
			case MeasurementUnitVolumeEditor ->
					dataSuppliers.createUnitOptionsSupplier(MeasurementUnitType.getVWC());
			case ProductCombo -> dataSuppliers.createAProductOptionsSupplier();
			case SiteCombo -> dataSuppliers.createASiteOptionsSupplier();
			case SourceCombo -> dataSuppliers.createISourceDataOptionsSupplier();
			case VehicleCombo -> dataSuppliers.createPersistableOptionsSupplier(VehicleType.class);
			case DestinationCombo ->
					dataSuppliers.createPersistableOptionsSupplier(CustomerData.class, SiteData.class);
			case StringCombo -> dataSuppliers.createStringComboSupplier(annotation.comboboxValues());
			case ProductionStateCombo -> dataSuppliers.createEnumComboSupplier(ProductionLineState.class);
			case PathCombo -> dataSuppliers.createPathComboOptionsSupplier();
			default -> throw new ManagerException.UnimplementedException("Undefined editor type");
		};
		return resultFunction;
	}

	@Override
	public ApiOptionList tableOptions(String ctPropertyName, ApiIndexSelectionRequest ctTableSelection, DialogData dialogData, Locale locale, String searchText, int skip, int take) {
		Scenario scenario = scenarioManager.getScenario(dialogData.getScenarioId());
		TableData<? extends ITableDataSource> internalTableData =  tableManager.getInternalTableData(EditorEnum.DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION.toString());

		return Utils.getApiOptionList(ctTableSelection, searchText, skip, take, scenario, internalTableData, locale, messageSource);
	}

	/**
	 * Forwards a panel property change to the helper only when the table's data class is
	 * LinearCustomConstraint or one of its supertypes, as isAssignableFrom checks. For any other
	 * table the call does nothing.
	 */
	@Override
	public void updateParameter(String commandUUID, String property, Object value, DialogData dialogData, Locale locale, String requestedUsername) {
		PersistableTableData<IPersistable> tableData = this.tableManager.getTableData(dialogData.getTableId());
		if (tableData.getDataClass().isAssignableFrom(LinearCustomConstraint.class)) {
			expressionServiceHelper.updateCustomConstraintProperty(commandUUID, property, value, dialogData, locale,
					tableData, requestedUsername);
		}
	}

	/**
	 * Finds the editor and a common value for the selected internal cells across all selected
	 * parent rows. If the cells disagree, or mix editors, the value is the string "null"; with
	 * mixed editors the editor is also left null.
	 */
	@Override
	public ApiEditorValue getValueAndEditor(String ctPropertyName, ApiIndexSelectionRequest ctTableSelection, DialogData dialogData, Locale locale, String requestedUsername) {
		long scenarioId = dialogData.getScenarioId();
		String parentTableId = dialogData.getTableId();
		ApiIndexSelectionRequest parentTableSelection = dialogData.getApiIndexSelectionRequest();
		PersistableTableData<IPersistable> parentTableData = tableManager.getTableData(parentTableId);
		TableData<? extends ITableDataSource> internalTableData =  tableManager.getInternalTableData(ctPropertyName);
		Properties internalProperties = Utils.mapProperties(ctTableSelection.tableProperties, internalTableData);

		List<ApiIndexColumnSelection> selectionRanges = ctTableSelection.indexSelectionList;
		Properties properties = Utils.mapProperties(parentTableSelection.tableProperties, parentTableData);
		Object value = null;
		EditorEnum editor = null;
		// Counts distinct selected internal columns per editor. For example, two different COMBO
		// columns give {COMBO=2}, which fails the check below, while two columns sharing any other
		// single editor pass it.
		Map<EditorEnum, Long> editors = selectionRanges.stream().map(s->s.columnId).distinct()
				.map(col-> internalTableData.getPropertyMetadata(col).getEditor())
				.collect(Collectors.groupingBy(e -> e, Collectors.counting()));

		final var singleEditor = expressionServiceHelper.getSingleEditor(ctPropertyName, parentTableSelection, selectionRanges, parentTableData);
		// if more than one editor in current range - return no value and no editor
		if (editors.size() == 1 && editors.getOrDefault(EditorEnum.COMBO, 0L) <= 1 && editors.getOrDefault(EditorEnum.COMBO_MULTI, 0L) <= 1) {
			editor = editors.keySet().iterator().next();
			// When the dialog carries cached ids, those persistables replace the row-range lookup
			// for every parent range.
			List<IPersistable> cachedPersistableList = dialogData.containsCachedIdList() ? expressionServiceHelper.findPersistablesByCachedIdList(dialogData, parentTableData) : new ArrayList<>();
			outerloop:
			for (ApiIndexColumnSelection r : parentTableSelection.indexSelectionList)
			{
				PropertyMetadata column = parentTableData.getPropertyMetadata(r.columnId);
				List<IPersistable> persistables = !cachedPersistableList.isEmpty() ? cachedPersistableList : persistableService.getPersistables(scenarioId, parentTableId, properties, locale,
						r.rowFrom, r.take());

				for (IPersistable p : persistables) {
					for (ApiIndexColumnSelection internalColumnApi : ctTableSelection.indexSelectionList)
					{
						// When the row has an expression on this side, all of its members are
						// compared and the internal row range is ignored. Otherwise the parent
						// column's list value is sorted, filtered and paged by the internal
						// selection.
						LinearExpression linearExpressionFromPersistable = expressionServiceHelper.getLinearExpressionFromPersistable(p, singleEditor);
						List internalObjects;
						if (linearExpressionFromPersistable != null) {
							internalObjects = new ArrayList<>(linearExpressionFromPersistable.getMembers());
						}
						else {
							internalObjects = Utils.sortAndFilter((List) PropertyUtil.getPropertyValue(p, column.getPropertyName()),

									internalProperties, internalColumnApi.rowFrom, internalColumnApi.take(), internalTableData);
						}
						for (Object o : internalObjects) {
							// The first mapped value is kept. Any later value that differs turns
							// the result into "null" and leaves every loop. For example, mapped
							// values 2, 2, 3 end with "null" on the third value.
							Object newValue = ValueToApiMapper.getAPIValue(internalTableData, internalTableData.getPropertyMetadata(internalColumnApi.columnId), o);
							if (value == null) {
								value = newValue;
							}
							else if(!value.equals(newValue)) {
								value = "null";
								break outerloop;
							}
						}
					}
				}
			}
		}
		ApiEditorValue response = new ApiEditorValue();
		// A missing value is also sent as the string "null", so the client gets a non-null value
		// in every case.
		response.value = value == null ? "null" : value;
		response.editor = editor;
		// The cell is reported nullable if any selected internal column allows null.
		if (selectionRanges.stream().anyMatch(s -> internalTableData.getPropertyMetadata(s.columnId).isNullable())) {
			response.nullable = true;
		}
		return response;
	}

	/**
	 * Fills the left-hand panel from the first cached constraint only, so the list must not be
	 * empty. A null assigned name is sent as an empty string, with isAssignedName false. The last
	 * property only carries the editor key, so the client can open the member editor.
	 */
	private ApiClassData generateLeftHandSideData(EditorEnum editor, List<IPersistable> selectedPersistableList) {
		ApiClassData data = new ApiClassData();
		data.name = Messages.DialogService_LeftHandSide;

		LinearCustomConstraint persistable = (LinearCustomConstraint) selectedPersistableList.get(0);
		String assignedName = persistable.getAssignedName() == null ? "" : persistable.getAssignedName();
		final var isAssignedNameProperty = new ApiClassData.ApiPropertyData();
		isAssignedNameProperty.key = "isAssignedName";
		isAssignedNameProperty.value = !assignedName.isEmpty();

		final var assignedNameProperty = new ApiClassData.ApiPropertyData();
		assignedNameProperty.key = "assignedName";
		assignedNameProperty.value = assignedName;

		final var linearExpressionsEditProperty = new ApiClassData.ApiPropertyData();
		linearExpressionsEditProperty.key = editor.toString();
		linearExpressionsEditProperty.value = "";
		data.propertiesList = List.of(isAssignedNameProperty, assignedNameProperty, linearExpressionsEditProperty);
		return data;
	}

	/**
	 * Fills the right-hand panel with six properties. When there is no constraint, or it has no
	 * right side, the bounds and the limit site come from the column default builders, while the
	 * type and the expression are null.
	 */
	private ApiClassData generateRightHandSideData(long scenarioId, EditorEnum editor, List<IPersistable> selectedPersistableList) {
		ApiClassData data = new ApiClassData();
		data.name = Messages.DialogService_RightHandSide;

		TableData<LinearExpression> linearExpressionTableMetadata =  tableManager.getInternalTableData(EditorEnum.DIALOG_EDITOR_LINEAR_EXPRESSION_PROPERTIES.name());

		//selectedPersistableList.isEmpty() shows that we created a new instance of the constraint
		//so we need to use default values
		LinearCustomConstraint persistable = selectedPersistableList.isEmpty() ? null : (LinearCustomConstraint) selectedPersistableList.get(0);
		final var expressionTypeProperty = new ApiClassData.ApiPropertyData();
		expressionTypeProperty.key = "rhsType";
		expressionTypeProperty.value = persistable != null && persistable.getRhsType() != null ?
				new ApiIdNameObject(persistable.getRhsType().name(), persistable.getRhsType().readableText()) :
				null;

		final var lowerBoundProperty = new ApiClassData.ApiPropertyData();
		lowerBoundProperty.key = "lowerBound";
		// An existing right side supplies its bound as stored, even when that bound is null; the
		// default is used only when there is no right side at all. The same rule applies to the
		// upper bound below.
		lowerBoundProperty.value = persistable != null && persistable.getRhs() != null ? persistable.getRhs().getLowerBound() : getPropertyDefaultValue(scenarioId, "lowerBound", linearExpressionTableMetadata, persistable);

		final var upperBoundProperty = new ApiClassData.ApiPropertyData();
		upperBoundProperty.key = "upperBound";
		upperBoundProperty.value = persistable != null && persistable.getRhs() != null ? persistable.getRhs().getUpperBound() : getPropertyDefaultValue(scenarioId, "upperBound", linearExpressionTableMetadata, persistable);

		final var expressionIdProperty = new ApiClassData.ApiPropertyData();
		expressionIdProperty.key = "expressionId";
		// The expression is the variable of the first member only. With no members, or a member
		// without a variable, the value is null.
		if (persistable != null && persistable.getRhs() != null) {
			List<LEMember> memberList = persistable.getRhs().getMembers();
			LEMember leMember = memberList.isEmpty() ? null : memberList.get(0);
			expressionIdProperty.value = leMember != null && leMember.getVar() != null ? new ApiIdNameObject(String.valueOf(leMember.getVar().getId()), leMember.getVar().getAssignedName()) : null;
		}
		else {
			expressionIdProperty.value = null;
		}

		final var limitedSiteIdProperty = new ApiClassData.ApiPropertyData();
		limitedSiteIdProperty.key = "limitSiteId";
		// A group site is shown by its decorated name and any other site by its plain name. The
		// default builder is used whenever the limit site is missing, including when the right
		// side exists but has no limit site.
		limitedSiteIdProperty.value = persistable != null && persistable.getRhs() != null && persistable.getRhs().getLimitSite() != null ?
				new ApiIdNameObject(String.valueOf(persistable.getRhs().getLimitSite().getId()),
						persistable.getRhs().getLimitSite() instanceof IGroup igroup ?
								igroup.getDecoratedName() :
								persistable.getRhs().getLimitSite().getName()
				) :
				getPropertyDefaultValue(scenarioId, "limitSite", linearExpressionTableMetadata, persistable);

		final var linearExpressionsEditProperty = new ApiClassData.ApiPropertyData();
		linearExpressionsEditProperty.key = editor.toString();
		linearExpressionsEditProperty.value = "";
		data.propertiesList = List.of(
				expressionTypeProperty,
				lowerBoundProperty,
				upperBoundProperty,
				expressionIdProperty,
				limitedSiteIdProperty,
				linearExpressionsEditProperty
		);
		return data;
	}

	/**
	 * Returns null when the internal table has no such column or the column has no default
	 * builder. Otherwise the scenario is loaded and its default project units are initialised
	 * before the builder runs. The builder then receives the constraint's right side, or null for
	 * a new constraint.
	 */
	private Object getPropertyDefaultValue(final long scenarioId, final String propertyName, final TableData<LinearExpression> linearExpressionTableMetadata, final LinearCustomConstraint persistable) {
		ColumnData<LinearExpression> columnData = linearExpressionTableMetadata.getColumn(propertyName);
		if (columnData == null) {
			return null;
		}
		IDefaultValueBuilder<LinearExpression, Object> defaultValueBuilder = columnData.getDefaultValueBuilder();
		if (defaultValueBuilder == null) {
			return null;
		}
		Scenario scenario = scenarioManager.getScenario(scenarioId);
		scenarioManager.initDefaultProjectUnits(scenario);
		// persistable is null when a new constraint is being created
		return defaultValueBuilder.getDefaultValue(scenario, persistable != null ? persistable.getRhs() : null);
	}

    /**
     * The two LCC keys name the pending commands that discardChanges drops; the chart ids are
     * compared against the requested chart type.
     */
    private static final String LCC_ASSIGNED_NAME = "LCC_assignedName";
    private static final String LCC_EXPRESSION = "LCC_expression";
    private static final String PIECEWISE_CHART_ID = "PIECEWISE";
    private static final String STEP_CHART_ID = "STEP";

    /**
     * Draws the constraint's piecewise entries, sorted, as a single line graph. If there is no
     * right side or it has no entries, an empty chart object is returned. Only a chartType equal
     * to STEP draws a stepped line; any other value draws plain points at each entry.
     */
    public ApiGraphChartData getChartData(DialogData dialogData, String chartType, Locale locale) {
		PersistableTableData<IPersistable> tableData = this.tableManager.getTableData(dialogData.getTableId());
        var persistableList = expressionServiceHelper.findCachedPersistables(dialogData, tableData, locale);
        LinearCustomConstraint linearCustomConstraint = (LinearCustomConstraint) persistableList.get(0);
        LinearExpression rhs = linearCustomConstraint.getRhs();
        if (rhs == null || (rhs.getPiecewiseEntries() == null || rhs.getPiecewiseEntries().isEmpty())) {
            return new ApiGraphChartData();
        }
        boolean isStepChart = chartType.equals(STEP_CHART_ID);
	    ApiGraphChartData apiChartData = new ApiGraphChartData();
	    apiChartData.id = 0L;
	    apiChartData.type = ApiChartType.LINE;
	    apiChartData.showX = true;
	    var graph = new ApiGraphChartData.Graph();
	    graph.id = 0L;
	    graph.type = ApiGraphType.LINE;
	    graph.color = "#4b7fff";
	    graph.steppedLine = isStepChart;
	    List<ApiGraphChartData.Point> pointList = new ArrayList<>();
	    List<PiecewiseEntry> piecewiseEntries = linearCustomConstraint.getSortedPiecewiseEntries();
	    Double startX = piecewiseEntries.get(0).getQuantity();
	    Double endX = piecewiseEntries.get(piecewiseEntries.size() - 1).getQuantity();
	    // A tenth of the quantity span, used to extend the stepped line past both ends. For
	    // example, quantities 0, 50 and 100 give 10. A single entry gives 0, so the extra points
	    // share its x.
	    double delta1 = (endX - startX) / 10.0;
	    int pweSize = piecewiseEntries.size();
	    for (int i = 0; i < pweSize; i++) {
			PiecewiseEntry piecewiseEntry = piecewiseEntries.get(i);
		    // For a stepped line, each entry after the first first repeats the previous y at the
		    // new x. With quantities 0, 50 and 100 and values a, b and c, the points are (-10,a),
		    // (0,a), (50,a), (50,b), (100,b), (100,c), (110,c).
		    if (isStepChart) {
		        if (i == 0) {
				    pointList.add(new ApiGraphChartData.Point(piecewiseEntry.getQuantity() - delta1, piecewiseEntry.getValue()));
			    } else {
			        ApiGraphChartData.Point prevPoint = pointList.get(pointList.size() - 1);
				    pointList.add(new ApiGraphChartData.Point(piecewiseEntry.getQuantity(), prevPoint.getY()));
			    }
		    }
		    pointList.add(new ApiGraphChartData.Point(piecewiseEntry.getQuantity(), piecewiseEntry.getValue()));
		    if (isStepChart && i == pweSize - 1) {
			    pointList.add(new ApiGraphChartData.Point(piecewiseEntry.getQuantity() + delta1, piecewiseEntry.getValue()));
		    }
	    }
        graph.pointList = pointList;
        apiChartData.entityList = List.of(graph);
        // Always 1, since the chart holds exactly one graph.
        apiChartData.totalEntityCount = apiChartData.entityList.size();
        return apiChartData;
	}
}
