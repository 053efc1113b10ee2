/*
 * Gives each registered distribution-center agent its opening state and looks up the scenario
 * records that concern its site data: open/close changes, inventory and production policies, path
 * selection modes and vehicle restrictions. register files these records once per agent in maps
 * keyed by the agent or its SiteData. The query methods then only read those maps, and periodStart
 * takes the matching state changes out. An agent must be registered before it is queried.
 * Otherwise map lookups return null, and the methods that loop over the result throw a
 * NullPointerException.
 */
package com.garlania.service.business.experiment.simulation;

import com.garlania.data.IPersistable;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.simulation.fleet.VehicleRestriction;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.simulation.model.IDestinationSim;
import com.garlania.data.simulation.model.IFactory;
import com.garlania.data.simulation.model.ISourceSim;
import com.garlania.data.simulation.model.SiteState;
import com.garlania.data.simulation.path.PathSelectionMode;
import com.garlania.data.simulation.production.ProductionPolicy;
import com.garlania.data.simulation.shipping.IVehicleSelectionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteManager extends AbstractManager<IDC> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SiteManager.class);
	
	/**
	 * State changes not yet applied, per agent, in scenario order. periodStart removes each entry
	 * once its period has come, so no change is applied twice.
	 */
	private final Map<IDC,List<SiteChangeState>> statesByObjects=new LinkedHashMap<>();

	private final Map<SiteData,List<InventoryPolicy>> inventoryByData=new LinkedHashMap<>();
	private final Map<SiteData,List<ProductionPolicy>> productionByData=new LinkedHashMap<>();
	private final Map<SiteData,List<PathSelectionMode>> psmByData=new LinkedHashMap<>();
	/**
	 * Lets callers go from site data back to the agent that simulates it. If two agents are
	 * registered with the same data, the later one replaces the earlier.
	 */
	private final Map<SiteData,IDC> agentsByData=new LinkedHashMap<>();
	private final Map<SiteData, List<VehicleRestriction>> fleetByData = new LinkedHashMap<>();
	
	public SiteManager(ALXManager manager) {
		super(manager);
	}


	@Override
	protected void init() {
		for(IDC dc:objects) {
			// The opening state is set from the data before init runs, so the agent's own init
			// already sees it.
			dc.setState(dc.getData().isInitiallyOpened()?SiteState.Open:SiteState.Closed);
			dc.init(dc.getData(),getScenario(),manager.getSourcesMap(),manager.getDestinationMap());
		}
		
	}

	@Override
	public void register(IDC object) {
		super.register(object);
		agentsByData.put(object.getData(), object);
		
		//changes in agents
		{
			List<SiteChangeState> allStates=new ArrayList<>();
			statesByObjects.put(object, allStates);
			// Only the state-change and path-selection queries are passed through filterExcluded;
			// the inventory, production and fleet queries take the full list.
			for(SiteChangeState changeState:manager.getScenario().getPersistables(true, SiteChangeState.class).filterExcluded()) {
				if(changeState.isAppliable(object.getData()))
					allStates.add(changeState);
			}	
		}
		
		//inventories
		{
			List<InventoryPolicy> allInventories = new ArrayList<>();
			inventoryByData.put(object.getData(),allInventories);
			for(InventoryPolicy policy:getScenario().getPersistables(true, InventoryPolicy.class)) {
				// A policy applies when its flattened site set contains this site's data.
				if(policy.getFlatSites().contains(object.getData()))
					allInventories.add(policy);
			}
		}

		//production
		{
			List<ProductionPolicy> allProduction = new ArrayList<>();
			productionByData.put(object.getData(), allProduction);
			for(ProductionPolicy policy:getScenario().getPersistables(true, ProductionPolicy.class)) {
				if(policy.getFlatSites().contains(object.getData()))
					allProduction.add(policy);
			}
		}

		//PSM
		{
			List<PathSelectionMode> allPSM = new ArrayList<>();
			psmByData.put(object.getData(), allPSM);
			for(PathSelectionMode m:getScenario().getPersistables(true, PathSelectionMode.class).filterExcluded()) {
				// Path selection modes are filed under their source side, which is why
				// getVehicleSelectionMode looks them up by the shipper.
				if(m.getFlatSources().contains(object.getData())) {
					allPSM.add(m);
				}
			}
		}

		//Fleet
		{
			List<VehicleRestriction> fleets = new ArrayList<>();
			fleetByData.put(object.getData(), fleets);
			for(VehicleRestriction vr:getScenario().getPersistables(true, VehicleRestriction.class)) {
				// Matched by reference identity against the site data object, not by equals.
				if(vr.getSite() == object.getData()) {
					fleets.add(vr);
				}
			}
		}

	}


	@Override
	protected void update(IDC object) {
	}
	
	//Period start agents
	public void periodStart(TimePeriod period) {
		for(IDC dc:objects) {
			// Keeps the pending changes whose period contains the period that is starting.
			List<SiteChangeState> newStates=statesByObjects.get(dc).stream().filter(changeState->changeState.getPeriod().contains(period)).collect(Collectors.toList());
			
			if(newStates.size()==0)
				continue;
			
			if(newStates.size()>1)
				LOGGER.debug("More than one state change found for site {} for period {}",dc.getData().getName(),period.getName());
			
			// When several changes match, only the first in scenario order sets the state.
			dc.setState(newStates.get(0).isOpen()?SiteState.Open:SiteState.Closed);
			
			// Every matched change is removed, including those the first one overrode, so none of
			// them comes back in a later period.
			statesByObjects.get(dc).removeAll(newStates);
		}
	}
	
	public List<Product> getAvailableProducts(IDC facility) {	
		Set<Product> availableProducts = new LinkedHashSet<>();
		for(InventoryPolicy policy:inventoryByData.get(facility.getData())) {
			// Each policy's products are sorted by name, with null names last, and then merged in
			// policy order, keeping first occurrences. For example, policy A with [Bolt, Nut] and
			// policy B with [Axle, Nut] give [Bolt, Nut, Axle].
			availableProducts.addAll((Collection)policy.getProducts().list().stream().sorted(Comparator.comparing(IPersistable::getName,Comparator.nullsLast(Comparator.naturalOrder()))).collect(Collectors.toList()));
		}
		return new ArrayList<>(availableProducts);
	}
	
	public List<Product> getManufacturedProducts(IFactory facility){
		Set<Product> mfgProducts = new LinkedHashSet<>();
		// One product per production policy. The set drops repeats and keeps the order of first
		// appearance.
		for(ProductionPolicy policy:productionByData.get(facility.getData())) {
			mfgProducts.add(policy.getProduct());
		}
		return new ArrayList<>(mfgProducts);
	}
	
	public IDC getSite(SiteData data) {
		return agentsByData.get(data);
	}

	/**
	 * Returns the amount, cast to int, of the first restriction for this vehicle type whose amount
	 * is above zero. It returns Integer.MAX_VALUE when no restriction matches.
	 */
	public int fleetSize(ISourceSim<?> dc, VehicleType vehicleType) {
		List<VehicleRestriction> fleets = fleetByData.get(dc.getData());
		for(VehicleRestriction vr:fleets) {
			if(vr.getVehicleType() == vehicleType && vr.getAmount()>0)
                return (int) vr.getAmount();
		}	
		return Integer.MAX_VALUE;
	}

	/**
	 * Returns the custom type instance of the first mode for this shipper whose flattened
	 * destination set contains the destination's data. It returns null when the shipper is null,
	 * has no entry, or no mode matches.
	 */
	public IVehicleSelectionType getVehicleSelectionMode(ISourceSim<?> shipper, IDestinationSim<?> destination) {
		if(shipper==null)
			return null;
		if(psmByData.containsKey(shipper.getData())) {
			for(PathSelectionMode m:psmByData.get(shipper.getData())) {
				if(PersistableUtilities.getFlatFacilitiesSet(m.getTo()).contains(destination.getData())) {
					return (IVehicleSelectionType)m.getCustomTypeInstance();
				}
			}
		}
		return null;
	}

	/**
	 * True when any restriction exists for this vehicle type, whatever its amount. So a
	 * restriction with amount zero makes this true while fleetSize still returns
	 * Integer.MAX_VALUE.
	 */
	public boolean isPrivateFleet(IFacilityData data, VehicleType vehicleType) {
		List<VehicleRestriction> list = fleetByData.get(data);
		if(list==null)
			return false;
		for(VehicleRestriction fleet:list) {
			if(fleet.getVehicleType()==vehicleType)
				return true;
		}
		
		return false;
	}

}
