/*
 * Links each Sourcing object to the non-excluded sourcing records whose destinations include the
 * facility that owns it. Each update rebuilds that object's per-product sourcing policies for the
 * current period. For each matching product it creates a fresh custom sourcing type from the
 * eligible sources. It then enables every path from each available source to the destination, plus
 * return paths when the source site has a vehicle restriction (the ownFleet set filled in init).
 */
package com.garlania.service.business.experiment.simulation;

import alx_lib_new.Sourcing;

import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.experiment.simulation.ALX;
import com.garlania.data.simulation.fleet.VehicleRestriction;
import com.garlania.data.simulation.model.ICustomer;
import com.garlania.data.simulation.model.IDestinationSim;
import com.garlania.data.simulation.model.IFacility;
import com.garlania.data.simulation.model.ISourcePath;
import com.garlania.data.simulation.model.ISourceSim;
import com.garlania.data.simulation.sourcing.ISourcingType;
import com.garlania.data.simulation.sourcing.SourcingData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourcingManager extends AbstractManager<Sourcing> {

	private static final Logger LOGGER = LoggerFactory.getLogger(SourcingManager.class);
	
	private final Map<Sourcing,List<SourcingData>> dataByObjects=new LinkedHashMap<>();
	private final Set<ISourceData> ownFleet=new LinkedHashSet<>();
	
	public SourcingManager(ALXManager manager) {
		super(manager);
	}

	@Override
	public void register(Sourcing s) {
		super.register(s);
		
		// The owning facility comes from the owners map kept by the base manager. Its data is the
		// key used to match sourcing destinations.
		IFacility destination = owners.get(s);
		FacilityData facilityData=destination.getData();

		List<SourcingData> allSourcingData = new ArrayList<>();
		dataByObjects.put(s,allSourcingData);
		for(SourcingData sourcingData:manager.getScenario().getPersistables(true, SourcingData.class).filterExcluded()) {
			if(PersistableUtilities.getFlatDestinationsList(sourcingData.getDestination()).contains(facilityData)) {
				allSourcingData.add(sourcingData);
			}
		}

	}
	
	@Override
	public void init() {
		for(VehicleRestriction vr:manager.getScenario().getPersistables(true, VehicleRestriction.class).filterExcluded()) {
			// Any site named by a non-excluded vehicle restriction counts as having its own fleet.
			// The set keeps each site only once.
			ownFleet.add(vr.getSite());
		}

	}
	
	@Override
	protected void update(Sourcing s) {
		IDestinationSim destination = (IDestinationSim)s.getOwner();
		FacilityData facilityData = destination.getData();	
		List<Product> products;
		// Customers are sourced for the products they demand; other destinations for the products
		// available there.
		if(destination instanceof ICustomer) {
			products = ALX.getDemandedProducts((ICustomer)destination);
		} else {
			products = ALX.getAvailableProducts(destination);
		}
		// Policies from the previous update are dropped first, so a record whose period has ended
		// stops applying.
		s.sourcingPolicies.clear();

		for(SourcingData sourcingData:dataByObjects.get(s)) {
			// Records whose period does not contain the current period are skipped entirely.
			if(sourcingData.getTimePeriod().contains(manager.currentPeriod())) {
				// The try covers the whole record. An exception on one product logs a warning and
				// skips that record's remaining products. Policies already stored and other
				// records are kept.
				try {
				for(Product product:sourcingData.getProduct().list()) {
					if(!products.contains(product))
							continue;		
						List<ISourceSim> list = new ArrayList<>();
						for(ISourceData data:sourcingData.getFlatSources()) {
						    // A source is eligible only if it has a simulation agent in the
						    // sources map and is not the destination itself (compared by
						    // reference).
						    if(manager.getSourcesMap().containsKey(data) && data!=destination.getData())
						        list.add(manager.getSourcesMap().get(data));
						}
						// A new instance per product, so each product's policy is separate. A
						// later record for the same product replaces the earlier policy in the
						// map.
						ISourcingType newType = (ISourcingType)sourcingData.getCustomTypeNewInstance();
						newType.init(list, destination, product);
						s.sourcingPolicies.put(product, newType);
						for(ISourceSim<?> source: newType.getAvailableSources()) {
							List<ISourcePath> pathsFromSource = source.getLocation().getPaths(destination.getLocation(), false);
							for(ISourcePath p: pathsFromSource) {
							manager.getPathManager().enablePath(p);
							// For sources with their own fleet, paths back from the destination
							// are enabled too.
							if(ownFleet.contains(source.getData())) {
								List<ISourcePath> pathsToSource = destination.getLocation().getPaths(source.getLocation(), false);
								pathsToSource.forEach(pts -> manager.getPathManager().enablePath(pts));
								}
							}

						}
					
				}

				}
				catch(Exception e) {
					LOGGER.warn("Error found in the data: "+ sourcingData,e);
				}
			}
		}

	}

    /**
     * Returns the live set itself, not a copy.
     */
    public Set<ISourceData> getOwnFleet() {
        return ownFleet;
    }
}
