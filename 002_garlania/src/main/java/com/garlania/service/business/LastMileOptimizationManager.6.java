package com.garlania.service.business;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.data.simulation.shipping.policy.ShippingPolicyProhibited;
import com.garlania.service.business.experiment.ortools.ORToolsUtils;
import com.garlania.service.business.milk_runs.DC;
import com.garlania.service.business.milk_runs.Depot;
import com.garlania.service.business.milk_runs.Facility;
import com.garlania.service.business.milk_runs.Gate;
import com.garlania.service.business.milk_runs.Node;
import com.garlania.service.business.milk_runs.Order;
import com.garlania.service.business.milk_runs.PathInfo;
import com.garlania.service.business.milk_runs.Task;
import com.garlania.service.business.milk_runs.TimeWindow;
import com.garlania.service.business.milk_runs.Vehicle;
import com.garlania.service.business.milk_runs.util.TimeWindowUtils;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.validation.Status;
import com.google.ortools.constraintsolver.FirstSolutionStrategy;
import com.google.ortools.constraintsolver.LocalSearchMetaheuristic;
import com.google.ortools.constraintsolver.RoutingIndexManager;
import com.google.ortools.constraintsolver.RoutingModel;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class LastMileOptimizationManager {

    private final ScenarioManager scenarioManager;
    private final CustomTypeManager customTypeManager;
    private final ProjectUnitManager projectUnitManager;
    private final BusinessConfiguration businessConfiguration;

    /**
     * Errors are kept in a Set so a repeated conversion problem is reported once. The status joins
     * them one per line and is OK when the set is empty.
     */
    private record ConversionErrorsContainer(Set<String> errors) {
        public Status getStatus() {
            return errors.size() > 0 ? Status.error(String.join("\n", errors)) : Status.ok();
        }
    }

    /**
     * Map key pairing a vehicle type with a facility. Equality covers both components, as with any
     * record.
     */
    record VehicleAndFacility(VehicleType vehicleType, IFacilityData facility) {
    }

    /**
     * Prepare shipping policies data into map:
     * vehicle-source-shipping or vehicle-source-prohibited-shipping to destination and products maps.
     * Only shipping policies with time windows that intersects orders' time window are processed
     */
    private Map<VehicleAndFacility, Map<IDestinationData, Set<Product>>> getVehicleFacilityToDestinationProductsShippingMap(
            @NotNull List<DC> dcs, @NotNull LastMileOptimizationData inputData
    ) {
        Scenario scenario = inputData.getScenario();

        HashMap<VehicleType, Map<ISourceData, Map<IDestinationData, Set<Product>>>> vehicleToProhibitedSourceToDestinationToProductsMap = new HashMap<>();
        HashMap<VehicleType, Map<ISourceData, Map<IDestinationData, Set<Product>>>> vehicleToSourceToDestinationToProductsMap = new HashMap<>();

        TimeWindow ordersTimeWindow = getOrdersTimeWindow(inputData);
        // A policy is kept only if at least one window produced from its time period passes
        // ordersTimeWindow.isWithin. A policy whose period yields no windows is dropped, because
        // anyMatch is false on an empty stream.
        List<ShippingPolicy> shippings = scenario
                .getPersistables(ShippingPolicy.class)
                .stream()
                .filter(p -> TimeWindowUtils
                        .fromTimePeriod(p.getTimePeriod())
                        .stream()
                        .anyMatch(ordersTimeWindow::isWithin)
                )
                .toList();

        for (ShippingPolicy shipping : shippings) {

            // Runs before getCustomType().getCls() is read below, which decides the allowed or
            // prohibited map.
            customTypeManager.resolveCustomType(shipping.getCustomType());

            List<ISourceData> sources = shipping.getFlatSites();
            List<Product> products = getProductList(shipping, ShippingPolicy::getProduct);
            List<IDestinationData> destinations = shipping.getFlatDestinations();

            sources.forEach(source -> {
                // The prohibited branch is chosen only when the custom type's class equals
                // ShippingPolicyProhibited exactly, so a subclass of it is filed as an allowed
                // policy.
                Map<ISourceData, Map<IDestinationData, Set<Product>>> mapToUse =
                        shipping.getCustomType().getCls().equals(ShippingPolicyProhibited.class) ? vehicleToProhibitedSourceToDestinationToProductsMap.computeIfAbsent(shipping.getVehicleType(), v -> new HashMap<>()) :
                                vehicleToSourceToDestinationToProductsMap.computeIfAbsent(shipping.getVehicleType(), v -> new HashMap<>());
                destinations.forEach(d -> {
                    mapToUse
                            .computeIfAbsent(source, s -> new HashMap<>())
                            .computeIfAbsent(d, d1 -> new HashSet<>())
                            .addAll(products);
                });
            });

        }

        Set<IDestinationData> dcsSet = dcs.stream().map(Facility::getFacilityData).collect(Collectors.toSet());

        return vehicleToSourceToDestinationToProductsMap.entrySet()
                .stream()
                .flatMap(vehicleToSourceToDestinationToProductsMapEntry -> {
                    VehicleType vehicle = vehicleToSourceToDestinationToProductsMapEntry.getKey();
                    return vehicleToSourceToDestinationToProductsMapEntry.getValue().entrySet()
                            .stream()
                            .filter(e -> e.getKey() instanceof IDestinationData && dcsSet.contains(e.getKey()))
                            .map(sourceToDestinationToProductsMapEntry -> {
                                ISourceData dc = sourceToDestinationToProductsMapEntry.getKey();
                                Map<IDestinationData, Set<Product>> allowed = vehicleToSourceToDestinationToProductsMapEntry.getValue().get(dc);
                                Map<IDestinationData, Set<Product>> prohibited = vehicleToProhibitedSourceToDestinationToProductsMap.getOrDefault(vehicleToSourceToDestinationToProductsMapEntry.getKey(), Collections.emptyMap()).get(dc);
                                VehicleAndFacility key = new VehicleAndFacility(vehicle, dc);
                                if (null == allowed) {
                                    return Map.<VehicleAndFacility, Map<IDestinationData, Set<Product>>>entry(key, new HashMap<>());
                                }
                                if (null == prohibited) {
                                    return Map.<VehicleAndFacility, Map<IDestinationData, Set<Product>>>entry(key, allowed);
                                }
                                // Per destination, prohibited products are subtracted from allowed
                                // ones. For example, allowed {A, B, C} minus prohibited {B} keeps
                                // {A, C}. If prohibited covers all of {A, B, C}, the destination
                                // is left out entirely, so vehicles see it the same as one that
                                // was never allowed.
                                HashMap<IDestinationData, Set<Product>> result = new HashMap<>();
                                allowed.keySet().forEach(d -> {
                                    if (prohibited.containsKey(d)) {
                                        HashSet<Product> products = new HashSet<>(allowed.get(d));
                                        products.removeAll(prohibited.get(d));
                                        if (products.size() > 0) {
                                            result.put(d, products);
                                        }
                                    } else {
                                        // The allowed set is stored as-is rather than copied, so
                                        // this result shares the Set instance with the
                                        // accumulation map.
                                        result.put(d, allowed.get(d));
                                    }
                                });
                                return Map.<VehicleAndFacility, Map<IDestinationData, Set<Product>>>entry(key, result);
                            });
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private List<Vehicle> getVehicles(
            @NotNull List<Depot> depots, @NotNull LastMileOptimizationData inputData, @NotNull Random random,
            Long maximumTravelTimeLimitSec, @NotNull MeasurementUnit volumeUnit,
            @NotNull Map<VehicleAndFacility, Map<IDestinationData, Set<Product>>> vehicleFacilityToDestinationProductsMap,
            @Nullable ConversionErrorsContainer conversionErrorsContainer
    ) {
        ScenarioUnitConverter unitConverter = inputData.getScenario().getUnitConverter();
        // Speed is drawn once per vehicle type, so all vehicles of one type share a speed and the
        // random source is used once per type in this call.
        HashMap<VehicleType, Double> vehicleTypeToSpeed = new HashMap<>();

        return sortVehicles(depots
                .stream()
                .flatMap(depot -> depot
                        .getDc()
                        .getVehicleTypeToAmount()
                        .entrySet()
                        .stream()
                        .flatMap(e -> IntStream.range(0, e.getValue())
                                .mapToObj(i -> Vehicle
                                        .builder()
                                        .type(e.getKey())
                                        .depot(depot)
                                        .speedKmH(vehicleTypeToSpeed
                                                .computeIfAbsent(e.getKey(),
                                                        t -> unitConverter.convertToKMH(e.getKey().getSpeed(random), e.getKey().getSpeedUnit()))
                                        )
                                        .capacity(convertUnits(e.getKey().getCapacity(), e.getKey().getCapacityUnit(), volumeUnit, unitConverter, conversionErrorsContainer, false))
                                        .maxRouteTimeSec(maximumTravelTimeLimitSec > 0 ? maximumTravelTimeLimitSec : 10000000000L)
                                        .maxLocations(10000000000L)
                                        .destinationToProducts(
                                                vehicleFacilityToDestinationProductsMap.getOrDefault(
                                                        new VehicleAndFacility(e.getKey(), depot.getFacilityData()), Collections.emptyMap()
                                                ))
                                        .build())
                        ))
                .toList()
        );
    }

    /**
     * Orders vehicles by capacity, largest first, spreading each capacity across facilities.
     * Example: at capacity 10, facility 1 has a1, a2 and facility 2 has b1; at capacity 20,
     * facility 1 has c1. Before reversal the list is a1, b1, a2, c1. After reversal it is c1, a2,
     * b1, a1.
     */
    private List<Vehicle> sortVehicles(List<Vehicle> vehicles) {
        // Group vehicles by facilityId
        Map<Long, List<Vehicle>> groupedByFacility = vehicles.stream()
                .collect(Collectors.groupingBy(v -> v.getDepot().getFacilityData().getId()));

        // Get unique capacities and sort them ascending
        List<Double> uniqueCapacities = vehicles.stream()
                .map(Vehicle::getCapacity)
                .distinct()
                .sorted()
                .toList();

        ArrayList<Vehicle> result = new ArrayList<>();

        for (Double capacity : uniqueCapacities) {
            HashMap<Long, List<Vehicle>> vehiclesWithCurrentCapacity = new HashMap<>();

            // For each facility, get vehicles with this capacity
            for (Map.Entry<Long, List<Vehicle>> entry : groupedByFacility.entrySet()) {
                Long facilityId = entry.getKey();
                List<Vehicle> vehiclesInFacility = entry.getValue();

                List<Vehicle> filteredVehicles = vehiclesInFacility.stream()
                        .filter(v -> v.getCapacity().equals(capacity))
                        .collect(Collectors.toList());

                if (!filteredVehicles.isEmpty()) {
                    vehiclesWithCurrentCapacity.put(facilityId, filteredVehicles);
                }
            }

            // Round-robin through facilities, sorted by facilityId ascending
            while (!vehiclesWithCurrentCapacity.isEmpty()) {
                // Ids are re-collected and re-sorted every round because facilities drop out of
                // the map once their vehicles are used up.
                ArrayList<Long> facilityIds = new ArrayList<>(vehiclesWithCurrentCapacity.keySet());
                Collections.sort(facilityIds); // Sort by facilityId ascending

                for (Long facilityId : facilityIds) {
                    List<Vehicle> vehiclesForFacility = vehiclesWithCurrentCapacity.get(facilityId);
                    if (!vehiclesForFacility.isEmpty()) {
                        // Removal mutates only the filtered copies, not the lists in
                        // groupedByFacility.
                        result.add(vehiclesForFacility.remove(0));

                        // If no more vehicles for this facility, remove it from the active map
                        if (vehiclesForFacility.isEmpty()) {
                            vehiclesWithCurrentCapacity.remove(facilityId);
                        }
                    }
                }
            }
        }
        // Reverse final list so vehicles with biggest capacity are first
        Collections.reverse(result);
        return result;
    }

    /**
     * The run's start and stop dates; this window is used only to filter shipping policies.
     */
    private TimeWindow getOrdersTimeWindow(@NotNull LastMileOptimizationData inputData) {
        return TimeWindow
                .builder()
                .startDateTime(inputData.getStartDate())
                .endDateTime(inputData.getStopDate())
                .build();
    }

    /**
     * The scenario's span, used as the global window for depots and the task.
     */
    private TimeWindow getScenarioTimeWindow(@NotNull LastMileOptimizationData inputData) {
        Scenario scenario = inputData.getScenario();
        return TimeWindow
                .builder()
                .startDateTime(scenario.getStartDateTime())
                .endDateTime(scenario.getEndDateTime())
                .build();
    }

    /**
     * Passes null for both solver strategies and for the error container, so conversion errors are
     * not collected.
     */
    private Task createTask(@NotNull LastMileOptimizationData inputData, Locale locale) {
        return createTask(inputData, locale, null, null, null);
    }

    private Function<LocalDateTime, TimePeriod> getGetTimePeriodByLocalDateTimeFunction(@NotNull Scenario scenario) {
        List<TimePeriod> periods = scenario.getPersistables(TimePeriod.class);
        // When periods overlap, the first matching period in list order wins. A time outside every
        // period gives null.
        return ldt -> periods.stream().filter(p -> p.contains(ldt)).findFirst().orElse(null);
    }

    private Task createTask(
            @NotNull LastMileOptimizationData inputData, Locale locale, FirstSolutionStrategy.Value firstSolutionStrategy,
            LocalSearchMetaheuristic.Value localSearchMetaheuristic,
            @Nullable ConversionErrorsContainer conversionErrorsContainer
    ) {
        Scenario scenario = inputData.getScenario();
        Random random = getRandom(inputData);
        // The project must define the second and km units. The asserts check this only when
        // assertions are enabled, so otherwise a null unit passes on.
        ProjectUnit timeSecondUnit = projectUnitManager.getUnit(MeasurementUnitType.Time, "i18n-Project-Unit-second", scenario.getProjectId());
        ProjectUnit distanceKMUnit = projectUnitManager.getUnit(MeasurementUnitType.Distance, "i18n-Project-Unit-km", scenario.getProjectId());
        assert null != timeSecondUnit;
        assert null != distanceKMUnit;

        Map<IDestinationData, List<TimeWindow>> facilityToTimeWindows = getFacilityDataToTimeWindowsMap(inputData);
        MeasurementUnit defaultVolumeUnit = inputData.getStatisticsSettings().getProductUnit();
        MeasurementUnit defaultFinanceUnit = inputData.getStatisticsSettings().getFinancesUnit();
        Map<IDestinationData, List<Gate>> facilityToGates = getFacilityToGates(inputData, random, defaultVolumeUnit, conversionErrorsContainer);

        List<PathInfo> pathInfos = getPathInfos(inputData, timeSecondUnit, distanceKMUnit, random, conversionErrorsContainer);
        // DCs are built before the shipping map, which filters by them. maxTravelTimeSec is
        // derived before orders and vehicles, and depots before vehicles, because each is an input
        // to the next step.
        List<DC> dcs = getDCs(inputData, facilityToTimeWindows, facilityToGates, pathInfos);
        Map<VehicleAndFacility, Map<IDestinationData, Set<Product>>> vehicleFacilityToDestinationProductsShippingMap = getVehicleFacilityToDestinationProductsShippingMap(dcs, inputData);
        TimeWindow globalTimeWindow = getScenarioTimeWindow(inputData);
        ScenarioUnitConverter unitConverter = scenario.getUnitConverter();
        long maxTravelTimeSec = getMaxTravelTimeSec(inputData, timeSecondUnit, unitConverter, conversionErrorsContainer, globalTimeWindow);
        List<Order> orders = createOrders(inputData, dcs, facilityToTimeWindows, facilityToGates, vehicleFacilityToDestinationProductsShippingMap, pathInfos, random, maxTravelTimeSec, true, true, locale, defaultVolumeUnit, conversionErrorsContainer);
        List<Depot> depots = getDepots(dcs, globalTimeWindow);
        List<Vehicle> vehicles = getVehicles(depots, inputData, random, maxTravelTimeSec, defaultVolumeUnit, vehicleFacilityToDestinationProductsShippingMap, conversionErrorsContainer);

        Task task = Task
                .builder()
                .depots(depots)
                .dcs(dcs)
                .vehicles(vehicles)
                .orders(orders)
                .firstSolutionStrategy(firstSolutionStrategy)
                .localSearchMetaheuristic(localSearchMetaheuristic)
                .solutionTimeLimitSec((long) convertUnits(inputData.getMaxCalculationTimeLimit(), inputData.getMaxCalculationTimeLimitUnit(), timeSecondUnit, unitConverter, conversionErrorsContainer))
                .allowWaitingTimeSec((long) convertUnits(inputData.getMaxSlackTimeLimit(), inputData.getMaxSlackTimeLimitUnit(), timeSecondUnit, unitConverter, conversionErrorsContainer))
                .reloadCount(inputData.isAllowReload() ? 1 : 0)
                .returnVehiclesToDepots(inputData.isReturnVehiclesToDepots())
                .timeWindow(globalTimeWindow)
                .relaxGates(inputData.isRelaxGates())
                .relaxTimeWindows(inputData.isRelaxTimeWindows())
                .minimizeAllVehiclesSpan(inputData.isMinimizeAllVehiclesSpan())
                .useDeepSearch(inputData.isUseDeepSearch())
                .allowOrdersDropPercent(inputData.getAllowOrdersDropPercent())
                .random(random)
                .volumeUnit(defaultVolumeUnit)
                .financeUnit(defaultFinanceUnit)
                .getGISDistanceFunction(this::getDistance)
                .getPathInfoFunction(this::getPathInfo)
                .facilityIdAndProductIdAndPeriodIdToProcessingCostCalculator(
                        getFacilityIdAndProductIdAndPeriodIdToProcessingCostCalculator(
                                inputData, conversionErrorsContainer, defaultVolumeUnit, defaultFinanceUnit))
                .facilityIdAndProductIdAndPeriodIdToProcessingCO2Calculator(
                        getGetFacilityIdAndProductIdAndPeriodIdToProcessingCO2Calculator(inputData))
                .getTimePeriodByLocalDateTimeFunction(getGetTimePeriodByLocalDateTimeFunction(scenario))
                .build();

        int numVehicles = vehicles.size();
        // The routing model is built only when there is at least one vehicle. Otherwise manager,
        // routing and the expanded lists stay unset on the task.
        if (task.getVehicles().size() > 0) {
            int numNodes = task.getRealNodesCount();

            // Holds start and end depots of vehicles
            int[] depotsIndexes = task.getVehicles().stream().mapToInt(v -> v.getDepot().getIndex()).toArray();

            // Create Routing Index Manager
            RoutingIndexManager manager = new RoutingIndexManager(numNodes, numVehicles, depotsIndexes, depotsIndexes);
            // Create Routing Model
            RoutingModel routing = new RoutingModel(manager);


            Map<IDestinationData, Map<AProduct, BiFunction<Double, VehicleType, Long>>> facilitiesToProcessingTimes =
                    getFacilityToProcessingTime(inputData, task.getRandom());

            List<DC> expandedDCs = expandDCs(manager, routing, task, facilitiesToProcessingTimes);
            // expandOrders takes the expanded DC count, so DCs must be expanded first.
            List<Order> expandedOrders = expandOrders(manager, routing, task, expandedDCs.size(), facilitiesToProcessingTimes);

            task.setManager(manager);
            task.setRouting(routing);
            task.setExpandedDCs(expandedDCs);
            task.setExpandedOrders(expandedOrders);
            task.setFacilityToNodes(getFacilityToNodes(task.getNodes()));
        }
        return task;
    }

    /**
     * Groups nodes by facility, keeping their original order within each group.
     */
    private Map<IFacilityData, List<Node>> getFacilityToNodes(@NotNull List<Node> nodes) {
        HashMap<IFacilityData, List<Node>> result = new HashMap<>();
        nodes.forEach(n -> {
            result.computeIfAbsent(n.getFacilityData(), k -> new ArrayList<>()).add(n);
        });
        return result;
    }

    @Transactional
    public List<Order> orders(@NotNull LastMileOptimizationData inputData, Locale locale) {
        return orders(inputData, false, locale);
    }

    public Status getMissingConversionValidationWarnings(@NotNull LastMileOptimizationData inputData) {
        // The OR-Tools native libraries must be loaded before createTask builds a
        // RoutingIndexManager.
        ORToolsUtils.loadLibraries();

        Scenario scenario = inputData.getScenario();
        // The unit converter must be initialised before createTask reads
        // scenario.getUnitConverter().
        scenarioManager.initUnitConverter(scenario);

        ConversionErrorsContainer container = new ConversionErrorsContainer(new HashSet<>());
        // The task is built only to collect conversion errors into the container and is then
        // discarded.
        createTask(inputData, LocaleContextHolder.getLocale(), null, null, container);

        return container.getStatus();
    }

    public Status getVehicleTypeCapacityUnitValidationErrors(@NotNull VehicleType vehicleType) {
        return getConversionFromUnitToProductStatsUnitValidationStatus(vehicleType.getScenario(), vehicleType.getCapacityUnit());
    }

    public Status getStatsDistanceUnitValidationStatus(@NotNull Scenario scenario) {
        return getConversionFromUnitToPredefinedUnitValidationStatus(
                scenario,
                scenario.getLastMileOptimizationRunConfiguration().getStatisticsSettings().getDistanceUnit(),
                projectUnitManager.getUnit(MeasurementUnitType.Distance, "i18n-Project-Unit-km", scenario.getProjectId()),
                Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_conversion_to_predefined_distance_unit_is_missing
        );
    }

    public Status getStatsFinanceUnitValidationStatus(@NotNull Scenario scenario) {
        LastMileOptimizationData rc = scenario.getLastMileOptimizationRunConfiguration();
        MeasurementUnit statsFinanceUnit = rc.getStatisticsSettings().getFinancesUnit();
        return orders(rc, true, LocaleContextHolder.getLocale())
                .stream()
                .map(o -> o.getDemand().getRevenue() > 0 ? o.getDemand().getCostUnit() : o.getProduct().getCostUnit())
                .distinct()
                .map(u -> getConversionFromUnitToStatsUnitValidationStatus(scenario, u, statsFinanceUnit))
                .findFirst()
                .orElse(Status.OK);
    }

    public Status getTimeUnitToStatsTimeUnitConversionExistsValidationStatus(@NotNull Scenario scenario, @NotNull MeasurementUnit timeUnit) {
        return getConversionFromUnitToPredefinedUnitValidationStatus(
                scenario,
                timeUnit,
                projectUnitManager.getUnit(MeasurementUnitType.Time, "i18n-Project-Unit-second", scenario.getProjectId()),
                Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_conversion_to_predefined_time_unit_is_missing
        );
    }

    public Status getStatsTimeUnitValidationStatus(@NotNull Scenario scenario) {
        return getTimeUnitToStatsTimeUnitConversionExistsValidationStatus(
                scenario,
                scenario.getLastMileOptimizationRunConfiguration().getStatisticsSettings().getTimeUnit()
        );
    }

    public Status getOrdersCountValidationStatus(@NotNull LastMileOptimizationData lastMileOptimizationData) {

        List<Order> orders = orders(lastMileOptimizationData, true, LocaleContextHolder.getLocale());
        // Orders marked INVALID do not count toward the limits.
        long ordersCount = orders
                .stream()
                .filter(o -> o.getStatus() != com.garlania.service.business.milk_runs.Status.INVALID)
                .count();

        // Zero valid orders is an error in every edition.
        if (0 == ordersCount) {
            return Status.error(
                    "i18n-ValidationClassRuleFactory_LAST_MILE_OPTIMIZATION_the_number_of_orders_is_zero",
                    o -> Messages.LastMileOptimization_ErrorSourcePreviewOrders
            );
        } else {
            // PLE is checked before sandbox, so the 20-order limit applies when both flags are
            // set. The comparisons are strict, so exactly 20 or 150 orders pass.
            if (businessConfiguration.isPLE() && ordersCount > 20) {
                return Status.error(
                        "i18n-ValidationClassRuleFactory_LAST_MILE_OPTIMIZATION_the_number_of_orders_exceeds_the_maximum_allowed_ple",
                        o -> Messages.LastMileOptimization_ErrorSourcePreviewOrders, String.valueOf(20)
                );
            } else if (businessConfiguration.isSandbox() && ordersCount > 150) {
                return Status.error(
                        "i18n-ValidationClassRuleFactory_LAST_MILE_OPTIMIZATION_the_number_of_orders_exceeds_the_maximum_allowed_sandbox",
                        o -> Messages.LastMileOptimization_ErrorSourcePreviewOrders, String.valueOf(150)
                );
            }
        }

        return Status.ok();
    }
}
