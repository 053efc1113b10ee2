/*
 * Builds map connection labels for simulation-style results from a list of
 * SourceDestinationSourcing records. Both builders gather ConnectionKey entries into a map keyed
 * by PathKey (from location, to location, straightness), so connections drawn on the same line
 * share one set. They then pass that map to flushConnectionLabels, which adds one label per key
 * and can filter first. One builder derives its flags from scenario caches and routing for each
 * destination, product, period and source combination; the other takes the flags stored on each
 * record. Subclasses supply the scenario and may override the compute hooks.
 */
package com.garlania.service.business.presentation.gis.dataproviders;

import com.garlania.data.IModelObject;
import com.garlania.data.IPresentationDataSource;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.structure.ConnectionKey;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.util.ScenarioUtilities;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.domain.util.cacher.Cacher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base GISDataProvider implementation for the simulation results.
 */
public abstract class GISDataProviderSimResult<T extends IPresentationDataSource> extends GISDataProvider<T> {
	public GISDataProviderSimResult(final T src) {
		super(src);
	}

	/**
	 * Customers are checked for demand. Any other destination is cast to ISourceData and checked
	 * for inventory instead, so a destination that is not a customer must also be a source or the
	 * cast fails.
	 */
	protected boolean computeDemandAtDestination(final IDestinationData destWrapper, final Product product,
			final TimePeriod period) {
		boolean demandAtDest = false;
		if (destWrapper instanceof CustomerData) {
			demandAtDest = Cacher.demandExists(getScenario(), (CustomerData) destWrapper, product, period);
		} else {
			demandAtDest = Cacher.inventoryExists(getScenario(), (ISourceData) destWrapper, product, period);
		}

		return demandAtDest;
	}

	/**
	 * Hook for the inventory flag used by generatePathsIncludeFilterInfo; it reads the scenario
	 * cache for this source, product and period.
	 */
	protected boolean computeInventoryAtSource(final ISourceData sourceWrapper, final Product product,
			final TimePeriod period) {
		final boolean inventoryAtSource = Cacher.inventoryExists(getScenario(), sourceWrapper, product, period);

		return inventoryAtSource;
	}

	/**
	 * Hook for the shipping-policy flag, asked once for the vehicle type of each path found.
	 */
	protected boolean computeShippingPolicyExists(final ISourceData source, final IDestinationData dest,
			final VehicleType vehicleType, final TimePeriod period) {
		final boolean shippingPolicyExist = Cacher.shippingPolicyExists(getScenario(), source, dest, vehicleType,
				period);

		return shippingPolicyExist;
	}

	/**
	 * Hook reporting whether the cached policy for this source, destination and vehicle type is a
	 * push policy.
	 */
	protected boolean computePushPolicy(final ISourceData source, final IDestinationData dest,
			final VehicleType vehicleType, final TimePeriod period) {
		return Cacher.isPushPolicy(getScenario(), source, dest, vehicleType, period);
	}

	/**
	 * Cross-product builder: every distinct destination, product, period and source is combined,
	 * and each returned path adds a ConnectionKey. With 2 destinations, 3 products, 4 periods and
	 * 5 sources the inner body runs 120 times, each time asking ScenarioUtilities.getPaths for
	 * routes.
	 */
	protected void generatePathsIncludeFilterInfo(final List<SourceDestinationSourcing> additionalSimInfoList) {
		// Build sources, destinations, products, periods from additionalInfoList
		final List<ISourceData> sources = requireSourcesFromAdditionalInfo(additionalSimInfoList);
		final List<IDestinationData> destinations = requireDestinationsFromAdditionalInfo(additionalSimInfoList);
		final List<Product> products = requireProductsFromAdditionalInfo(additionalSimInfoList);
		final List<TimePeriod> periods = requirePeriodsFromAdditionalInfo(additionalSimInfoList);

		// All products, periods and vehicle types on the same from/to/straight line share one set;
		// the HashSet drops ConnectionKeys that ConnectionKey.equals treats as the same.
		final Map<PathKey, Set<ConnectionKey>> allLogicKeys = new HashMap<>();
		for (final IDestinationData destinationWrapper : destinations) {
			for (final Product product : products) {
				for (final TimePeriod period : periods) {
					// Demand depends only on destination, product and period, so it is computed
					// once, outside the source loop.
					final boolean demandAtDest = computeDemandAtDestination(destinationWrapper, product, period);

					List<ISourceData> bestSourceList = null;

					for (final ISourceData sourceWrapper : sources) {
						final boolean isBestSource = bestSourceList != null && bestSourceList.contains(sourceWrapper);
						final boolean inventoryAtSource = computeInventoryAtSource(sourceWrapper, product, period);

						final List<PathData> paths = ScenarioUtilities.getPaths(getScenario(), sourceWrapper,
								destinationWrapper, period, ALXOnlineRouteProvider.getDefaultInstance());
						// With no route, the connection is still recorded under a straight PathKey
						// with no vehicle type and hasPath false, so the pair still gets a label.
						if (paths.isEmpty()) {
							// No path, let's have information to prepare a path!
							// vehicle type not needed, because we don't have the path!!!
							final PathKey pathKey = new PathKey(sourceWrapper.getLocation(),
									destinationWrapper.getLocation(), true);
							allLogicKeys.computeIfAbsent(pathKey, o -> new HashSet<>()).add(
									new ConnectionKey(sourceWrapper, destinationWrapper, product, null, period, false,
											inventoryAtSource, demandAtDest, isBestSource, false, false));
						} else {
							for (final PathData path : paths) {
								// Each path's straightness picks the key, so a straight and a
								// routed path between the same locations fall into separate sets
								// and produce separate labels.
								final PathKey pathKey = new PathKey(sourceWrapper.getLocation(),
										destinationWrapper.getLocation(), path.isStraight());
								// Policy flags depend on the vehicle type, so they are evaluated
								// per path rather than once per source.
								final boolean shippingPolicyExists = computeShippingPolicyExists(sourceWrapper,
										destinationWrapper, path.getVehicleType(), period);
								final boolean push = computePushPolicy(sourceWrapper, destinationWrapper,
										path.getVehicleType(), period);
								allLogicKeys.computeIfAbsent(pathKey, o -> new HashSet<>())
										.add(new ConnectionKey(sourceWrapper, destinationWrapper, product,
												path.getVehicleType(), period, true, inventoryAtSource, demandAtDest,
												isBestSource, shippingPolicyExists, push));
							}
						}
					}
				}
			}
		}
		flushConnectionLabels(allLogicKeys);
	}

	// For all connections
	protected void generatePathsIncludeFilterInfoFromSds(final List<SourceDestinationSourcing> additionalSimInfoList) {
		// Straightness for each source/destination pair, built from the whole list and read only
		// for records that carry no PathData.
		final Map<String, Boolean> straightLookup = DataProviderUtil.buildPathsMapFromSdsList(additionalSimInfoList);
		final Map<PathKey, Set<ConnectionKey>> allLogicKeys = new HashMap<>();

		// Each record yields at most one ConnectionKey. Its flags come from the record itself,
		// except inventory, and no scenario lookup is made here.
		for (final SourceDestinationSourcing sds : additionalSimInfoList) {
			final IDestinationData dest = sds.getDestinationWrapper();
			final ISourceData source = sds.getSourceWrapper();
			final TimePeriod period = sds.getPeriodWrapper();
			final VehicleType vType = sds.getVehicleTypeWrapper();
			final PathData pathData = sds.getPathDataWrapper();

			final Product product = sds.getProductWrapper();
			final boolean isBestSource = sds.isBestSource();
			final boolean isShippingPolicyExists = sds.isShippingPolicyExists();
			final boolean isPush = sds.isPush();
			final boolean isDemandAtDest = sds.isDemandAtDest();

			// Records missing a source, destination or product are skipped. A null period or
			// vehicle type is passed into the key unchanged.
			if (source == null || dest == null || product == null) {
				continue;
			}

			final boolean inventoryAtSource = checkInventoryAtSource(source, product, period);
			boolean isStraight = true;
			if (pathData != null) {
				isStraight = pathData.isStraight();
			} else {
				isStraight = DataProviderUtil.isStraight(straightLookup, source, dest);
			}

			final PathKey pathKey = new PathKey(source.getLocation(), dest.getLocation(), isStraight);
			// hasPath reflects only whether the record carried PathData, even when straightness
			// came from the lookup.
			final boolean hasPath = pathData != null;

			allLogicKeys.computeIfAbsent(pathKey, o -> new HashSet<>()).add(new ConnectionKey(source, dest, product,
					vType, period, hasPath, inventoryAtSource, isDemandAtDest, isBestSource, isShippingPolicyExists,
					isPush));
		}
		flushConnectionLabels(allLogicKeys);
	}

	/**
	 * Suppliers always count as having inventory. Any other source counts when source, product and
	 * period are all non-null. From the sds loop, source and product are already non-null, so
	 * there the result depends on the period alone.
	 */
	private boolean checkInventoryAtSource(final ISourceData sourceData, final Product product,
			final TimePeriod period) {
		if (sourceData instanceof SupplierData) {
			return true; // All the time!
		} else {
			if (sourceData != null && product != null && period != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * includeFilterInfo and filter are inherited state. Without filtering, every key gets a label
	 * carrying its full set. With filtering, a key whose set filters down to empty gets no label,
	 * so that line is left off the map. Labels are added in HashMap order, which is unspecified.
	 */
	protected void flushConnectionLabels(final Map<PathKey, Set<ConnectionKey>> allLogicKeys) {
		for (final Map.Entry<PathKey, Set<ConnectionKey>> e : allLogicKeys.entrySet()) {
			final PathKey key = e.getKey();
			if (!includeFilterInfo) {
				addConnectionLabel(key.getFrom(), key.getTo(), key.isStraight(), e.getValue());
			} else {
				final Set<ConnectionKey> connectionKeys = DataProviderUtil.filterConnectionKeys(e.getValue(), filter);
				if (!connectionKeys.isEmpty()) {
					addConnectionLabel(key.getFrom(), key.getTo(), key.isStraight(), connectionKeys);
				}
			}
		}
	}

	/**
	 * Keeps the first item seen for each id and drops later ones, preserving encounter order: for
	 * ids 5, 3, 5 the result holds the first 5, then 3. The result is a new ArrayList.
	 */
	private <V extends IModelObject> List<V> deduplicateById(final List<V> items) {
		final Map<Long, V> map = new LinkedHashMap<>();
		items.forEach(item -> map.putIfAbsent(item.getId(), item));
		return new ArrayList<>(map.values());
	}

	/**
	 * Each require method skips null records and null fields, then deduplicates by id. An empty
	 * input gives an empty list, and then generatePathsIncludeFilterInfo adds no connections.
	 */
	protected List<ISourceData> requireSourcesFromAdditionalInfo(final List<SourceDestinationSourcing> used) {
		return deduplicateById(used.stream()
				.filter(o -> o != null && o.getSourceWrapper() != null)
				.map(SourceDestinationSourcing::getSourceWrapper)
				.toList());
	}

	protected List<IDestinationData> requireDestinationsFromAdditionalInfo(final List<SourceDestinationSourcing> used) {
		return deduplicateById(used.stream()
				.filter(o -> o != null && o.getDestinationWrapper() != null)
				.map(SourceDestinationSourcing::getDestinationWrapper)
				.toList());
	}

	protected List<TimePeriod> requirePeriodsFromAdditionalInfo(final List<SourceDestinationSourcing> used) {
		return deduplicateById(used.stream()
				.filter(o -> o != null && o.getPeriodWrapper() != null)
				.map(SourceDestinationSourcing::getPeriodWrapper)
				.toList());
	}

	protected List<Product> requireProductsFromAdditionalInfo(final List<SourceDestinationSourcing> used) {
		return deduplicateById(used.stream()
				.filter(o -> o != null && o.getProductWrapper() != null)
				.map(SourceDestinationSourcing::getProductWrapper)
				.toList());
	}

	protected List<VehicleType> requireVehicleTypesFromAdditionalInfo(final List<SourceDestinationSourcing> used) {
		return deduplicateById(used.stream()
				.filter(o -> o != null && o.getVehicleTypeWrapper() != null)
				.map(SourceDestinationSourcing::getVehicleTypeWrapper)
				.toList());
	}

	protected List<PathData> requirePathDatasFromAdditionalInfo(final List<SourceDestinationSourcing> used) {
		return deduplicateById(used.stream()
				.filter(o -> o != null && o.getPathDataWrapper() != null)
				.map(SourceDestinationSourcing::getPathDataWrapper)
				.toList());
	}
}
