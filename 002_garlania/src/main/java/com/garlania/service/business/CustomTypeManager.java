/*
 * Keeps a registry of the classes that can serve as custom types, each filed under the first
 * matching interface of a fixed list and indexed by full and simple class name, and uses that
 * registry to bind stored CustomType records to live classes. The constructor fills the registry
 * once through refresh, with built-in classes first and enabled extension classes after. addClass
 * and removeClass change the registry later, then walk scenarios, run configurations and
 * statistics to resolve or unresolve each stored reference to that class. Resolution looks up a
 * stored class name. If parameter names and entity classes still match, it rebinds the old
 * parameter entities in place. Otherwise it builds a fresh CustomType and copies over the values
 * whose entity class is unchanged. Static helpers give display names and interface lookups, and
 * instance helpers fill parameter defaults from Parameter annotations or by field name.
 */
package com.garlania.service.business;

import alx_model.Customer;
import alx_model.DC;
import alx_model.Factory;
import alx_model.Supplier;

import com.garlania.data.IModelObject;
import com.garlania.data.IPersistable;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.DemandForecast;
import com.garlania.data.basic.demand.HistoricDemand;
import com.garlania.data.basic.demand.IDemandType;
import com.garlania.data.basic.demand.PeriodicDemand;
import com.garlania.data.basic.demand.PeriodicDemandWithFirstOccurence;
import com.garlania.data.basic.demand.TotalDemand;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.CustomTypeClass;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.custom_type.ParameterEntity;
import com.garlania.data.custom_type.ParameterStringEntity;
import com.garlania.data.custom_type_multi.IGenericMultiCustomizedObject;
import com.garlania.data.custom_type_multi.IGenericReducedCustomizedObject;
import com.garlania.data.custom_type_multi.IPersistableMultiCustomizedObject;
import com.garlania.data.distribution.Value;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.custom.CustomExperimentData;
import com.garlania.data.experiment.custom.ICustomExperiment;
import com.garlania.data.experiment.processing.AppliableExperiments;
import com.garlania.data.experiment.processing.IExperimentPostProcessor;
import com.garlania.data.experiment.processing.IExperimentPreProcessor;
import com.garlania.data.project.ExtensionClass;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.event.AdditionalExpense;
import com.garlania.data.simulation.event.DemandCoefficient;
import com.garlania.data.simulation.event.Event;
import com.garlania.data.simulation.event.FacilityStateChange;
import com.garlania.data.simulation.event.FleetSizeChange;
import com.garlania.data.simulation.event.IEventType;
import com.garlania.data.simulation.event.PathStateChange;
import com.garlania.data.simulation.event.ProductionStateChange;
import com.garlania.data.simulation.inventory.IInventoryPolicyType;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.inventory.InventoryPolicyMRP;
import com.garlania.data.simulation.inventory.InventoryPolicyMinMax;
import com.garlania.data.simulation.inventory.InventoryPolicyMinMaxSafetyStock;
import com.garlania.data.simulation.inventory.InventoryPolicyNoReplenishment;
import com.garlania.data.simulation.inventory.InventoryPolicyOnDemand;
import com.garlania.data.simulation.inventory.InventoryPolicyRQ;
import com.garlania.data.simulation.inventory.InventoryPolicyRegular;
import com.garlania.data.simulation.inventory.InventoryPolicyRegularSafetyStock;
import com.garlania.data.simulation.inventory.InventoryPolicyUnlimited;
import com.garlania.data.simulation.model.ICustomer;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.simulation.model.IFactory;
import com.garlania.data.simulation.model.ISupplier;
import com.garlania.data.simulation.model.ProductionLineState;
import com.garlania.data.simulation.path.ITransportationCostCalculator;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.path.PathSelectionMode;
import com.garlania.data.simulation.path.calculator.TCCPerDrop;
import com.garlania.data.simulation.path.calculator.TCCVolumeAndDistanceRange;
import com.garlania.data.simulation.path.calculator.TCCVolumeDistanceRange;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorDistance;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorDistanceWithRentalFee;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorFixed;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorFixedDistanceRange;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorLinearVolume;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorVolumeDistance;
import com.garlania.data.simulation.production.IProductionType;
import com.garlania.data.simulation.production.ProductionPolicy;
import com.garlania.data.simulation.production.ProductionTypeMake;
import com.garlania.data.simulation.production.ProductionTypePartialMake;
import com.garlania.data.simulation.shipping.IShippingPolicyType;
import com.garlania.data.simulation.shipping.IVehicleSelectionType;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.data.simulation.shipping.policy.ShippingPolicyFTL;
import com.garlania.data.simulation.shipping.policy.ShippingPolicyFTLPeriodic;
import com.garlania.data.simulation.shipping.policy.ShippingPolicyLTL;
import com.garlania.data.simulation.shipping.policy.ShippingPolicyLTLPeriodic;
import com.garlania.data.simulation.shipping.policy.ShippingPolicyProhibited;
import com.garlania.data.simulation.shipping.policy.ShippingPolicyPushUniform;
import com.garlania.data.simulation.shipping.policy.ShippingPolicySchedule;
import com.garlania.data.simulation.shipping.policy.ShippingPolicyWaitingTime;
import com.garlania.data.simulation.shipping.selection.VehicleSelectionCheapest;
import com.garlania.data.simulation.shipping.selection.VehicleSelectionClosestFit;
import com.garlania.data.simulation.shipping.selection.VehicleSelectionFastest;
import com.garlania.data.simulation.shipping.selection.VehicleSelectionPriority;
import com.garlania.data.simulation.sourcing.ISourcingType;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleCheapest;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleClosest;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleFastest;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleMostInventory;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleSplitRatio;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleUniformSplit;
import com.garlania.data.simulation.sourcing.single.SourcingTypeSingleCheapest;
import com.garlania.data.simulation.sourcing.single.SourcingTypeSingleClosest;
import com.garlania.data.simulation.sourcing.single.SourcingTypeSingleFastest;
import com.garlania.data.simulation.sourcing.single.SourcingTypeSingleFirst;
import com.garlania.data.statistics.template.AvailableInventoryCustom;
import com.garlania.data.statistics.template.AvailableInventoryIntegralCustom;
import com.garlania.data.statistics.template.AvailableInventoryVolumeIntegral;
import com.garlania.data.statistics.template.AverageOnHandInventoryDays;
import com.garlania.data.statistics.template.AverageOnHandInventoryInProductUnitsDays;
import com.garlania.data.statistics.template.CarryingCO2Template;
import com.garlania.data.statistics.template.CashMinusInterests;
import com.garlania.data.statistics.template.CashMinusLoan;
import com.garlania.data.statistics.template.CashMinusLoanInterests;
import com.garlania.data.statistics.template.CostPerOrderTemplate;
import com.garlania.data.statistics.template.CostPerProductTemplate;
import com.garlania.data.statistics.template.EbitdaTemplate;
import com.garlania.data.statistics.template.FacilityCO2Template;
import com.garlania.data.statistics.template.GatesUtilization;
import com.garlania.data.statistics.template.IListTemplate;
import com.garlania.data.statistics.template.ITemplate;
import com.garlania.data.statistics.template.InputProcessingCO2Template;
import com.garlania.data.statistics.template.InventoryMinusBacklogAmountTemplate;
import com.garlania.data.statistics.template.LoanPlusInterests;
import com.garlania.data.statistics.template.MaxLeadTimeTemplate;
import com.garlania.data.statistics.template.MaxVehiclesUsageTemplate;
import com.garlania.data.statistics.template.MeanLeadTimeTemplate;
import com.garlania.data.statistics.template.OpportunityCostsTemplate;
import com.garlania.data.statistics.template.OutputProcessingCO2Template;
import com.garlania.data.statistics.template.PNLTemplate;
import com.garlania.data.statistics.template.ProducedCustom;
import com.garlania.data.statistics.template.ProductionUtilizationTemplate;
import com.garlania.data.statistics.template.ServiceLevelAlphaTypeByOrdersTemplate;
import com.garlania.data.statistics.template.ServiceLevelAlphaTypeByProductsTemplate;
import com.garlania.data.statistics.template.ServiceLevelBetaTypeTemplate;
import com.garlania.data.statistics.template.ServiceLevelELTByOrdersTemplate;
import com.garlania.data.statistics.template.ServiceLevelELTByProductsTemplate;
import com.garlania.data.statistics.template.ServiceLevelELTByRevenueTemplate;
import com.garlania.data.statistics.template.TotalCO2Template;
import com.garlania.data.statistics.template.TransportUtilizationTemplate;
import com.garlania.data.statistics.template.VehiclesUsageTemplate;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.business.command.ICommand;
import com.garlania.service.business.experiment.custom.ExperimentChain;
import com.garlania.service.business.experiment.custom.FlowCostCalculation;
import com.garlania.service.business.experiment.processor.SaveToDashboardPostprocessor;
import com.garlania.service.business.extension.ExtensionManager;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.anylogic.engine.Agent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Registry maps are created only in refresh; after construction only addClassImpl and
 * removeClassImpl change their contents.
 */
@Component
public class CustomTypeManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(CustomTypeManager.class);
	/**
	 * Order matters: getCustomTypeInterface returns the first entry a class is assignable to, so a
	 * class implementing several of these interfaces is filed only under the earliest one. refresh
	 * also creates one registry list per entry here.
	 */
	private static final List<Class<?>> INTERFACES = Arrays.asList(
			ISupplier.class,
			IDC.class,
			ICustomer.class,
			IDemandType.class,
			ITransportationCostCalculator.class,
			IInventoryPolicyType.class,
			ISourcingType.class,
			IProductionType.class,
			IEventType.class,
			ICustomExperiment.class,
			ITemplate.class,
			IListTemplate.class,
			IExperimentPreProcessor.class,
			IExperimentPostProcessor.class,
			IShippingPolicyType.class,
			IVehicleSelectionType.class);
	/**
	 * Links an interface to the persistable data classes whose stored custom types refer to its
	 * implementations; updateClassUsages uses it to find records to rebind. The experiment,
	 * template and processor interfaces have no entry because updateClassUsages handles them in
	 * their own branches.
	 */
	private static final Map<Class<?>, List<Class<? extends IPersistableMultiCustomizedObject>>> INTERFACE_TO_DATA_CLASS = new HashMap<>();

	static {
		INTERFACE_TO_DATA_CLASS.computeIfAbsent(ISupplier.class, c -> new ArrayList<>()).add(SupplierData.class);
		INTERFACE_TO_DATA_CLASS.computeIfAbsent(IDC.class, c -> new ArrayList<>()).add(SiteData.class);
		INTERFACE_TO_DATA_CLASS.computeIfAbsent(ICustomer.class, c -> new ArrayList<>()).add(CustomerData.class);
		INTERFACE_TO_DATA_CLASS.computeIfAbsent(IDemandType.class, c -> new ArrayList<>()).add(DemandData.class);
		// A plain get is enough here because the line above has just created the IDemandType list;
		// demand types are then looked up in both data classes.
		INTERFACE_TO_DATA_CLASS.get(IDemandType.class).add(DemandForecast.class);
		INTERFACE_TO_DATA_CLASS.computeIfAbsent(ITransportationCostCalculator.class, c -> new ArrayList<>()).add(PathData.class);
		INTERFACE_TO_DATA_CLASS.computeIfAbsent(IInventoryPolicyType.class, c -> new ArrayList<>()).add(InventoryPolicy.class);
		INTERFACE_TO_DATA_CLASS.computeIfAbsent(ISourcingType.class, c -> new ArrayList<>()).add(SourcingData.class);
		INTERFACE_TO_DATA_CLASS.computeIfAbsent(IProductionType.class, c -> new ArrayList<>()).add(ProductionPolicy.class);
		INTERFACE_TO_DATA_CLASS.computeIfAbsent(IEventType.class, c -> new ArrayList<>()).add(Event.class);
		INTERFACE_TO_DATA_CLASS.computeIfAbsent(IShippingPolicyType.class, c -> new ArrayList<>()).add(ShippingPolicy.class);
		INTERFACE_TO_DATA_CLASS.computeIfAbsent(IVehicleSelectionType.class, c -> new ArrayList<>()).add(PathSelectionMode.class);
	}

	/**
	 * Display label per interface, read by getCustomTypeInterfaceName; factories get their own
	 * label there before this map is consulted.
	 */
	private static final Map<Class<?>, String> INTERFACE_TO_NAME;
	static {
		INTERFACE_TO_NAME = new HashMap<>();
		INTERFACE_TO_NAME.put(ISupplier.class, Messages.CustomTypeManager_SUPPLIER);
		INTERFACE_TO_NAME.put(IDC.class, Messages.CustomTypeManager_DC);
		INTERFACE_TO_NAME.put(ICustomer.class, Messages.CustomTypeManager_Customer);
		INTERFACE_TO_NAME.put(IDemandType.class, Messages.CustomTypeManager_Demand_Type);
		INTERFACE_TO_NAME.put(ITransportationCostCalculator.class, Messages.CustomTypeManager_Transportation_Cost_Calculator);
		INTERFACE_TO_NAME.put(IInventoryPolicyType.class, Messages.CustomTypeManager_Inventory_Policy);
		INTERFACE_TO_NAME.put(ISourcingType.class, Messages.CustomTypeManager_Sourcing_Policy);
		INTERFACE_TO_NAME.put(IShippingPolicyType.class, Messages.CustomTypeManager_Shipping_Policy);
		INTERFACE_TO_NAME.put(IProductionType.class, Messages.CustomTypeManager_Production_Policy);
		INTERFACE_TO_NAME.put(IVehicleSelectionType.class, Messages.CustomTypeManager_Vehicle_Selection_Type);
		INTERFACE_TO_NAME.put(IEventType.class, Messages.CustomTypeManager_Event);
		INTERFACE_TO_NAME.put(ICustomExperiment.class, Messages.CustomTypeManager_Custom_Experiment);
		INTERFACE_TO_NAME.put(ITemplate.class, Messages.CustomTypeManager_Statistics_Template);
		INTERFACE_TO_NAME.put(IListTemplate.class, Messages.CustomTypeManager_Statistics_List_Template);
		INTERFACE_TO_NAME.put(IExperimentPreProcessor.class, Messages.CustomTypeManager_Experiment_Preprocessor);
		INTERFACE_TO_NAME.put(IExperimentPostProcessor.class, Messages.CustomTypeManager_Experiment_Postprocessor);
	}

	/**
	 * Per interface, the implementations in registration order; the lists are the registry itself
	 * and are changed in place.
	 */
	private Map<Class<?>, List<Class<?>>> customTypes;
	/**
	 * Keyed by Class.getName, so it finds classes stored under their fully qualified name.
	 */
	private Map<String, Class<?>> nameToClassMap;
	/**
	 * Keyed by simple name; a later class with the same simple name replaces the earlier entry,
	 * and removing either class drops the key.
	 */
	private Map<String, Class<?>> simpleNameToClassMap;
	/**
	 * Reflection handle for the "value" field of ParameterEntity, looked up in the constructor
	 * after refresh succeeds.
	 */
	private Field parameterEntityValueField;
	/**
	 * Ids of scenarios passed to resolveScenario; resetResolvedState removes an id again.
	 */
	@Deprecated
	private final Set<Long> resolvedScenarios = new HashSet<>();

	/**
	 * Field-injected and lazy, so it is not yet available while the constructor runs; refresh does
	 * not use it.
	 */
	@Autowired
	@Lazy
	private PersistableManager persistableManager;
	/**
	 * Constructor-injected lazily; used to read and update run configurations.
	 */
	private ExperimentManager experimentManager;
	/**
	 * Constructor-injected lazily; supplies the scenarios whose persistables are rebound in
	 * updateClassUsages.
	 */
	private ScenarioManager scenarioManager;
	@Autowired
	@Lazy
	private StatisticsManager statisticsManager;
	@Autowired
	private ProjectUnitManager projectUnitManager;

	/**
	 * Read by addDefaultInventoryPolicies to decide whether the MRP policy is registered.
	 */
	private final BusinessConfiguration businessConfiguration;

	/**
	 * Builds the registry immediately, so only constructor-supplied collaborators may be used
	 * during refresh; the field-injected managers come later.
	 */
	public CustomTypeManager(ExtensionManager extensionManager,
			BusinessConfiguration businessConfiguration,
			@Lazy ExperimentManager experimentManager,
			@Lazy ScenarioManager scenarioManager) {
		this.experimentManager = experimentManager;
		// Assigned before refresh, because refresh reads this configuration while it registers
		// inventory policies.
		this.businessConfiguration = businessConfiguration;
		this.scenarioManager = scenarioManager;
		// Any exception from refresh or the field lookup is only logged at debug level. For
		// example, an enabled extension class that fails isAccepted makes addClassImpl throw, so
		// extension classes after it are not registered and the "value" field handle stays null.
		try {
			refresh(extensionManager);
			parameterEntityValueField = ParameterEntity.class.getDeclaredField("value"); //$NON-NLS-1$
		} catch (Exception e) {
			LOGGER.debug("Exception", e); //$NON-NLS-1$
		}
	}

	/**
	 * Rebuilds all three registry structures from scratch, registers the built-in classes in a
	 * fixed order, then adds each enabled extension class; a class already present is skipped by
	 * addClassImpl.
	 */
	private void refresh(ExtensionManager extensionManager) {
		// One empty mutable list per interface; INTERFACES has no duplicates, so toMap cannot fail
		// on a repeated key.
		customTypes = INTERFACES.stream().collect(Collectors.toMap(c -> c, c -> new ArrayList<>()));
		nameToClassMap = new HashMap<>();
		simpleNameToClassMap = new HashMap<>();
		addDefaultObjectTypes();
		addDefaultInventoryPolicies();
		addDefaultProductionPolicies();
		addDefaultSourcingPolicies();
		addDefaultShippingPolicies();
		addDefaultVehicleSelectionTypes();
		addDefaultTCCs();
		addDefaultEvents();
		addDefaultCustomExperiments();
		addDefaultTemplates();
		addDefaultDemand();
		addDefaultProcessors();
		// Extension classes come last, so an extension with the same simple name as a built-in
		// class takes over that simple-name entry.
		extensionManager.getExtensionClasses().stream()
				.filter(ExtensionClass::isEnabled)
				.map(ExtensionClass::getCls)
				.forEach(this::addClassImpl);
	}

	/**
	 * Each addDefault method registers a fixed group; the call order here sets the order in which
	 * getCustomTypes lists the classes.
	 */
	private void addDefaultProcessors() {
		addClassImpl(SaveToDashboardPostprocessor.class);
	}

	/**
	 * These classes must pass isAccepted, or addClassImpl throws and refresh stops at that point.
	 */
	private void addDefaultDemand() {
		addClassImpl(PeriodicDemand.class);
		addClassImpl(PeriodicDemandWithFirstOccurence.class);
		addClassImpl(HistoricDemand.class);
		addClassImpl(TotalDemand.class);
	}

	/**
	 * Statistics templates, registered under whichever of ITemplate or IListTemplate each one
	 * matches first.
	 */
	private void addDefaultTemplates() {
		addClassImpl(TotalCO2Template.class);
		addClassImpl(EbitdaTemplate.class);
		addClassImpl(FacilityCO2Template.class);
		addClassImpl(CarryingCO2Template.class);
		addClassImpl(InventoryMinusBacklogAmountTemplate.class);
		addClassImpl(InputProcessingCO2Template.class);
		addClassImpl(OutputProcessingCO2Template.class);
		addClassImpl(ServiceLevelAlphaTypeByOrdersTemplate.class);
		addClassImpl(ServiceLevelAlphaTypeByProductsTemplate.class);
		addClassImpl(ServiceLevelBetaTypeTemplate.class);
		addClassImpl(OpportunityCostsTemplate.class);
		addClassImpl(CostPerOrderTemplate.class);
		addClassImpl(CostPerProductTemplate.class);
		addClassImpl(ServiceLevelELTByOrdersTemplate.class);
		addClassImpl(ServiceLevelELTByProductsTemplate.class);
		addClassImpl(AverageOnHandInventoryDays.class);
		addClassImpl(AverageOnHandInventoryInProductUnitsDays.class);
		addClassImpl(ServiceLevelELTByRevenueTemplate.class);
		addClassImpl(AvailableInventoryVolumeIntegral.class);
		addClassImpl(MeanLeadTimeTemplate.class);
		addClassImpl(ProductionUtilizationTemplate.class);
		addClassImpl(TransportUtilizationTemplate.class);
		addClassImpl(VehiclesUsageTemplate.class);
		addClassImpl(MaxVehiclesUsageTemplate.class);
		addClassImpl(MaxLeadTimeTemplate.class);
		addClassImpl(GatesUtilization.class);
		addClassImpl(AvailableInventoryCustom.class);
		addClassImpl(AvailableInventoryIntegralCustom.class);
		addClassImpl(ProducedCustom.class);
		addClassImpl(CashMinusLoan.class);
		addClassImpl(CashMinusInterests.class);
		addClassImpl(CashMinusLoanInterests.class);
		addClassImpl(LoanPlusInterests.class);
		addClassImpl(PNLTemplate.class);
	}

	/**
	 * Built-in custom experiments; they must implement ICustomExperiment to be filed under it.
	 */
	private void addDefaultCustomExperiments() {
		addClassImpl(ExperimentChain.class);
		addClassImpl(FlowCostCalculation.class);
	}

	/**
	 * Built-in event types for the simulation event data.
	 */
	private void addDefaultEvents() {
		addClassImpl(FacilityStateChange.class);
		addClassImpl(AdditionalExpense.class);
		addClassImpl(DemandCoefficient.class);
		addClassImpl(PathStateChange.class);
		addClassImpl(ProductionStateChange.class);
		addClassImpl(FleetSizeChange.class);
	}

	/**
	 * Built-in transportation cost calculators, listed to users in this order.
	 */
	private void addDefaultTCCs() {
		addClassImpl(TransportationCostCalculatorLinearVolume.class);
		addClassImpl(TransportationCostCalculatorVolumeDistance.class);
		addClassImpl(TransportationCostCalculatorFixed.class);
		addClassImpl(TransportationCostCalculatorFixedDistanceRange.class);
		addClassImpl(TransportationCostCalculatorDistance.class);
		addClassImpl(TCCVolumeDistanceRange.class);
		addClassImpl(TCCVolumeAndDistanceRange.class);
		addClassImpl(TCCPerDrop.class);
		addClassImpl(TransportationCostCalculatorDistanceWithRentalFee.class);
	}

	/**
	 * Single-source policies are registered before multi-source policies, which fixes their order
	 * in the sourcing list.
	 */
	private void addDefaultSourcingPolicies() {
		addClassImpl(SourcingTypeSingleFirst.class);
		addClassImpl(SourcingTypeSingleCheapest.class);
		addClassImpl(SourcingTypeSingleClosest.class);
		addClassImpl(SourcingTypeSingleFastest.class);
		addClassImpl(SourcingTypeMultipleCheapest.class);
		addClassImpl(SourcingTypeMultipleClosest.class);
		addClassImpl(SourcingTypeMultipleFastest.class);
		addClassImpl(SourcingTypeMultipleMostInventory.class);
		addClassImpl(SourcingTypeMultipleUniformSplit.class);
		addClassImpl(SourcingTypeMultipleSplitRatio.class);
	}

	/**
	 * Built-in shipping policies, in display order.
	 */
	private void addDefaultShippingPolicies() {
		addClassImpl(ShippingPolicyFTL.class);
		addClassImpl(ShippingPolicyFTLPeriodic.class);
		addClassImpl(ShippingPolicyLTL.class);
		addClassImpl(ShippingPolicyLTLPeriodic.class);
		addClassImpl(ShippingPolicyWaitingTime.class);
		addClassImpl(ShippingPolicySchedule.class);
		addClassImpl(ShippingPolicyPushUniform.class);
		addClassImpl(ShippingPolicyProhibited.class);
	}

	/**
	 * Built-in vehicle selection strategies.
	 */
	private void addDefaultVehicleSelectionTypes() {
		addClassImpl(VehicleSelectionCheapest.class);
		addClassImpl(VehicleSelectionFastest.class);
		addClassImpl(VehicleSelectionClosestFit.class);
		addClassImpl(VehicleSelectionPriority.class);
	}

	/**
	 * Built-in production policies.
	 */
	private void addDefaultProductionPolicies() {
		addClassImpl(ProductionTypeMake.class);
		addClassImpl(ProductionTypePartialMake.class);
	}

	/**
	 * Built-in inventory policies; the MRP policy depends on the business configuration.
	 */
	private void addDefaultInventoryPolicies() {
		addClassImpl(InventoryPolicyMinMax.class);
		addClassImpl(InventoryPolicyMinMaxSafetyStock.class);
		addClassImpl(InventoryPolicyRQ.class);
		addClassImpl(InventoryPolicyUnlimited.class);
		addClassImpl(InventoryPolicyOnDemand.class);
		// MRP is registered only when isNotPLE is true; otherwise its name does not resolve, and
		// stored MRP references stay unresolved.
		if (businessConfiguration.isNotPLE()) {
			addClassImpl(InventoryPolicyMRP.class);
		}
		addClassImpl(InventoryPolicyRegular.class);
		addClassImpl(InventoryPolicyRegularSafetyStock.class);
		addClassImpl(InventoryPolicyNoReplenishment.class);
	}

	/**
	 * The four agent classes; because isAccepted requires site, supplier and customer
	 * implementations to be Agent subclasses, these must extend Agent.
	 */
	private void addDefaultObjectTypes() {
		addClassImpl(DC.class);
		addClassImpl(Factory.class);
		addClassImpl(Customer.class);
		addClassImpl(Supplier.class);
	}

	/**
	 * Linear scan in INTERFACES order; returns null when the class implements none of them.
	 */
	private static Class<?> getCustomTypeInterface(Class<?> c) {
		return INTERFACES.stream().filter(i -> i.isAssignableFrom(c)).findFirst().orElse(null);
	}

	/**
	 * IFactory is checked first so factories get their own label instead of the label of the
	 * interface they are filed under; a class with no interface yields null from the map lookup.
	 */
	public static String getCustomTypeInterfaceName(Class<?> c) {
		if (IFactory.class.isAssignableFrom(c)) {
			return Messages.CustomTypeManager_FACTORY;
		}
		return INTERFACE_TO_NAME.get(getCustomTypeInterface(c));
	}

	/**
	 * Accepts a class only if it implements a listed interface and is public, concrete and not an
	 * interface; site, supplier and customer implementations must also extend Agent. For example,
	 * a public concrete ITemplate class is accepted without Agent, but a public IDC class that
	 * does not extend Agent is rejected.
	 */
	public static boolean isAccepted(Class<?> c) {
		Class<?> i = getCustomTypeInterface(c);
		boolean isAgentIfNeeded = (!(i == IDC.class || i == ISupplier.class || i == ICustomer.class) || Agent.class.isAssignableFrom(c));
		return i != null
				&& isAgentIfNeeded
				&& Modifier.isPublic(c.getModifiers())
				&& !Modifier.isAbstract(c.getModifiers())
				&& !Modifier.isInterface(c.getModifiers())
				&& isAgentIfNeeded;
	}

	/**
	 * Like the other typed getters, this returns an unmodifiable view of the live list, so later
	 * registrations show through it.
	 */
	public List<Class<? extends IDC>> getSiteTypes() {
		return getCustomTypes(IDC.class);
	}

	public List<Class<? extends ICustomer>> getCustomerTypes() {
		return getCustomTypes(ICustomer.class);
	}

	public List<Class<? extends ISupplier>> getSupplierTypes() {
		return getCustomTypes(ISupplier.class);
	}

	public List<Class<? extends ITemplate>> getTemplates() {
		return getCustomTypes(ITemplate.class);
	}

	public List<Class<? extends IListTemplate>> getListTemplates() {
		return getCustomTypes(IListTemplate.class);
	}

	public List<Class<? extends IExperimentPostProcessor>> getExperimentPostProcessors() {
		return getCustomTypes(IExperimentPostProcessor.class);
	}

	/**
	 * Postprocessors without an AppliableExperiments annotation apply to every type; annotated
	 * ones apply only to the listed types. For example, a class annotated only for CUSTOM is kept
	 * for CUSTOM and dropped for any other type.
	 */
	public List<Class<? extends IExperimentPostProcessor>> getExperimentPostProcessors(ExperimentType type) {
		return getCustomTypes(IExperimentPostProcessor.class).stream()
				.filter(p -> p.getAnnotation(AppliableExperiments.class) == null
									|| Arrays.asList(p.getAnnotation(AppliableExperiments.class).types()).contains(type))
				.collect(Collectors.toList());
	}

	public List<Class<? extends IExperimentPreProcessor>> getExperimentPreProcessors() {
		return getCustomTypes(IExperimentPreProcessor.class);
	}

	/**
	 * Same annotation filter as for postprocessors, applied to preprocessors.
	 */
	public List<Class<? extends IExperimentPreProcessor>> getExperimentPreProcessors(ExperimentType type) {
		return getCustomTypes(IExperimentPreProcessor.class).stream()
				.filter(p -> p.getAnnotation(AppliableExperiments.class) == null
									|| Arrays.asList(p.getAnnotation(AppliableExperiments.class).types()).contains(type))
				.collect(Collectors.toList());
	}

	public List<Class<? extends ICustomExperiment>> getCustomExperimentTypes() {
		return getCustomTypes(ICustomExperiment.class);
	}

	/**
	 * Returns the live registry map, not a copy, so changes made through it alter the registry.
	 */
	public Map<Class<?>, List<Class<?>>> getCustomTypes() {
		return customTypes;
	}

	/**
	 * Read-only view over the live list; for an interface that is not registered, the view wraps a
	 * fresh empty list.
	 */
	@SuppressWarnings({ "unchecked" })
	public <T> List<Class<? extends T>> getCustomTypes(Class<T> type) {
		return Collections.unmodifiableList(getEditableCustomTypes(type));
	}

	/**
	 * Unchecked cast over the stored list, returned as is so callers can change the registry. An
	 * interface that is not registered gets a new list that is not stored, so additions to it are
	 * lost.
	 */
	@SuppressWarnings({ "unchecked" })
	private <T> List<Class<? extends T>> getEditableCustomTypes(Class<T> type) {
		List<Class<? extends T>> list = (List<Class<? extends T>>) (List<?>) customTypes.get(type);
		if (list == null) {
			return new ArrayList<>();
		}
		return list;
	}

	/**
	 * Searches only the classes of one interface and compares simple names; returns null when none
	 * matches.
	 */
	public Class<?> getCustomTypeBySimpleName(Class<?> dataType, String name) {
		return getCustomTypes(dataType).stream()
				.filter(c -> c.getSimpleName().equals(name))
				.findAny()
				.orElse(null);
	}

	/**
	 * Resolves every customized persistable and run configuration of the scenario and records its
	 * id; the method only returns true.
	 */
	public boolean resolveScenario(Scenario s) {
		if (!resolvedScenarios.add(s.getId())) {
		}
		for (IGenericMultiCustomizedObject o : getCustomizedObjects(s)) {
			resolveCustomizedObject(o);
		}
		return true;
	}

	/**
	 * Resolves the root object's own custom type first, then walks its object graph to a depth of
	 * 100 and resolves each reduced customized object it reaches.
	 */
	public void resolveCustomTypes(Object object) {
		if (null == object) {
			return;
		}
		if (object instanceof IGenericReducedCustomizedObject) {
			IGenericReducedCustomizedObject customizedObject = (IGenericReducedCustomizedObject) object;
			customizedObject.setCustomType(resolveCustomType(customizedObject.getCustomType()));
		}
		resolveObjectFields(object, 0, 100, new HashMap<>());
	}

	/**
	 * Marks model objects as visited by simple class name and id, then follows fields typed as
	 * persistable, collection or CustomType. Collections are expanded element by element, and
	 * CustomType parameters are followed when their value is a persistable or a collection. Each
	 * value reached is recursed into before its own custom type is resolved, so children are
	 * resolved before parents. Values that are not model objects have no visited entry, so only
	 * the depth limit stops repeated visits to them.
	 */
	private void resolveObjectFields(Object object, int currentDepth, int maxDepth, Map<String, Set<Long>> classToVisitedModelObjectsIds) {
		if (object instanceof IModelObject) {
			classToVisitedModelObjectsIds.computeIfAbsent(object.getClass().getSimpleName(), n -> new HashSet<>()).add(((IModelObject) object).getId());
		}
		ReflectionUtil.getFields(object.getClass()).stream()
				.filter(f -> IPersistable.class.isAssignableFrom(f.getType())
									|| Collection.class.isAssignableFrom(f.getType())
									|| CustomType.class.isAssignableFrom(f.getType()))
				.flatMap(f -> {
					Object value = null;
					try {
						// Read failures are ignored; value stays null and the field contributes
						// nothing.
						value = FieldUtils.readField(f, object, true);
					} catch (IllegalAccessException e) {}
					if (value instanceof Collection) {
						// Collection elements of any type pass on; only reduced customized objects
						// are resolved at the end.
						return ((Collection<Object>) value).stream();
					} else if (value instanceof CustomType) {
						// Only parameter values that are persistables or collections are followed;
						// a collection value is expanded one level.
						return ((CustomType<?>) value).getParameters().stream()
								.map(ParameterEntity::getValue)
								.filter(v -> v instanceof IPersistable || v instanceof Collection)
								.flatMap(v -> {
									if (v instanceof IPersistable) {
										return Stream.of(v);
									}
									return ((Collection<Object>) v).stream();
								});
					} else if (value instanceof IPersistable) {
						return Stream.of(value);
					} else {
						return Stream.empty();
					}
				}).filter(Objects::nonNull)
				.peek(v -> {
					// Depth cap of maxDepth: at depth 100 children are still resolved but not
					// searched any deeper.
					if (currentDepth < maxDepth) {
						// Two model objects whose classes share a simple name and an id count as
						// the same visited object.
						boolean alreadyProcessed = v instanceof IModelObject && classToVisitedModelObjectsIds.computeIfAbsent(v.getClass().getSimpleName(), n -> new HashSet<>()).contains(((IModelObject) v).getId());
						if (!alreadyProcessed) {
							resolveObjectFields(v, currentDepth + 1, maxDepth, classToVisitedModelObjectsIds);
						}
					}
				}).filter(v -> v instanceof IGenericReducedCustomizedObject)
				.map(v -> (IGenericReducedCustomizedObject) v)
				.forEach(o -> o.setCustomType(resolveCustomType(o.getCustomType())));
	}

	/**
	 * Resolves each custom-type slot of a multi-customized object, skipping slots that are empty
	 * or already resolved.
	 */
	public void resolveCustomizedObject(IGenericMultiCustomizedObject o) {
		for (Class<?> i : o.getCTClasses()) {
			if (!o.isCustomTypeEmpty(i) && !o.isCustomTypeResolved(i)) {
				o.setCustomType(resolveCustomType(o.getCustomType(i)), i);
			}
		}
	}

	/**
	 * Copies both sources into one new list: the scenario's customized persistables plus its run
	 * configurations.
	 */
	public List<IGenericMultiCustomizedObject> getCustomizedObjects(Scenario s) {
		List<IGenericMultiCustomizedObject> result = new ArrayList<>();
		result.addAll(new ArrayList<>(persistableManager.getPersistables(s, false, IPersistableMultiCustomizedObject.class)));
		result.addAll(new ArrayList<>(experimentManager.getRunConfigurations(s, true)));
		return result;
	}

	/**
	 * Returns null and resolved types unchanged. It looks up the class by full name, then by
	 * simple name, and returns the old type unchanged when neither lookup finds it. When
	 * isUpToDate holds, it binds the old type in place; otherwise it returns a new CustomType that
	 * carries over compatible old values.
	 */
	public CustomType resolveCustomType(CustomType oldCT) {
		if (oldCT == null || oldCT.isResolved()) {
			return oldCT;
		}
		Class<?> cls = getClassByName(oldCT.getClsName());
		if (cls == null) {
			cls = getClassBySimpleName(oldCT.getClsName());
			if (cls == null) {
				return oldCT;
			}
		}
		// A fresh CustomType for the found class gives the current parameter list to compare
		// against.
		CustomType newCT = new CustomType(cls, (IGenericMultiCustomizedObject) oldCT.getOwner());
		if (isUpToDate(oldCT, newCT)) {
			oldCT.setCls(cls);
			List<ParameterEntity> newParameters = newCT.getParameters();
			List<ParameterEntity> oldParameters = oldCT.getParameters();
			// Sorting both lists by field name aligns them index by index, because isUpToDate has
			// confirmed equal name sets. For example, old [period, quantity] and new [quantity,
			// period] both become [period, quantity].
			oldParameters.sort(Comparator.comparing(ParameterEntity::getFieldName));
			newParameters.sort(Comparator.comparing(ParameterEntity::getFieldName));
			Map<String, ParameterEntity> oldParametersByNameMap = oldParameters.stream().collect(Collectors.toMap(ParameterEntity::getFieldName, Function.identity()));
			for (int i = 0; i < newParameters.size(); i++) {
				// Only the field handle and properties come from the new entity; the stored value
				// of the old entity is kept.
				oldParameters.get(i).setField(newParameters.get(i).getField());
				oldParameters.get(i).setPropertiesFromParameterEntity(newParameters.get(i));
			}
			return oldCT;
		}
		// Fallback path: each new parameter keeps its default unless an old parameter with the
		// same name and the same entity class exists. For example, a value stored under "qty" is
		// dropped when the class now declares "quantity".
		List<ParameterEntity> parameters = newCT.getParameters();
		parameters.forEach(newPE -> {
			ParameterEntity<?> oldPE = getParameterEntity(oldCT, newPE.getFieldName());
			if (oldPE != null) {
				if (oldPE.getClass().equals(newPE.getClass())) {
					newPE.setValue(oldPE.getValue());
				} else if (oldPE instanceof ParameterStringEntity) {
				}
			}
		});
		return newCT;
	}

	/**
	 * Returns false when the stored name has no dot, when the parameter names differ, or when any
	 * parameter's entity class changed. For example, a type stored as "PeriodicDemand" always
	 * takes the rebuild path, even if its fields match.
	 */
	private static boolean isUpToDate(CustomType<?> oldCT, CustomType<?> newCT) {
		if (!oldCT.getClsName().contains(".")) {
			return false;
		}
		Map<String, ParameterEntity<?>> newParameters = newCT.getParametersAsMapByNames();
		Map<String, ParameterEntity<?>> oldParameters = oldCT.getParametersAsMapByNames();
		if (!newParameters.keySet().equals(oldParameters.keySet())) {
			return false; // names
		}
		for (Map.Entry<String, ParameterEntity<?>> entry : newParameters.entrySet()) {
			ParameterEntity<?> parameterEntity = entry.getValue();
			ParameterEntity<?> oldParameterEntity = oldParameters.get(entry.getKey());
			if (!parameterEntity.getClass().equals(oldParameterEntity.getClass())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clears every field handle and wraps the same parameter entities in an unresolved type keyed
	 * by the class name, so values survive until the class is registered again; an already
	 * unresolved type is only logged as a warning.
	 */
	private CustomType unresolveCustomType(CustomType oldCT) {
		if (!oldCT.isResolved()) {
			LOGGER.warn("already unresolved {}", oldCT);
		}
		List<ParameterEntity> parameters = oldCT.getParameters();
		parameters.forEach(p -> p.setField(null));
		return new CustomType(oldCT.getClsName(), parameters, oldCT.getOwner());
	}

	/**
	 * Selects the direction used by updateClassUsages: resolve on add, unresolve on remove.
	 */
	private CustomType updateCustomType(boolean resolve, CustomType oldCT) {
		if (resolve) {
			return resolveCustomType(oldCT);
		} else {
			return unresolveCustomType(oldCT);
		}
	}

	/**
	 * First parameter with the given field name, or null.
	 */
	private static ParameterEntity<?> getParameterEntity(CustomType<?> ct, String fieldName) {
		return ct.getParameters().stream()
				.filter(p -> p.getFieldName().equals(fieldName))
				.findAny()
				.orElse(null);
	}

	/**
	 * Exact match on the fully qualified name; null when the class is not registered.
	 */
	public Class<?> getClassByName(String clsName) {
		return nameToClassMap.get(clsName);
	}

	/**
	 * Exact match on the simple name; the last registered class with that simple name wins.
	 */
	public Class<?> getClassBySimpleName(String name) {
		return simpleNameToClassMap.get(name);
	}

	/**
	 * Registers the class and then rebinds its stored usages. Any exception is only logged at
	 * debug level; for a class that fails isAccepted, registration throws and no usages are
	 * touched.
	 */
	public void addClass(Class<?> cls) {
		try {
			LOGGER.debug("com.garlania.core.business.CustomTypeManager.addClass(Class<?>): {}", cls);
			addClassImpl(cls);
			updateClassUsages(cls, true);
		} catch (Exception e) {
			LOGGER.debug("Exception", e); //$NON-NLS-1$
		}
	}

	/**
	 * Throws IllegalStateException for unaccepted classes, so the interface found below is never
	 * null. A class already in its list is ignored; otherwise it is added to its interface list
	 * and to both name maps.
	 */
	private void addClassImpl(Class<?> cls) {
		if (!CustomTypeManager.isAccepted(cls)) {
			throw new IllegalStateException();
		}
		Class<?> i = getCustomTypeInterface(cls);
		if (getEditableCustomTypes(i).contains(cls)) {
			return;
		}
		getEditableCustomTypes(i).add((Class) cls);
		nameToClassMap.put(cls.getName(), cls);
		simpleNameToClassMap.put(cls.getSimpleName(), cls);
	}

	/**
	 * True when the name is registered as either a full or a simple name; the lookup spans every
	 * interface.
	 */
	public boolean contains(Class<?> ctInterface, String clsName) {
		return nameToClassMap.containsKey(clsName) || simpleNameToClassMap.containsKey(clsName);
	}

	/**
	 * Unregisters the class, then unresolves its stored usages; exceptions are only logged at
	 * debug level.
	 */
	public void removeClass(Class<?> c) {
		try {
			LOGGER.debug("com.garlania.core.business.CustomTypeManager.removeClass(Class<?>): {}", c);
			removeClassImpl(c);
			updateClassUsages(c, false);
		} catch (Exception e) {
			LOGGER.debug("Exception", e); //$NON-NLS-1$
		}
	}

	/**
	 * Simple-name removal drops the key even if it now points to a different class with the same
	 * simple name.
	 */
	private void removeClassImpl(Class<?> c) {
		getEditableCustomTypes(getCustomTypeInterface(c)).remove(c);
		nameToClassMap.remove(c.getName());
		simpleNameToClassMap.remove(c.getSimpleName());
	}

	/**
	 * Rebinds every stored reference to the class after it is added or removed. Processor usages
	 * are set to the class or to null, and custom experiments and persistables get their
	 * CustomType resolved or unresolved. Statistics are notified for experiments, templates and
	 * agent types. All writes skip the undo history.
	 */
	private void updateClassUsages(Class<?> cls, boolean resolve) {
		Class<?> i = getCustomTypeInterface(cls);
		Class<?> c = resolve ? cls : null;
		// Matches run configurations on the processor's full class name only; on removal the
		// processor class is set to null.
		if (i == IExperimentPreProcessor.class) {
			experimentManager.getRunConfigurations(true).stream()
					.filter(e -> !StringUtilities.isEmpty(e.getPreProcessorClsName()) && e.getPreProcessorClsName().equals(cls.getName()))
					.forEach(e -> experimentManager.setNotUndoable(e, "preProcessorClass", c)); //$NON-NLS-1$
		} else if (i == IExperimentPostProcessor.class) {
			experimentManager.getRunConfigurations(true).stream()
					.filter(e -> !StringUtilities.isEmpty(e.getPostProcessorClsName()) && e.getPostProcessorClsName().equals(cls.getName()))
					.forEach(e -> experimentManager.setNotUndoable(e, "postProcessorClass", c)); //$NON-NLS-1$
		} else if (i == ICustomExperiment.class) {
			// Statistics are told about the experiment class before experiments are rebound.
			if (resolve) {
				statisticsManager.processCustomExperimentClsAdd((Class<? extends ICustomExperiment>) cls);
			} else {
				statisticsManager.processCustomExperimentClsRemove((Class<? extends ICustomExperiment>) cls);
			}
			// resolve == !isResolved picks unresolved types when adding and resolved types when
			// removing; the stored name may be the full or the simple class name.
			experimentManager.getRunConfigurations(ExperimentType.CUSTOM, true).stream()
					.map(CustomExperimentData.class::cast)
					.filter(e -> !e.isCustomTypeEmpty(ICustomExperiment.class)
										&& resolve == !e.isCustomTypeResolved(ICustomExperiment.class)
										&& (e.getCustomTypeClassName(ICustomExperiment.class).equals(cls.getName()) || e.getCustomTypeClassName(ICustomExperiment.class).equals(cls.getSimpleName())))
					.forEach(e -> {
						// Run through executeNotInStack so the rebinding does not become an
						// undoable step.
						ICommand command = experimentManager.createSetCustomTypeCommand(e, "customType", updateCustomType(resolve, e.getCustomType(ICustomExperiment.class)), ICustomExperiment.class); //$NON-NLS-1$
						experimentManager.executeNotInStack(command);
					});
		} else if (i == ITemplate.class) {
			if (resolve) {
				statisticsManager.processTemplateAdd((Class<? extends ITemplate<?, ?>>) cls);
			} else {
				statisticsManager.processTemplateRemove((Class<? extends ITemplate<?, ?>>) cls);
			}
		} else if (i == IListTemplate.class) {
			if (resolve) {
				statisticsManager.processListTemplateAdd((Class<? extends IListTemplate<?, ?>>) cls);
			} else {
				statisticsManager.processListTemplateRemove((Class<? extends IListTemplate<?, ?>>) cls);
			}
		} else {
			// collected once so it can be streamed again for each data class
			List<Scenario> scenariosList = scenarioManager.getScenarios().stream().filter(s -> scenarioManager.isInitialized(s)).collect(Collectors.toList());
			// The remaining interfaces all have an entry in INTERFACE_TO_DATA_CLASS. Only
			// persistables of initialized scenarios are checked, with the same resolve-direction
			// and name filter as for experiments.
			INTERFACE_TO_DATA_CLASS.get(i).forEach(persistableClass -> scenariosList.stream()
							.flatMap(s -> persistableManager.getPersistables(s, false, persistableClass).stream())
							.filter(p -> !p.isCustomTypeEmpty(i) && resolve == !p.isCustomTypeResolved(i)
											&& (p.getCustomTypeClassName(i).equals(cls.getName()) || p.getCustomTypeClassName(i).equals(cls.getSimpleName())))
							.forEach(p -> persistableManager.setNotUndoable(p.getScenario(), p, "customType", updateCustomType(resolve, p.getCustomType(i)))));
			// Agent types also change statistics, which are updated after the persistables are
			// rebound.
			if (i == ISupplier.class || i == IDC.class || i == ICustomer.class) {
				if (resolve) {
					statisticsManager.processClsAdd(cls);
				} else {
					statisticsManager.processClsRemove(cls);
				}
			}
		}
	}

	/**
	 *
	 * @param ct custom type
	 * @return friendly name or simple class name
	 */
	public static String getReadableText(CustomType<?> ct) {
		// Gives an empty string for a null or empty type. A resolved type gets its display name.
		// An unresolved type gets the not-found label followed by its stored simple name.
		if (ct == null || ct.isEmpty()) {
			return ""; //$NON-NLS-1$
		}
		if (ct.isResolved()) {
			return getName(ct.getCls());
		} else {
			return Messages.CustomTypeManager_Type_not_found + " " + ct.getClsSimpleName(); //$NON-NLS-1$
		}
	}

	/**
	 *
	 * @param cls class
	 * @return friendly name or simple class name
	 */
	public static String getName(Class<?> cls) {
		// A null class gets the not-found label. Otherwise it uses the CustomTypeClass annotation
		// name when present, then fixed labels for the four agent classes, and falls back to the
		// simple class name.
		if (cls == null) {
			return Messages.CustomTypeManager_Type_not_found;
		}
		CustomTypeClass customTypeAnnotation = cls.getAnnotation(CustomTypeClass.class);
		if (customTypeAnnotation != null) {
			return customTypeAnnotation.name();
		}
		if (cls.equals(DC.class)) {
			return Messages.Text_DC;
		} else if (cls.equals(Factory.class)) {
			return Messages.Text_Factory;
		} else if (cls.equals(Customer.class)) {
			return Messages.Text_Customer;
		} else if (cls.equals(Supplier.class)) {
			return Messages.Text_Supplier;
		} else if (ITemplate.class.isAssignableFrom(cls)) {
			ITemplate _template = null;
			if (_template != null) {
				return _template.getName();
			}
		} else if (IListTemplate.class.isAssignableFrom(cls)) {
			IListTemplate _listTemplate = null;
			if (_listTemplate != null) {
				return _listTemplate.getName();
			}
		}
		return cls.getSimpleName();
	}

	/**
	 * Drops the scenario's id from the set recorded by resolveScenario.
	 */
	public void resetResolvedState(Scenario scenario) {
		resolvedScenarios.remove(scenario.getId());
	}

	/**
	 * Overwrites every parameter of the type with its annotated default.
	 */
	public void setDefaultValues(CustomType<?> customType, Scenario scenario) {
		customType.getParameters().forEach(p -> setDefaultValue(p, scenario));
	}

	/**
	 * Reads the Parameter annotation from the entity's field, so the entity must be resolved and
	 * its field annotated. IntEditor truncates the numeric default, for example 2.7 becomes 2.
	 * Each table editor gets its own new empty list. Unit editors need a non-null scenario, while
	 * DateTimeEditor falls back to the current time. Unlisted editor types set null.
	 */
	private <T> void setDefaultValue(ParameterEntity<T> parameterEntity, Scenario scenario) {
		Parameter annotation = parameterEntity.getField().getAnnotation(Parameter.class);
		Object defaultValue = null;
		switch (annotation.type()) {
			case DoubleEditor:
				defaultValue = annotation.defaultNumericValue();
				break;
			case IntEditor:
				defaultValue = (int) annotation.defaultNumericValue();
				break;
			case StochasticDoubleEditor:
				defaultValue = new Value(annotation.defaultNumericValue());
				break;
			case StringEditor:
			case StringCombo:
			case FolderChooser:
				defaultValue = annotation.defaultStringValue();
				break;
			case DateNumberTable:
				defaultValue = new ArrayList<>();
				break;
			case ShippingScheduleTable:
				defaultValue = new ArrayList<>();
				break;
			case VehicleNumberTable:
				defaultValue = new ArrayList<>();
				break;
			case SiteNumberTable:
				defaultValue = new ArrayList<>();
				break;
			case MeasurementUnitVolumeEditor:
				defaultValue = projectUnitManager.getDefaultUnit(MeasurementUnitType.Volume, scenario.getProjectId());
				break;
			case MeasurementUnitTimeEditor:
				defaultValue = projectUnitManager.getDefaultUnit(MeasurementUnitType.Time, scenario.getProjectId());
				break;
			case SwitchEditor:
				defaultValue = false;
				break;
			case ProductionStateCombo:
				defaultValue = ProductionLineState.WORKING;
				break;
			case DateTimeEditor:
				defaultValue = scenario != null ? scenario.getStartDateTime() : LocalDateTime.now();
				break;
			default:
				break;
		}
		((ParameterEntity) parameterEntity).setValue(defaultValue);
	}

	/**
	 * Returns the data classes of the first key interface that is a supertype of the argument.
	 * HashMap iteration order decides which key wins when several match. Returns null when none
	 * match, and the returned list is the shared static list.
	 */
	public static List<Class<? extends IPersistableMultiCustomizedObject>> getClassUsingInterface(Class<?> interfaceClass) {
		for (Class<?> keyInterfaceClass : INTERFACE_TO_DATA_CLASS.keySet()) {
			if (keyInterfaceClass.isAssignableFrom(interfaceClass)) {
				return INTERFACE_TO_DATA_CLASS.get(keyInterfaceClass);
			}
		}
		return null;
	}

	/**
	 * Sets starting values by parameter name for four names only, and leaves other parameters
	 * untouched. For example, "period" becomes a Value of 5.0 and "quantity" a Value of 10.0.
	 * Objects that are not reduced customized objects, or whose type is null, are left unchanged.
	 */
	public <T extends IPersistable> void initDefaultCustomTypeParameters(T persistable) {
		if (persistable instanceof IGenericReducedCustomizedObject) {
			CustomType<?> ct = (CustomType<?>) ((IGenericReducedCustomizedObject) persistable).getCustomType();
			if (ct == null) {
				return;
			}
			for (ParameterEntity<?> p : ct.getParameters()) {
				Object value = null;
				switch (p.getFieldName()) {
					case "firstOccurence":
						value = "i18n-FirstOccurrence-AT_START";
						break;
					case "period":
						value = new Value(5.0);
						break;
					case "quantity":
						value = new Value(10.0);
						break;
					case "productionTime":
						value = new Value(0.0);
						break;
					default:
						break;
				}
				// Only names matched above are written, so existing values of other parameters are
				// kept.
				if (value != null) {
					((ParameterEntity) p).setValue(value);
				}
			}
		}
	}

}
