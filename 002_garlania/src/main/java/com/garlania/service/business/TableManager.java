/*
 * Builds and holds the metadata of every scenario table. The static initialiser turns each entity
 * class into a PersistableTableData whose columns and editors come from its fields by reflection.
 * It also registers the internal tables of the selection and expression dialogs under their editor
 * names. All registration goes through addTableData and addInternalTableData, which replace an
 * earlier entry with the same id. The static lookups filter the registered list by scenario type,
 * category, class, id or look. The Spring bean supplies the icon manager for default icons and the
 * custom type manager for getReadableName, so those parts work only once the bean exists.
 */
package com.garlania.service.business;

import alx_model.Customer;
import alx_model.Supplier;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.DemandForecast;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.FacilityCO2;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityExpense;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.FactoryData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.Icon;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.location.LocationList;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.product.ProductGroup;
import com.garlania.data.basic.production.BOM;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnitsConversionRule;
import com.garlania.data.initial_state.InitialEvent;
import com.garlania.data.initial_state.InitialOrder;
import com.garlania.data.initial_state.InitialProduction;
import com.garlania.data.initial_state.InitialShipment;
import com.garlania.data.initial_state.InitialStock;
import com.garlania.data.no.constraint.AssetsConstraint;
import com.garlania.data.no.constraint.IExpressionHolder;
import com.garlania.data.no.constraint.LEMember;
import com.garlania.data.no.constraint.LinearExpression;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.no.constraint.ObjectiveMember;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.TimePeriodGroup;
import com.garlania.data.operating_hours.OperatingHours;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.batch.OrderingRule;
import com.garlania.data.simulation.batch.ProductionBatch;
import com.garlania.data.simulation.batch.SaleBatch;
import com.garlania.data.simulation.cash.CashFlow;
import com.garlania.data.simulation.event.Event;
import com.garlania.data.simulation.fleet.VehicleRestriction;
import com.garlania.data.simulation.gate.FacilityGateData;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.path.MilkRunData;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.path.PathSelectionMode;
import com.garlania.data.simulation.path.Tariff;
import com.garlania.data.simulation.processing.ProcessingDataCO2;
import com.garlania.data.simulation.processing.ProcessingDataCost;
import com.garlania.data.simulation.processing.ProcessingDataTime;
import com.garlania.data.simulation.production.ChangeoverSetting;
import com.garlania.data.simulation.production.ProductionLine;
import com.garlania.data.simulation.production.ProductionPolicy;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.data.simulation.time_windows.TimeWindow;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.custom_type_multi.IGenericReducedCustomizedObject;
import com.garlania.data.custom_type_multi.IPersistableMultiCustomizedObject;
import com.garlania.data.distribution.DistributionValueGenerator;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.ITableDataSource;
import com.garlania.service.business.generated.CustomerInclusion;
import com.garlania.service.business.generated.FacilityGroupInclusion;
import com.garlania.service.business.generated.LocationInclusion;
import com.garlania.service.business.generated.ProductInclusion;
import com.garlania.service.business.generated.SiteInclusion;
import com.garlania.service.business.generated.SupplierInclusion;
import com.garlania.service.business.generated.TimePeriodInclusion;
import com.garlania.data.resource.Messages;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.meta.table.CustomTypeDefaultValueBuilder;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.meta.table.IDefaultValueBuilder;
import com.garlania.service.meta.table.PersistableColumnData;
import com.garlania.service.meta.table.PersistableTableData;
import com.garlania.service.meta.table.TableCategory;
import com.garlania.service.meta.table.TableData;
import com.garlania.service.meta.table.TableLook;
import com.garlania.service.meta.table.TableNames;

import jakarta.persistence.Id;
import jakarta.persistence.Transient;
import jakarta.persistence.Version;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Registry of the tables a scenario shows: one {@link PersistableTableData} per entity class and
 * set of scenario types, plus the internal tables of the dialog editors, kept by editor name.
 * <p>
 * The registry is static, so it is also reachable where no bean is at hand. The scenario tables
 * are registered when the class loads; their columns are the persistent properties of the entity
 * class, read by reflection (id, scenario, static, transient and version fields are left out).
 */
@Slf4j
@Component
public class TableManager {

	/** Prefix of the message code of a generated column name, followed by the property name */
	public static final String COLUMN_NAME_PREFIX = "i18n-TableColumn_";

	/**
	 * These are the scenario types of the tables shown everywhere; values() returns a new array,
	 * which register takes as its varargs.
	 */
	private static final ScenarioType[] ALL_TYPES = ScenarioType.values();

	/**
	 * Registered tables in registration order, which getTableDatas keeps. The copy-on-write list
	 * lets lookups stream over a snapshot while a table is added or replaced.
	 */
	private static final List<PersistableTableData<?>> TABLES = new CopyOnWriteArrayList<>();

	/**
	 * Internal tables by id. ConcurrentHashMap rejects a null key or value, so
	 * addInternalTableData throws a NullPointerException for either.
	 */
	private static final Map<String, TableData<?>> INTERNAL_TABLES = new ConcurrentHashMap<>();

	/** The bean's icon manager, which gives a new customer or supplier its icon (set by the constructor) */
	private static IconManager iconManager;

	/**
	 * The lambda reads the static iconManager when it runs, not when the class loads, so it can be
	 * built by the static initialiser before any bean exists. A default icon asked for before the
	 * TableManager bean is constructed meets a null iconManager.
	 */
	private static final IDefaultValueBuilder<FacilityData<?>, Icon> DEFAULT_ICON =
		(scenario, facility) -> iconManager.getDefaultIcon(facility.getFacilityType(), scenario.getProjectId());

	/**
	 * Values of a new row (see PersistableManager.createPersistable), by class and property: a
	 * customer or supplier gets the single custom type of its kind and the project's default icon
	 * of its kind (sites choose DC or factory, and their icon with it), a demand is for all
	 * products until one is chosen.
	 */
	private static final Map<Class<?>, Map<String, IDefaultValueBuilder<?, ?>>> DEFAULT_VALUES = Map.of(
		CustomerData.class, Map.of("customType", new CustomTypeDefaultValueBuilder<>(Customer.class), "icon", DEFAULT_ICON),
		SupplierData.class, Map.of("customType", new CustomTypeDefaultValueBuilder<>(Supplier.class), "icon", DEFAULT_ICON),
		DemandData.class, Map.of("product", (IDefaultValueBuilder<DemandData, Object>) (scenario, demand) -> scenario.getAllProductsGroup()));

	/**
	 * Classes whose new rows get no generated name: a demand is known by its customer, product and
	 * period, and the demands a generator adds at once would all get the same name.
	 */
	private static final Set<Class<?>> UNNAMED = Set.of(DemandData.class);

	/**
	 * Used only by getParameterName, the custom type fallback of getReadableName.
	 */
	private final CustomTypeManager customTypeManager;

	public TableManager(@Lazy CustomTypeManager customTypeManager, IconManager iconManager) {
		this.customTypeManager = customTypeManager;
		// An instance constructor fills a static field, so with several TableManager beans the
		// icon manager of the last one built would serve all default icons.
		TableManager.iconManager = iconManager;
	}

	static {
		// basic tables
		register(CustomerData.class, TableNames.CustomerData_TableName, true, ALL_TYPES);
		// One class may have several tables with different scenario types, here one DC table for
		// GFA, one for NO and one for SIM with TO. getTableData(ScenarioType, Class) picks the
		// table that lists the type asked for.
		register(DCData.class, TableNames.DCDataGFA_TableName, true, ScenarioType.GFA);
		register(DCData.class, TableNames.DCDataNO_TableName, true, ScenarioType.NO);
		register(DCData.class, TableNames.DCDataSIM_TableName, true, ScenarioType.SIM, ScenarioType.TO);
		register(FactoryData.class, TableNames.FactoryDataGFA_TableName, true, ScenarioType.GFA);
		register(FactoryData.class, TableNames.FactoryDataNO_TableName, true, ScenarioType.NO);
		// Unlike DCData, FactoryData has no TO table, so a TO lookup finds no table of FactoryData
		// itself.
		register(FactoryData.class, TableNames.FactoryDataSIM_TableName, true, ScenarioType.SIM);
		register(SupplierData.class, TableNames.SupplierData_TableName, true, ScenarioType.NO, ScenarioType.SIM);
		register(Location.class, TableNames.Locations_TableName, true, ALL_TYPES);
		register(Product.class, TableNames.ProductsGFA_TableName, true, ScenarioType.GFA);
		register(Product.class, TableNames.ProductsNO_TableName, true, ScenarioType.NO);
		register(Product.class, TableNames.ProductsSIM_TableName, true, ScenarioType.SIM, ScenarioType.TO);
		register(DemandData.class, TableNames.DemandDataGFA_TableName, true, ScenarioType.GFA);
		register(DemandData.class, TableNames.DemandDataNO_TableName, true, ScenarioType.NO);
		register(DemandData.class, TableNames.DemandDataSIM_TableName, true, ScenarioType.SIM, ScenarioType.TO);
		register(TimePeriod.class, TableNames.TimePeriodGFA_NO_TableName, true, ScenarioType.GFA, ScenarioType.NO);
		register(TimePeriod.class, TableNames.TimePeriodSIM_TableName, true, ScenarioType.SIM, ScenarioType.TO);
		register(VehicleType.class, TableNames.VehicleType_TableName, true, ScenarioType.NO, ScenarioType.SIM, ScenarioType.TO);

		// further tables
		register(FacilityGroup.class, TableNames.FacilityGroup_TableName, false, ALL_TYPES);
		register(ProductGroup.class, TableNames.ProductGroup_TableName, false, ALL_TYPES);
		register(LocationList.class, TableNames.LocationList_TableName, false, ALL_TYPES);
		// Time period groups have no GFA table, so getTableData(GFA, TimePeriodGroup.class) finds
		// no table of that class.
		register(TimePeriodGroup.class, TableNames.TimePeriodGroup_TableName, false, ScenarioType.NO, ScenarioType.SIM, ScenarioType.TO);
		register(MeasurementUnitsConversionRule.class, TableNames.MeasurementUnitsConversionRule_TableName, false, ALL_TYPES);
		register(BOM.class, TableNames.BOM_TableName, false, ScenarioType.NO, ScenarioType.SIM);
		register(PathData.class, TableNames.PathDataNO_TableName, false, ScenarioType.NO);
		register(PathData.class, TableNames.PathDataSIM_TableName, false, ScenarioType.SIM, ScenarioType.TO);
		register(SourcingData.class, TableNames.SourcingDataGFA_TableName, false, ScenarioType.GFA);
		register(SourcingData.class, TableNames.SourcingData_TableName, false, ScenarioType.SIM, ScenarioType.TO);
		register(SaleBatch.class, TableNames.SaleBatchNO_TableName, false, ScenarioType.NO);
		register(SaleBatch.class, TableNames.SaleBatchSIM_TableName, false, ScenarioType.SIM);
		register(FacilityExpense.class, TableNames.FacilityExpense_TableName, false, ScenarioType.NO, ScenarioType.SIM);
		register(FacilityCO2.class, TableNames.FacilityCO2_TableName, false, ScenarioType.NO);
		register(ProcessingDataCost.class, TableNames.ProcessingDataCost_TableName, false, ScenarioType.NO, ScenarioType.SIM, ScenarioType.TO);
		register(ProcessingDataTime.class, TableNames.ProcessingDataTime_TableName, false, ScenarioType.SIM, ScenarioType.TO);
		register(ProcessingDataCO2.class, TableNames.ProcessingDataCO2_TableName, false, ScenarioType.NO, ScenarioType.SIM, ScenarioType.TO);
		register(AssetsConstraint.class, TableNames.AssetsConstraint_TableName, false, ScenarioType.NO);
		register(LinearFlowConstraint.class, TableNames.LinearFlowConstraint_TableName, false, ScenarioType.NO);
		register(LinearSiteConstraint.class, TableNames.LinearSiteConstraint_TableName, false, ScenarioType.NO);
		register(ObjectiveMember.class, TableNames.ObjectiveFunctionMembers_TableName, false, ScenarioType.NO);
		register(SiteChangeState.class, TableNames.SiteChangeState_TableName, false, ScenarioType.NO);
		register(DemandForecast.class, TableNames.DemandForecast_TableName, false, ScenarioType.SIM);
		register(Event.class, TableNames.Event_TableName, false, ScenarioType.SIM);
		register(InventoryPolicy.class, TableNames.InventoryPolicy_TableName, false, ScenarioType.SIM, ScenarioType.TO);
		register(ShippingPolicy.class, TableNames.Shipping_TableName, false, ScenarioType.SIM, ScenarioType.TO);
		register(VehicleRestriction.class, TableNames.FleetSize_TableName, false, ScenarioType.SIM, ScenarioType.TO);
		register(OrderingRule.class, TableNames.OrderingRule_TableName, false, ScenarioType.SIM);
		register(PathSelectionMode.class, TableNames.PathSelectionMode_TableName, false, ScenarioType.SIM);
		register(ProductionBatch.class, TableNames.ProductionBatch_TableName, false, ScenarioType.SIM);
		register(ProductionPolicy.class, TableNames.ProductionPolicySIM_TableName, false, ScenarioType.SIM);
		register(ProductionLine.class, TableNames.Production_Lines_TableName, false, ScenarioType.SIM);
		register(ChangeoverSetting.class, TableNames.Production_Changeovers_TableName, false, ScenarioType.SIM);
		register(CashFlow.class, TableNames.CashFlow_TableName, false, ScenarioType.SIM);
		register(OperatingHours.class, TableNames.OperatingHours_TableName, false, ScenarioType.SIM);
		register(Tariff.class, TableNames.Tariff_TableName, false, ScenarioType.SIM);
		register(MilkRunData.class, TableNames.MilkRunData_TableName, false, ScenarioType.SIM, ScenarioType.TO);
		register(FacilityGateData.class, TableNames.FacilityGateData_TableName, false, ScenarioType.SIM, ScenarioType.TO);
		register(TimeWindow.class, TableNames.Facilities_Time_Windows_TableName, false, ScenarioType.SIM, ScenarioType.TO);

		// initial state of simulation scenarios
		registerInitialState(InitialOrder.class, TableNames.InitialOrder_TableName);
		// Initial-state tables exist only for SIM, as further tables tagged INITIAL_STATE, so
		// getClasses(ScenarioType) leaves their classes out.
		registerInitialState(InitialShipment.class, TableNames.InitialShipment_TableName);
		registerInitialState(InitialStock.class, TableNames.InitialStock_TableName);
		registerInitialState(InitialEvent.class, TableNames.InitialEvent_TableName);
		registerInitialState(InitialProduction.class, TableNames.InitialProduction_TableName);

		// id selection dialogs: one row per scenario object, marked when the edited list holds it
		registerInclusion(EditorEnum.DIALOG_EDITOR_LIST_OF_PRODUCTS, ProductInclusion.class, "product", Product.class,
			ProductInclusion::new, ProductInclusion::getProduct);
		// Each dialog is kept under the editor name that getListEditor returns for a list of that
		// element class, so the editor name of a List<CustomerData> column is the key of the table
		// built here.
		registerInclusion(EditorEnum.DIALOG_EDITOR_LIST_OF_CUSTOMERS, CustomerInclusion.class, "customerData", CustomerData.class,
			CustomerInclusion::new, CustomerInclusion::getCustomerData);
		registerInclusion(EditorEnum.DIALOG_EDITOR_LIST_OF_SITES, SiteInclusion.class, "site", SiteData.class,
			SiteInclusion::new, SiteInclusion::getSite);
		registerInclusion(EditorEnum.DIALOG_EDITOR_LIST_OF_SUPPLIERS, SupplierInclusion.class, "supplier", SupplierData.class,
			SupplierInclusion::new, SupplierInclusion::getSupplier);
		registerInclusion(EditorEnum.DIALOG_EDITOR_LIST_OF_LOCATIONS, LocationInclusion.class, "location", Location.class,
			LocationInclusion::new, LocationInclusion::getLocation);
		registerInclusion(EditorEnum.DIALOG_EDITOR_LIST_OF_PERIODS, TimePeriodInclusion.class, "timePeriod", TimePeriod.class,
			TimePeriodInclusion::new, TimePeriodInclusion::getTimePeriod);
		registerInclusion(EditorEnum.DIALOG_EDITOR_GROUPS_IN_GROUP, FacilityGroupInclusion.class, "facilityGroup", FacilityGroup.class,
			FacilityGroupInclusion::new, FacilityGroupInclusion::getFacilityGroup);

		// the terms of an expression (an objective member's): coefficient times variable
		TableData<LEMember> members = TableData.create(LEMember.class, EditorEnum.DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION.name(),
			EditorEnum.DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION.name());
		// coeff takes the number editor and var a combo; their captions are the generated codes
		// "i18n-TableColumn_coeff" and "i18n-TableColumn_var".
		members.addColumn("coeff", COLUMN_NAME_PREFIX + "coeff", EditorEnum.DOUBLE_EDITOR);
		members.addColumn("var", COLUMN_NAME_PREFIX + "var", EditorEnum.COMBO);
		// The key is the editor name that getEditor gives the LinearExpression field of an
		// expression holder, which ties such columns to this table.
		addInternalTableData(EditorEnum.DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION.name(), members);
	}

	// ===== registration =============================================

	/**
	 * Adds a table to the registry. A table with the same id replaces the one registered before.
	 */
	public static void addTableData(PersistableTableData<?> tableData) {
		// Removing first keeps ids unique, but the replacement is appended, so it moves to the end
		// of the order that getTableDatas returns.
		TABLES.removeIf(t -> t.getId().equals(tableData.getId()));
		TABLES.add(tableData);
	}

	/**
	 * Adds the internal table of a dialog editor, kept under the editor name (or another id). An
	 * id registered before is replaced.
	 */
	public static void addInternalTableData(String id, TableData<?> tableData) {
		INTERNAL_TABLES.put(id, tableData);
	}

	/**
	 * A class that is no persistable is logged and skipped by createTableData instead of failing
	 * the static initialiser.
	 */
	private static void register(Class<?> cls, String tableName, boolean basic, ScenarioType... scenarioTypes) {
		PersistableTableData<?> tableData = createTableData(cls, tableName, basic, scenarioTypes);
		if (tableData != null) {
			addTableData(tableData);
		}
	}

	private static void registerInitialState(Class<?> cls, String tableName) {
		PersistableTableData<?> tableData = createTableData(cls, tableName, false, ScenarioType.SIM);
		if (tableData != null) {
			addTableData(tableData.setCategory(TableCategory.INITIAL_STATE));
		}
	}

	/**
	 * The internal table of an id selection dialog, kept under the editor name: its rows are every
	 * object of the class in the scenario, each marked "included" when the edited list (the
	 * values the generator gets) holds it.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <R extends ITableDataSource, P extends IPersistable> void registerInclusion(EditorEnum editor, Class<R> rowClass,
		String objectProperty, Class<P> objectClass, BiFunction<P, Boolean, R> rowFactory, Function<R, P> extractor) {
		// The editor name is both the id and the name of the table.
		TableData<R> tableData = TableData.create(rowClass, editor.name(), editor.name());
		tableData.addColumn(objectProperty, Messages.TableManager_Name, EditorEnum.NONE);
		tableData.addColumn("included", COLUMN_NAME_PREFIX + "included", EditorEnum.SWITCH_EDITOR);
		// The generator rebuilds the rows from the scenario on each call. If the edited list holds
		// the objects with ids 3 and 7 and the scenario has 3, 5 and 7, the rows are 3 included, 5
		// not included and 7 included, in the scenario's order. Values that are no persistables
		// are ignored.
		tableData.setGenerator((Scenario scenario, List<ITableDataSource> values) -> {
			Set<Long> ids = new java.util.HashSet<>();
			values.stream().filter(IPersistable.class::isInstance).forEach(v -> ids.add(((IPersistable) v).getId()));
			List<R> rows = new ArrayList<>();
			for (P object : (List<P>) (List) scenario.getPersistables(true, objectClass)) {
				rows.add(rowFactory.apply(object, ids.contains(object.getId())));
			}
			return rows;
		});
		// The extractor turns a row back into its object. The cast needs the object class to be an
		// ITableDataSource as well; otherwise extraction throws a ClassCastException.
		tableData.setPersistableExtractor(row -> (ITableDataSource) extractor.apply(row));
		addInternalTableData(editor.name(), tableData);
	}

	/**
	 * @return the table with the columns of the class, or null when the class is no persistable
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static PersistableTableData<?> createTableData(Class<?> cls, String tableName, boolean basic, ScenarioType... scenarioTypes) {
		// Only IPersistable classes and their subclasses get a table, which is the class type
		// PersistableTableData.create takes.
		if (!IPersistable.class.isAssignableFrom(cls)) {
			log.warn("{} is no persistable, table {} is not registered", cls.getName(), tableName);
			return null;
		}
		// The raw type lets columns be added without naming the entity type parameter.
		PersistableTableData tableData = PersistableTableData.create((Class<? extends IPersistable>) cls, tableName, basic, scenarioTypes);
		for (Field field : getPropertyFields(cls)) {
			EditorEnum editor = getEditor(field);
			if (editor == null) {
				// a value the table cannot show (an internal structure)
				continue;
			}
			// The column id is the field name, which getColumnData and getReadableName look up by
			// property name; the caption comes from getColumnName.
			PersistableColumnData column = tableData.addColumn(field.getName(), getColumnName(field.getName()), editor);
			// Only a field named exactly "name" marks the name column, and never for DemandData; a
			// class without such a field gets no name column.
			if ("name".equals(field.getName()) && !UNNAMED.contains(cls)) {
				column.setNameColumn(true);
			}
			// Classes without defaults give an empty map instead of null. CustomerData's "icon"
			// column gets DEFAULT_ICON, while Product columns get none.
			IDefaultValueBuilder defaultValue = DEFAULT_VALUES.getOrDefault(cls, Map.of()).get(field.getName());
			if (defaultValue != null) {
				column.setDefaultValueBuilder(defaultValue);
			}
			// This goes by the declared field type, so every Collection field becomes a list
			// property, whichever dialog getListEditor chose.
			if (Collection.class.isAssignableFrom(field.getType())) {
				column.listProperty();
			}
		}
		if (IGenericReducedCustomizedObject.class.isAssignableFrom(cls)) {
			// the parameters of the row's custom type, edited in the custom type dialog; the workbook
			// carries them in the "customType" column
			tableData.addColumn("customTypeParameters", getColumnName("customTypeParameters"), EditorEnum.DIALOG_EDITOR_CUSTOMTYPE)
					.excludeFromExport();
		}
		return tableData;
	}

	/**
	 * Persistent properties of the class, superclass properties first.
	 */
	private static List<Field> getPropertyFields(Class<?> cls) {
		// Root first: for C extends B extends A the list is [A, B, C], so superclass fields come
		// before subclass fields.
		List<Class<?>> hierarchy = new ArrayList<>();
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			hierarchy.add(0, c);
		}
		// Fields are keyed by name. When a subclass declares a field with a name a superclass
		// already has, the superclass field is kept and the subclass field dropped, since
		// superclasses are read first.
		Set<String> names = new LinkedHashSet<>();
		List<Field> fields = new ArrayList<>();
		for (Class<?> c : hierarchy) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Synthetic fields are skipped too, and id and scenario go by name alone, so a
				// field called id is dropped even without @Id.
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
					|| field.isAnnotationPresent(Transient.class) || field.isAnnotationPresent(Id.class)
					|| field.isAnnotationPresent(Version.class)
					|| "id".equals(field.getName()) || "scenario".equals(field.getName())) {
					continue;
				}
				if (names.add(field.getName())) {
					fields.add(field);
				}
			}
		}
		// The name column comes first
		fields.sort((a, b) -> Boolean.compare(!"name".equals(a.getName()), !"name".equals(b.getName())));
		// List.sort is stable, so apart from name moving to the front, the fields keep their
		// root-first declaration order.
		return fields;
	}

	/**
	 * "coeff" gives "i18n-TableColumn_coeff", while "name" uses the shared Name message.
	 */
	private static String getColumnName(String propertyName) {
		return "name".equals(propertyName) ? Messages.TableManager_Name : COLUMN_NAME_PREFIX + propertyName;
	}

	/**
	 * The checks run in order and the first match wins. Collection comes before the interface
	 * test, so a List field gets a list dialog instead of COMBO; Icon and value generator types
	 * likewise win over the later reference test.
	 */
	private static EditorEnum getEditor(Field field) {
		Class<?> type = field.getType();
		if (type == String.class) {
			return EditorEnum.TEXT_EDITOR;
		}
		// byte and char are not mapped here. As primitives they match no later test and return
		// null, so such fields get no column.
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
			|| type == short.class || type == Short.class) {
			return EditorEnum.INTEGER_EDITOR;
		}
		if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
			return EditorEnum.DOUBLE_EDITOR;
		}
		if (type == BigInteger.class) {
			return EditorEnum.BIG_INTEGER_EDITOR;
		}
		if (type == BigDecimal.class) {
			return EditorEnum.BIG_DOUBLE_EDITOR;
		}
		if (type == boolean.class || type == Boolean.class) {
			return EditorEnum.SWITCH_EDITOR;
		}
		if (type == LocalDate.class) {
			return EditorEnum.DATE_EDITOR;
		}
		if (type == LocalDateTime.class) {
			return EditorEnum.DATE_TIME_EDITOR;
		}
		if (type == LocalTime.class) {
			return EditorEnum.TIME_EDITOR;
		}
		// Enums and custom types both become a combo.
		if (type.isEnum() || CustomType.class.isAssignableFrom(type)) {
			return EditorEnum.COMBO;
		}
		if (Collection.class.isAssignableFrom(type)) {
			return getListEditor(field);
		}
		if (Icon.class.isAssignableFrom(type)) {
			return EditorEnum.DIALOG_EDITOR_SELECTICON;
		}
		if (DistributionValueGenerator.class.isAssignableFrom(type)) {
			return EditorEnum.VALUE_GENERATOR_EDITOR;
		}
		// getDeclaringClass is the class that declares the field, not the table class, so an
		// expression field declared in a superclass that is no IExpressionHolder gets no column.
		if (LinearExpression.class == type) {
			// the expression of an expression holder is edited in its dialog; other expressions are
			// internal structures
			return IExpressionHolder.class.isAssignableFrom(field.getDeclaringClass()) ? EditorEnum.DIALOG_EDITOR_SIMPLE_LINEAR_EXPRESSION : null;
		}
		// Any interface type counts as a reference here, even one that is no IPersistable.
		if (IPersistable.class.isAssignableFrom(type) || type.isInterface()) {
			// a reference to another scenario object
			return EditorEnum.COMBO;
		}
		// Remaining JDK value types, such as java.util.UUID or the boxed Character and Byte, fall
		// back to text; anything else returns null and is left out.
		if (Serializable.class.isAssignableFrom(type) && type.getName().startsWith("java.")) {
			return EditorEnum.TEXT_EDITOR;
		}
		return null;
	}

	/**
	 * The dialog of a list property: the id selection dialog of its element class, a plain list
	 * dialog otherwise.
	 */
	private static EditorEnum getListEditor(Field field) {
		// Raw lists and element types that are no plain class, such as List<? extends Product>,
		// get the plain list dialog.
		Type generic = field.getGenericType();
		if (!(generic instanceof ParameterizedType parameterized) || !(parameterized.getActualTypeArguments()[0] instanceof Class<?> element)) {
			return EditorEnum.DIALOG_EDITOR_LIST;
		}
		// Where element classes share a supertype, the first matching check decides the dialog.
		if (AProduct.class.isAssignableFrom(element)) {
			return EditorEnum.DIALOG_EDITOR_LIST_OF_PRODUCTS;
		}
		if (CustomerData.class.isAssignableFrom(element)) {
			return EditorEnum.DIALOG_EDITOR_LIST_OF_CUSTOMERS;
		}
		if (SupplierData.class.isAssignableFrom(element)) {
			return EditorEnum.DIALOG_EDITOR_LIST_OF_SUPPLIERS;
		}
		if (Location.class.isAssignableFrom(element)) {
			return EditorEnum.DIALOG_EDITOR_LIST_OF_LOCATIONS;
		}
		if (ATimePeriod.class.isAssignableFrom(element)) {
			return EditorEnum.DIALOG_EDITOR_LIST_OF_PERIODS;
		}
		if (IFacilityGroup.class.isAssignableFrom(element)) {
			return EditorEnum.DIALOG_EDITOR_GROUPS_IN_GROUP;
		}
		// AFacilityData itself maps to the sites dialog; its subclasses reach a dialog only
		// through the checks above and otherwise fall to the plain list.
		if (SiteData.class.isAssignableFrom(element) || ISourceData.class.isAssignableFrom(element)
			|| AFacilityData.class == element) {
			return EditorEnum.DIALOG_EDITOR_LIST_OF_SITES;
		}
		return EditorEnum.DIALOG_EDITOR_LIST;
	}

	// ===== lookups ==================================================

	/**
	 * Every registered table, of all scenario types and looks.
	 */
	public static List<PersistableTableData<?>> getTableDatas() {
		// A modifiable copy; changing it leaves the registry untouched.
		return new ArrayList<>(TABLES);
	}

	/**
	 * Tables shown in scenarios of the type, in registration order.
	 */
	public static List<PersistableTableData<?>> getTableDatas(ScenarioType scenarioType) {
		// The type must be listed in the table's own scenario types; the result is an unmodifiable
		// list.
		return TABLES.stream()
			.filter(t -> Arrays.asList(t.getScenarioTypes()).contains(scenarioType))
			.toList();
	}

	/**
	 * Tables shown in scenarios of the type under the category, see
	 * {@link PersistableTableData#isVisible(ScenarioType, TableCategory)}.
	 */
	public static List<PersistableTableData<?>> getTableDatas(ScenarioType scenarioType, TableCategory category) {
		return TABLES.stream()
			.filter(t -> t.isVisible(scenarioType, category))
			.toList();
	}

	/**
	 * The table of the class in scenarios of the type; a subclass finds the table of its nearest
	 * registered superclass. The FULL look is preferred.
	 *
	 * @return the table, or null when none is registered
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IPersistable> PersistableTableData<T> getTableData(ScenarioType scenarioType, Class<?> cls) {
		// A null class gives null instead of an exception.
		if (cls == null) {
			return null;
		}
		List<PersistableTableData<?>> tables = getTableDatas(scenarioType);
		// Only superclasses are walked, not interfaces, so a class related to a registered one
		// only through an interface finds no table.
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			final Class<?> current = c;
			// FULL maps to false and sorts first, so a FULL table beats the other looks of the
			// same class.
			PersistableTableData<?> found = tables.stream()
				.filter(t -> t.getDataClass() == current)
				.min((a, b) -> Boolean.compare(a.getLook() != TableLook.FULL, b.getLook() != TableLook.FULL))
				.orElse(null);
			if (found != null) {
				return (PersistableTableData<T>) found;
			}
		}
		return null;
	}

	/**
	 * @return the table with the id ({@link PersistableTableData#getId()}), or null
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IPersistable> PersistableTableData<T> getTableData(String tableId) {
		// addTableData keeps ids unique, so the first match is the only one.
		return (PersistableTableData<T>) TABLES.stream()
			.filter(t -> t.getId().equals(tableId))
			.findFirst()
			.orElse(null);
	}

	/**
	 * The table with the id in the look asked for: the table itself when it has that look,
	 * otherwise the table of the same class and scenario types with that look.
	 *
	 * @return the table, or null when there is none in that look
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IPersistable> PersistableTableData<T> getTableData(String tableId, TableLook look) {
		PersistableTableData<T> tableData = getTableData(tableId);
		// A null look returns the table as found, and an unknown id gives null.
		if (tableData == null || look == null || tableData.getLook() == look) {
			return tableData;
		}
		// Arrays.equals compares element by element in order, so a table listing SIM, TO does not
		// match one listing TO, SIM.
		return (PersistableTableData<T>) TABLES.stream()
			.filter(t -> t.getDataClass() == tableData.getDataClass()
				&& Arrays.equals(t.getScenarioTypes(), tableData.getScenarioTypes())
				&& t.getLook() == look)
			.findFirst()
			.orElse(null);
	}

	/**
	 * @return the column of the property in the table, or null when the table or column is unknown
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IPersistable> PersistableColumnData<T> getColumnData(String tableId, String columnId) {
		PersistableTableData<T> tableData = getTableData(tableId);
		return tableData == null ? null : tableData.getColumn(columnId);
	}

	/**
	 * @return the internal table of the dialog editor (or other id), or null when none is registered
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ITableDataSource> TableData<T> getInternalTableData(String id) {
		// The cast is unchecked, so a wrong T shows up as a ClassCastException only where the rows
		// are used.
		return (TableData<T>) INTERNAL_TABLES.get(id);
	}

	/**
	 * Entity classes of the tables of the scenario type, without the initial-state tables (asked
	 * for under {@link TableCategory#INITIAL_STATE}); a new, modifiable set.
	 */
	public static Set<Class<? extends IPersistable>> getClasses(ScenarioType scenarioType) {
		// Leaving out INITIAL_STATE keeps the SIM initial-state classes out of the ordinary class
		// set.
		return collectClasses(getTableDatas(scenarioType).stream()
			.filter(t -> t.getCategory() != TableCategory.INITIAL_STATE)
			.toList());
	}

	/**
	 * Entity classes of the tables of the scenario type under the category; a new, modifiable set.
	 */
	public static Set<Class<? extends IPersistable>> getClasses(ScenarioType scenarioType, TableCategory category) {
		return collectClasses(getTableDatas(scenarioType, category));
	}

	@SuppressWarnings("unchecked")
	private static Set<Class<? extends IPersistable>> collectClasses(List<PersistableTableData<?>> tables) {
		// The set keeps the order of the tables, and a class with several matching tables appears
		// once.
		Set<Class<? extends IPersistable>> classes = new LinkedHashSet<>();
		tables.forEach(t -> classes.add((Class<? extends IPersistable>) t.getDataClass()));
		return classes;
	}

	/**
	 * The message code of the column that shows the property of the class in scenarios of the
	 * type; for a parameter of the class's custom types (shown in the custom type column), the
	 * name of the parameter.
	 *
	 * @return the column or parameter name, or null when no table, column or parameter shows the
	 *         property
	 */
	public String getReadableName(ScenarioType scenarioType, Class<?> cls, String propertyName) {
		// A class that is no persistable has no table, so it gives null before any lookup.
		if (cls == null || !IPersistable.class.isAssignableFrom(cls)) {
			return null;
		}
		@SuppressWarnings("unchecked")
		PersistableTableData<IPersistable> tableData = getTableData(scenarioType, (Class<? extends IPersistable>) cls);
		if (tableData == null) {
			return null;
		}
		// A property without a column may still be a custom type parameter, which is searched
		// next.
		PersistableColumnData<IPersistable> column = tableData.getColumn(propertyName);
		return column != null ? column.getPropertyText() : getParameterName(cls, propertyName);
	}

	/**
	 * @return the name of the parameter named propertyName of a custom type that objects of cls
	 *         hold, or null
	 */
	private String getParameterName(Class<?> cls, String propertyName) {
		// Each entry's key gives the owner classes through getClassUsingInterface, and its value
		// lists custom type classes. An entry is skipped unless one of its owners is cls or a
		// supertype of it; the first @Parameter field found, in the map's iteration order, gives
		// the name.
		for (Map.Entry<Class<?>, List<Class<?>>> types : customTypeManager.getCustomTypes().entrySet()) {
			List<Class<? extends IPersistableMultiCustomizedObject>> owners = CustomTypeManager.getClassUsingInterface(types.getKey());
			if (owners == null || owners.stream().noneMatch(o -> o.isAssignableFrom(cls))) {
				continue;
			}
			for (Class<?> type : types.getValue()) {
				Field field = ReflectionUtil.getField(propertyName, type);
				if (field != null && field.isAnnotationPresent(Parameter.class)) {
					return field.getAnnotation(Parameter.class).name();
				}
			}
		}
		return null;
	}

	/**
	 * Internal tables registered so far, by id; an unmodifiable view.
	 */
	public static Map<String, TableData<?>> getInternalTableDatas() {
		// A live read-only view: later additions show through it, and writes through it throw
		// UnsupportedOperationException.
		return Collections.unmodifiableMap(INTERNAL_TABLES);
	}
}
