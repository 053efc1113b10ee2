package com.garlania.service.business;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.location.ALocation;
import com.garlania.data.basic.location.AllLocationsGroup;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MissingConversionException;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.fleet.VehicleRestriction;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.data.simulation.time_windows.TimeWindowType;
import com.garlania.service.business.milk_runs.DC;
import com.garlania.service.business.milk_runs.Depot;
import com.garlania.service.business.milk_runs.Gate;
import com.garlania.service.business.milk_runs.Node;
import com.garlania.service.business.milk_runs.PathInfo;
import com.garlania.service.business.milk_runs.ProductAndDestination;
import com.garlania.service.business.milk_runs.TimeWindow;
import com.garlania.service.business.milk_runs.util.TimeWindowUtils;
import com.garlania.service.business.validation.Status;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class LastMileOptimizationManager {
    /**
     * A single universal gate whose handling time is zero for any amount and product. It is the
     * default for facilities without gates.
     */
    private static final List<Gate> universalGates = List.of(Gate.builder().
            universal(true).amountAndProductToTimeSecFunction((a, p) -> 0L).build());
    /**
     * For each product and destination a DC ships, this gives the largest capacity, in volumeUnit,
     * among the vehicle types the DC owns that may carry that product there.
     */
    private Map<ProductAndDestination, Double> getProductAndDestinationToMaximumVehicleCapacity(@NotNull List<DC> dcs, @NotNull Map<VehicleAndFacility,
            Map<IDestinationData, Set<Product>>> vehicleFacilityToDestinationProductsShippingMap,
                                                                                               @NotNull Scenario scenario,
                                                                                               @NotNull MeasurementUnit volumeUnit,
                                                                                               @Nullable ConversionErrorsContainer conversionErrorsContainer) {
        ScenarioUnitConverter unitConverter = scenario.getUnitConverter();
        HashMap<ProductAndDestination, Double> result = new HashMap<>();
        for (DC dc : dcs) {
            IDestinationData facilityData = dc.getFacilityData();
            for (Map.Entry<Product, Set<IDestinationData>> productEntry : dc.getProductToDestinations().entrySet()) {
                Product product = productEntry.getKey();
                for (IDestinationData destination : productEntry.getValue()) {
                    ProductAndDestination key = new ProductAndDestination(product, destination);
                    // Starts from the value already stored, so the maximum spans every DC that
                    // ships this product to this destination.
                    double maxCapacity = result.getOrDefault(key, 0d);
                    for (Map.Entry<VehicleType, Integer> vehicleEntry : dc.getVehicleTypeToAmount().entrySet()) {
                        // Vehicle types with zero or negative amounts at this DC do not count.
                        if (vehicleEntry.getValue() <= 0) continue;
                        VehicleType vehicle = vehicleEntry.getKey();
                        Set<Product> productsForVehicle = vehicleFacilityToDestinationProductsShippingMap.getOrDefault(
                                new VehicleAndFacility(vehicle, facilityData), Map.of()).getOrDefault(destination, Set.of());
                        if (!productsForVehicle.contains(product)) continue;
                        double capacity = vehicle.getCapacity();
                        boolean converted = false;
                        try {
                            // A missing direct conversion is not an error here; the fallback below
                            // handles it.
                            ConvertResult conversion = convertUnits(capacity, null,
                                    vehicle.getCapacityUnit(), volumeUnit, unitConverter,
                                    conversionErrorsContainer, false);
                            if (conversion.didConvert()) {
                                capacity = conversion.value();
                                converted = true;
                            }
                        } catch (MissingConversionException ignore) {
                        }
                        // The conversion chain is vehicle unit to product unit, then product unit
                        // to volume unit, which is two steps.
                        if (!converted) {
                            // no direct conversion: go through the product's own unit
                            List<MeasurementUnit> units = List.of(vehicle.getCapacityUnit(),
                                    product.getUnit(), volumeUnit);
                            for (int i = 0; i < units.size() - 1; i++) {
                                capacity = convertUnits(capacity, product, units.get(i), units.get(i + 1),
                                        unitConverter, conversionErrorsContainer);
                            }
                        }
                        if (capacity > maxCapacity) {
                            maxCapacity = capacity;
                        }
                    }
                    // Keys whose best capacity is not positive are left out, so callers see no
                    // entry rather than 0.
                    if (maxCapacity > 0) {
                        result.put(key, maxCapacity);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns an empty map when time windows are relaxed, or when there are no time periods or no
     * facilities. Facilities are the included sites plus every customer.
     */
    private Map<IDestinationData, List<TimeWindow>> getFacilityDataToTimeWindowsMap(@NotNull LastMileOptimizationData inputData) {
        if (inputData.isRelaxTimeWindows())
            return Collections.emptyMap();
        Scenario scenario = inputData.getScenario();
        List<TimePeriod> allTimePeriods = scenario.getPersistables(TimePeriod.class);
        if (allTimePeriods.isEmpty())
            return Collections.emptyMap();
        Set<Long> includedDCsIds = inputData.getIncludedSitesIds();
        ArrayList<IDestinationData> facilities = new ArrayList<>(scenario.getPersistables(SiteData.class).stream().
                filter(s -> includedDCsIds.contains(s.getId())).toList());
        facilities.addAll(scenario.getPersistables(CustomerData.class));
        if (facilities.isEmpty())
            return Collections.emptyMap();
        HashMap<IDestinationData, List<TimeWindow>> result = new HashMap<>();
        TimeWindow globalTimeWindow = getScenarioTimeWindow(inputData);
        facilities.forEach(f -> result.computeIfAbsent(f, k -> new ArrayList<>()).add(globalTimeWindow));

        // Production and order-processing windows do not constrain delivery, so they are excluded.
        List<com.garlania.data.simulation.time_windows.TimeWindow> inputTimeWindows = inputData.getScenario().getPersistables(com.garlania.data.simulation.time_windows.TimeWindow.class).
                stream().filter(tw -> !tw.getType().isOneOf(TimeWindowType.PRODUCTION, TimeWindowType.PROCESSING_ORDERS)).toList();
        MultiKeyMap<Long, List<TimeWindow>> facilityIdAndPeriodIdToTimeWindows = new MultiKeyMap<>();
        for (com.garlania.data.simulation.time_windows.TimeWindow inputTimeWindow : inputTimeWindows) {
            HashMap<Long, List<TimeWindow>> periodIdToTimeWindows = new HashMap<>();
            List<TimePeriod> timePeriods = inputTimeWindow.getTimePeriod().list();
            for (TimePeriod timePeriod : timePeriods) {
                TimeWindow tptw = TimeWindow.fromTimePeriod(timePeriod);
                List<TimeWindow> timeWindows = new ArrayList<>();
                LocalDate currentDate = tptw.getStartDateTime().toLocalDate();
                LocalDate endDate = tptw.getEndDateTime().toLocalDate();
                // An empty days-of-week set means every day of the period qualifies.
                boolean hasDaysOfWeek = inputTimeWindow.getDaysOfWeek().size() > 0;
                // Each period is expanded into one window per calendar day, end date included,
                // using the input's start and end times. For example, a Monday-to-Wednesday period
                // with days {MONDAY, WEDNESDAY} yields two windows, on Monday and on Wednesday.
                while (!currentDate.isAfter(endDate)) {
                    if (!hasDaysOfWeek ||
                            inputTimeWindow.getDaysOfWeek().contains(currentDate.getDayOfWeek())) {
                        timeWindows.add(TimeWindow.builder().
                                startDateTime(LocalDateTime.of(currentDate, inputTimeWindow.getStartTime())).
                                endDateTime(LocalDateTime.of(currentDate, inputTimeWindow.getEndTime())).
                                build());
                    }
                    currentDate = currentDate.plusDays(1);
                }
                periodIdToTimeWindows.put(timePeriod.getId(), timeWindows);
            }

            // The assert only runs with assertions enabled. Otherwise a facility that is not an
            // IDestinationData fails on the cast with ClassCastException.
            assert inputTimeWindow.getFacility() instanceof IDestinationData;
            IDestinationData destinationData = (IDestinationData) inputTimeWindow.getFacility();
            // The facility is flattened to its destinations. ALL_OPERATIONS applies to all of
            // them, LOADING_AND_DISPATCHING only to sites and RECEIVING_AND_UNLOADING only to
            // customers. Any other type matches nothing.
            List<IDestinationData> destinations = PersistableUtilities.getFlatDestinationsList(destinationData).
                    stream().filter(dd -> inputTimeWindow.getType() == TimeWindowType.ALL_OPERATIONS ||
                            (inputTimeWindow.getType() == TimeWindowType.LOADING_AND_DISPATCHING &&
                                    dd instanceof SiteData) ||
                            (inputTimeWindow.getType() == TimeWindowType.RECEIVING_AND_UNLOADING &&
                                    dd instanceof CustomerData)
                    ).toList();
            for (IDestinationData destination : destinations) {
                for (TimePeriod timePeriod : timePeriods) {
                    List<TimeWindow> periodTimeWindows = periodIdToTimeWindows.get(timePeriod.getId());
                    // A period with no qualifying days adds no entry, so below the facility falls
                    // back to the whole period for it.
                    if (null == periodTimeWindows || periodTimeWindows.isEmpty()) continue;
                    // Several input windows on the same facility and period are combined and
                    // normalized into one list.
                    if (facilityIdAndPeriodIdToTimeWindows.containsKey(destination.getId(), timePeriod.getId())) {
                        ArrayList<TimeWindow> combinedTimeWindows = new ArrayList<>();
                        combinedTimeWindows.addAll(facilityIdAndPeriodIdToTimeWindows.get(destination.getId(),
                                timePeriod.getId()));
                        combinedTimeWindows.addAll(TimeWindowUtils.copiedTimeWindows(periodTimeWindows));
                        facilityIdAndPeriodIdToTimeWindows.put(destination.getId(), timePeriod.getId(),
                                TimeWindowUtils.normalizeTimeWindows(combinedTimeWindows));
                    } else {
                        facilityIdAndPeriodIdToTimeWindows.put(destination.getId(), timePeriod.getId(),
                                TimeWindowUtils.copiedTimeWindows(periodTimeWindows));
                    }
                }
            }
        }
        // Only the facilities collected above get an entry here, and put replaces the initial
        // global window. Periods with constraints contribute their daily windows and the others
        // contribute the whole period. If no period has constraints, the facility keeps only the
        // scenario-wide window.
        for (IDestinationData facility : facilities) {
            ArrayList<TimeWindow> facilityTimeWindows = new ArrayList<>();
            boolean hasConstraints = false;
            for (TimePeriod timePeriod : allTimePeriods) {
                TimeWindow tw = TimeWindow.fromTimePeriod(timePeriod);
                if (facilityIdAndPeriodIdToTimeWindows.containsKey(facility.getId(), timePeriod.getId())) {
                    hasConstraints = true;
                    facilityTimeWindows.addAll(facilityIdAndPeriodIdToTimeWindows.get(facility.getId(), timePeriod.getId()));
                } else {
                    facilityTimeWindows.add(tw);
                }
            }
            if (hasConstraints) {
                result.put(facility, facilityTimeWindows);
            } else {
                result.put(facility, List.of(globalTimeWindow));
            }
        }
        return result;
    }

    /**
     * Selects the path infos whose endpoint, chosen by getLocationFunction, matches the facility.
     * The all-locations group matches every facility. A single location matches only on exact
     * latitude and longitude equality. Other groups are expanded through list(). A facility
     * without a location gets an empty set.
     */
    private Set<PathInfo> getFacilityPathInfos(@NotNull Scenario scenario, @NotNull List<PathInfo> pathInfos, @NotNull IFacilityData facilityData,
                                               @NotNull Function<PathData, ALocation> getLocationFunction,
                                               @NotNull Map<Long, List<Location>> locationIdToLocations) {
        Location facilityLocation = facilityData.getLocation();
        if (null == facilityLocation) return Collections.emptySet();
        AllLocationsGroup allLocationsGroup = scenario.getAllLocationsGroup();
        HashSet<PathInfo> facilityPathInfos = new HashSet<>();
        for (PathInfo pathInfo : pathInfos) {
            ALocation pathInfoLocation = getLocationFunction.apply(pathInfo.pathData());
            if (Objects.equals(pathInfoLocation.getId(), allLocationsGroup.getId())) {
                facilityPathInfos.add(pathInfo);
            } else if (pathInfoLocation instanceof Location location) {
                if (facilityLocation.getLatitude() == location.getLatitude() &&
                        facilityLocation.getLongitude() == location.getLongitude()) {
                    facilityPathInfos.add(pathInfo);
                }
            } else {
                // Expanded groups are cached by location id in the caller's map, so the from and
                // to lookups for every site share one expansion.
                List<Location> locationsList = locationIdToLocations.computeIfAbsent(pathInfoLocation.getId(),
                        l -> pathInfoLocation.list());
                for (Location location : locationsList) {
                    if (facilityLocation.getLatitude() == location.getLatitude() &&
                            facilityLocation.getLongitude() == location.getLongitude()) {
                        facilityPathInfos.add(pathInfo);
                    }
                }
            }
        }
        return facilityPathInfos;
    }

    @Nullable
    private PathInfo getPathInfo(@NotNull Node from, @NotNull Node to, @NotNull VehicleType vehicleType) {
        return getPathInfo(from.getPathInfosFrom(), to.getPathInfosTo(), vehicleType);
    }

    /**
     * Returns a path info found in both sets with exactly this vehicle type instance, or null.
     * Iteration follows set order, so when several match, which one is returned is not fixed.
     */
    @Nullable
    private PathInfo getPathInfo(@NotNull Set<PathInfo> pathInfosFrom, @NotNull Set<PathInfo> pathInfosTo, @NotNull VehicleType vehicleType) {
        for (PathInfo pFrom : pathInfosFrom) {
            if (vehicleType != pFrom.pathData().getVehicleType()) continue;
            for (PathInfo pTo : pathInfosTo) {
                if (vehicleType != pTo.pathData().getVehicleType()) continue;
                if (Objects.equals(pFrom, pTo)) return pFrom;
            }
        }
        return null;
    }

    private boolean hasPathInfo(@NotNull Set<PathInfo> pathInfosFrom, @NotNull Set<PathInfo> pathInfosTo, @NotNull VehicleType vehicleType) {
        return null != getPathInfo(pathInfosFrom, pathInfosTo, vehicleType);
    }

    /**
     * A null product yields an empty list instead of failing.
     */
    private <T> List<Product> getProductList(T object, Function<T, AProduct> getter) {
        return Optional.ofNullable(getter.apply(object)).map(AProduct::list).orElse(Collections.emptyList());
    }

    /**
     * Builds one DC per included site, wiring in its inventory, sourcing, gates, paths, vehicles
     * and time windows.
     */
    private List<DC> getDCs(@NotNull LastMileOptimizationData inputData, @NotNull Map<IDestinationData, List<TimeWindow>> facilityToTimeWindows,
                            @NotNull Map<IDestinationData, List<Gate>> facilityToGates,
                            @NotNull List<PathInfo> pathInfos) {
        TimeWindow ordersTimeWindow = getOrdersTimeWindow(inputData);
        TimeWindow scenarioTimeWindow = getScenarioTimeWindow(inputData);
        HashMap<ISourceData, Map<Product, Set<IDestinationData>>> sourceToProductToDestinationsMap = new HashMap<>();
        HashMap<ISourceData, Map<IDestinationData, Set<Product>>> sourceToDestinationToProductsMap = new HashMap<>();
        Scenario scenario = inputData.getScenario();
        // Inventory policies and sourcings are kept only if ordersTimeWindow.isWithin holds for at
        // least one window of their time period.
        List<InventoryPolicy> inventoryPolicies = scenario.getPersistables(InventoryPolicy.class).stream().
                filter(p -> TimeWindowUtils.fromTimePeriod(p.getTimePeriod()).stream().
                        anyMatch(ordersTimeWindow::isWithin)).toList();
        HashMap<ISourceData, Set<Product>> sourceToInventoryProducts = new HashMap<>();
        inventoryPolicies.forEach(ip -> {
            HashSet<Product> products = new HashSet<>(getProductList(ip, InventoryPolicy::getProducts));
            ip.getFlatSites().forEach(s -> sourceToInventoryProducts.
                    computeIfAbsent(s, k -> new HashSet<>()).addAll(products));
        });
        List<SourcingData> sourcings = scenario.getPersistables(SourcingData.class).stream().
                filter(s -> TimeWindowUtils.fromTimePeriod(s.getTimePeriod()).stream().
                        anyMatch(ordersTimeWindow::isWithin)).toList();
        // This map records every sourcing product and destination per source, without the
        // inventory filter applied below.
        HashMap<ISourceData, Set<ProductAndDestination>> sourceToSourcingProductsAndDestinations = new HashMap<>();
        sourcings.forEach(sourcingData -> {
            List<Product> products = getProductList(sourcingData, SourcingData::getProduct);
            List<IDestinationData> destinations = sourcingData.getFlatDestination();
            sourcingData.getFlatSources().forEach(s -> {
                for (Product product : products) {
                    for (IDestinationData destination : destinations) {
                        sourceToSourcingProductsAndDestinations.
                                computeIfAbsent(s, k -> new HashSet<>()).add(new ProductAndDestination(product, destination));
                    }
                }
            });
        });
        for (SourcingData sourcing : sourcings) {
            List<ISourceData> sources = sourcing.getFlatSources();
            List<Product> products = getProductList(sourcing, SourcingData::getProduct);
            List<IDestinationData> destinations = sourcing.getFlatDestination();
            sources.forEach(source -> {
                // Only products the source holds inventory for are listed under
                // productToDestinations. Every destination still gets a destinationToProducts
                // entry, possibly with an empty product set.
                List<Product> filteredProducts = products.stream().filter(p -> sourceToInventoryProducts.
                        getOrDefault(source, Collections.emptySet()).contains(p)).toList();
                filteredProducts.forEach(p -> {
                    sourceToProductToDestinationsMap.computeIfAbsent(source, s -> new HashMap<>()).
                            computeIfAbsent(p, p1 -> new HashSet<>()).addAll(destinations);
                });
                destinations.forEach(d -> {
                    sourceToDestinationToProductsMap.computeIfAbsent(source, s -> new HashMap<>()).
                            computeIfAbsent(d, d1 -> new HashSet<>()).addAll(filteredProducts);
                });
            });
        }
        Set<Long> includedVehicleTypesIds = inputData.getIncludedVehicleTypesIds();
        // Restrictions without a site or vehicle type, or whose vehicle type is not included, are
        // dropped. The remaining amounts are summed per site and type as doubles and then
        // truncated to int, so amounts of 1.5 and 1.2 give 2, not 3.
        Map<ISourceData, Map<VehicleType, Integer>> sourceToVehicleTypeToAmount =
                scenario.getPersistables(VehicleRestriction.class).stream().
                filter(r -> Objects.nonNull(r.getSite()) && Objects.nonNull(r.getVehicleType())).
                        filter(r -> includedVehicleTypesIds.contains(r.getVehicleType().getId())).
                        collect(Collectors.groupingBy(VehicleRestriction::getSite)).entrySet().stream().
                        map(e -> Map.entry(e.getKey(),
                                e.getValue().stream().collect(Collectors.groupingBy(VehicleRestriction::getVehicleType)).entrySet().stream().
                                        map(e1 -> Map.entry(e1.getKey(),
                                                (int) e1.getValue().stream().mapToDouble(VehicleRestriction::getAmount).sum())).
                                        collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))).
                        collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        Set<Long> includedDCsIds = inputData.getIncludedSitesIds();
        HashMap<Long, List<Location>> locationIdToLocations = new HashMap<>();
        return scenario.getPersistables(SiteData.class).stream().
                filter(s -> includedDCsIds.contains(s.getId())).map(siteData -> {
                    Set<PathInfo> pathInfosFrom = getFacilityPathInfos(scenario, pathInfos, siteData, PathData::getFrom, locationIdToLocations);
                    Set<PathInfo> pathInfosTo = getFacilityPathInfos(scenario, pathInfos, siteData, PathData::getTo, locationIdToLocations);
                    // A site with no time windows of its own gets the scenario window. A site with
                    // no gates gets the shared universal gate.
                    DC dc = DC.builder().facilityData(siteData).
                            inventoryProducts(sourceToInventoryProducts.getOrDefault(siteData, Collections.emptySet())).
                            sourcingProductsAndDestinations(sourceToSourcingProductsAndDestinations.getOrDefault(siteData, Collections.emptySet())).
                            gates(getGates(facilityToGates, siteData)).
                            pathInfosFrom(pathInfosFrom).
                            pathInfosTo(pathInfosTo).
                            productToDestinations(sourceToProductToDestinationsMap.getOrDefault(siteData, Collections.emptyMap())).
                            destinationToProducts(sourceToDestinationToProductsMap.getOrDefault(siteData, Collections.emptyMap())).
                            vehicleTypeToAmount(sourceToVehicleTypeToAmount.getOrDefault(siteData, Collections.emptyMap())).
                            timeWindows(TimeWindowUtils.normalizeTimeWindows(facilityToTimeWindows.getOrDefault
                                    (siteData, List.of(scenarioTimeWindow)))).build();
                    return dc;
                }
        ).toList();
    }

    /**
     * Messages are kept in a set, so a repeated message appears once in the joined
     * newline-separated status.
     */
    private record ConversionErrorsContainer(Set<String> errors) {
        public Status getStatus() {
            return errors.size() > 0 ? Status.error(String.join("\n", errors)) : Status.ok();
        }
    }

    private record ConvertResult(double value, boolean didConvert) {
    }

    /**
     * Used as a map key; records compare by vehicle type and facility.
     */
    record VehicleAndFacility(VehicleType vehicleType, IFacilityData facility) {
    }

    private List<Gate> getGates(@NotNull Map<IDestinationData, List<Gate>> facilityToGates, @NotNull IDestinationData destinationData) {
        return facilityToGates.getOrDefault(destinationData, universalGates);
    }

    /**
     * A DC becomes a depot only if its vehicle amounts sum to more than zero. Indexes count only
     * the kept DCs, so with DCs [A with 0 vehicles, B with 2], B gets index 0; a depot index is
     * not a position in dcs.
     */
    private List<Depot> getDepots(List<DC> dcs, TimeWindow globalTimeWindow) {
        int index = 0;
        ArrayList<Depot> depots = new ArrayList<>();
        for (DC dc : dcs) {
            if (dc.getVehicleTypeToAmount().values().stream().mapToInt(v -> v).sum() > 0) {
                depots.add(Depot.builder().dc(dc).index(index++).timeWindows(List.of(globalTimeWindow)).build());
            }
        }
        return depots;
    }
}
