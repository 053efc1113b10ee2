/*
 * Holds one scenario as a JPA entity and answers queries over its own objects and those of its
 * ancestor chain. Reflection finds, once, every field whose type or element type is IPersistable,
 * and collect walks those fields, root ancestor first, to gather objects of a requested class.
 * Modifications of a child scenario are bound to live objects by resolveModificationObjects,
 * indexed lazily in modificationsMap and written onto object fields by applyModifications. Once
 * applied, applyModifications does nothing more until revertModifications has undone them. Date
 * bounds come from the whole chain's periods, and the unit converter is rebuilt lazily, falling
 * back to the parent's.
 */
package com.garlania.data.scenario;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import com.garlania.data.IPersistable;
import com.garlania.data.IPresentationDataSource;
import com.garlania.data.InclusionType;
import com.garlania.data.PersistableList;
import com.garlania.data.SimpleEntity;
import com.garlania.data.auth.User;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.DemandForecast;
import com.garlania.data.basic.facility.AllCustomersGroup;
import com.garlania.data.basic.facility.AllSitesGroup;
import com.garlania.data.basic.facility.AllSuppliersGroup;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.FacilityCO2;
import com.garlania.data.basic.facility.FacilityExpense;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.FactoryData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.location.AllLocationsGroup;
import com.garlania.data.basic.location.GroupLocation;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.location.LocationList;
import com.garlania.data.basic.product.AllProductsGroup;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.product.ProductGroup;
import com.garlania.data.basic.production.BOM;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitsConversionRule;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.comparison.ComparisonExperimentData;
import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.data.experiment.custom.CustomExperimentData;
import com.garlania.data.experiment.gfa.GFAData;
import com.garlania.data.experiment.gfa.GFAWithRoadsData;
import com.garlania.data.experiment.gfa.SourcingDataGFA;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.no.NetworkOptimizationData;
import com.garlania.data.experiment.risk.RiskAnalysisExperimentData;
import com.garlania.data.experiment.safetystock.SafetyStockExperimentData;
import com.garlania.data.experiment.simulation.SimulationData;
import com.garlania.data.experiment.transport_optimization.CapacitatedTransportOptimizationExperimentData;
import com.garlania.data.experiment.transport_optimization.TransportOptimizationExperimentData;
import com.garlania.data.experiment.variation.VariationExperimentData;
import com.garlania.data.external_table.ExternalTableData;
import com.garlania.data.initial_state.InitialEvent;
import com.garlania.data.initial_state.InitialOrder;
import com.garlania.data.initial_state.InitialProduction;
import com.garlania.data.initial_state.InitialShipment;
import com.garlania.data.initial_state.InitialStock;
import com.garlania.data.no.constraint.AssetsConstraint;
import com.garlania.data.no.constraint.CostType;
import com.garlania.data.no.constraint.DefaultCost;
import com.garlania.data.no.constraint.IndicatorConstraint;
import com.garlania.data.no.constraint.LinearCustomConstraint;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.constraint.LinearRange;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.no.constraint.ObjectiveMember;
import com.garlania.data.no.period.AllPeriodsGroup;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.no.period.TimePeriodGroup;
import com.garlania.data.operating_hours.OperatingHours;
import com.garlania.data.scenario.modification.Modification;
import com.garlania.data.scenario.structure.Connection;
import com.garlania.data.scenario.structure.Node;
import com.garlania.data.simulation.batch.OrderingRule;
import com.garlania.data.simulation.batch.ProductionBatch;
import com.garlania.data.simulation.batch.SaleBatch;
import com.garlania.data.simulation.cash.AccountData;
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

import jakarta.persistence.CascadeType;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Transient;
import lombok.Getter;
import lombok.Setter;

/**
 * A scenario of a project: it owns one list per kind of scenario object, the all-objects groups,
 * one run configuration per experiment type and, for a child scenario, the modifications that
 * override its ancestors' objects.
 */
@Entity(name = "Scenario")
@Getter
@Setter
public class Scenario extends SimpleEntity implements IPresentationDataSource {

	/**
	 * These are the fields read by collect, found once when the class loads. It is initialized
	 * before GLOBAL_GROUPS, so findPersistableFields runs while that set is still null and must
	 * not read it.
	 */
	private static final List<Field> PERSISTABLE_FIELDS = findPersistableFields();

	/**
	 * Field types whose values collect leaves out when withGlobalGroups is false, matched against
	 * each field's declared type.
	 */
	private static final Set<Class<?>> GLOBAL_GROUPS = Set.of(AllCustomersGroup.class, AllSitesGroup.class,
			AllSuppliersGroup.class, AllLocationsGroup.class, AllProductsGroup.class, AllPeriodsGroup.class);

	/**
	 * Also the text that toString returns, so it is null for an unnamed scenario.
	 */
	private String name;

	private String description;

	private ScenarioType type;

	/** The project, kept as a plain id. */
	private Long projectId;

	private Integer orderIndex;

	/** False once the scenario is (soft) deleted. */
	private Boolean visible = true;

	private boolean scenarioClosed;

	private OffsetDateTime creationDate;

	private OffsetDateTime lastViewedDate;

	/**
	 * Stored as a single column through ScenarioVersionConverter.
	 */
	@Convert(converter = ScenarioVersionConverter.class)
	private ScenarioVersion scenarioVersion;

	@ManyToOne(fetch = FetchType.LAZY)
	private User ownerUser;

	/**
	 * The ancestor link. inclParent, collect, getModification, applyModifications and
	 * initUnitConverter follow it up to the root, so the chain must end at a scenario without a
	 * parent.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private Scenario parent;

	private boolean structureChanged;

	// ---- run configurations (one per experiment type)

	@OneToOne(cascade = CascadeType.ALL)
	private NetworkOptimizationData noRunConfiguration;
	/**
	 * Each run configuration, like the one above, is a cascaded one-to-one, so persisting or
	 * removing the scenario does the same to it. collect reads these single-valued fields directly
	 * and returns a value whenever it is an instance of the requested class.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	private SimulationData simulationRunConfiguration;
	@OneToOne(cascade = CascadeType.ALL)
	private VariationExperimentData variationRunConfiguration;
	@OneToOne(cascade = CascadeType.ALL)
	private ComparisonExperimentData comparisonRunConfiguration;
	@OneToOne(cascade = CascadeType.ALL)
	private RiskAnalysisExperimentData riskAnalysisRunConfiguration;
	@OneToOne(cascade = CascadeType.ALL)
	private SafetyStockExperimentData safetyStockConfiguration;
	@OneToOne(cascade = CascadeType.ALL)
	private CostToServeData costToServeRunConfiguration;
	@OneToOne(cascade = CascadeType.ALL)
	private CustomExperimentData customRunConfiguration;
	@OneToOne(cascade = CascadeType.ALL)
	private GFAData gfaRunConfiguration;
	@OneToOne(cascade = CascadeType.ALL)
	private GFAWithRoadsData gfaWithRoadsRunConfiguration;
	@OneToOne(cascade = CascadeType.ALL)
	private TransportOptimizationExperimentData vrpTOConfiguration;
	@OneToOne(cascade = CascadeType.ALL)
	private CapacitatedTransportOptimizationExperimentData cvrpTOConfiguration;
	@OneToOne(cascade = CascadeType.ALL)
	private LastMileOptimizationData lastMileOptimizationRunConfiguration;

	// ---- all-objects groups

	@OneToOne(cascade = CascadeType.ALL)
	private AllPeriodsGroup allPeriodsGroup;
	/**
	 * The all-objects groups are read by collect like any other field and are left out only when
	 * withGlobalGroups is false.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	private AllProductsGroup allProductsGroup;
	@OneToOne(cascade = CascadeType.ALL)
	private AllCustomersGroup allCustomersGroup;
	@OneToOne(cascade = CascadeType.ALL)
	private AllSitesGroup allSitesGroup;
	@OneToOne(cascade = CascadeType.ALL)
	private AllSuppliersGroup allSuppliersGroup;
	@OneToOne(cascade = CascadeType.ALL)
	private AllLocationsGroup allLocationsGroup;

	// ---- scenario objects, one list per type

	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<TimePeriod> periods;
	/**
	 * Every list here is the inverse side of a relation held by the element's scenario field, so
	 * that field must be set for the link to be stored, as addExternalTable and addModification
	 * do. CascadeType.ALL carries persist and remove from the scenario to each element.
	 */
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<TimePeriodGroup> periodGroups;
	/**
	 * Each ValidationField names a rule attached to the list it annotates. The annotation is
	 * repeatable, and some rules also carry an experiment type.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.ASSETS_CONSTRAINT_UNIQUE_ROWS_VALIDATION)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<AssetsConstraint> assetsConstraints;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<LinearRange> linearRanges;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<ObjectiveMember> objectiveMembers;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<DefaultCost> defaultCosts;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<IndicatorConstraint> indicatorConstraints;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<LinearFlowConstraint> flowConstraints;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<LinearSiteConstraint> siteConstraints;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<LinearCustomConstraint> customConstraints;
	@ValidationField(rule = ValidationFieldRuleEnum.SITE_CHANGE_STATE_UNIQUE_ROWS_VALIDATION)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<SiteChangeState> siteChangeStates;
	@ValidationField(rule = ValidationFieldRuleEnum.EVENT_CYCLES_VALIDATION)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<Event> events;

	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<DemandForecast> demandForecasts;
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_ALL_INVENTORIES_TIME_PERIOD_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	@ValidationField(rule = ValidationFieldRuleEnum.INVENTORY_POLICY_UNIQUE_ROWS_VALIDATION)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<InventoryPolicy> inventoryPolicies;
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_ALL_SOURCINGS_TIME_PERIOD_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	@ValidationField(rule = ValidationFieldRuleEnum.SOURCING_POLICY_UNIQUE_ROWS_VALIDATION)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<SourcingData> sourcingDatas;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<SourcingDataGFA> sourcingDatasGFA;
	@ValidationField(rule = ValidationFieldRuleEnum.SALE_BATCH_UNIQUE_ROWS_VALIDATION)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<SaleBatch> saleBatches;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<ProductionBatch> productionBatches;
	@ValidationField(rule = ValidationFieldRuleEnum.ORDERING_RULES_UNIQUE_ROWS_VALIDATION)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<OrderingRule> orderingRules;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<VehicleType> vehicleTypes;
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_FLEET_SIZE_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	@ValidationField(rule = ValidationFieldRuleEnum.VEHICLE_RESTRICTION_UNIQUE_ROWS_VALIDATION)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<VehicleRestriction> vehicleRestrictions;
	@ValidationField(rule = ValidationFieldRuleEnum.FACILITY_GATES_UNIQUE_ROWS_VALIDATION)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<FacilityGateData> gateDatas;

	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<ProcessingDataCost> processingDataCosts;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<ProcessingDataCO2> processingDataCO2;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<ProcessingDataTime> processingDataTimes;
	@ValidationField(rule = ValidationFieldRuleEnum.PRODUCTION_SIM_UNIQUE_ROWS_VALIDATION)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<ProductionPolicy> productionPolicies;
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_ALL_SHIPPINGS_TIME_PERIOD_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<ShippingPolicy> shippingPolicies;
	@ValidationField(rule = ValidationFieldRuleEnum.PATH_SELECTION_MODE_FROM_TO_UNIQUE_VALIDATION)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<PathSelectionMode> pathSelectionModes;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<BOM> boms;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<MilkRunData> milkRunDatas;

	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<InitialShipment> initialShipments;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<InitialOrder> initialOrders;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<InitialStock> initialStocks;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<InitialProduction> initialProductions;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<InitialEvent> initialEvents;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<TimeWindow> facilityTimeWindows;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<ChangeoverSetting> changeoverSettings;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<ProductionLine> productionLines;

	@ValidationField(rule = ValidationFieldRuleEnum.PLE_RESTRICTION_PRODUCTS_COUNT)
	@ValidationField(rule = ValidationFieldRuleEnum.SANDBOX_RESTRICTION_PRODUCTS_COUNT)
	@ValidationField(rule = ValidationFieldRuleEnum.SUPPLIER_NOT_DEFINED_FOR_PRODUCT)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<Product> products;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<ProductGroup> productGroups;

	@ValidationField(rule = ValidationFieldRuleEnum.PLE_RESTRICTION_CUSTOMERS_COUNT)
	@ValidationField(rule = ValidationFieldRuleEnum.SANDBOX_RESTRICTION_CUSTOMERS_COUNT)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<CustomerData> customers;
	@ValidationField(rule = ValidationFieldRuleEnum.PLE_RESTRICTION_DCS_COUNT)
	@ValidationField(rule = ValidationFieldRuleEnum.SANDBOX_RESTRICTION_DCS_COUNT)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<DCData> dcs;
	@ValidationField(rule = ValidationFieldRuleEnum.PLE_RESTRICTION_FACTORIES_COUNT)
	@ValidationField(rule = ValidationFieldRuleEnum.SANDBOX_RESTRICTION_FACTORIES_COUNT)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<FactoryData> factories;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<FacilityExpense> facilityExpenses;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<FacilityCO2> facilityCO2;
	@ValidationField(rule = ValidationFieldRuleEnum.PLE_RESTRICTION_SUPPLIERS_COUNT)
	@ValidationField(rule = ValidationFieldRuleEnum.SANDBOX_RESTRICTION_SUPPLIERS_COUNT)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<SupplierData> suppliers;
	@ValidationField(rule = ValidationFieldRuleEnum.GROUP_CYCLES_VALIDATION)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<FacilityGroup> facilityGroups;

	@ValidationField(rule = ValidationFieldRuleEnum.SANDBOX_RESTRICTION_LOCATIONS_COUNT)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<Location> locations;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<LocationList> locationLists;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<GroupLocation> groupLocations;
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_ALL_PATHS_TIME_PERIOD_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<PathData> pathDatas;
	@ValidationField(rule = ValidationFieldRuleEnum.DEMAND_SAME_REVENUE_VALIDATION)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<DemandData> demandDatas;

	@ValidationField(rule = ValidationFieldRuleEnum.ACCOUNTS_UNIQUE_ROWS_VALIDATION)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<AccountData> accounts;
	@ValidationField(rule = ValidationFieldRuleEnum.CACHE_FLOWS_UNIQUE_ROWS_VALIDATION)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<CashFlow> cashFlows;

	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<MeasurementUnit> measurementUnits;
	@ValidationField(rule = ValidationFieldRuleEnum.UNIT_CONVERSIONS_UNIQUE_ROWS_VALIDATION)
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<MeasurementUnitsConversionRule> measurementUnitConversions;

	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<OperatingHours> operatingHours;

	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<Tariff> tariffs;

	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<ExternalTableData> externalTables;

	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<Node> structureNodes;
	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private List<Connection> structureConnections;

	// ---- child-scenario overrides

	@OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL)
	private Set<Modification<?>> modifications;

	/** object -> field name -> modification; rebuilt lazily, dropped on every change. */
	@Transient
	private Map<IPersistable, Map<String, Modification<?>>> modificationsMap;

	/** Field values replaced by {@link #applyModifications()}, restored by {@link #revertModifications()}. */
	@Transient
	private List<Modification<?>> appliedModifications;

	/**
	 * Not stored: getUnitConverter creates it on first use, so after every load it starts without
	 * the rules it had before.
	 */
	@Transient
	private ScenarioUnitConverter unitConverter;

	// ---- identity

	/** Same as {@link #getId()}. */
	public Long getScenarioId() {
		return getId();
	}

	/** The scenario itself, so a scenario answers like the objects it holds. */
	public Scenario getScenario() {
		return this;
	}

	/**
	 * A fresh unit converter. It keeps the project's conversion rules and default units that the
	 * scenario was prepared with (the experiments renew the converter when they start, after the
	 * scenario has been prepared); the scenario manager sets them anew when it prepares the scenario.
	 * A child scenario made in memory (e.g. the network optimization of a GFA with roads) whose
	 * converter has no default units takes its parent's rules and units, as it shares the parent's
	 * project.
	 */
	public void initUnitConverter() {
		// Chooses the source to copy from. For a child whose own converter is missing or has
		// neither a default distance nor a default time unit, it takes the parent's converter,
		// which that call may itself create. Otherwise it takes its own converter, which may be
		// null.
		ScenarioUnitConverter previous = parent != null && withoutDefaultUnits(unitConverter) ? parent.getUnitConverter() : unitConverter;
		// A new instance each time, so a converter handed out earlier keeps its own state and does
		// not see later calls.
		unitConverter = new ScenarioUnitConverter();
		// With no source, for instance a root scenario on its first call, nothing is copied onto
		// the new converter.
		if (previous != null) {
			// Carries the conversion graph and the five default units over from the source.
			unitConverter.setGraph(previous.getGraph());
			unitConverter.setDefaultCurrencyUnit(previous.getDefaultCurrencyUnit());
			unitConverter.setDefaultProductUnit(previous.getDefaultProductUnit());
			unitConverter.setDefaultDistanceUnit(previous.getDefaultDistanceUnit());
			unitConverter.setDefaultSpeedUnit(previous.getDefaultSpeedUnit());
			unitConverter.setDefaultTimeUnit(previous.getDefaultTimeUnit());
		}
	}

	/**
	 * The unit converter; a scenario loaded and not yet prepared gets an empty one (no conversion
	 * rules) whose default units the caller sets.
	 */
	public ScenarioUnitConverter getUnitConverter() {
		// Rebuilds when none exists yet, and also for a child whose converter still lacks both
		// default distance and time units. For such a child every call builds again until the
		// parent's converter supplies one of those units.
		if (unitConverter == null || parent != null && withoutDefaultUnits(unitConverter)) {
			initUnitConverter();
		}
		return unitConverter;
	}

	private static boolean withoutDefaultUnits(ScenarioUnitConverter converter) {
		// True only when both units are missing, so a converter with just a default time unit
		// counts as having defaults. A null converter counts as without.
		return converter == null || converter.getDefaultDistanceUnit() == null && converter.getDefaultTimeUnit() == null;
	}

	// ---- dates, taken from the time periods

	/** Own periods sorted by start. */
	public List<TimePeriod> getSortedPeriods() {
		// Copies, so sorting leaves the mapped list untouched; a null list gives an empty result.
		List<TimePeriod> sorted = new ArrayList<>(periods == null ? List.of() : periods);
		// Periods without a start date go last. Only this scenario's own periods are used, unlike
		// in getStartDate.
		sorted.sort(Comparator.comparing(TimePeriod::getStartDate, Comparator.nullsLast(Comparator.naturalOrder())));
		return sorted;
	}

	/**
	 * The periods of the ancestors, then this scenario's own: a child scenario (an experiment's
	 * result) works over its parent's periods.
	 */
	public List<TimePeriod> periodsInclParent() {
		// The ancestors' periods come first in inheritance order, not sorted by date.
		return inclParent(Scenario::getPeriods);
	}

	/** The lists the getter gives for the ancestors, then for this scenario (null lists skipped). */
	public <T> List<T> inclParent(Function<Scenario, ? extends Collection<? extends T>> getter) {
		// Recursion puts the root's list first. With a grandparent holding [A], a parent with a
		// null list and this scenario holding [B, C], the result is [A, B, C].
		List<T> result = parent == null ? new ArrayList<>() : parent.inclParent(getter);
		// The getter is applied to each scenario in turn, so it may compute a list rather than
		// return a field.
		Collection<? extends T> own = getter.apply(this);
		if (own != null) {
			result.addAll(own);
		}
		return result;
	}

	/** First day of the earliest period (the ancestors' included), or null without periods. */
	public LocalDate getStartDate() {
		// Periods with a null start are ignored, so only dated periods decide. An empty or
		// all-null chain yields null.
		return periodsInclParent().stream().map(TimePeriod::getStartDate).filter(Objects::nonNull)
				.min(Comparator.naturalOrder()).orElse(null);
	}

	/** Last day of the latest period (the ancestors' included), or null without periods. */
	public LocalDate getEndDate() {
		// Likewise ignores null end dates. The latest end need not belong to the period with the
		// latest start.
		return periodsInclParent().stream().map(TimePeriod::getEndDate).filter(Objects::nonNull)
				.max(Comparator.naturalOrder()).orElse(null);
	}

	/** Start of the first day. */
	public LocalDateTime getStartDateTime() {
		LocalDate start = getStartDate();
		// Null passes through when no period in the chain has a start date.
		return start == null ? null : start.atStartOfDay();
	}

	/** End of the last day (start of the following day). */
	public LocalDateTime getEndDateTime() {
		LocalDate end = getEndDate();
		// This is an exclusive bound: a last period ending on day D gives D+1 at midnight, so the
		// whole of D lies before it.
		return end == null ? null : end.plusDays(1).atStartOfDay();
	}

	// ---- scenario objects

	/** The sites of this scenario: its distribution centers, then its factories. */
	public List<SiteData<?>> getSites() {
		// A fresh list, so adding to it does not change dcs or factories. It holds only this
		// scenario's own sites, never the ancestors'.
		List<SiteData<?>> sites = new ArrayList<>();
		if (dcs != null) {
			sites.addAll(dcs);
		}
		if (factories != null) {
			sites.addAll(factories);
		}
		return sites;
	}

	/** All objects of this scenario that are instances of cls, global groups included. */
	public <T> PersistableList<T> getPersistables(Class<T> cls) {
		return getPersistables(false, cls);
	}

	/**
	 * All objects that are instances of cls, global groups included; with includeParent the
	 * ancestors' objects come first.
	 */
	public <T> PersistableList<T> getPersistables(boolean includeParent, Class<T> cls) {
		// The producer argument is null, so every value is read from the scenario's own fields.
		return collect(includeParent, cls, true, null);
	}

	/** As {@link #getPersistables(boolean, Class)}, sorted by the comparator. */
	public <T extends IPersistable> PersistableList<T> getPersistables(boolean includeParent, Class<T> cls,
			Comparator<? super T> comparator) {
		PersistableList<T> result = getPersistables(includeParent, cls);
		// Sorts the freshly built list, so the stored lists keep their order.
		result.sort(comparator);
		return result;
	}

	/** As {@link #getPersistables(boolean, Class)} but without the all-objects groups. */
	public <T extends IPersistable> PersistableList<T> getPersistablesWithoutGlobalGroups(boolean includeParent,
			Class<T> cls) {
		return collect(includeParent, cls, false, null);
	}

	/**
	 * As {@link #getPersistablesWithoutGlobalGroups(boolean, Class)}, but each list is taken from
	 * externalValueProducer (called with the list's element type) instead of the scenario field.
	 */
	public <T extends IPersistable> PersistableList<T> getPersistablesWithoutGlobalGroups(boolean includeParent,
			Class<T> cls, Function<Class<? extends IPersistable>, List<T>> externalValueProducer) {
		// The producer replaces only list fields. Single-valued fields such as run configurations
		// are still read from each scenario, and the ancestors get the same producer.
		return collect(includeParent, cls, false, externalValueProducer);
	}

	/**
	 * Objects of this scenario and its ancestors that are instances of cls, without those excluded
	 * as seen from this scenario (its own inclusion-type overrides win over the stored value).
	 */
	public <T extends IPersistable> PersistableList<T> getPersistablesInclParentFilterExcluded(Class<T> cls) {
		// Global groups are left out before filtering. Each remaining object is judged by this
		// scenario's view, not by the view of the scenario that holds it.
		PersistableList<T> list = getPersistablesWithoutGlobalGroups(true, cls);
		list.removeIf(this::isExcluded);
		return list;
	}

	/** Whether the object is excluded as seen from this scenario. */
	public boolean isExcluded(IPersistable persistable) {
		// Searches this scenario, then each ancestor, for an override of inclusionType. The
		// nearest one wins, and the object's stored value is used only when none exists.
		Modification<?> modification = getModification(persistable, "inclusionType", true);
		Object inclusion = modification != null ? modification.getValue() : persistable.getInclusionType();
		// Compares by identity with the enum constant, so any other value, null included, counts
		// as not excluded.
		return inclusion == InclusionType.Exclude;
	}

	/**
	 * Gathers matches from every reflected field into one new list. The unchecked cast only
	 * narrows the element type handed to externalValueProducer.
	 */
	@SuppressWarnings("unchecked")
	private <T> PersistableList<T> collect(boolean includeParent, Class<T> cls,
			boolean withGlobalGroups, Function<Class<? extends IPersistable>, List<T>> externalValueProducer) {
		PersistableList<T> result = new PersistableList<>();
		// The ancestors' results come first. Each ancestor recurses with includeParent true, so
		// the whole chain up to the root is taken.
		if (includeParent && parent != null) {
			result.addAll(parent.collect(true, cls, withGlobalGroups, externalValueProducer));
		}
		for (Field field : PERSISTABLE_FIELDS) {
			Class<?> elementType = elementType(field);
			// A field is skipped only when the two types are unrelated and neither is an
			// interface. For cls DCData a List<Product> field is skipped; for cls IPersistable no
			// field is skipped here, and the instance check below does the filtering.
			if (!cls.isAssignableFrom(elementType) && !elementType.isAssignableFrom(cls)
					&& !cls.isInterface() && !elementType.isInterface()) {
				continue;
			}
			// Only the single-valued group fields are matched by this test.
			if (GLOBAL_GROUPS.contains(field.getType()) && !withGlobalGroups) {
				continue;
			}
			Object value;
			// Single-valued fields never go to the producer. A producer returning null makes that
			// list contribute nothing.
			if (externalValueProducer != null && Collection.class.isAssignableFrom(field.getType())) {
				value = externalValueProducer.apply((Class<? extends IPersistable>) elementType);
			} else {
				try {
					// Private fields are readable because findPersistableFields made them
					// accessible. A failure surfaces as IllegalStateException.
					value = field.get(this);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
			// List elements keep their order and are filtered by cls again, since a field with a
			// supertype or interface element type may hold other kinds. A null field adds nothing.
			if (value instanceof Collection<?> c) {
				c.stream().filter(cls::isInstance).map(cls::cast).forEach(result::add);
			} else if (cls.isInstance(value)) {
				result.add(cls.cast(value));
			}
		}
		return result;
	}

	/**
	 * For a collection field this is its first type argument when that is a plain class. A
	 * wildcard or nested generic argument such as Modification<?> yields Object.
	 */
	private static Class<?> elementType(Field field) {
		if (Collection.class.isAssignableFrom(field.getType())) {
			Type t = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
			return t instanceof Class<?> c ? c : Object.class;
		}
		return field.getType();
	}

	private static List<Field> findPersistableFields() {
		List<Field> result = new ArrayList<>();
		for (Field field : Scenario.class.getDeclaredFields()) {
			// Static fields, the parent link and the modifications are skipped. Ancestors are
			// reached through collect's recursion, and overrides are not returned as scenario
			// objects.
			if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) || field.getName().equals("parent")
					|| field.getName().equals("modifications")) {
				continue;
			}
			// Kept when the element type is IPersistable or a subtype. Because elementType gives
			// Object for nested generic arguments, such a list field is not kept.
			if (IPersistable.class.isAssignableFrom(elementType(field))) {
				field.setAccessible(true);
				result.add(field);
			}
		}
		return result;
	}

	/** The default cost of the given type, the ancestors' included; null when there is none. */
	public DefaultCost getDefaultCost(CostType costType) {
		// The ancestors' costs come first in the list, so when several scenarios in the chain
		// define the same cost type, the one nearest the root is returned.
		return getPersistables(true, DefaultCost.class).stream()
				.filter(cost -> cost.getCostType() == costType)
				.findFirst()
				.orElse(null);
	}

	/** Adds the table to this scenario's external tables and makes this scenario its owner. */
	public void addExternalTable(ExternalTableData table) {
		// Creates the list on first use when the scenario was built without one.
		if (externalTables == null) {
			externalTables = new ArrayList<>();
		}
		// The table's scenario field owns the relation, so setting it is what gets the link
		// stored.
		table.setScenario(this);
		externalTables.add(table);
	}

	// ---- modifications (overrides of ancestor objects)

	public boolean isModificationMapInitialized() {
		return modificationsMap != null;
	}

	public Map<IPersistable, Map<String, Modification<?>>> getModificationsMap() {
		// Built on the first request after a load or after any change to the modifications.
		if (modificationsMap == null) {
			Map<IPersistable, Map<String, Modification<?>>> map = new HashMap<>();
			if (modifications != null) {
				// Binds every modification to a live object first. Those that stay unbound have a
				// null object and are skipped below.
				resolveModificationObjects();
				for (Modification<?> m : modifications) {
					if (m.getObject() == null) {
						continue;
					}
					// Keyed by the object, so lookups depend on how the object's class defines
					// equals and hashCode. Two modifications of the same object and field leave
					// only the one put last.
					map.computeIfAbsent(m.getObject(), o -> new HashMap<>()).put(m.getFieldName(), m);
				}
			}
			// A scenario without modifications gets an empty map, so later calls do not rebuild
			// it.
			modificationsMap = map;
		}
		return modificationsMap;
	}

	/**
	 * Binds the objects (and linked values) of this scenario's modifications, which the database
	 * keeps as class name and id, to the objects of this scenario and its ancestors.
	 */
	public void resolveModificationObjects() {
		if (modifications == null) {
			return;
		}
		Map<String, IPersistable> byKey = new HashMap<>();
		// Keys cover this scenario and all ancestors, global groups included, so a modification
		// may refer to any object visible from here. If two objects give the same key, the later
		// one, nearer this scenario, replaces the earlier.
		getPersistables(true, IPersistable.class).forEach(p -> byKey.put(Modification.key(p), p));
		modifications.forEach(m -> m.resolve(byKey));
	}

	/**
	 * The modification of the object's field made in this scenario or, with includeParent, in the
	 * nearest ancestor that has one; null when none.
	 */
	public Modification<?> getModification(IPersistable persistable, String fieldName, boolean includeParent) {
		// Reads only this scenario's map, building it if needed; each ancestor builds its own on
		// the way up.
		Map<String, Modification<?>> byField = getModificationsMap().get(persistable);
		Modification<?> modification = byField == null ? null : byField.get(fieldName);
		// Only a missing entry sends the search upward, so a modification here hides every
		// ancestor's modification of the same field.
		if (modification == null && includeParent && parent != null) {
			return parent.getModification(persistable, fieldName, true);
		}
		return modification;
	}

	/**
	 * Registers the modification as belonging to this scenario.
	 */
	public void addModification(Modification<?> modification) {
		if (modifications == null) {
			modifications = new HashSet<>();
		}
		// Sets the owning side before adding, so the relation is stored with the modification.
		modification.setScenario(this);
		modifications.add(modification);
		// Drops the index so the next lookup sees the new entry. Field values already written by
		// applyModifications are left as they are.
		modificationsMap = null;
	}

	/**
	 * Invalidates the index like addModification. A modification already applied is not reverted
	 * here.
	 */
	public void removeModification(Modification<?> modification) {
		if (modifications != null) {
			modifications.remove(modification);
		}
		// Cleared even when there was no set, keeping the index in step with the set.
		modificationsMap = null;
	}

	public boolean isModificationsApplied() {
		// Non-null from applyModifications until revertModifications, even when nothing was
		// applied.
		return appliedModifications != null;
	}

	/**
	 * Writes the modifications of this scenario and its ancestors (nearest first wins) onto the
	 * objects' fields, so the objects look as seen from this scenario. Does nothing when already
	 * applied.
	 */
	public void applyModifications() {
		// A second call without a revert in between is ignored, so original values are never
		// captured twice.
		if (appliedModifications != null) {
			return;
		}
		List<Modification<?>> applied = new ArrayList<>();
		Set<String> done = new HashSet<>();
		// Walks from this scenario to the root, so the nearest scenario's modification of a field
		// is applied and any ancestor's modification of the same field is skipped.
		for (Scenario s = this; s != null; s = s.getParent()) {
			if (s.getModifications() == null) {
				continue;
			}
			// Builds each scenario's index for its side effect of binding every modification to an
			// object; without it getObject could still be unbound.
			s.getModificationsMap();
			for (Modification<?> m : s.getModifications()) {
				// The key combines object identity and field name, so an ancestor can still change
				// other fields of the same object.
				if (m.getObject() != null && done.add(System.identityHashCode(m.getObject()) + "/" + m.getFieldName())) {
					m.apply();
					applied.add(m);
				}
			}
		}
		// Kept in application order so revertModifications can undo it backwards.
		appliedModifications = applied;
	}

	/** Restores the field values replaced by {@link #applyModifications()}. */
	public void revertModifications() {
		if (appliedModifications == null) {
			return;
		}
		// Undoes from the last applied back to the first, the reverse of the walk from this
		// scenario toward the root.
		for (int i = appliedModifications.size() - 1; i >= 0; i--) {
			appliedModifications.get(i).revert();
		}
		// Cleared so the next applyModifications applies afresh, picking up modifications changed
		// in between.
		appliedModifications = null;
	}

	@Override
	public String toString() {
		return name;
	}
}
