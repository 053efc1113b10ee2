/*
 * Memoizes scenario-wide look-ups: each public method passes a computing lambda and a key of
 * method name plus arguments to cached, which finds the scenario's answer map and computes only on
 * a miss. The outer map holds scenarios weakly, so a scenario no longer referenced elsewhere loses
 * its answers; a null scenario uses one separate shared map. The existence checks filter the
 * result of list, which is cached as well, so the first query loads a class's non-excluded objects
 * once and later queries reuse that copy. Answers stay until clear is called, so code that changes
 * scenario data must clear first or it reads stale results.
 */
package com.garlania.service.domain.util.cacher;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.location.ALocation;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.shipping.IShippingPolicyType;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.data.simulation.shipping.policy.ShippingPolicyProhibited;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.data.util.ScenarioUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Caches, per scenario, the answers of scenario-wide look-ups that the map, structure and
 * conversion code repeat for every source, destination, product and period. The answers hold
 * until {@link #clear(Scenario)} is called for the scenario, which callers do before a pass over
 * data that may have changed.
 */
public final class Cacher {

	/** Cached answers of each scenario, by method name and arguments. */
	private static final Map<Scenario, Map<List<Object>, Object>> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Holds answers for a null scenario, such as getALocationList on a location without one.
	 * Unlike the weak per-scenario entries, it is only emptied by clear(null).
	 */
	private static final Map<List<Object>, Object> NO_SCENARIO_CACHE = new ConcurrentHashMap<>();

	private Cacher() {
	}

	/**
	 * Drops every cached answer of the scenario.
	 */
	public static void clear(Scenario scenario) {
		// clear(null) empties the shared map instead of doing nothing, because that is where
		// null-scenario answers live.
		if (scenario == null) {
			NO_SCENARIO_CACHE.clear();
		} else {
			CACHE.remove(scenario);
		}
	}

	/**
	 * @return the paths from the source to the destination valid in the period
	 * @see ScenarioUtilities#getPaths(Scenario, ISourceData, IDestinationData, VehicleType, TimePeriod, IRouteProvider)
	 */
	public static List<PathData> getPaths(Scenario scenario, ISourceData source, IDestinationData destination,
			VehicleType vehicleType, TimePeriod period, IRouteProvider routeProvider) {
		// The scenario is left out of the key because answers are already split per scenario.
		// Every other argument is part of the key, so the same call with another period is
		// computed and stored separately.
		return cached(scenario, () -> ScenarioUtilities.getPaths(scenario, source, destination, vehicleType, period,
				routeProvider), "getPaths", source, destination, vehicleType, period, routeProvider);
	}

	/**
	 * The best sources of the destination for the product in the period by the given sourcing
	 * data; by all sourcing data of the scenario when it is null.
	 */
	public static List<ISourceData> getBestSource(Scenario scenario, IDestinationData destination, Product product,
			IRouteProvider routeProvider, TimePeriod period, SourcingData sourcingData, List<ISourceData> sources) {
		// The sources list is an element of the key, so an equal list held in another object hits
		// the same entry. A caller must not change that list after the call, or its entry can no
		// longer be found by content.
		return cached(scenario, () -> sourcingData == null
				? ScenarioUtilities.getBestSource(scenario, destination, product, routeProvider, sources, period)
				: ScenarioUtilities.getBestSource(scenario, destination, product, routeProvider, sources, period,
						null, null, null, List.of(sourcingData)),
				"getBestSource", destination, product, routeProvider, period, sourcingData, sources);
	}

	/**
	 * @param product the product; validation rules hand it over untyped
	 * @return true when the customer has demand (an entry not excluded) for the product in the
	 * period
	 */
	public static boolean demandExists(Scenario scenario, CustomerData customer, Object product, TimePeriod period) {
		// A demand entry counts when its product and period cover the requested ones, with null on
		// either side matching, and the customer is in the flat facility set built from the
		// entry's customer data.
		return cached(scenario, () -> list(scenario, DemandData.class).stream()
				.anyMatch(d -> covers(d.getProduct(), product) && covers(d.getTimePeriod(), period)
						&& PersistableUtilities.getFlatFacilitiesSet(d.getCustomerData(), FacilityType.CUSTOMER)
								.contains(customer)),
				"demandExists", customer, product, period);
	}

	/**
	 * @return true when the source can hold the product in the period (simulation scenarios): a
	 * supplier that supplies it, or a site with an inventory policy (not excluded) for it
	 */
	public static boolean inventoryExists(Scenario scenario, ISourceData source, Product product, TimePeriod period) {
		return cached(scenario, () -> {
			// A supplier is judged without the period: if it supplies the product, the answer is
			// true for every period.
			if (source instanceof SupplierData supplier) {
				return supplies(supplier, product);
			}
			// Any other source needs an inventory policy whose products and period cover the
			// request and whose site's flat source set contains the source.
			return list(scenario, InventoryPolicy.class).stream()
					.anyMatch(p -> covers(p.getProducts(), product) && covers(p.getTimePeriod(), period)
							&& PersistableUtilities.getFlatSourcesSet(p.getSite()).contains(source));
		}, "inventoryExists", source, product, period);
	}

	/**
	 * @return true when the source can hold the product in the period (network optimization
	 * scenarios): a supplier that supplies it, or a site with a site constraint (not excluded) that
	 * allows stock of it; the product is untyped as validation rules hand it over untyped
	 */
	public static boolean storageConstraintExists(Scenario scenario, ISourceData source, Object product,
			TimePeriod period) {
		return cached(scenario, () -> {
			if (source instanceof SupplierData supplier) {
				return supplies(supplier, product);
			}
			// Same test as inventoryExists, but against linear site constraints instead of
			// inventory policies.
			return list(scenario, LinearSiteConstraint.class).stream()
					.anyMatch(c -> covers(c.getProducts(), product) && covers(c.getTimePeriod(), period)
							&& PersistableUtilities.getFlatSourcesSet(c.getSite()).contains(source));
		}, "storageConstraintExists", source, product, period);
	}

	/**
	 * @return true when a shipping policy (not excluded, not prohibiting) lets the source ship to the
	 * destination with the vehicle type in the period
	 */
	public static boolean shippingPolicyExists(Scenario scenario, ISourceData source, IDestinationData destination,
			VehicleType vehicleType, TimePeriod period) {
		// A prohibiting policy never makes this true: if every matching policy prohibits, or if
		// none matches, the answer is false.
		return cached(scenario, () -> shippingPolicies(scenario, source, destination, vehicleType, period).stream()
				.anyMatch(p -> !(p.getCustomTypeInstance() instanceof ShippingPolicyProhibited)),
				"shippingPolicyExists", source, destination, vehicleType, period);
	}

	/**
	 * @return true when a shipping policy that applies to the source, destination, vehicle type and
	 * period pushes products without waiting for orders
	 */
	public static boolean isPushPolicy(Scenario scenario, ISourceData source, IDestinationData destination,
			VehicleType vehicleType, TimePeriod period) {
		// Prohibiting policies are not filtered out here. A policy counts only when its type
		// instance implements IShippingPolicyType and reports push.
		return cached(scenario, () -> shippingPolicies(scenario, source, destination, vehicleType, period).stream()
				.anyMatch(p -> p.getCustomTypeInstance() instanceof IShippingPolicyType type && type.isPush()),
				"isPushPolicy", source, destination, vehicleType, period);
	}

	/**
	 * @return the single locations of the location or location group
	 */
	public static List<Location> getALocationList(ALocation location) {
		// A null location gives an empty list without touching any cache.
		if (location == null) {
			return List.of();
		}
		// The location's own scenario selects the answer map and the location itself is the key,
		// so each location or group gets its own entry, computed by its list method on a miss.
		return cached(location.getScenario(), location::list, "getALocationList", location);
	}

	private static List<ShippingPolicy> shippingPolicies(Scenario scenario, ISourceData source,
			IDestinationData destination, VehicleType vehicleType, TimePeriod period) {
		List<ShippingPolicy> result = new ArrayList<>();
		for (ShippingPolicy policy : list(scenario, ShippingPolicy.class)) {
			// A policy with no vehicle type matches every vehicle type, and covers lets a null
			// period on either side match. This list is not cached itself; both callers cache the
			// boolean they derive from it.
			if ((policy.getVehicleType() == null || policy.getVehicleType().equals(vehicleType))
					&& covers(policy.getTimePeriod(), period)
					&& policy.getFlatSites().contains(source)
					&& policy.getFlatDestinations().contains(destination)) {
				result.add(policy);
			}
		}
		return result;
	}

	/** The scenario's objects of the class that are not excluded, looked up once per scenario. */
	private static <T extends IPersistable> List<T> list(Scenario scenario, Class<T> cls) {
		// The objects are copied into a new list, and the key holds only the class, so each class
		// is loaded once per scenario until clear is called.
		return cached(scenario, () -> new ArrayList<>(scenario.getPersistablesInclParentFilterExcluded(cls)), "list",
				cls);
	}

	private static boolean supplies(SupplierData supplier, Object product) {
		// A supplier with no product list supplies every product.
		return supplier.getProducts().isEmpty() || supplier.getFlatProducts().contains(product);
	}

	/** A missing product (period) set covers every product (period). */
	private static boolean covers(AProduct products, Object product) {
		// Null on either side means a match, so covers(null, p) and covers(set, null) are both
		// true; otherwise the product must be equal to an element of the set's list.
		return products == null || product == null || products.list().contains(product);
	}

	/**
	 * Same null rule for periods; whether a set contains a period is decided by
	 * ATimePeriod.contains.
	 */
	private static boolean covers(ATimePeriod periods, TimePeriod period) {
		return periods == null || period == null || periods.contains(period);
	}

	@SuppressWarnings("unchecked")
	private static <T> T cached(Scenario scenario, Supplier<T> compute, Object... key) {
		// computeIfAbsent on the synchronized map holds its lock while it creates the inner map,
		// so two threads never get two different maps for one scenario.
		Map<List<Object>, Object> answers = scenario == null ? NO_SCENARIO_CACHE
				: CACHE.computeIfAbsent(scenario, s -> new ConcurrentHashMap<>());
		// Arrays.asList gives element-wise equals and hashCode, so keys with equal arguments in
		// the same order match. The method name at the front keeps two methods with the same
		// arguments apart.
		List<Object> cacheKey = Arrays.asList(key);
		Object value = answers.get(cacheKey);
		// A null answer is never stored, so a computation that returns null runs again on every
		// call. The get and put are not atomic, so two threads may both compute the same answer,
		// and the later put wins.
		if (value == null) {
			value = compute.get();
			if (value != null) {
				answers.put(cacheKey, value);
			}
		}
		// Unchecked cast: T must match the type the lambda stored under this key, which the method
		// name in the key keeps consistent.
		return (T) value;
	}
}
