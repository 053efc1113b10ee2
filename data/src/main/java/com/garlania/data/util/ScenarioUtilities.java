/*
 * Scenario-wide queries over facilities, paths and sourcing; the class holds no state. Path
 * queries take the scenario's non-excluded PathData, parent scenario included, whose from and to
 * location sets hold the two facilities' locations. findPaths filters them by vehicle type, period
 * and route, and cheapest picks one by per-unit flow cost. Best-source selection matches candidate
 * sources against sourcing data through id maps and applies the sourcing policy, falling back to
 * the closest source. Further helpers build unsaved shipping policies from a path, fill
 * facility-group snapshots into sourcing entries, and form the Cartesian product of value lists.
 */
package com.garlania.data.util;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.FactoryData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.snapshot.NameIdSnapshot;
import com.garlania.data.experiment.snapshot.SdsAdditionalParameters;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.path.TransportationPolicy;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.data.simulation.shipping.policy.ShippingPolicyFTL;
import com.garlania.data.simulation.shipping.policy.ShippingPolicyLTL;
import com.garlania.data.simulation.sourcing.SourcingData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Helpers over a whole scenario: the paths between facilities, the best sources of a destination,
 * shipping policies made from paths, and combinations of values.
 */
public final class ScenarioUtilities {

	private ScenarioUtilities() {
	}

	// ---- excluded objects

	/**
	 * @return the objects that are not excluded from experiments, in order
	 */
	public static <T extends IPersistable> List<T> filterExluded(Collection<T> objects) {
		return filterExludedAndByFilter(objects, o -> true);
	}

	/**
	 * @return the objects that are not excluded from experiments and pass the filter, in order
	 */
	public static <T extends IPersistable> List<T> filterExludedAndByFilter(Collection<T> objects,
			Predicate<? super T> filter) {
		// Null entries are dropped as well; any inclusion type other than Exclude passes, and the
		// filter only sees the remaining objects.
		return objects.stream().filter(Objects::nonNull)
				.filter(o -> o.getInclusionType() != InclusionType.Exclude).filter(filter)
				.collect(Collectors.toList());
	}

	// ---- paths

	/**
	 * The paths (not excluded) from the location of one facility to that of another that are valid
	 * in a period and can be built by the route provider.
	 *
	 * @param vehicleType the vehicle type of the paths; any when null
	 * @param period the paths' period filter
	 * @param routeProvider the road routes; paths are not checked for a route when null
	 */
	private static List<PathData> findPaths(Scenario scenario, IFacilityData from, IFacilityData to,
			VehicleType vehicleType, Predicate<PathData> period, IRouteProvider routeProvider) {
		// A facility without a location can have no path, so an empty, modifiable list is
		// returned.
		if (from == null || to == null || from.getLocation() == null || to.getLocation() == null) {
			return new ArrayList<>();
		}
		Location fromLocation = from.getLocation();
		Location toLocation = to.getLocation();
		// The route check runs after the other filters, so isAppliable with the provider is only
		// called on paths that already match on locations, vehicle type and period.
		return scenario.getPersistablesInclParentFilterExcluded(PathData.class).stream()
				.filter(p -> p.getFrom() != null && p.getFrom().list().contains(fromLocation))
				.filter(p -> p.getTo() != null && p.getTo().list().contains(toLocation))
				.filter(p -> vehicleType == null || vehicleType.equals(p.getVehicleType()))
				.filter(period)
				.filter(p -> routeProvider == null || p.isAppliable(fromLocation, toLocation, routeProvider))
				.collect(Collectors.toList());
	}

	/**
	 * @return the paths from the source to the destination valid in the period
	 */
	public static List<PathData> getPaths(Scenario scenario, ISourceData source, IDestinationData destination,
			TimePeriod period, IRouteProvider routeProvider) {
		return getPaths(scenario, source, destination, null, period, routeProvider);
	}

	/**
	 * @param vehicleType the vehicle type of the paths; any when null
	 * @return the paths from the source to the destination valid in the period
	 */
	public static List<PathData> getPaths(Scenario scenario, ISourceData source, IDestinationData destination,
			VehicleType vehicleType, TimePeriod period, IRouteProvider routeProvider) {
		// A null period lets every path pass; otherwise the path must be applicable in that single
		// period.
		return findPaths(scenario, source, destination, vehicleType, p -> period == null || p.isAppliable(period),
				routeProvider);
	}

	/**
	 * @return the paths of the vehicle type between the facilities valid in the period
	 */
	public static List<PathData> getExpectedPaths(Scenario scenario, IFacilityData from, IFacilityData to,
			VehicleType vehicleType, TimePeriod period, IRouteProvider routeProvider) {
		return findPaths(scenario, from, to, vehicleType, p -> period == null || p.isAppliable(period),
				routeProvider);
	}

	/**
	 * The path a shipment of the product from the source to the destination is expected to take in
	 * the period: the cheapest one for a unit of the product.
	 *
	 * @return the path, or null when there is none
	 */
	public static PathData getExpectedPath(Scenario scenario, IRouteProvider routeProvider, ISourceData source,
			IDestinationData destination, Product product, TimePeriod period) {
		return cheapest(getPaths(scenario, source, destination, period, routeProvider), product, routeProvider,
				source, destination);
	}

	/**
	 * The path of the vehicle type a shipment of the product between the facilities is expected to
	 * take in (one of the periods of) the period: the cheapest one for a unit of the product.
	 *
	 * @return the path, or null when there is none
	 */
	public static PathData getExpectedPath(Scenario scenario, IRouteProvider routeProvider, IFacilityData from,
			IFacilityData to, VehicleType vehicleType, Product product, ATimePeriod period) {
		// A path without a time period passes without asking isAppliable. Otherwise it passes when
		// it is applicable in at least one period of period.list().
		Predicate<PathData> inPeriod = p -> period == null || p.getTimePeriod() == null
				|| period.list().stream().anyMatch(p::isAppliable);
		return cheapest(findPaths(scenario, from, to, vehicleType, inPeriod, routeProvider), product, routeProvider,
				from, to);
	}

	/**
	 * The path of the vehicle type a flow of the product from the source to the destination is
	 * expected to take in the period, within the limits of a flow constraint: the cheapest one for
	 * a unit of the product among the paths not longer than distanceLimit (in distanceUnit) and not
	 * slower than timeLimit (in timeUnit); a limit of 0 or less means none.
	 *
	 * @param vehicleType the vehicle type of the paths; any when null
	 * @param filter a further condition on the paths; none when null
	 * @return the path, or null when there is none
	 */
	public static PathData getExpectedPath(Scenario scenario, IRouteProvider routeProvider, ISourceData source,
			IDestinationData destination, VehicleType vehicleType, Predicate<PathData> filter, Product product,
			TimePeriod period, double distanceLimit, MeasurementUnit distanceUnit, double timeLimit,
			MeasurementUnit timeUnit) {
		// Filters run in order: vehicle type and period through getPaths, then the extra filter,
		// then distance, then time. A distance or time that is negative or cannot be computed
		// counts as Double.MAX_VALUE and fails any positive limit. Travel time comes in days and
		// is converted to timeUnit first. Example: with a 500 km limit, a 480 km path is kept and
		// a 520 km one dropped, and a 2-day path against a 36-hour limit (48 hours) is dropped. A
		// limit of 0 keeps them all.
		List<PathData> paths = getPaths(scenario, source, destination, vehicleType, period, routeProvider).stream()
				.filter(p -> filter == null || filter.test(p))
				.filter(p -> distanceLimit <= 0 || valueOrMax(() -> p.calculateExpectedTravelDistance(routeProvider,
						source, destination, distanceUnit)) <= distanceLimit)
				.filter(p -> timeLimit <= 0 || valueOrMax(() -> scenario.getUnitConverter().convertFromDays(
						p.calculateExpectedTravelTimeDays(routeProvider, source, destination), timeUnit)) <= timeLimit)
				.collect(Collectors.toList());
		return cheapest(paths, product, routeProvider, source, destination);
	}

	/**
	 * @return whether a path of the vehicle type (any when null) leads from the source to the
	 *         destination in the period
	 */
	public static boolean hasPath(Scenario scenario, ISourceData source, IDestinationData destination,
			VehicleType vehicleType, TimePeriod period, IRouteProvider routeProvider) {
		return !getPaths(scenario, source, destination, vehicleType, period, routeProvider).isEmpty();
	}

	/**
	 * @return the path with the least cost of carrying one unit of the product (the first path when
	 *         no product is given), or null when there are no paths; paths whose cost cannot be
	 *         computed or that have no route come last
	 */
	private static PathData cheapest(List<PathData> paths, Product product, IRouteProvider routeProvider,
			IFacilityData from, IFacilityData to) {
		if (paths.isEmpty()) {
			return null;
		}
		// Without a product no cost can be computed, so the first path in the scenario's order is
		// taken.
		if (product == null) {
			return paths.get(0);
		}
		// Cost is computed for one unit of the product. Ties keep the earlier path, since
		// Stream.min keeps the first of equal minima.
		return paths.stream()
				.min(Comparator.comparingDouble(p -> valueOrMax(
						() -> p.calculateFlowExpectedCost(product, 1, routeProvider, from, to))))
				.orElse(null);
	}

	/** The value, or Double.MAX_VALUE when it is negative (no route) or cannot be computed. */
	private static double valueOrMax(java.util.function.DoubleSupplier cost) {
		try {
			double value = cost.getAsDouble();
			// Negative values, NaN and runtime exceptions all map to Double.MAX_VALUE, so such
			// paths rank after every real cost; e.g. 12.5, -1 and NaN rank as 12.5, MAX, MAX.
			return value < 0 || Double.isNaN(value) ? Double.MAX_VALUE : value;
		} catch (RuntimeException e) {
			return Double.MAX_VALUE;
		}
	}

	// ---- best sources

	/**
	 * The best sources of the destination for the product in the period, by the sourcing data of
	 * the scenario that applies.
	 *
	 * @see #getBestSource(Scenario, IDestinationData, Product, IRouteProvider, List, TimePeriod, Map,
	 *      Map, Map, List)
	 */
	public static List<ISourceData> getBestSource(Scenario scenario, IDestinationData destination, Product product,
			IRouteProvider routeProvider, List<ISourceData> sources, TimePeriod period) {
		// Builds lookup maps from every non-excluded sourcing data: sourcing id to its product
		// ids, its destination ids and its period ids. A sourcing whose product or period is null
		// gets no entry in that map and is then unrestricted by it.
		List<SourcingData> sourcingDatas = scenario.getPersistablesInclParentFilterExcluded(SourcingData.class);
		Map<Long, Map<Long, Boolean>> products = new HashMap<>();
		Map<Long, Map<Long, Boolean>> destinations = new HashMap<>();
		Map<Long, Map<Long, Boolean>> periods = new HashMap<>();
		for (SourcingData sd : sourcingDatas) {
			if (sd.getProduct() != null) {
				put(products, sd.getId(), sd.getProduct().list());
			}
			put(destinations, sd.getId(), sd.getFlatDestination());
			if (sd.getTimePeriod() != null) {
				put(periods, sd.getId(), sd.getTimePeriod().list());
			}
		}
		return getBestSource(scenario, destination, product, routeProvider, sources, period, products, destinations,
				periods, sourcingDatas);
	}

	private static void put(Map<Long, Map<Long, Boolean>> map, Long sourcingId, List<? extends IPersistable> objects) {
		// An empty list adds no entry, which leaves the sourcing unrestricted rather than
		// restricted to nothing.
		if (!objects.isEmpty()) {
			Map<Long, Boolean> ids = new HashMap<>();
			objects.forEach(o -> ids.put(o.getId(), true));
			map.put(sourcingId, ids);
		}
	}

	/**
	 * The best sources of the destination for the product in the period. The first sourcing data
	 * that applies (its products, destinations and periods contain those given; a sourcing without
	 * entry in a map is not restricted by it) and shares a source with those given decides by its
	 * policy: the closest, cheapest or fastest source for single-source policies, the first source
	 * for "first", and all its sources for multiple-source policies. Without such sourcing data the
	 * closest source is taken.
	 *
	 * @param sources the candidate sources
	 * @param productForSourcingMap sourcing id to the ids of its products
	 * @param destinationsForSourcingMap sourcing id to the ids of its (flat) destinations
	 * @param periodForSourcingMap sourcing id to the ids of its periods
	 * @return the best sources among those given, empty when there are none
	 */
	public static List<ISourceData> getBestSource(Scenario scenario, IDestinationData destination, Product product,
			IRouteProvider routeProvider, List<ISourceData> sources, TimePeriod period,
			Map<Long, Map<Long, Boolean>> productForSourcingMap,
			Map<Long, Map<Long, Boolean>> destinationsForSourcingMap, Map<Long, Map<Long, Boolean>> periodForSourcingMap,
			List<SourcingData> sourcingDatas) {
		// Null candidates are dropped first. With no candidates or no destination, the filtered
		// list is returned without consulting any sourcing data.
		List<ISourceData> candidates = sources == null ? new ArrayList<>()
				: sources.stream().filter(Objects::nonNull).collect(Collectors.toList());
		if (candidates.isEmpty() || destination == null) {
			return candidates;
		}
		// Sourcing data are tried in list order. The first one that passes all three maps and
		// names at least one candidate decides, and later ones are not consulted.
		for (SourcingData sd : sourcingDatas) {
			if (!allows(productForSourcingMap, sd, product) || !allows(destinationsForSourcingMap, sd, destination)
					|| !allows(periodForSourcingMap, sd, period)) {
				continue;
			}
			// Only the sourcing's own sources that are also candidates count; a sourcing with none
			// of them is skipped rather than giving an empty result.
			List<ISourceData> own = sd.getFlatSources().stream().filter(candidates::contains)
					.collect(Collectors.toList());
			if (own.isEmpty()) {
				continue;
			}
			return choose(sd, own, scenario, destination, product, routeProvider, period);
		}
		// Fallback: the single candidate closest to the destination.
		return best(candidates, s -> distance(routeProvider, s, destination));
	}

	private static boolean allows(Map<Long, Map<Long, Boolean>> map, SourcingData sd, IPersistable object) {
		Map<Long, Boolean> ids = map == null ? null : map.get(sd.getId());
		// A missing map, a sourcing without an entry, or a null object (no product, destination or
		// period given) all count as allowed; otherwise the object's id must be among the
		// sourcing's ids.
		return ids == null || object == null || Boolean.TRUE.equals(ids.get(object.getId()));
	}

	private static List<ISourceData> choose(SourcingData sd, List<ISourceData> sources, Scenario scenario,
			IDestinationData destination, Product product, IRouteProvider routeProvider, TimePeriod period) {
		// The policy is recognised by the simple class name of the sourcing's custom type. Any
		// name not starting with SourcingTypeSingle, including no type at all, is treated as
		// multiple-source.
		Class<?> policy = sd.getCustomTypeClass();
		String name = policy == null ? "" : policy.getSimpleName();
		if (!name.startsWith("SourcingTypeSingle")) {
			// multiple-source policies ship from all their sources
			return sources;
		}
		// The suffix selects the single-source rule. A single-source name with any other suffix
		// takes the first source, in the order of the sourcing's flat sources.
		if (name.endsWith("Closest")) {
			return best(sources, s -> distance(routeProvider, s, destination));
		} else if (name.endsWith("Cheapest")) {
			// Each source is costed per unit along its own cheapest expected path. A source
			// without a path gets Double.MAX_VALUE, so it wins only when no source has a
			// computable cost, as the first of equal values.
			return best(sources, s -> {
				PathData path = getExpectedPath(scenario, routeProvider, s, destination, product, period);
				return path == null ? Double.MAX_VALUE
						: valueOrMax(() -> path.calculateFlowExpectedCost(product, 1, routeProvider, s, destination));
			});
		} else if (name.endsWith("Fastest")) {
			// The time compared is that of each source's cheapest path, not of its fastest one.
			return best(sources, s -> {
				PathData path = getExpectedPath(scenario, routeProvider, s, destination, product, period);
				return path == null ? Double.MAX_VALUE
						: valueOrMax(() -> path.calculateExpectedTravelTimeDays(routeProvider, s, destination));
			});
		}
		return List.of(sources.get(0));
	}

	/** The source with the least value, as a one-element list. */
	private static List<ISourceData> best(List<ISourceData> sources, ToDoubleFunction<ISourceData> value) {
		// Empty input gives an empty list; ties keep the earlier source.
		return sources.stream().min(Comparator.comparingDouble(value)).map(List::of).orElseGet(List::of);
	}

	/** Road distance between the facilities (straight when there is no provider). */
	private static double distance(IRouteProvider routeProvider, IFacilityData from, IFacilityData to) {
		// A facility without a location gets Double.MAX_VALUE and loses to any located one.
		Location a = from.getLocation();
		Location b = to.getLocation();
		if (a == null || b == null) {
			return Double.MAX_VALUE;
		}
		if (routeProvider == null) {
			return straightDistanceKm(a, b);
		}
		// The provider's distance is used in whatever unit it returns. Negative results and
		// exceptions become Double.MAX_VALUE through valueOrMax.
		return valueOrMax(() -> routeProvider.getDistance(a.getLatitude(), a.getLongitude(), b.getLatitude(),
				b.getLongitude(), false));
	}

	/** Great-circle distance in km. */
	private static double straightDistanceKm(Location a, Location b) {
		double lat1 = Math.toRadians(a.getLatitude());
		double lat2 = Math.toRadians(b.getLatitude());
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
		// Haversine formula with an Earth radius of 6371 km. The min keeps rounding from pushing
		// sqrt(h) above 1, where asin would give NaN. Example: two points one degree of latitude
		// apart on a meridian give about 111.2 km.
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	// ---- shipping policies

	/**
	 * Shipping policies that ship along the path: one per facility that can ship (site or supplier)
	 * at a location the path starts from, to the facilities that can receive (customers and sites)
	 * at the locations the path leads to, with the path's vehicle type and period, for all products.
	 * An FTL path gives FTL policies, others LTL. The policies are not added to the scenario.
	 */
	public static List<ShippingPolicy> createPoliciesFromPath(PathData path, Scenario scenario) {
		List<ShippingPolicy> result = new ArrayList<>();
		// A path without from or to locations yields no policies.
		if (path.getFrom() == null || path.getTo() == null) {
			return result;
		}
		List<Location> fromLocations = path.getFrom().list();
		List<Location> toLocations = path.getTo().list();
		// The facilities of the four kinds, non-excluded and including the parent scenario's, in
		// this class order. Destinations are those that are IDestinationData and sit at one of the
		// path's to-locations.
		List<IFacilityData> facilities = Stream.of(DCData.class, FactoryData.class, SupplierData.class,
				CustomerData.class).flatMap(c -> scenario.getPersistablesInclParentFilterExcluded(c).stream())
				.map(IFacilityData.class::cast).collect(Collectors.toList());
		List<IDestinationData> destinations = facilities.stream()
				.filter(f -> f instanceof IDestinationData && toLocations.contains(f.getLocation()))
				.map(IDestinationData.class::cast).collect(Collectors.toList());
		for (IFacilityData f : facilities) {
			// Each shipping facility at a from-location gets its own policy. It is removed from
			// its own targets by identity, so it never ships to itself, and a facility with no
			// other target gets no policy.
			if (!(f instanceof ISourceData source) || !fromLocations.contains(f.getLocation())) {
				continue;
			}
			List<IDestinationData> targets = destinations.stream().filter(d -> d != source)
					.collect(Collectors.toList());
			if (targets.isEmpty()) {
				continue;
			}
			ShippingPolicy policy = new ShippingPolicy(scenario);
			// The name is the path's name, " - " and the source's name, e.g. "Path A - DC 1".
			policy.setName(path.getName() + " - " + source.getName());
			policy.setSource(source);
			policy.getDestinations().addAll(targets);
			policy.setProduct(scenario.getAllProductsGroup());
			policy.setVehicleType(path.getVehicleType());
			// A path without its own period falls back to the scenario's all-periods group, while
			// the products are always the all-products group.
			policy.setTimePeriod(path.getTimePeriod() != null ? path.getTimePeriod() : scenario.getAllPeriodsGroup());
			// Any transportation policy other than FTL, including null, gives LTL.
			policy.setCustomTypeInstance(path.getTransportationPolicy() == TransportationPolicy.FTL
					? new ShippingPolicyFTL() : new ShippingPolicyLTL());
			result.add(policy);
		}
		return result;
	}

	// ---- sourcing entries

	/**
	 * Records in each entry's snapshot the facility groups of the scenario that hold its source and
	 * its destination (each facility's groups are looked up once), and makes the entries rebuild
	 * their stand-ins.
	 */
	public static void updateFacilitySdsListWithGroups(Scenario scenario, List<SourceDestinationSourcing> sdsList) {
		// The cache map lives only for this call, so a facility shared by many entries is matched
		// against the groups only once per call.
		List<FacilityGroup> groups = scenario.getPersistables(true, FacilityGroup.class);
		Map<IFacilityData, List<NameIdSnapshot>> groupsByFacility = new HashMap<>();
		for (SourceDestinationSourcing sds : sdsList) {
			SdsAdditionalParameters info = sds.getAdditionalInfo();
			// Entries without additional info are skipped entirely, init included.
			if (info == null) {
				continue;
			}
			if (sds.getSource() != null) {
				info.setSourceGroupItems(groupsOf(sds.getSource(), groups, groupsByFacility));
			}
			if (sds.getDestination() != null) {
				info.setDestinationGroupItems(groupsOf(sds.getDestination(), groups, groupsByFacility));
			}
			// init runs after both group lists are set so that it sees the new snapshots; it also
			// runs for entries with no source or destination.
			sds.init();
		}
	}

	private static List<NameIdSnapshot> groupsOf(IFacilityData facility, List<FacilityGroup> groups,
			Map<IFacilityData, List<NameIdSnapshot>> cache) {
		// Each entry gets its own copy of the cached list, so changing one entry's group items
		// leaves the others alone. A group is never listed as a group of itself.
		return new ArrayList<>(cache.computeIfAbsent(facility, f -> groups.stream()
				.filter(g -> g != f && PersistableUtilities.isFlatFacilitiesContains(g, f))
				.map(g -> new NameIdSnapshot(g.getName(), g.getId())).collect(Collectors.toList())));
	}

	// ---- combinations

	/**
	 * @return every list taking one value from each of the lists given, in order (the first list
	 *         varies slowest); one empty list when none are given, none when a list is empty
	 */
	public static List<List<IPersistable>> getAllPersistablesCombinations(List<List<IPersistable>> lists) {
		return combinations(lists);
	}

	/**
	 * @return the distinct lists taking one value from each of the lists given
	 */
	public static <T> Set<List<T>> getAllObjectsCombinations(List<List<T>> lists) {
		// LinkedHashSet keeps first-occurrence order and drops combinations that are equal by
		// List.equals, which happens when an input list repeats a value; e.g. [[a, a], [1]] gives
		// only [a, 1].
		return new LinkedHashSet<>(combinations(lists));
	}

	/**
	 * Iterative Cartesian product: each round extends every partial list by every value of the
	 * next list. Example: [[a, b], [1, 2]] gives [a, 1], [a, 2], [b, 1], [b, 2]. An empty inner
	 * list empties the result, and no lists give one empty list.
	 */
	private static <T> List<List<T>> combinations(List<List<T>> lists) {
		List<List<T>> result = new ArrayList<>();
		result.add(new ArrayList<>());
		for (List<T> values : lists) {
			List<List<T>> next = new ArrayList<>();
			for (List<T> prefix : result) {
				for (T value : values) {
					// Every combination is a fresh list, so no two results share a prefix list;
					// the result size is the product of the list sizes.
					List<T> combination = new ArrayList<>(prefix);
					combination.add(value);
					next.add(combination);
				}
			}
			result = next;
		}
		return result;
	}
}
