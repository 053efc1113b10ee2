package com.garlania.service.business;
import com.garlania.data.IPersistable;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MissingConversionException;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.gate.FacilityGateData;
import com.garlania.data.simulation.gate.FacilityGateType;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.path.ITransportationCostCalculator;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.path.calculator.TCCVolumeAndDistanceRange;
import com.garlania.data.simulation.path.calculator.TCCVolumeDistanceRange;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorLinearVolume;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorVolumeDistance;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.data.simulation.time_windows.TimeWindowType;
import com.garlania.service.business.experiment.ortools.ORToolsUtils;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.milk_runs.DC;
import com.garlania.service.business.milk_runs.Depot;
import com.garlania.service.business.milk_runs.Gate;
import com.garlania.service.business.milk_runs.Node;
import com.garlania.service.business.milk_runs.Order;
import com.garlania.service.business.milk_runs.PathInfo;
import com.garlania.service.business.milk_runs.Task;
import com.garlania.service.business.milk_runs.TimeWindow;
import com.garlania.service.business.milk_runs.Vehicle;
import com.garlania.service.business.milk_runs.util.TimeWindowUtils;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.util.StreamUtil;
import com.garlania.service.business.validation.Status;
import com.garlania.service.domain.util.UserAwareFormatters;
import com.garlania.service.localization.IAlxMessageSource;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class LastMileOptimizationManager {
    private record ConversionErrorsContainer(Set<String> errors) {
        public Status getStatus() {
            // Messages are joined one per line. Because errors is a Set, identical messages from
            // many paths appear only once.
            return errors.size() > 0 ? Status.error(String.join("\n", errors)) : Status.ok();
        }
    }

    /**
     * didConvert is false only for the fallback result, which lets a caller tell a real 1 from a
     * failed conversion. The overloads that return only value drop this flag.
     */
    private record ConvertResult(double value, boolean didConvert) {
    }

    private final ScenarioManager scenarioManager;
    private final CustomTypeManager customTypeManager;
    private final ALXOnlineRouteProvider alxOnlineRouteProvider;
    private final ProjectUnitManager projectUnitManager;
    private final PersistableManager persistableManager;
    private final CommonManager commonManager;
    private final IAlxMessageSource messageSource;
    private final ExperimentManager experimentManager;
    private final BusinessConfiguration businessConfiguration;

    private final Map<Class<? extends IPersistable>, String> classToTableId =
            new ConcurrentHashMap<>();

    /**
     * A single universal gate whose processing time is 0 for any amount and product.
     */
    private static final List<Gate> universalGates =
            List.of(Gate.builder().universal(true).amountAndProductToTimeSecFunction((a, p) -> 0L).build());

    /**
     * Collects the routes that still have to be downloaded: non-straight paths whose time and distance are both zero.
     */
    public Map<Location, Set<Location>> getRoutesToDownload(@NotNull LastMileOptimizationData rc) {
        ORToolsUtils.loadLibraries();
        Task task = createTask(rc, LocaleContextHolder.getLocale());
        List<VehicleType> vehicleTypes = task.getVehicles().stream().map(Vehicle::getType).distinct().toList();
        // Orders are deduplicated by facility, so several orders at one customer produce one node
        // and one set of route pairs. DCs are all kept.
        List<Node> nodes = Stream.concat(
                task.getDcs().stream(),
                task.getOrders().stream()
                        .filter(StreamUtil.distinctByKey(Order::getFacilityData))).toList();
        // Keys are origin locations and values are destination sets, so pairs from several vehicle
        // types or repeated checks collapse into one entry.
        HashMap<Location, Set<Location>> result = new HashMap<>();
        // Every ordered pair of distinct nodes is tested against every vehicle type, so the work
        // grows with nodes² × vehicle types.
        for (int i = 0; i < nodes.size(); i++) {
            Node nodeFrom = nodes.get(i);
            for (int j = 0; j < nodes.size(); j++) {
                if (i != j) {
                    Node nodeTo = nodes.get(j);
                    boolean shouldLoadRoute = vehicleTypes.stream().anyMatch(v -> {
                        PathInfo pathInfo = getPathInfo(nodeFrom, nodeTo, v);
                        // A null PathInfo means this vehicle type has no path between the two
                        // nodes, so it cannot trigger a download.
                        if (null == pathInfo) return false;
                        // A route is requested only for non-straight paths whose time and distance
                        // are both exactly zero. Any nonzero value means the path already carries
                        // route data.
                        return !pathInfo.pathData().isStraight() && 0 == pathInfo.transportationTime() && 0 == pathInfo.distance();
                    });
                    if (shouldLoadRoute) {
                        // From a DC only DC → order legs are collected. DC → DC and DC → depot
                        // legs are never requested.
                        if (nodeFrom instanceof DC dcFrom) {
                            if (nodeTo instanceof Order orderTo) {
                                result.computeIfAbsent(dcFrom.getFacilityData().getLocation(), k -> new HashSet<>())
                                        .add(orderTo.getFacilityData().getLocation());
                            }
                        } else if (nodeFrom instanceof Order orderFrom) {
                            // Order → depot legs are needed only when vehicles must return to a
                            // depot. Otherwise the check falls through to the DC and order cases.
                            if (nodeTo instanceof Depot depot && task.isReturnVehiclesToDepots()) {
                                result.computeIfAbsent(orderFrom.getFacilityData().getLocation(), k -> new HashSet<>())
                                        .add(depot.getFacilityData().getLocation());
                            } else if (nodeTo instanceof DC dcTo) {
                                result.computeIfAbsent(orderFrom.getFacilityData().getLocation(), k -> new HashSet<>())
                                        .add(dcTo.getFacilityData().getLocation());
                            } else if (nodeTo instanceof Order orderTo) {
                                result.computeIfAbsent(orderFrom.getFacilityData().getLocation(), k -> new HashSet<>())
                                        .add(orderTo.getFacilityData().getLocation());
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns only the number and always collects errors, so a caller cannot tell the fallback 1
     * from a converted 1.
     */
    private double convertUnits(double amount, MeasurementUnit unitFrom, MeasurementUnit unitTo,
                                ScenarioUnitConverter scenarioUnitConverter, @Nullable ConversionErrorsContainer conversionErrorsContainer)
            throws MissingConversionException {
        return convertUnits(amount, null, unitFrom, unitTo, scenarioUnitConverter, conversionErrorsContainer, true).value;
    }

    private double convertUnits(double amount, @Nullable Product product, MeasurementUnit unitFrom, MeasurementUnit unitTo,
                                ScenarioUnitConverter scenarioUnitConverter, @Nullable ConversionErrorsContainer conversionErrorsContainer)
            throws MissingConversionException {
        return convertUnits(amount, product, unitFrom, unitTo, scenarioUnitConverter, conversionErrorsContainer, true).value;
    }

    private double convertUnits(double amount, MeasurementUnit unitFrom, MeasurementUnit unitTo,
                                ScenarioUnitConverter scenarioUnitConverter, @Nullable ConversionErrorsContainer conversionErrorsContainer,
                                boolean collectErrors)
            throws MissingConversionException {
        return convertUnits(amount, null, unitFrom, unitTo, scenarioUnitConverter, conversionErrorsContainer, collectErrors).value;
    }

    private ConvertResult convertUnits(double amount, @Nullable Product product, MeasurementUnit unitFrom, MeasurementUnit unitTo,
                                       ScenarioUnitConverter scenarioUnitConverter, @Nullable ConversionErrorsContainer conversionErrorsContainer,
                                       boolean collectErrors)
            throws MissingConversionException {
        // With no container, MissingConversionException reaches the caller. With a container, a
        // failure is recorded (when collectErrors is set) and the fallback of 1 is returned, so
        // the caller keeps going.
        if (null != conversionErrorsContainer) {
            try {
                return Optional.ofNullable(product).
                        map(p -> new ConvertResult(scenarioUnitConverter.convertUnits(amount, p, unitFrom, unitTo), true))
                        .orElseGet(() -> new ConvertResult(scenarioUnitConverter.convertUnits(amount, unitFrom, unitTo), true));
            } catch (MissingConversionException e) {
                // When collectErrors is false the fallback of 1 is still returned, but nothing is
                // recorded, so the failure leaves no trace in the status.
                if (collectErrors) {
                    conversionErrorsContainer.errors.add(e.getMessage());
                }
                // A failed conversion is swallowed here and yields the value 1 with didConvert
                // false. Through getPathInfos this becomes 1 second of travel time, or 1 × 1000 =
                // 1000 meters of distance, rather than an error.
                return new ConvertResult(1, false);
            }
        } else {
            return Optional.ofNullable(product).
                    map(p -> new ConvertResult(scenarioUnitConverter.convertUnits(amount, p, unitFrom, unitTo), true))
                    .orElseGet(() -> new ConvertResult(scenarioUnitConverter.convertUnits(amount, unitFrom, unitTo), true));
        }
    }


    private List<PathInfo> getPathInfos(@NotNull LastMileOptimizationData inputData,
                                        @NotNull ProjectUnit timeSecondUnit,
                                        @NotNull ProjectUnit distanceKMUnit,
                                        @NotNull Random random,
                                        @Nullable ConversionErrorsContainer conversionErrorsContainer) {
        Scenario scenario = inputData.getScenario();
        TimeWindow ordersTimeWindow = getOrdersTimeWindow(inputData);
        ScenarioUnitConverter unitConverter = scenario.getUnitConverter();
        return scenario.getPersistables(PathData.class).stream()
                .filter(p -> TimeWindowUtils.fromTimePeriod(p.getTimePeriod()).stream().anyMatch(ordersTimeWindow::isWithin))
                .map(p -> {
                    long timeSeconds =
                            (long) convertUnits(p.getTransportationTimeGenerator().getValue(random), p.getTimeUnit(),
                                    timeSecondUnit, unitConverter, conversionErrorsContainer);
                    long distanceMeters =
                            (long) (1000 * convertUnits(p.getDistance(), p.getDistanceUnit(), distanceKMUnit, unitConverter,
                                    conversionErrorsContainer));
                    return new PathInfo(timeSeconds, distanceMeters, p);
                }).toList();
    }


    private boolean isFacilityGateDataTypeValidForSites(FacilityGateData facilityGateData, List<IDestinationData> facilities) {
        // Valid when the gate can load (loading or multifunctional), or when none of the
        // facilities is a site. Any other gate type is rejected only if a site is present.
        return facilityGateData.getGateType().isOneOf(FacilityGateType.LoadingGate, FacilityGateType.MultifunctionalGate) ||
                facilities.stream().noneMatch(f -> f instanceof SiteData);
    }

    private boolean isFacilityGateDataTypeValidForCustomers(FacilityGateData facilityGateData, List<IDestinationData> facilities) {
        // The mirror rule for customers: the gate must be able to unload, unless no customer is
        // among the facilities.
        return facilityGateData.getGateType().isOneOf(FacilityGateType.UnloadingGate, FacilityGateType.MultifunctionalGate) ||
                facilities.stream().noneMatch(f -> f instanceof CustomerData);
    }

    private Map<IDestinationData, Map<AProduct, BiFunction<Double, VehicleType, Long>>> getFacilityToProcessingTime(
            @NotNull LastMileOptimizationData inputData, @NotNull Random random) {
        return getFacilityToProcessingTime(inputData, random, null);
    }

    private List<IDestinationData> getTimeWindowFacilities(com.garlania.data.simulation.time_windows.TimeWindow timeWindow) {
        return PersistableUtilities.getFlatDestinationsList((IDestinationData) timeWindow.getFacility());
    }

    public Status getTimeWindowTypeForSitesValidationStatus(com.garlania.data.simulation.time_windows.TimeWindow timeWindow) {
        // The double negation reads "at least one site is present". The warning fires only then,
        // and only when the type is neither ALL_OPERATIONS nor LOADING_AND_DISPATCHING.
        return (!getTimeWindowFacilities(timeWindow).stream().noneMatch(f -> f instanceof SiteData) &&
                !timeWindow.getType().isOneOf(TimeWindowType.ALL_OPERATIONS,
                        TimeWindowType.LOADING_AND_DISPATCHING)) ?
                Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_time_window_type_supported_for_site,
                        Stream.of(TimeWindowType.ALL_OPERATIONS, TimeWindowType.LOADING_AND_DISPATCHING)
                                .map(TimeWindowType::toString).collect(Collectors.joining(", "))) : Status.OK;
    }

    public Status getTimeWindowTypeForCustomersValidationStatus(com.garlania.data.simulation.time_windows.TimeWindow timeWindow) {
        // Same rule for customers: warn only when a customer is present and the type is neither
        // ALL_OPERATIONS nor RECEIVING_AND_UNLOADING.
        return (!getTimeWindowFacilities(timeWindow).stream().noneMatch(f -> f instanceof CustomerData) &&
                !timeWindow.getType().isOneOf(TimeWindowType.ALL_OPERATIONS,
                        TimeWindowType.RECEIVING_AND_UNLOADING)) ?
                Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_time_window_type_supported_for_customer,
                        Stream.of(TimeWindowType.ALL_OPERATIONS, TimeWindowType.RECEIVING_AND_UNLOADING)
                                .map(TimeWindowType::toString).collect(Collectors.joining(", "))) : Status.OK;
    }

    private boolean isATimePeriodIntersectsButNotContainsTimeWindow(@NotNull ATimePeriod timePeriod,
                                                                    @NotNull TimeWindow timeWindow) {
        List<TimeWindow> timeWindows = TimeWindowUtils.fromTimePeriod(timePeriod);
        // True for partial overlap only. A period with a window fully inside the orders window
        // returns false, and so does a period that does not touch it at all.
        return timeWindows.stream().anyMatch(timeWindow::intersects) && timeWindows.stream().noneMatch(timeWindow::isWithin);
    }

    private <T extends IPersistable> Status getAllPersistablesTimePeriodValidationStatus(Scenario scenario, Class<T> clazz,
                                                                                         Function<T, ATimePeriod> timePeriodExtractor,
                                                                                         String message) {
        TimeWindow ordersTimeWindow = getOrdersTimeWindow(scenario.getLastMileOptimizationRunConfiguration());
        List<T> allPersistables = scenario.getPersistables(clazz);
        int allPersistablesCount = allPersistables.size();
        // An empty list is an error too. Otherwise the error fires only when every persistable
        // falls outside the orders window, and it names that window's start and end.
        return (0 == allPersistablesCount || allPersistables.stream().allMatch(p ->
                TimeWindowUtils.fromTimePeriod(timePeriodExtractor.apply(p))
                        .stream().noneMatch(ordersTimeWindow::isWithin)) ?
                Status.error(message, allPersistables,
                        String.format("%s - %s", UserAwareFormatters.format(ordersTimeWindow.getStartDateTime()),
                                UserAwareFormatters.format(ordersTimeWindow.getEndDateTime())))
                : Status.OK);
    }

    private <T extends IPersistable> Status getPersistableTimePeriodValidationStatus(Scenario scenario,
                                                                                     ATimePeriod timePeriod, String message) {
        TimeWindow ordersTimeWindow = getOrdersTimeWindow(scenario.getLastMileOptimizationRunConfiguration());
        // Partial overlap is only a warning, since fully outside or fully inside periods are not
        // flagged here.
        if (isATimePeriodIntersectsButNotContainsTimeWindow(timePeriod, ordersTimeWindow)) {
            return Status.warning(message);
        }
        return Status.OK;
    }

    public Status getPathDataProductPoliciesAmountUnitValidationStatus(Scenario scenario,
                                                                       CustomType<ITransportationCostCalculator> customTypeInstance) {
        MeasurementUnit unitFrom;
        // Only these four calculator types carry an amount unit. For any other type there is
        // nothing to convert, so the check passes.
        if (customTypeInstance.getInstance() instanceof TransportationCostCalculatorVolumeDistance instance) {
            unitFrom = instance.getUnit();
        } else if (customTypeInstance.getInstance() instanceof TransportationCostCalculatorLinearVolume instance) {
            unitFrom = instance.getUnit();
        } else if (customTypeInstance.getInstance() instanceof TCCVolumeDistanceRange instance) {
            unitFrom = instance.getUnit();
        } else if (customTypeInstance.getInstance() instanceof TCCVolumeAndDistanceRange instance) {
            unitFrom = instance.getUnit();
        } else {
            return Status.OK;
        }
        return getConversionFromUnitToProductStatsUnitValidationStatus(scenario, unitFrom);
    }

    private Status getConversionFromUnitToProductStatsUnitValidationStatus(Scenario scenario,
                                                                           MeasurementUnit unitFrom) {
        return getConversionFromUnitToStatsUnitValidationStatus(scenario, unitFrom,
                scenario.getLastMileOptimizationRunConfiguration()
                        .getStatisticsSettings().getProductUnit());
    }

    private Status getConversionFromUnitToStatsUnitValidationStatus(Scenario scenario,
                                                                    MeasurementUnit unitFrom,
                                                                    MeasurementUnit unitTo) {
        // The converter is initialized before findConversionRow, so the lookup sees the scenario's
        // current conversion rows.
        scenarioManager.initUnitConverter(scenario);
        // Equal units need no conversion row. Otherwise a missing direct row from unitFrom to
        // unitTo is an error.
        if (!Objects.equals(unitFrom, unitTo) &&
                null == scenario.getUnitConverter().findConversionRow(unitFrom, unitTo)) {
            return Status.error(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_conversion_is_missing,
                    unitFrom.getName(), unitTo.getName(), unitTo.getName());
        }
        return Status.OK;
    }

    private Status getConversionFromUnitToPredefinedUnitValidationStatus(Scenario scenario,
                                                                         MeasurementUnit unitFrom,
                                                                         MeasurementUnit unitTo,
                                                                         String message) {
        scenarioManager.initUnitConverter(scenario);
        if (!Objects.equals(unitFrom, unitTo) &&
                null == scenario.getUnitConverter().findConversionRow(unitFrom, unitTo)) {
            return Status.error(message, unitFrom.getName());
        }
        return Status.OK;
    }

    public Status getPathTimePeriodValidationStatus(Scenario scenario, PathData pathData) {
        return getPersistableTimePeriodValidationStatus(scenario,
                pathData.getTimePeriod(), Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_path_time_periods_filtered_out);
    }

    public Status getInventoryTimePeriodValidationStatus(Scenario scenario, InventoryPolicy inventoryPolicy) {
        return getPersistableTimePeriodValidationStatus(scenario,
                inventoryPolicy.getTimePeriod(), Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_inventory_time_periods_filtered_out);
    }

    public Status getShippingTimePeriodValidationStatus(Scenario scenario, ShippingPolicy shippingPolicy) {
        return getPersistableTimePeriodValidationStatus(scenario,
                shippingPolicy.getTimePeriod(), Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_shipping_time_periods_filtered_out);
    }

    public Status getShipmentDurationGreaterOrEqualIdleTimeValidationStatus(Scenario scenario) {
        LastMileOptimizationData rc = scenario.getLastMileOptimizationRunConfiguration();
        Long maxTravelLimit = rc.getMaxTravelTimeLimit();
        // A null or zero travel limit means there is no limit, so there is nothing to compare.
        if (null == maxTravelLimit || 0 == maxTravelLimit) {
            return Status.OK;
        }
        val idleTimeLimit = rc.getMaxSlackTimeLimit();
        // Likewise, a null or zero slack limit disables the check.
        if (null == idleTimeLimit || 0 == idleTimeLimit) {
            return Status.OK;
        }
        boolean isOk = true;
        // With equal units the raw values compare directly. Otherwise the slack limit is converted
        // into the travel limit's unit first. For example, a travel limit of 60 minutes against a
        // slack limit of 2 hours compares 60 with 120 and warns.
        if (Objects.equals(rc.getMaxTravelTimeLimitUnit(), rc.getMaxSlackTimeLimitUnit())) {
            isOk = maxTravelLimit >= idleTimeLimit;
        } else {
            scenarioManager.initUnitConverter(scenario);
            isOk = maxTravelLimit >=
                    scenario.getUnitConverter().convertUnits(idleTimeLimit,
                            rc.getMaxSlackTimeLimitUnit(),
                            rc.getMaxTravelTimeLimitUnit());
        }
        // The source callback points the warning at both the maximum travel time and the maximum
        // slack time fields.
        return isOk ? Status.OK : Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_shipment_duration_less_than_idle_time,
                o -> Messages.LastMileOptimization_ErrorSourceMaximumTravelTimeMaximumSlackTime);
    }

}
