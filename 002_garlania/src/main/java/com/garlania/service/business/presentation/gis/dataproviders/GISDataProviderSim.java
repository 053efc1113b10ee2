/*
 * Builds connection labels for a simulation scenario from its sourcing records. It expands each
 * record into destination, product and period combinations and asks for the best sources. With
 * filter info, every source path is recorded with flags for inventory, demand, best source,
 * shipping policy and push, and then filtered. Without filter info, only paths from best sources
 * that meet all conditions become unlabelled path keys. The static helpers build the per-record id
 * lookups that are passed to the best-source query.
 */
package com.garlania.service.business.presentation.gis.dataproviders;

import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.structure.ConnectionKey;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.data.util.ScenarioUtilities;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.domain.util.cacher.Cacher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Facility labels and modification handling come from the scenario provider. This class adds
 * best-source aware path generation.
 */
public class GISDataProviderSim extends GISDataProviderScenario{

	public GISDataProviderSim(Scenario s) {
		super(s);
	}

	@Override
	public boolean withBestSource() {
		return true;
	}

	/**
	 * Every non-excluded source is kept, not just the best ones. Best-source status becomes a flag
	 * on the key, so the filter decides what is shown.
	 */
	@Override
	protected void generatePathsIncludeFilterInfo() {
		List<SourcingData> sourcingDatas = getScenario().getPersistables(true, SourcingData.class);
		Map<PathKey, Set<ConnectionKey>> allLogicKeys = new HashMap<PathKey, Set<ConnectionKey>>();
		
		// These lookups are built once from every sourcing record, excluded ones included, and are
		// shared by all best-source queries below.
		Map<Long,Map<Long,Boolean>> productForSourcingMap = getProductMap(sourcingDatas);
		Map<Long,Map<Long,Boolean>> destinationsForSourcingMap = getDestinationsMap(sourcingDatas);
		Map<Long,Map<Long,Boolean>> periodForSourcingMap = getPeriodsMap(sourcingDatas);
		
		// get each destination fulfillment path taking into account best source
		for (SourcingData sourcingData : sourcingDatas) {
			// Sourcing data that is excluded, or has no product, destination, sources or time period,
			// adds no connections.
			if(!sourcingData.isExcluded() && sourcingData.getProduct() != null && sourcingData.getDestination() != null && sourcingData.getSources() != null && sourcingData.getTimePeriod() != null) {
				// Sources and destinations that are excluded or have no location are dropped. A
				// record left with none adds nothing.
				List<ISourceData> sources = sourcingData.getFlatSources().stream().filter(s->!s.isExcluded()  && s.getLocation() != null).collect(Collectors.toList());
				List<IDestinationData> destinations = sourcingData.getFlatDestination().stream().filter(s->!s.isExcluded()  && s.getLocation() != null).collect(Collectors.toList());
				List<Product> products = sourcingData.getProduct().list();
				List<TimePeriod> periods = sourcingData.getTimePeriod().list();
	
	
				// go over all possible endpoints
				for (IDestinationData destination : destinations) {
					for (Product product : products) {
						for (TimePeriod period : periods) {
							// Customers are checked for demand. Any other destination is cast to
							// ISourceData and checked for inventory, so non-customer destinations
							// must implement ISourceData.
							boolean demandAtDest = destination instanceof CustomerData ? Cacher.demandExists(getScenario(), (CustomerData)destination, product, period) : Cacher.inventoryExists(getScenario(), (ISourceData)destination, product, period);
							// Get sources based on best source logic 
							List<ISourceData> bestSource = ScenarioUtilities.getBestSource(getScenario(), destination, product, ALXOnlineRouteProvider.getDefaultInstance(), sources, period, productForSourcingMap, destinationsForSourcingMap, periodForSourcingMap, sourcingDatas);
						

							for (ISourceData source : sources) {
								// A null best-source list marks every source as not best.
								boolean isBestSource = bestSource!= null && bestSource.contains(source);
								boolean inventoryAtSource = Cacher.inventoryExists(getScenario(), source, product, period);
								List<PathData> paths = ScenarioUtilities.getPaths(getScenario(), source, destination, period,
										ALXOnlineRouteProvider.getDefaultInstance());
								
								
								// With no stored path, a straight key is added with a null
								// vehicle. Routed, shipping policy and push are all false.
								if (paths.isEmpty()) { // straight line to pre-routed destination where fulfillable
									PathKey pathKey = new PathKey(source.getLocation(),destination.getLocation(), true);
									Set<ConnectionKey> connectionKeys = allLogicKeys.computeIfAbsent(pathKey , o -> new HashSet<>());
									connectionKeys.add(new ConnectionKey(source, destination, product, null, period, false, inventoryAtSource,demandAtDest,isBestSource,false,false));
								}
								for (PathData path : paths) { // routed path
									// Each path is keyed by its own straight flag. One location
									// pair can therefore get both a straight and a routed entry.
									PathKey pathKey = new PathKey(source.getLocation(),destination.getLocation(), path.isStraight());
									Set<ConnectionKey> connectionKeys = allLogicKeys.computeIfAbsent(pathKey , o -> new HashSet<>());
									// find out if a shipping policy exists or push quantity > 0
									boolean shippingPolicyExists = Cacher.shippingPolicyExists(getScenario(), source, destination, path.getVehicleType(), period);
									boolean push = Cacher.isPushPolicy(getScenario(), source, destination, path.getVehicleType(), period);

									connectionKeys.add(new ConnectionKey(source, destination, product, path.getVehicleType(), period, true,  inventoryAtSource,demandAtDest,isBestSource,shippingPolicyExists,push));
								}
							}
						}
					}
				}
			}
		}
		
		for (Map.Entry<PathKey, Set<ConnectionKey>> e : allLogicKeys.entrySet()) {
			if(!includeFilterInfo) {
				addConnectionLabel(e.getKey().getFrom(), e.getKey().getTo(), e.getKey().isStraight(), e.getValue());
			} else {
				 // A path whose keys all fail the filter gets no connection label.
				 Set<ConnectionKey> connectionKeys = DataProviderUtil.filterConnectionKeys(e.getValue(), filter);
				if(!connectionKeys.isEmpty()) {
					addConnectionLabel(e.getKey().getFrom(), e.getKey().getTo(), e.getKey().isStraight(), connectionKeys);
				}
			}
		}
		
		
	}

	/**
	 * Only path keys are produced. A source must be best, hold inventory, and have a shipping
	 * policy. The destination must also have demand or a push policy.
	 */
	@Override
	protected void generatePathsNotIncludeFilterInfo() {
		Set<PathKey> pathKeys = new HashSet<PathKey>();
		// The predicate keeps records with a product, destination and sources. The same reduced
		// list feeds the lookups, unlike in the filter-info method.
		List<SourcingData> sourcingDatas = ScenarioUtilities.filterExludedAndByFilter(getScenario().getPersistables(true, SourcingData.class),p->p.getProduct() != null&& p.getDestination() != null && p.getSources() != null);
		Map<Long,Map<Long,Boolean>> productForSourcingMap = getProductMap(sourcingDatas);
		Map<Long,Map<Long,Boolean>> destinationsForSourcingMap = getDestinationsMap(sourcingDatas);
		Map<Long,Map<Long,Boolean>> periodForSourcingMap = getPeriodsMap(sourcingDatas);
		for (SourcingData sourcingData : sourcingDatas) {// get each destination fulfilment path taking into account best source
			// A time period is not required by the predicate above, so records without one are
			// skipped here.
			if(sourcingData.getTimePeriod() == null) {
				continue;
			}
			List<ISourceData> sources = ScenarioUtilities.filterExludedAndByFilter(sourcingData.getFlatSources(), s->s.getLocation() != null);
			List<IDestinationData> destinations = ScenarioUtilities.filterExludedAndByFilter(sourcingData.getFlatDestination(), s->s.getLocation() != null);
			List<Product> products = ScenarioUtilities.filterExluded(sourcingData.getProduct().list());
			List<TimePeriod> periods = ScenarioUtilities.filterExluded(sourcingData.getTimePeriod().list());

			// go over all possible endpoints
			for (IDestinationData destination : destinations) {
				for (TimePeriod period : periods) {
					for (Product product : products) {
						// Get sources based on best source logic 						
						List<ISourceData> bestSources = ScenarioUtilities.getBestSource(getScenario(), destination, product, ALXOnlineRouteProvider.getDefaultInstance(), sources,period, productForSourcingMap, destinationsForSourcingMap, periodForSourcingMap, sourcingDatas);
						// A null best-source result skips this product and period, while an empty
						// list adds nothing anyway.
						if(bestSources == null) {
							continue;
						}
						for (ISourceData source : bestSources) {
							// A best source with no inventory for this product and period is
							// skipped.
							if(!Cacher.inventoryExists(getScenario(), source, product, period)) {
								continue;
							}
							List<PathData> paths = ScenarioUtilities.getPaths(getScenario(), source, destination, period,ALXOnlineRouteProvider.getDefaultInstance());
							for (PathData path : paths) { // routed path
								if(!Cacher.shippingPolicyExists(getScenario(), source, destination, path.getVehicleType(), period)) {
									continue;
								}
								// find out if a shipping policy exists or push quantity > 0
								boolean push = Cacher.isPushPolicy(getScenario(), source, destination, path.getVehicleType(), period);
								// Demand is checked across all of the record's products and
								// periods, not just the current pair. If a record has products A
								// and B and only A has demand, paths found while on B still pass.
								if(!DataProviderUtil.demandExists(getScenario(), destination, products, periods) && !push ) {
									continue;
								}

								// The set removes duplicates, so a path reached through several
								// records or products is labelled once.
								pathKeys.add(new PathKey(source.getLocation(),destination.getLocation(), path.isStraight()));
							}
						}
					}
				}
			}
		}
		pathKeys.forEach(e-> addConnectionLabel(e.getFrom(), e.getTo(), e.isStraight()));
	}
	/**
	 * Maps each sourcing record id to the ids of its products, each mapped to true. If record 7
	 * has products 3 and 5, the result is {7={3=true, 5=true}}. Records with no product or an
	 * empty product list get no entry, and a repeated record id keeps the last record's map.
	 */
	public static Map<Long,Map<Long,Boolean>> getProductMap(List<SourcingData> sdList){
		Map<Long,Map<Long,Boolean>> productForSourcingMap = new HashMap<>();

		sdList.forEach(sd->{
			if(sd.getProduct() != null) {
				List<Product> productList = sd.getProduct().list();
				if(!productList.isEmpty()) {
					Map<Long,Boolean> productMap = new HashMap<>();
					productList.forEach(p->productMap.put(p.getId(), true));
					productForSourcingMap.put(sd.getId(), productMap);
				}
			}
		});
		return productForSourcingMap;
	}
	
	/**
	 * Same shape as the product map, keyed by the ids of the record's flattened destinations. A
	 * null or empty destination list gives no entry.
	 */
	public static Map<Long,Map<Long,Boolean>> getDestinationsMap(List<SourcingData> sdList){
		Map<Long,Map<Long,Boolean>> destinationForSourcingMap = new HashMap<>();
		sdList.forEach(sd->{
			if(sd.getFlatDestination() != null) {
				List<IDestinationData> destinationDataList = sd.getFlatDestination();
				if(!destinationDataList.isEmpty()) {
					Map<Long,Boolean> destinationMap = new HashMap<>();
					destinationDataList.forEach(p->destinationMap.put(p.getId(), true));
					destinationForSourcingMap.put(sd.getId(), destinationMap);
				}
			}
		});
		return destinationForSourcingMap;
	}

	/**
	 * Same shape again for time period ids. Records without a time period or with an empty period
	 * list are left out.
	 */
	public static Map<Long,Map<Long,Boolean>> getPeriodsMap(List<SourcingData> sdList){
		Map<Long,Map<Long,Boolean>> periodForSourcingMap = new HashMap<>();
		sdList.forEach(sd->{
			if(sd.getTimePeriod() != null) {
				List<TimePeriod> periodDataList = sd.getTimePeriod().list();
				if(!periodDataList.isEmpty()) {
					Map<Long,Boolean> periodMap = new HashMap<>();
					periodDataList.forEach(p->periodMap.put(p.getId(), true));
					periodForSourcingMap.put(sd.getId(), periodMap);
				}
			}
		});
		return periodForSourcingMap;
	}
	
}
