/*
 * Converts a scenario in place from one scenario type to another (NO, SIM, TO or GFA) by building
 * the data the target type needs out of the data the source type already holds. The constructor
 * only stores the scenario, the two types and the managers; convert() does the work. For each
 * from/to pair it calls a fixed sequence of helpers, and each helper reads existing persistables
 * and adds new ones through the persistable manager. Most helpers merge rows through a local map
 * keyed by facility, product and time period. Only after all helpers have run does
 * removeRedundantData delete classes the target type does not use, clear GFA leftovers and reset
 * experiments the target type does not support.
 */
package com.garlania.service.business.experiment.convert;

import com.garlania.data.IPersistable;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.HistoricDemand;
import com.garlania.data.basic.demand.TotalDemand;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.gfa.SourcingDataGFA;
import com.garlania.data.initial_state.IInitialObject;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.inventory.IInventoryPolicyType;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.inventory.InventoryPolicyBasis;
import com.garlania.data.simulation.inventory.InventoryPolicyMinMax;
import com.garlania.data.simulation.inventory.InventoryPolicyUnlimited;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorDistance;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorVolumeDistance;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleClosest;
import com.garlania.data.simulation.sourcing.single.SourcingTypeSingleFirst;
import com.garlania.data.util.ScenarioUtilities;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.experiment.FacilityProductKey;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.util.NameGenerator;
import com.garlania.service.localization.LocalizedMessages;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Converts a scenario from {@link ScenarioType} fromType to {@link ScenarioType} toType (e.g. SIM to GFA or NO to SIM). 
 */
public class ScenarioConverter {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ScenarioConverter.class);
	
	/**
	 * The scenario is edited in place: every new persistable is added to it and redundant ones are
	 * removed from it.
	 */
	private final Scenario scenario;
	/**
	 * The source type decides which data the helpers read and which classes are later removed.
	 */
	private final ScenarioType fromType;
	/**
	 * The target type decides which data is created, which classes survive and which experiment
	 * types are kept.
	 */
	private final ScenarioType toType;
	/**
	 * Supplies default units (currency, time, distance, volume, speed) for the scenario's project
	 * id; new rows take these units.
	 */
	private final ProjectUnitManager projectUnitManager;
	/**
	 * Every add and remove in this class goes through this manager and is passed
	 * localizedMessages.
	 */
	private final PersistableManager persistableManager;
	/**
	 * Used only in removeRedundantData, to get the set of persistable classes that belong to each
	 * scenario type.
	 */
	private final TableManager tableManager;
	private final ExperimentManager experimentManager;
	private final ScenarioManager scenarioManager;
	private final LocalizedMessages localizedMessages;
	
	/**
	 * Only stores its arguments; nothing changes until convert() is called.
	 */
	public ScenarioConverter(Scenario scenario,
									ScenarioType fromType,
									ScenarioType toType,
									ProjectUnitManager projectUnitManager,
									PersistableManager persistableManager,
									TableManager tableManager,
									ExperimentManager experimentManager, 
									ScenarioManager scenarioManager,
									LocalizedMessages localizedMessages) {
		this.scenario = scenario;
		this.fromType = fromType;
		this.toType = toType;
		this.projectUnitManager = projectUnitManager;
		this.persistableManager = persistableManager;
		this.tableManager = tableManager;
		this.localizedMessages = localizedMessages;
		this.experimentManager = experimentManager;
		this.scenarioManager = scenarioManager;
	}	
	
	/**
	 * Runs the helpers for the from/to pair and then the cleanup. A pair with no helpers (for
	 * example SIM to TO) still runs the cleanup, so data of classes the target lacks is deleted.
	 */
	public void convert() {
		
		// Returning here also skips removeRedundantData, so converting to the same type changes
		// nothing.
		if (toType == fromType) {
			return;
		}
		
		switch (fromType) {
		case NO:
			switch (toType) {
			case NO:
				break;
			case TO:
				// NO to TO only turns flow constraints into sourcing rows; no inventory or
				// shipping policies are made.
				addSourcingPoliciesSIMFromNO();
				break;
			case SIM:
				// All four steps read NO data (flow constraints, site constraints, paths, demands)
				// before the final cleanup can delete NO-only classes.
				addSourcingPoliciesSIMFromNO();
				addInventoryPoliciesSIMFromNO();
				addShippingPolicies();
				replaceAnalyticDemandTypesSIMFromNO();
				break;
			case GFA:
				// Only fixed flow constraints become GFA sourcing rows, one per destination,
				// product and period.
				addSourcingPoliciesGFAFromNO();
				scenarioManager.addDefaultObjectiveMembers(scenario, false, localizedMessages);
				break;
			}
			break;
		case SIM:
			switch (toType) {
			case SIM:
				break;
			case TO:
				break;
			case NO:
				// Sourcing rows become flow constraints and inventory policies become site
				// constraints.
				addLinearFlowConstraintsFromSIM();
				addLinearSiteConstraintsFromSIM();
				scenarioManager.addDefaultObjectiveMembers(scenario, false, localizedMessages);
				break;
			case GFA:
				addSourcingPoliciesGFAFromSIM();
				break;
			}	
			break;
		case TO:
			switch (toType) {
			case TO:
				break;
			case NO:
				// From TO only flow constraints are built; unlike SIM to NO, no site constraints
				// come from inventory policies.
				addLinearFlowConstraintsFromSIM();
				scenarioManager.addDefaultObjectiveMembers(scenario, false, localizedMessages);
				break;
			case SIM:
				// Adds one unlimited inventory policy only when the scenario has none.
				addDefaultInventoryPolicy();
				addShippingPolicies();
				break;
			case GFA:
				addSourcingPoliciesGFAFromSIM();
				break;
			}
			break;
		case GFA:
			switch (toType) {
			case GFA:
				break;
			case NO:
				// The default path is created first, so it exists before the objective members and
				// constraints are added.
				addDefaultPath();
				scenarioManager.addDefaultObjectiveMembers(scenario, false, localizedMessages);
				addLinearFlowConstraintsFromGFA();
				addLinearSiteConstraintsFromGFA();
				break;
			case TO:
				addDefaultPath();
				addSourcingPoliciesSIMFromGFA();
				break;
			case SIM:
				// addDefaultPath must run before addShippingPolicies, because that method builds
				// policies from the PathData rows and would otherwise miss the new default path.
				addDefaultPath();
				addShippingPolicies();
				addSourcingPoliciesSIMFromGFA();
				addInventoryPoliciesSIMFromGFA();
				replaceAnalyticDemandTypesSIMFromGFA();
				break;
			}
			break;
		}
		
		// Runs last so that every helper above can still read data of classes that only the source
		// type uses.
		removeRedundantData();
	}
	
	/**
	 * Deletes data that is useless after conversion, adjusts GFA data and resets unsupported
	 * experiments; it depends on fromType and toType only.
	 */
	private void removeRedundantData() {
		
		//Remove persistables that exist in fromType but not in toType.
		Set<Class<? extends IPersistable>> persistableClassesWithUselessData = tableManager.getClasses(fromType);
		// Set difference: if the source type's classes are {A, B, C} and the target's are {B, C,
		// D}, every persistable of class A is removed.
		persistableClassesWithUselessData.removeAll(tableManager.getClasses(toType));
		for (Class<? extends IPersistable> clazz : persistableClassesWithUselessData) {
			persistableManager.removePersistables(scenario, scenario.getPersistables(true, clazz), false, localizedMessages);
		}
		
		// addSourcingPoliciesGFAFromSIM can add rows with no source when the best-source lookup
		// returns an empty list; those rows are deleted here.
		if (toType == ScenarioType.GFA) {
			//Unassigned SDGs should be removed.
			scenario.getPersistables(true, SourcingDataGFA.class).stream().filter(sd -> sd.getSource() == null).forEach(sd -> persistableManager.removePersistable(scenario, sd, false, localizedMessages));
			//Reset the demand penalties for GFA.
			scenario.getPersistables(DemandData.class).forEach(dd -> {
				// Both penalties of every DemandData are set to 0.0 when the target is GFA.
				dd.setDownPenalty(0.0);
				dd.setUpPenalty(0.0);
			});
		}
		
		// Runs only when the source type is SIM, whatever the target type is.
		if (fromType == ScenarioType.SIM) {
			//IInitialObjects are not for NO, TO and GFA
			scenario.getPersistables(true, IInitialObject.class).forEach(io -> persistableManager.removePersistable(scenario, io, false, localizedMessages));
		}
		
		//Reset experiments that are not supported by the new scenario type.
		for (ExperimentType type : ExperimentType.values()) {
			// An experiment type is reset when it is absent from the target type's array; listed
			// types are left untouched.
			if (Arrays.stream(toType.getExperimentTypes()).noneMatch(t -> t == type)) {
				experimentManager.reset(scenario, type, localizedMessages);
			}
		}
	}
	
	/**
	 * Gives a GFA-derived scenario one path so that transport costs and shipping policies can be
	 * computed. The path runs from the all-locations group to itself and uses a new vehicle type
	 * with capacity 0.0.
	 */
	private void addDefaultPath() {
		
		// A scenario that already has path data keeps it, and nothing is added.
		if (fromType == ScenarioType.GFA && scenario.getPathDatas().isEmpty()) {
		
			//Add a default vehicle type for the default path.
			Long projectId = scenario.getProjectId();
			VehicleType vt = new VehicleType(scenario);
			vt.setCapacity(0.0);
			vt.setCapacityUnit(projectUnitManager.getDefaultUnit(MeasurementUnitType.Volume, projectId));
			vt.setName(NameGenerator.getName(vt, localizedMessages));
			vt.setSpeedUnit(projectUnitManager.getDefaultUnit(MeasurementUnitType.Speed, projectId));
			
			// The vehicle type is added before the path that refers to it.
			persistableManager.addPersistable(scenario, vt, localizedMessages);
			
			//Add a path to all locations.
			PathData path = new PathData(scenario);
			path.setFrom(scenario.getAllLocationsGroup());
			path.setTo(scenario.getAllLocationsGroup());
			path.setCostUnit(projectUnitManager.getDefaultUnit(MeasurementUnitType.Currency,projectId));
			path.setTimeUnit(projectUnitManager.getDefaultUnit(MeasurementUnitType.Time, projectId));
			path.setDistanceUnit(projectUnitManager.getDefaultUnit(MeasurementUnitType.Distance, projectId));
			path.setStraight(false);
			path.setVehicleType(vt);
			
			Object calculator;
			
			// With target TO the cost is distance-based at 0.05 per distance unit (setKmCost). For
			// any other target it is 0.05 per default volume unit per distance, so 10 volume units
			// cost 0.5 per unit of distance.
			if (toType == ScenarioType.TO) {
				calculator = new TransportationCostCalculatorDistance();
				((TransportationCostCalculatorDistance) calculator).setKmCost(0.05);
			}
			else {
				calculator = new TransportationCostCalculatorVolumeDistance();
				((TransportationCostCalculatorVolumeDistance) calculator).setCostPerUnit(0.05);
				((TransportationCostCalculatorVolumeDistance) calculator).setUnit(projectUnitManager.getDefaultUnit(MeasurementUnitType.Volume, projectId));
			}
			
			// The calculator is declared as Object because the two calculator classes are set up
			// through different casts; either one becomes the path's custom type instance.
			path.setCustomTypeInstance(calculator);		

			persistableManager.addPersistable(scenario, path, localizedMessages);
		}
	}
	
	/**
	 * For each non-excluded path, ScenarioUtilities builds the shipping policies for that path,
	 * and each one is added to the scenario.
	 */
	protected void addShippingPolicies() {
		
		for (PathData path : scenario.getPersistables(true, PathData.class).filterExcluded()) {
			for (ShippingPolicy policy : ScenarioUtilities.createPoliciesFromPath(path, scenario)) {
				persistableManager.addPersistable(scenario, policy, localizedMessages);
			}
		}
	}
	
	/**
	 * Used when going from TO to SIM: one unlimited policy over the all-sites and all-products
	 * groups. The size check keeps any existing policies and adds none in that case.
	 */
	private void addDefaultInventoryPolicy() {
		
		if (scenario.getInventoryPolicies().size() == 0) {
			//Add default inventory policy.
			InventoryPolicy inventoryPolicy = new InventoryPolicy(scenario);
			inventoryPolicy.setSite(scenario.getAllSitesGroup());
			inventoryPolicy.setProducts(scenario.getAllProductsGroup());
			inventoryPolicy.setCustomTypeInstance(new InventoryPolicyUnlimited());
			
			persistableManager.addPersistable(scenario, inventoryPolicy, localizedMessages);
		}
	}
	
	/**
	 * Builds one flow constraint per source of each sourcing row, with no merging. A row with
	 * sources S1 and S2 for destination D gives two constraints, S1 to D and S2 to D, sharing the
	 * row's product and period. Both SIM and TO sources use it.
	 */
	private void addLinearFlowConstraintsFromSIM() {
		
		List<SourcingData> sourcingDatas = scenario.getPersistablesInclParentFilterExcluded(SourcingData.class);
		
		for (SourcingData sourcing : sourcingDatas) {
			
			for (ISourceData sd : sourcing.getSources()) {

				LinearFlowConstraint lfc = new LinearFlowConstraint(scenario);
				lfc.setSource(sd);
				lfc.setProducts(sourcing.getProduct());
				lfc.setTimePeriod(sourcing.getTimePeriod());
				lfc.setDestination(sourcing.getDestination());

				persistableManager.addPersistable(scenario, lfc, localizedMessages);
			}
		}
	}
	
	/**
	 * Builds one flow constraint per GFA sourcing row, with the default currency as cost unit. A
	 * source-less row still yields a constraint with a null source.
	 */
	private void addLinearFlowConstraintsFromGFA() { //SourcingDataGFA --> LinearFlowConstraint
		
		List<SourcingDataGFA> sourcingDatas = scenario.getPersistablesInclParentFilterExcluded(SourcingDataGFA.class);

		for (SourcingDataGFA sourcing : sourcingDatas) {
			
			// Rows without a time period are only logged at debug level and produce no constraint.
			if (sourcing.getTimePeriod() == null) {
				LOGGER.debug("Sourcing data GFA does not have a getTime period! Set a getTime period for {}", sourcing);
				continue;
			}
			
			LinearFlowConstraint lfc = new LinearFlowConstraint(scenario);
			lfc.setSource(sourcing.getSource());
			lfc.setProducts(sourcing.getProduct());
			lfc.setTimePeriod(sourcing.getTimePeriod());
			lfc.setCostUnit(projectUnitManager.getDefaultUnit(MeasurementUnitType.Currency, scenario.getProjectId()));
			lfc.setDestination(sourcing.getDestination());

			persistableManager.addPersistable(scenario, lfc, localizedMessages);
		}
	}

	/**
	 * Builds one site constraint per inventory policy. An unlimited policy gives initial stock
	 * 0.0, and any other policy copies its initial stock. For example, a min-max policy with
	 * initial stock 50 gives 50.
	 */
	private void addLinearSiteConstraintsFromSIM() {
		
		List<InventoryPolicy> inventories = scenario.getPersistablesInclParentFilterExcluded(InventoryPolicy.class);
		
		for (InventoryPolicy inventory : inventories) {

			LinearSiteConstraint lsc = new LinearSiteConstraint(scenario);
			lsc.setSite(inventory.getSite());
			lsc.setProducts(inventory.getProducts());
			lsc.setTimePeriod(inventory.getTimePeriod());
			lsc.setInitialStock(inventory.getCustomTypeInstance() instanceof InventoryPolicyUnlimited ? 0.0 : inventory.getInitialStock());

			persistableManager.addPersistable(scenario, lsc, localizedMessages);
		}
	}
	
	/**
	 * Builds site constraints with initial stock 0.0 for the sites that GFA rows source from, one
	 * per (source, product, period). Two rows from site F for the same product and period but with
	 * different destinations give a single constraint.
	 */
	private void addLinearSiteConstraintsFromGFA() {
		
		Map<FacilityProductKey<ISourceData>, LinearSiteConstraint> lscMap = new HashMap<>();
		
		List<SourcingDataGFA> sourcingDatas = scenario.getPersistablesInclParentFilterExcluded(SourcingDataGFA.class);
		
		for (SourcingDataGFA sourcing : sourcingDatas) {
			
			// Supplier sources are skipped, so only non-supplier sites get capacity constraints.
			if (sourcing.getSource() instanceof SupplierData) {
				//Suppliers get no site constraint.
				continue;
			}
			
			if (sourcing.getTimePeriod() == null) {
				LOGGER.debug("Sourcing data GFA does not have a getTime period! Set a getTime period for {}", sourcing);
				continue;
			}
			
			FacilityProductKey<ISourceData> key = new FacilityProductKey<>(sourcing.getSource(), sourcing.getProduct(), sourcing.getTimePeriod());
			// The map only sees constraints made in this call; constraints already in the scenario
			// are not checked.
			if (lscMap.get(key) == null) {

				LinearSiteConstraint lsc = new LinearSiteConstraint(scenario);
				lsc.setSite(sourcing.getSource());
				lsc.setProducts(sourcing.getProduct());
				lsc.setTimePeriod(sourcing.getTimePeriod());
				lsc.setInitialStock(0.0);
				lsc.setCostUnit(projectUnitManager.getDefaultUnit(MeasurementUnitType.Currency, scenario.getProjectId()));

				persistableManager.addPersistable(scenario, lsc, localizedMessages);

				lscMap.put(key, lsc);
			}
		}
	}

	/**
	 * Expands each SIM sourcing row into every flat destination, product and period, and makes one
	 * GFA row per key. A row with a two-destination group, 3 products and 2 periods gives up to 12
	 * keys. When several SIM rows share a key, the first one that yields a row wins.
	 */
	private void addSourcingPoliciesGFAFromSIM() {
		
		List<SourcingData> sdsSim = scenario.getPersistablesInclParentFilterExcluded(SourcingData.class);
		
		Map<FacilityProductKey<IDestinationData>, SourcingDataGFA> sourcingMap = new HashMap<>();
		
		for (SourcingData sdSim : sdsSim) { //input scenario SIM 

			for (IDestinationData dd : PersistableUtilities.getFlatDestinationsList(sdSim.getDestination())) {

				for (Product prd : sdSim.getProduct().list()) {

					for (TimePeriod period : sdSim.getTimePeriod().list()) {
					
						FacilityProductKey<IDestinationData> key = new FacilityProductKey<>(dd, prd, period);
	
						SourcingDataGFA sourcingData = sourcingMap.get(key);
	
						if (sourcingData == null) {
							//Only the best source point is used in GFA.
							sourcingData = new SourcingDataGFA(scenario);
							// getBestSource ranks this SIM row's flat sources for the destination,
							// product and period, using the default route provider instance; only
							// the first result is kept.
							List<ISourceData> sources = ScenarioUtilities.getBestSource(scenario, dd, prd, ALXOnlineRouteProvider.getDefaultInstance(), sdSim.getFlatSources(), period);
							// A null result adds no row and leaves the key unmapped, so a later
							// SIM row with the same key can still create it. An empty list adds a
							// source-less row, which is removed during cleanup.
							if (sources != null) {
								if (!sources.isEmpty()) {
									sourcingData.setSource(sources.get(0));
								}
								sourcingData.setDestination(dd);
								sourcingData.setProduct(prd);
								sourcingData.setTimePeriod(period);
								persistableManager.addPersistable(scenario, sourcingData, localizedMessages);
								sourcingMap.put(key, sourcingData);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Converts fixed flow constraints into GFA rows keyed by (destination, products, period). The
	 * first fixed constraint for a key sets the single source, and later ones with that key are
	 * ignored.
	 */
	private void addSourcingPoliciesGFAFromNO() {

		List<LinearFlowConstraint> lfcs = scenario.getPersistablesInclParentFilterExcluded(LinearFlowConstraint.class);
		
		Map<FacilityProductKey<IDestinationData>, SourcingDataGFA> sourcingMap = new HashMap<>();
		
		for (LinearFlowConstraint lfc : lfcs) {
			
			// Non-fixed constraints are ignored, so an unfixed NO model gives no GFA sourcing
			// rows.
			if (!lfc.isFixed()) {
				continue;
			}
			
			IDestinationData dd = lfc.getDestination();
			AProduct prds = lfc.getProducts();
			
			FacilityProductKey<IDestinationData> key = new FacilityProductKey<>(dd, prds, lfc.getTimePeriod());
			
			SourcingDataGFA sourcingData = sourcingMap.get(key);
			if (sourcingData == null) {
				
				sourcingData = new SourcingDataGFA(scenario);
				sourcingData.setSource(lfc.getSource());
				sourcingData.setDestination(dd);
				sourcingData.setProduct(lfc.getProducts());
				sourcingData.setTimePeriod(lfc.getTimePeriod());

				persistableManager.addPersistable(scenario, sourcingData, localizedMessages);

				sourcingMap.put(key, sourcingData);
			}
		}
	}
	
	/**
	 * Groups every flow constraint, fixed or not, by (destination, products, period) into one
	 * multiple-closest sourcing row. Constraints S1 to D, S2 to D and S1 to D for the same product
	 * and period give one row with sources S1 and S2.
	 */
	private void addSourcingPoliciesSIMFromNO() {

		List<LinearFlowConstraint> lfcs = scenario.getPersistablesInclParentFilterExcluded(LinearFlowConstraint.class);
		
		Map<FacilityProductKey<IDestinationData>, SourcingData> sourcingMap = new HashMap<>();
		
		for (LinearFlowConstraint lfc : lfcs) {
			
			IDestinationData dd = lfc.getDestination();
			AProduct prds = lfc.getProducts();
			
			FacilityProductKey<IDestinationData> key = new FacilityProductKey<>(dd, prds, lfc.getTimePeriod());
			
			SourcingData sourcingData = sourcingMap.get(key);
			if (sourcingData == null) {
				
				sourcingData = new SourcingData(scenario);
				sourcingData.setCustomTypeInstance(new SourcingTypeMultipleClosest());
				sourcingData.addSource(lfc.getSource());
				sourcingData.setDestination(dd);
				sourcingData.setProduct(lfc.getProducts());
				sourcingData.setTimePeriod(lfc.getTimePeriod());

				persistableManager.addPersistable(scenario, sourcingData, localizedMessages);

				sourcingMap.put(key, sourcingData);
			} else {
				
				// The contains check keeps a source from being listed twice when several
				// constraints share a source and key.
				if (!sourcingData.getSources().contains(lfc.getSource())) {
					sourcingData.addSource(lfc.getSource());
				}
			}
		}
	}
	
	/**
	 * Makes one single-first SIM sourcing row for each GFA row that has a period. The key built
	 * below is not used to merge rows, so duplicate GFA rows give duplicate SIM rows.
	 */
	private void addSourcingPoliciesSIMFromGFA() {
		
		List<SourcingDataGFA> sdsGFA = scenario.getPersistablesInclParentFilterExcluded(SourcingDataGFA.class);
				
		for (SourcingDataGFA sdGFA : sdsGFA) {
			
			if (sdGFA.getTimePeriod() == null) {
				LOGGER.debug("Sourcing data GFA does not have a getTime period! Set a getTime period for {}", sdGFA);
				continue;
			}
			
			IDestinationData dd = sdGFA.getDestination();
			AProduct prds = sdGFA.getProduct();
			
			FacilityProductKey<IDestinationData> key = new FacilityProductKey<>(dd, prds, sdGFA.getTimePeriod());
			
			SourcingData sourcingData = new SourcingData(scenario);
			sourcingData.setCustomTypeInstance(new SourcingTypeSingleFirst());
			// Null flat sources are dropped, so a GFA row whose flat sources are all null gives a
			// sourcing row with no sources.
			sdGFA.getFlatSources().stream().filter(Objects::nonNull).forEach(sourcingData::addSource);
			sourcingData.setDestination(dd);
			sourcingData.setProduct(sdGFA.getProduct());
			sourcingData.setTimePeriod(sdGFA.getTimePeriod());

			persistableManager.addPersistable(scenario, sourcingData, localizedMessages);			
		}
	}
	
	/**
	 * Makes one unlimited, quantity-based inventory policy for each (source, product, period)
	 * found in the GFA rows, with the project's default time unit. Several destinations fed by the
	 * same source share one policy.
	 */
	private void addInventoryPoliciesSIMFromGFA() {
		
		List<SourcingDataGFA> sdsGFA = scenario.getPersistablesInclParentFilterExcluded(SourcingDataGFA.class);
		
		Map<FacilityProductKey<ISourceData>, InventoryPolicy> inventoryMap = new HashMap<>();
		
		for (SourcingDataGFA sdGFA : sdsGFA) {
						
			if (sdGFA.getTimePeriod() == null) {
				LOGGER.debug("Sourcing data GFA does not have a getTime period! Set a getTime period for {}", sdGFA);
				continue;
			}
			
			ISourceData sd = sdGFA.getSource();
			AProduct prds = sdGFA.getProduct();
			
			FacilityProductKey<ISourceData> key = new FacilityProductKey<>(sd, prds, sdGFA.getTimePeriod());
			
			InventoryPolicy inventory = inventoryMap.get(key);
			
			if (inventory == null) {
								
				inventory = new InventoryPolicy(scenario);
				inventory.setCustomTypeInstance(new InventoryPolicyUnlimited());
				inventory.setSite(sd);
				inventory.setProducts(prds);
				inventory.setBasis(InventoryPolicyBasis.Quantity);
				inventory.setTimePeriod(sdGFA.getTimePeriod());
				inventory.setTimeUnit(projectUnitManager.getDefaultUnit(MeasurementUnitType.Time, scenario.getProjectId()));

				persistableManager.addPersistable(scenario, inventory, localizedMessages);
				
				inventoryMap.put(key, inventory);
			}
		}
	}
	
	/**
	 * Adds SIM inventory policies for the NO linear site constraints. Constraints with the same site, products and
	 * time period are merged into one policy.
	 */
	private void addInventoryPoliciesSIMFromNO() {
		
		List<LinearSiteConstraint> lscs = scenario.getPersistablesInclParentFilterExcluded(LinearSiteConstraint.class);
		
		Map<FacilityProductKey<ISourceData>, InventoryPolicy> inventoryMap = new HashMap<>();
		
		for (LinearSiteConstraint lsc : lscs) {

			ISourceData sd = lsc.getSite();
			AProduct prds = lsc.getProducts();
			
			FacilityProductKey<ISourceData> key = new FacilityProductKey<>(sd, prds, lsc.getTimePeriod());
			
			InventoryPolicy inventory = inventoryMap.get(key);
			
			if (inventory == null) {
				
				inventory = new InventoryPolicy(scenario);
				
				// A default constraint gives an unlimited policy over the all-sites and
				// all-products groups, but it is still stored under the constraint's own site key.
				if (lsc.isDefault(scenario)) {
					inventory.setCustomTypeInstance(new InventoryPolicyUnlimited());
					inventory.setSite(scenario.getAllSitesGroup());
					inventory.setProducts(scenario.getAllProductsGroup());
				} else {
					// Safety stock becomes the policy minimum and max stock the maximum. A
					// constraint with safety 5 and max 20 gives min 5 and max 20.
					inventory.setCustomTypeInstance(new InventoryPolicyMinMax(lsc.getSafetyStock(), lsc.getMaxStock()));
					inventory.setSite(sd);
					inventory.setProducts(prds);
					inventory.setInitialStock(lsc.getInitialStock());
					
				}
				
				inventory.setBasis(InventoryPolicyBasis.Quantity);
				inventory.setTimePeriod(lsc.getTimePeriod());

				persistableManager.addPersistable(scenario, inventory, localizedMessages);
				
				inventoryMap.put(key, inventory);
			} else {
				IInventoryPolicyType ip = (IInventoryPolicyType) inventory.getCustomTypeInstance();
				
				if (ip instanceof InventoryPolicyMinMax) {
					InventoryPolicyMinMax ipMinMax = (InventoryPolicyMinMax) ip;
					
					// The minimum takes the smaller safety stock, unless the current minimum is
					// below 1e-6, in which case it is replaced outright. Min 5 merged with safety
					// 3 gives 3, and min 0 merged with safety 4 gives 4.
					if (ipMinMax.getMin() < 1e-6 || lsc.getSafetyStock() < ipMinMax.getMin()) {
						ipMinMax.setMin(lsc.getSafetyStock());
					}
					
					// The maximum and the initial stock each keep the larger value; max 20 merged
					// with max stock 30 gives 30.
					if (ipMinMax.getMax() < lsc.getMaxStock()) {
						ipMinMax.setMax(lsc.getMaxStock());
					}
					
					if (inventory.getInitialStock() < lsc.getInitialStock()) {
						inventory.setInitialStock(lsc.getInitialStock());
					}
				} else {
					
					// The existing policy is unlimited, which is only created from a default
					// constraint. The first non-default constraint with the same key turns it into
					// a min-max policy for that site and product.
					if (!lsc.isDefault(scenario)) {
						inventory.setCustomTypeInstance(new InventoryPolicyMinMax(lsc.getSafetyStock(), lsc.getMaxStock()));
						inventory.setSite(sd);
						inventory.setProducts(prds);
						inventory.setInitialStock(lsc.getInitialStock());
					}
				}
			}
		}
	}

	/**
	 * Replaces each TotalDemand with a HistoricDemand that has one entry per period, set at the
	 * start of the period's first day with the quantity's expected value. Two periods and an
	 * expected value of 100 give two entries of 100. Other demand types are left unchanged.
	 */
	private void replaceAnalyticDemandTypesSIMFromGFA() {
		for (DemandData demand : scenario.getPersistablesInclParentFilterExcluded(DemandData.class)) {
			
			if (demand.getCustomTypeInstance() instanceof TotalDemand) {
				
				TotalDemand totalDemandInstance = (TotalDemand) demand.getCustomTypeInstance();
				HistoricDemand historicDemandInstance = new HistoricDemand();
				
				for (TimePeriod period : demand.getTimePeriod().list()) {
					historicDemandInstance.addEntry(period.getStartDate().atStartOfDay(), totalDemandInstance.getQuantity().getExpectedValue());
				}
				
				demand.setCustomTypeInstance(historicDemandInstance);
			}
		}
	}
	
	/**
	 * NO to SIM and GFA to SIM share this conversion, so any change to the GFA method affects both
	 * paths.
	 */
	private void replaceAnalyticDemandTypesSIMFromNO() {
		
		//Total demands become historic demands with one entry per time period.
		replaceAnalyticDemandTypesSIMFromGFA();
	}
}
