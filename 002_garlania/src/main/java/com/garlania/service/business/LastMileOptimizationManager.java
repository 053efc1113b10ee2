/*
 * Builds Google OR-Tools vehicle routing models from a scenario's last-mile optimization settings,
 * validates those settings, runs the solver and turns solved routes back into table rows and
 * scenario objects. createTask chains helpers that each read earlier results: facility time
 * windows, gates, sampled path times, DCs, shipping permissions, orders, depots, vehicles. It then
 * expands DCs and orders into virtual routing nodes. One Random seeded from the run configuration
 * is shared along that chain, so the order of calls fixes every sampled value. Validation methods
 * return Status objects, and several of them rebuild the order list through orders(...).
 * getShipments, getMilkRuns and the add* methods read solved node lists.
 */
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
import com.garlania.data.basic.facility.AFacilityGroup;
import com.garlania.data.simulation.fleet.VehicleRestriction;
import com.garlania.data.simulation.processing.ProcessingData;
import com.garlania.data.simulation.processing.ProcessingDataTime;
import com.garlania.data.simulation.processing.Type;
import com.garlania.data.simulation.sourcing.SourcingData;
import java.util.Collections;
import org.apache.commons.lang3.StringUtils;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.simulation.processing.ProcessingDataCO2;
import com.garlania.data.simulation.processing.ProcessingDataCost;
import java.util.ArrayList;
import kotlin.jvm.functions.Function3;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;
import com.garlania.data.InclusionType;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.IDemandType;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.service.business.milk_runs.ProductAndDestination;
import com.garlania.service.localization.LocalizedMessages;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Locale;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.location.ALocation;
import com.garlania.data.basic.location.AllLocationsGroup;
import com.garlania.data.no.period.TimePeriod;
import java.time.LocalDate;
import java.util.Collection;
import com.garlania.data.simulation.shipping.policy.ShippingPolicyProhibited;
import com.garlania.service.business.milk_runs.Facility;
import com.google.ortools.constraintsolver.FirstSolutionStrategy;
import com.google.ortools.constraintsolver.LocalSearchMetaheuristic;
import com.google.ortools.constraintsolver.RoutingIndexManager;
import com.google.ortools.constraintsolver.RoutingModel;
import java.util.stream.IntStream;
import org.springframework.transaction.annotation.Transactional;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.service.business.experiment.milk_runs.LastMileOptimizationExperiment;
import com.garlania.service.business.milk_runs.LastMileOptimizationConstants;
import com.garlania.service.business.milk_runs.Result;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import static com.garlania.service.business.milk_runs.LastMileOptimizationConstants.DEFAULT_FIRST_SOLUTION_STRATEGY;
import static com.garlania.service.business.milk_runs.LastMileOptimizationConstants.DEFAULT_LOCAL_SEARCH_METAHEURISTIC;
import static com.garlania.service.business.milk_runs.LastMileOptimizationConstants.LMO_FIRST_SOLUTION_STRATEGIES_TO_OR_TOOLS_FIRST_SOLUTION_STRATEGIES;
import static com.garlania.service.business.milk_runs.LastMileOptimizationConstants.LOCAL_SEARCH_METAHEURISTICS;
import static com.garlania.service.business.milk_runs.LastMileOptimizationConstants.SOLVER_THREAD_NAME;
import static com.garlania.service.business.milk_runs.LastMileOptimizationConstants.TIMEOUT_THREAD_NAME;
import static java.util.stream.Collectors.groupingBy;
import com.garlania.data.basic.product.AllProductsGroup;
import com.garlania.data.util.Pair;
import com.garlania.data.util.Timer;
import com.garlania.service.business.milk_runs.GateHolder;
import com.garlania.service.business.milk_runs.ProcessingNode;
import com.garlania.service.business.milk_runs.VirtualDC;
import com.garlania.service.business.milk_runs.VirtualOrder;
import com.garlania.service.business.milk_runs.util.ResultUtils;
import com.google.ortools.constraintsolver.Assignment;
import com.google.ortools.constraintsolver.IntExpr;
import com.google.ortools.constraintsolver.IntVar;
import com.google.ortools.constraintsolver.RoutingDimension;
import com.google.ortools.constraintsolver.RoutingSearchParameters;
import com.google.ortools.constraintsolver.Solver;
import com.google.ortools.constraintsolver.main;
import com.google.protobuf.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import com.garlania.data.experiment.lmo.LastMileOptimizationNode;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.business.experiment.DistanceUtils;
import com.garlania.service.business.milk_runs.ShipmentTableBaseRow;
import com.garlania.service.business.milk_runs.ShipmentTableRow;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.atomic.AtomicLong;
import com.garlania.data.IModelObject;
import com.garlania.data.basic.demand.HistoricDemand;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.simulation.path.MilkRunData;
import com.garlania.data.statistics.Settings;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.milk_runs.MilkRunTableBaseRow;
import com.garlania.service.business.milk_runs.MilkRunTableRow;
import com.garlania.service.meta.table.PersistableTableData;
import java.util.LinkedHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.product.ProductGroup;
import com.garlania.data.simulation.shipping.PriorityType;
import com.garlania.data.simulation.shipping.Schedule;
import com.garlania.data.simulation.shipping.policy.ShippingPolicySchedule;
import lombok.AllArgsConstructor;

@Component
@Slf4j
@RequiredArgsConstructor
public class LastMileOptimizationManager {
    /**
     * Collects the messages of failed unit conversions while a model is built, so that a single
     * validation pass can report every missing conversion. Because the messages are kept in a set,
     * a conversion that fails for many orders or gates is reported once. getStatus joins the
     * messages with newlines into one error, or returns an OK status when nothing failed.
     */
    private record ConversionErrorsContainer(Set<String> errors) {
        public Status getStatus() {
            return errors.size() > 0 ? Status.error(String.join("\n", errors)) : Status.ok();
        }
    }

    /**
     * Result of the main convertUnits overload. didConvert is false only when a
     * MissingConversionException was caught because an error container was supplied; value is then
     * the fallback 1 rather than a converted amount, so callers that care must check the flag.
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

    /**
     * Cache of table ids by persistable class, filled lazily by getTableId. It is a concurrent map
     * because this one component instance serves every caller. Only non-null ids are stored, so a
     * class without table data is looked up again on each call.
     */
    private final Map<Class<? extends IPersistable>, String> classToTableId =
            new ConcurrentHashMap<>();

    /**
     * Fallback gate list that getGates returns for facilities missing from the gate map. The
     * single gate is universal, has no vehicle type and always reports zero seconds, whatever
     * amount and product it is given.
     */
    private static final List<Gate> universalGates =
            List.of(Gate.builder().universal(true).amountAndProductToTimeSecFunction((a, p) -> 0L).build());

    /**
     * Candidate pair of a vehicle type and a DC that createOrders narrows down, one feasibility
     * rule at a time, for each order.
     */
    record VehicleAndDC(VehicleType vehicleType, DC dc) {}

    /**
     * Key of the shipping permission map: a vehicle type together with the source facility it
     * ships from. The map value holds the products that type may carry from that source to each
     * destination.
     */
    record VehicleAndFacility(VehicleType vehicleType, IFacilityData facility) {}
    
    private static final Logger log = LoggerFactory.getLogger(LastMileOptimizationManager.class);

    /**
     * Collects the routes that still have to be downloaded: non-straight paths whose time and distance are both zero.
     */
    public Map<Location, Set<Location>> getRoutesToDownload(@NotNull LastMileOptimizationData rc) {
        // createTask builds a RoutingIndexManager and a RoutingModel whenever vehicles exist, so
        // the native OR-Tools libraries have to be loaded first.
        ORToolsUtils.loadLibraries();
        // No error container is passed, so a missing unit conversion while the task is built is
        // thrown instead of collected. The locale only affects the order status messages, which
        // are not read here.
        Task task = createTask(rc, LocaleContextHolder.getLocale());
        // Path data is filtered by vehicle type further down, so each distinct type in the fleet
        // is checked once per node pair.
        List<VehicleType> vehicleTypes = task.getVehicles().stream().map(Vehicle::getType).distinct().toList();
        // Nodes are all DCs plus one order per customer facility. Orders at the same facility
        // share the same path sets, so more would only repeat identical checks. The nested loops
        // below cost nodes² × vehicle types path lookups.
        List<Node> nodes = Stream.concat(
                task.getDcs().stream(),
                task.getOrders().stream()
                        .filter(StreamUtil.distinctByKey(Order::getFacilityData))).toList();
        HashMap<Location, Set<Location>> result = new HashMap<>();
        for (int i = 0; i < nodes.size(); i++) {
            Node nodeFrom = nodes.get(i);
            for (int j = 0; j < nodes.size(); j++) {
                if (i != j) {
                    Node nodeTo = nodes.get(j);
                    // A pair needs a route download when at least one vehicle type has a matching
                    // path that is not straight and whose sampled time and stored distance are
                    // both zero. Pairs with no matching path at all are left out.
                    boolean shouldLoadRoute = vehicleTypes.stream().anyMatch(v -> {
                        PathInfo pathInfo = getPathInfo(nodeFrom, nodeTo, v);
                        if (null == pathInfo) return false;
                        return !pathInfo.pathData().isStraight() && 0 == pathInfo.transportationTime() && 0 == pathInfo.distance();
                    });
                    if (shouldLoadRoute) {
                        // Only some directions are collected: DC to order, order to depot (only
                        // when vehicles return to depots), order to DC and order to order. A
                        // DC-to-DC pair is never added, even when it matches.
                        if (nodeFrom instanceof DC dcFrom) {
                            if (nodeTo instanceof Order orderTo) {
                                // The map is keyed by origin location; each value set gathers
                                // distinct destination locations, so several nodes at the same
                                // coordinates object collapse into one entry.
                                result.computeIfAbsent(dcFrom.getFacilityData().getLocation(), k -> new HashSet<>())
                                        .add(orderTo.getFacilityData().getLocation());
                            }
                        } else if (nodeFrom instanceof Order orderFrom) {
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
     * Shorthand without a product; conversion failures are recorded in the container when one is
     * given.
     */
    private double convertUnits(double amount, MeasurementUnit unitFrom, MeasurementUnit unitTo,
                                ScenarioUnitConverter scenarioUnitConverter, @Nullable ConversionErrorsContainer conversionErrorsContainer)
            throws MissingConversionException {
        return convertUnits(amount, null, unitFrom, unitTo, scenarioUnitConverter, conversionErrorsContainer, true).value;
    }

    /**
     * Shorthand with a product, for conversions that go through the scenario converter's
     * product-specific overload. Failures are recorded when a container is given.
     */
    private double convertUnits(double amount, @Nullable Product product, MeasurementUnit unitFrom, MeasurementUnit unitTo,
                                ScenarioUnitConverter scenarioUnitConverter, @Nullable ConversionErrorsContainer conversionErrorsContainer)
            throws MissingConversionException {
        return convertUnits(amount, product, unitFrom, unitTo, scenarioUnitConverter, conversionErrorsContainer, true).value;
    }

    /**
     * Shorthand without a product that lets the caller choose whether a failure is recorded.
     * Vehicle capacity conversions pass false, so they can fall back to 1 without adding a
     * message.
     */
    private double convertUnits(double amount, MeasurementUnit unitFrom, MeasurementUnit unitTo,
                                ScenarioUnitConverter scenarioUnitConverter, @Nullable ConversionErrorsContainer conversionErrorsContainer,
                                boolean collectErrors)
            throws MissingConversionException {
        return convertUnits(amount, null, unitFrom, unitTo, scenarioUnitConverter, conversionErrorsContainer, collectErrors).value;
    }

    /**
     * With a container, a MissingConversionException is caught and turned into ConvertResult(1,
     * false), and its message is added only when collectErrors is true. Without a container the
     * exception reaches the caller. Example: converting 5 pallets to m3 with no conversion row and
     * a container present yields value 1, not 5, so any quantity built on it is scaled by 1.
     */
    private ConvertResult convertUnits(double amount, @Nullable Product product, MeasurementUnit unitFrom, MeasurementUnit unitTo,
                                       ScenarioUnitConverter scenarioUnitConverter, @Nullable ConversionErrorsContainer conversionErrorsContainer,
                                       boolean collectErrors)
            throws MissingConversionException {
        if (null != conversionErrorsContainer) {
            try {
                // The product-aware converter overload is used only when a product is given;
                // otherwise the plain unit-to-unit conversion applies.
                return Optional.ofNullable(product).
                        map(p -> new ConvertResult(scenarioUnitConverter.convertUnits(amount, p, unitFrom, unitTo), true))
                        .orElseGet(() -> new ConvertResult(scenarioUnitConverter.convertUnits(amount, unitFrom, unitTo), true));
            } catch (MissingConversionException e) {
                if (collectErrors) {
                    conversionErrorsContainer.errors.add(e.getMessage());
                }
                return new ConvertResult(1, false);
            }
        } else {
            // With no container there is no catch, so the exception from either overload goes
            // straight to the caller.
            return Optional.ofNullable(product).
                    map(p -> new ConvertResult(scenarioUnitConverter.convertUnits(amount, p, unitFrom, unitTo), true))
                    .orElseGet(() -> new ConvertResult(scenarioUnitConverter.convertUnits(amount, unitFrom, unitTo), true));
        }
    }


    /**
     * Turns every PathData whose time period has at least one window lying inside the orders
     * window into a PathInfo with whole seconds and whole meters. Paths whose periods only partly
     * overlap the orders window are dropped; getPathTimePeriodValidationStatus warns about exactly
     * that case.
     */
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
                    // The time generator consumes the shared Random once per kept path, so adding
                    // or removing a path changes every later sampled value in the task. The
                    // converted value is cut toward zero: 90.7 s becomes 90.
                    long timeSeconds =
                            (long) convertUnits(p.getTransportationTimeGenerator().getValue(random), p.getTimeUnit(),
                                    timeSecondUnit, unitConverter, conversionErrorsContainer);
                    // Distance is converted to kilometres first and then scaled to meters before
                    // truncation: 2.5 km gives 2500 m and 0.0004 km gives 0 m.
                    long distanceMeters =
                            (long) (1000 * convertUnits(p.getDistance(), p.getDistanceUnit(), distanceKMUnit, unitConverter,
                                    conversionErrorsContainer));
                    return new PathInfo(timeSeconds, distanceMeters, p);
                }).toList();
    }


    /**
     * True when the gate type is loading or multifunctional, or when no site is among the
     * flattened facilities; customers alone never fail this check.
     */
    private boolean isFacilityGateDataTypeValidForSites(FacilityGateData facilityGateData, List<IDestinationData> facilities) {
        return facilityGateData.getGateType().isOneOf(FacilityGateType.LoadingGate, FacilityGateType.MultifunctionalGate) ||
                facilities.stream().noneMatch(f -> f instanceof SiteData);
    }

    /**
     * Mirror of the site check: true when the gate type is unloading or multifunctional, or when
     * no customer is among the facilities.
     */
    private boolean isFacilityGateDataTypeValidForCustomers(FacilityGateData facilityGateData, List<IDestinationData> facilities) {
        return facilityGateData.getGateType().isOneOf(FacilityGateType.UnloadingGate, FacilityGateType.MultifunctionalGate) ||
                facilities.stream().noneMatch(f -> f instanceof CustomerData);
    }

    /**
     * The time window's facility is cast to IDestinationData and expanded into individual
     * facilities, so a group counts as containing a site if any member is a site.
     */
    private List<IDestinationData> getTimeWindowFacilities(com.garlania.data.simulation.time_windows.TimeWindow timeWindow) {
        return PersistableUtilities.getFlatDestinationsList((IDestinationData) timeWindow.getFacility());
    }

    /**
     * Warns only when at least one site is covered and the window type is neither ALL_OPERATIONS
     * nor LOADING_AND_DISPATCHING. The message argument lists the two allowed types joined with ",
     * ". getFacilityDataToTimeWindowsMap drops windows of other types for sites, so the warning
     * marks windows that have no effect there.
     */
    public Status getTimeWindowTypeForSitesValidationStatus(com.garlania.data.simulation.time_windows.TimeWindow timeWindow) {
        return (!getTimeWindowFacilities(timeWindow).stream().noneMatch(f -> f instanceof SiteData) &&
                !timeWindow.getType().isOneOf(TimeWindowType.ALL_OPERATIONS,
                        TimeWindowType.LOADING_AND_DISPATCHING)) ?
                Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_time_window_type_supported_for_site,
                        Stream.of(TimeWindowType.ALL_OPERATIONS, TimeWindowType.LOADING_AND_DISPATCHING)
                                .map(TimeWindowType::toString).collect(Collectors.joining(", "))) : Status.OK;
    }

    /**
     * Same rule for customers, with ALL_OPERATIONS and RECEIVING_AND_UNLOADING as the allowed
     * types.
     */
    public Status getTimeWindowTypeForCustomersValidationStatus(com.garlania.data.simulation.time_windows.TimeWindow timeWindow) {
        return (!getTimeWindowFacilities(timeWindow).stream().noneMatch(f -> f instanceof CustomerData) &&
                !timeWindow.getType().isOneOf(TimeWindowType.ALL_OPERATIONS,
                        TimeWindowType.RECEIVING_AND_UNLOADING)) ?
                Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_time_window_type_supported_for_customer,
                        Stream.of(TimeWindowType.ALL_OPERATIONS, TimeWindowType.RECEIVING_AND_UNLOADING)
                                .map(TimeWindowType::toString).collect(Collectors.joining(", "))) : Status.OK;
    }

    /**
     * True for a partial overlap: some window of the period intersects the given window but none
     * lies entirely inside it. Example: orders window from day 1 to day 7 and a period from day 5
     * to day 10 gives true. A period from day 2 to day 3 gives false, since it is within. A period
     * from day 9 to day 12 gives false, since it does not intersect.
     */
    private boolean isATimePeriodIntersectsButNotContainsTimeWindow(@NotNull ATimePeriod timePeriod,
                                                                    @NotNull TimeWindow timeWindow) {
        List<TimeWindow> timeWindows = TimeWindowUtils.fromTimePeriod(timePeriod);
        return timeWindows.stream().anyMatch(timeWindow::intersects) && timeWindows.stream().noneMatch(timeWindow::isWithin);
    }

    /**
     * Errors when the scenario holds no objects of this class, or when none of them has a period
     * window fully inside the orders window; either way every object of the class is dropped from
     * the model. The message gets the offending list and the orders window formatted as "start -
     * end".
     */
    private <T extends IPersistable> Status getAllPersistablesTimePeriodValidationStatus(Scenario scenario, Class<T> clazz,
                                                                                         Function<T, ATimePeriod> timePeriodExtractor,
                                                                                         String message) {
        TimeWindow ordersTimeWindow = getOrdersTimeWindow(scenario.getLastMileOptimizationRunConfiguration());
        List<T> allPersistables = scenario.getPersistables(clazz);
        int allPersistablesCount = allPersistables.size();
        return (0 == allPersistablesCount || allPersistables.stream().allMatch(p ->
                TimeWindowUtils.fromTimePeriod(timePeriodExtractor.apply(p))
                        .stream().noneMatch(ordersTimeWindow::isWithin)) ?
                Status.error(message, allPersistables,
                        String.format("%s - %s", UserAwareFormatters.format(ordersTimeWindow.getStartDateTime()),
                                UserAwareFormatters.format(ordersTimeWindow.getEndDateTime())))
                : Status.OK);
    }

    /**
     * Warns about a single object whose period partly overlaps the orders window. Such an object
     * is dropped by the model just as a fully outside one would be.
     */
    private <T extends IPersistable> Status getPersistableTimePeriodValidationStatus(Scenario scenario,
                                                                                     ATimePeriod timePeriod, String message) {
        TimeWindow ordersTimeWindow = getOrdersTimeWindow(scenario.getLastMileOptimizationRunConfiguration());
        if (isATimePeriodIntersectsButNotContainsTimeWindow(timePeriod, ordersTimeWindow)) {
            return Status.warning(message);
        }
        return Status.OK;
    }

    /**
     * Only the four volume-based cost calculator types carry a unit that must convert to the
     * statistics product unit; any other calculator passes unchecked.
     */
    public Status getPathDataProductPoliciesAmountUnitValidationStatus(Scenario scenario,
                                                                       CustomType<ITransportationCostCalculator> customTypeInstance) {
        MeasurementUnit unitFrom;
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
        // The target is the product unit from the run configuration's statistics settings, the
        // same volume unit that orders and capacities are converted to.
        return getConversionFromUnitToStatsUnitValidationStatus(scenario, unitFrom,
                scenario.getLastMileOptimizationRunConfiguration()
                        .getStatisticsSettings().getProductUnit());
    }

    private Status getConversionFromUnitToStatsUnitValidationStatus(Scenario scenario,
                                                                    MeasurementUnit unitFrom,
                                                                    MeasurementUnit unitTo) {
        // The unit converter is initialised before the lookup so that findConversionRow sees
        // current conversion rows.
        scenarioManager.initUnitConverter(scenario);
        // Identical units always pass. Otherwise a conversion row must exist in the direction from
        // unitFrom to unitTo; the message receives the source unit name and the target unit name
        // twice.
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
        // Same check as above, but the message gets only the source unit name, because the target
        // is a fixed project unit such as seconds or kilometres.
        scenarioManager.initUnitConverter(scenario);
        if (!Objects.equals(unitFrom, unitTo) &&
                null == scenario.getUnitConverter().findConversionRow(unitFrom, unitTo)) {
            return Status.error(message, unitFrom.getName());
        }
        return Status.OK;
    }

    /**
     * Per-path warning used by the path table; see getPersistableTimePeriodValidationStatus for
     * the partial-overlap rule.
     */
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

    /**
     * Compares the maximum travel time with the maximum slack time and warns when the slack is
     * longer. A null or zero value for either limit skips the check.
     */
    public Status getShipmentDurationGreaterOrEqualIdleTimeValidationStatus(Scenario scenario) {
        LastMileOptimizationData rc = scenario.getLastMileOptimizationRunConfiguration();
        Long maxTravelLimit = rc.getMaxTravelTimeLimit();
        if (null == maxTravelLimit || 0 == maxTravelLimit) {
            return Status.OK;
        }
        val idleTimeLimit = rc.getMaxSlackTimeLimit();
        if (null == idleTimeLimit || 0 == idleTimeLimit) {
            return Status.OK;
        }
        boolean isOk = true;
        // When the units differ, the slack limit is converted into the travel limit's unit.
        // Example: travel 2 h and slack 150 min gives 2.5 h, so 2 >= 2.5 fails and a warning is
        // returned. This conversion is not guarded, so a missing row throws.
        if (Objects.equals(rc.getMaxTravelTimeLimitUnit(), rc.getMaxSlackTimeLimitUnit())) {
            isOk = maxTravelLimit >= idleTimeLimit;
        } else {
            scenarioManager.initUnitConverter(scenario);
            isOk = maxTravelLimit >=
                    scenario.getUnitConverter().convertUnits(idleTimeLimit,
                            rc.getMaxSlackTimeLimitUnit(),
                            rc.getMaxTravelTimeLimitUnit());
        }
        // The second argument names the field pair shown as the source of the warning.
        return isOk ? Status.OK : Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_shipment_duration_less_than_idle_time,
                o -> Messages.LastMileOptimization_ErrorSourceMaximumTravelTimeMaximumSlackTime);
    }

    /**
     * Checks that the fleet is not empty for the selected sites and vehicle types. When it is
     * empty, the method works out which selection causes it so that the error can point at it.
     */
    public Status getFleetSizeValidationStatus(Scenario scenario) {
        LastMileOptimizationData runConfiguration = scenario.getLastMileOptimizationRunConfiguration();
        Set<Long> includedVehicleTypesIds = runConfiguration.getIncludedVehicleTypesIds();
        Set<Long> includedSitesIds = runConfiguration.getIncludedSitesIds();
        List<VehicleRestriction> allVehicles = scenario.getPersistables(VehicleRestriction.class);
        // A restriction counts only when it has both a site and a vehicle type, and both are among
        // the included ids.
        List<VehicleRestriction> vehicles = allVehicles.stream()
                .filter(restriction -> Objects.nonNull(restriction.getSite()) && Objects.nonNull(restriction.getVehicleType()))
                .filter(restriction -> includedVehicleTypesIds.contains(restriction.getVehicleType().getId()) &&
                        includedSitesIds.contains(restriction.getSite().getId())).toList();

        double vehiclesAmount = vehicles.stream().mapToDouble(VehicleRestriction::getAmount).sum();
        // A positive summed amount is enough. Matching restrictions whose amounts add up to zero
        // produce an error that points at those rows.
        if (vehiclesAmount > 0.0) {
            return Status.ok();
        } else if (vehicles.size() > 0) {
            return Status.error(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_at_least_one_vehicle_is_required_to_fulfill_orders_amount, vehicles);
        }

        // From here no restriction matches both selections. The code looks at the whole fleet to
        // decide whether the site selection, the vehicle type selection or both leave it empty.
        double allVehiclesAmount = allVehicles.stream().mapToDouble(VehicleRestriction::getAmount).sum();
        if (allVehiclesAmount > 0.0) {
            // If the included vehicle types alone still have vehicles, the sites are to blame.
            // Example: type Van included with 3 units, but only at a site that is not included,
            // gives the empty-fleet-sites error.
            if (allVehicles.stream().filter(restriction -> Objects.nonNull(restriction.getVehicleType()) && includedVehicleTypesIds.contains(restriction.getVehicleType().getId())).mapToDouble(VehicleRestriction::getAmount).sum() > 0.0) {
                return Status.error(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_at_least_one_vehicle_is_required_to_fulfill_orders_amount, notUsed -> Messages.LastMileOptimization_ErrorEmptyFleetSites);
            } else if (allVehicles.stream().filter(restriction -> Objects.nonNull(restriction.getSite()) && includedSitesIds.contains(restriction.getSite().getId())).mapToDouble(VehicleRestriction::getAmount).sum() > 0.0) {
                return Status.error(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_at_least_one_vehicle_is_required_to_fulfill_orders_amount, notUsed -> Messages.LastMileOptimization_ErrorEmptyFleetVehicleTypes);
            } else {
                return Status.error(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_at_least_one_vehicle_is_required_to_fulfill_orders_amount, notUsed -> Messages.LastMileOptimization_ErrorEmptyFleetSitesAndVehicleTypes);
            }
        } else if (allVehicles.size() > 0) {
            return Status.error(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_at_least_one_vehicle_is_required_to_fulfill_orders_amount, allVehicles);
        } else {
            return Status.error(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_at_least_one_vehicle_is_required_to_fulfill_orders_amount, VehicleRestriction.class);
        }
    }

    public Status getAtLeastOneSiteIncludedValidationStatus(Scenario scenario) {
        return getAtLeastOneEntityIncludedValidationStatus(scenario.getLastMileOptimizationRunConfiguration().getIncludedSitesIds().size(), Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_select_at_least_one_site);
    }

    public Status getAtLeastOneProductIncludedValidationStatus(Scenario scenario) {
        return getAtLeastOneEntityIncludedValidationStatus(scenario.getLastMileOptimizationRunConfiguration().getIncludedProductIds().size(), Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_select_at_least_one_product);
    }

    public Status getAtLeastOneVehicleTypeIncludedValidationStatus(Scenario scenario) {
        return getAtLeastOneEntityIncludedValidationStatus(scenario.getLastMileOptimizationRunConfiguration().getIncludedVehicleTypesIds().size(), Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_select_at_least_one_vehicle_type);
    }

    /**
     * Shared by the three "at least one included" checks: any positive count passes, zero gives
     * the error.
     */
    private Status getAtLeastOneEntityIncludedValidationStatus(int includedEntitiesCount, String message) {
        if (includedEntitiesCount > 0) {
            return Status.OK;
        }
        return Status.error(message);
    }

    public Status getOrderSplitSizeValidationStatus(Scenario scenario) {
        LastMileOptimizationData runConfiguration = scenario.getLastMileOptimizationRunConfiguration();
        // A split size of 0 turns splitting off, so there is nothing to compare against vehicle
        // capacities.
        double orderSplitSize = runConfiguration.getOrderSplitSize();
        if (0.0 == orderSplitSize) {
            return Status.OK;
        }
        Set<Long> includedVehicleTypesIds = runConfiguration.getIncludedVehicleTypesIds();
        Set<Long> includedSitesIds = runConfiguration.getIncludedSitesIds();
        List<VehicleRestriction> vehicles = scenario.getPersistables(VehicleRestriction.class).stream()
                .filter(restriction -> Objects.nonNull(restriction.getSite()) && Objects.nonNull(restriction.getVehicleType()))
                .filter(restriction -> includedVehicleTypesIds.contains(restriction.getVehicleType().getId()) &&
                        includedSitesIds.contains(restriction.getSite().getId())).toList();
        // Without included vehicles there is no capacity to compare with, so the check passes;
        // getFleetSizeValidationStatus reports the empty fleet.
        if (0 == vehicles.size()) {
            return Status.OK;
        }

        scenario.initUnitConverter();
        ScenarioUnitConverter unitConverter = scenario.getUnitConverter();
        MeasurementUnit productUnit = runConfiguration.getStatisticsSettings().getProductUnit();

        // Capacity is taken per distinct vehicle type, converted to the statistics product unit
        // with the unguarded converter. Example: capacities 10 t and 20 t with split size 25 give
        // a maximum of 20, so the warning is returned. createOrders only splits when the split
        // size is at most the largest capacity.
        double maxVehicleCapacity = vehicles.stream()
                .map(VehicleRestriction::getVehicleType)
                .distinct()
                .mapToDouble(vehicleType -> unitConverter.convertUnits(vehicleType.getCapacity(), vehicleType.getCapacityUnit(), productUnit))
                .max().orElse(0.0);
        if (maxVehicleCapacity >= orderSplitSize) {
            return Status.OK;
        }
        return Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_order_split_size_is_greater_then_vehicle_max_capacity, notUsed -> Messages.LastMileOptimization_ErrorSourceOrderSplitSize);
    }

    public Status getSourcingTimePeriodValidationStatus(Scenario scenario, SourcingData sourcingData) {
        return getPersistableTimePeriodValidationStatus(scenario, sourcingData.getTimePeriod(), Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_sourcing_time_periods_filtered_out);
    }


    public Status getAllPathsTimePeriodValidationStatus(Scenario scenario) {
        return getAllPersistablesTimePeriodValidationStatus(scenario, PathData.class, PathData::getTimePeriod, Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_path_all_time_periods_filtered_out);
    }

    public Status getAllInventoriesTimePeriodValidationStatus(Scenario scenario) {
        return getAllPersistablesTimePeriodValidationStatus(scenario, InventoryPolicy.class, InventoryPolicy::getTimePeriod, Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_inventory_all_time_periods_filtered_out);
    }

    public Status getAllShippingsTimePeriodValidationStatus(Scenario scenario) {
        return getAllPersistablesTimePeriodValidationStatus(scenario, ShippingPolicy.class, ShippingPolicy::getTimePeriod, Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_shipping_all_time_periods_filtered_out);
    }

    public Status getAllSourcingsTimePeriodValidationStatus(Scenario scenario) {
        return getAllPersistablesTimePeriodValidationStatus(scenario, SourcingData.class, SourcingData::getTimePeriod, Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_sourcing_all_time_periods_filtered_out);
    }

    /**
     * Site processing times are read under the all-products group only (see
     * getFacilityToProcessingTime), so a time entry for a specific product at a site has no effect
     * and gets a warning.
     */
    public Status getProcessingDateTimeProductForSitesValidationStatus(ProcessingDataTime processingDataTime, Scenario scenario) {
        return isProcessingDataProductValidForSites(processingDataTime, scenario, getProcessingDataFacilities(processingDataTime)) ? Status.OK : Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_processing_time_only_all_products_supported_for_site, scenario.getAllProductsGroup().getName());
    }

    private boolean isProcessingDataProductValidForSites(ProcessingData processingData, Scenario scenario, List<IDestinationData> facilities) {
        // The product must be the very same all-products group object. Any facility list without a
        // site passes.
        return processingData.getProduct() == scenario.getAllProductsGroup() || facilities.stream().noneMatch(facility -> facility instanceof SiteData);
    }

    public Status getFacilityGateDataTypeForSitesValidationStatus(FacilityGateData facilityGateData) {
        // Message argument: the gate types allowed for sites, joined with ", ".
        return isFacilityGateDataTypeValidForSites(facilityGateData, getFacilityGateDataFacilities(facilityGateData)) ? Status.OK : Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_facility_gate_data_only_supported_types_for_sites, Stream.of(FacilityGateType.LoadingGate, FacilityGateType.MultifunctionalGate).map(FacilityGateType::toString).collect(Collectors.joining(", ")));
    }

    public Status getFacilityGateDataTypeForCustomersValidationStatus(FacilityGateData facilityGateData) {
        return isFacilityGateDataTypeValidForCustomers(facilityGateData, getFacilityGateDataFacilities(facilityGateData)) ? Status.OK : Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_facility_gate_data_only_supported_types_for_customers, Stream.of(FacilityGateType.UnloadingGate, FacilityGateType.MultifunctionalGate).map(FacilityGateType::toString).collect(Collectors.joining(", ")));
    }

    public Status getProcessingDateTimeTypeForSitesValidationStatus(ProcessingDataTime processingDataTime) {
        // Sites accept only outbound shipment processing times; the message names that type.
        return isProcessingDataTypeValidForSites(processingDataTime, getProcessingDataFacilities(processingDataTime)) ? Status.OK : Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_processing_time_out_shipment_type_only_supported_for_site, Type.OutShipmProc.toString());
    }

    public Status getProcessingDateTimeTypeForCustomersValidationStatus(ProcessingDataTime processingDataTime) {
        // Customers accept only inbound shipment processing times.
        return isProcessingDataTypeValidForCustomers(processingDataTime, getProcessingDataFacilities(processingDataTime)) ? Status.OK : Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_processing_time_out_shipment_type_only_supported_for_customer, Type.InShipmProc.toString());
    }

    private boolean isFacilityGateDataUnitValidForSites(FacilityGateData facilityGateData, List<IDestinationData> facilities) {
        // True only when the status method returns the Status.OK constant itself; any warning
        // makes the gate invalid.
        return Status.OK == getFacilityGateDataUnitForSitesValidationStatus(facilityGateData, facilities);
    }

    public Status getFacilityGateDataUnitForSitesValidationStatus(FacilityGateData facilityGateData) {
        return getFacilityGateDataUnitForSitesValidationStatus(facilityGateData, getFacilityGateDataFacilities(facilityGateData));
    }

    /**
     * For sites only the vehicle and shipment units are accepted. Any other unit warns when a site
     * is among the facilities.
     */
    private Status getFacilityGateDataUnitForSitesValidationStatus(FacilityGateData facilityGateData, List<IDestinationData> facilities) {
        if (!StringUtils.equalsAny(facilityGateData.getUnit().getName(), "i18n-Project-Unit-Vehicle", "i18n-Project-Unit-Shipment")) {
            if (facilities.stream().noneMatch(facility -> facility instanceof SiteData)) {
                return Status.OK;
            }
            return Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_unit_not_supported_for_dc, facilityGateData.getUnit().getName());
        }
        return Status.OK;
    }

    private boolean isFacilityGateDataUnitValidForCustomers(FacilityGateData facilityGateData, List<IDestinationData> facilities) {
        return Status.OK == getFacilityGateDataUnitForCustomersValidationStatus(facilityGateData, facilities);
    }

    public Status getFacilityGateDataUnitForCustomersValidationStatus(FacilityGateData facilityGateData) {
        return getFacilityGateDataUnitForCustomersValidationStatus(facilityGateData, getFacilityGateDataFacilities(facilityGateData));
    }

    /**
     * Customer gate units: vehicle and shipment units warn, the order unit needs no conversion,
     * and any other unit must convert to the statistics product unit, since unloading time scales
     * with the delivered amount.
     */
    private Status getFacilityGateDataUnitForCustomersValidationStatus(FacilityGateData facilityGateData, List<IDestinationData> facilities) {
        boolean hasNoCustomers = facilities.stream().noneMatch(facility -> facility instanceof CustomerData);
        if (hasNoCustomers) {
            return Status.OK;
        }
        String unitName = facilityGateData.getUnit().getName();
        if (StringUtils.equalsAny(unitName, "i18n-Project-Unit-Vehicle", "i18n-Project-Unit-Shipment")) {
            return Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_unit_not_supported_for_customer, facilityGateData.getUnit().getName());
        } else if (StringUtils.equals(unitName, "i18n-Project-Unit-Order")) {
            return Status.OK;
        }
        return getConversionFromUnitToProductStatsUnitValidationStatus(facilityGateData.getScenario(), facilityGateData.getUnit());
    }

    public Status getProcessingDataUnitsForSitesValidationStatus(ProcessingData processingData) {
        return isProcessingDataUnitValidForSites(processingData, getProcessingDataFacilities(processingData)) ? Status.OK : Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_unit_not_supported_for_dc, processingData.getUnit().getName());
    }

    /**
     * Vehicle, shipment and order units need no conversion. Otherwise the conversion is required
     * only when a site is among the facilities.
     */
    public Status getProcessingDataUnitsToProductStatsUnitConversionExistsForSitesValidationStatus(ProcessingData processingData) {
        List<IDestinationData> facilities = getProcessingDataFacilities(processingData);
        if (StringUtils.equalsAny(processingData.getUnit().getName(), "i18n-Project-Unit-Vehicle", "i18n-Project-Unit-Shipment", "i18n-Project-Unit-Order")) {
            return Status.OK;
        }

        if (facilities.stream().noneMatch(facility -> facility instanceof SiteData)) {
            // if processing data has only customers destinations
            return Status.OK;
        }

        return getConversionFromUnitToProductStatsUnitValidationStatus(processingData.getScenario(), processingData.getUnit());
    }

    public Status getProcessingDataUnitsToProductStatsUnitConversionExistsForCustomersValidationStatus(ProcessingData processingData) {
        List<IDestinationData> facilities = getProcessingDataFacilities(processingData);
        return getProcessingDataUnitsToProductStatsUnitConversionExistsForCustomersValidationStatus(processingData, facilities);
    }

    /**
     * The conversion check applies only when a customer is covered and the unit is not a vehicle,
     * shipment or order unit.
     */
    private Status getProcessingDataUnitsToProductStatsUnitConversionExistsForCustomersValidationStatus(ProcessingData processingData, List<IDestinationData> facilities) {
        if (facilities.stream().noneMatch(facility -> facility instanceof CustomerData) || StringUtils.equalsAny(processingData.getUnit().getName(), "i18n-Project-Unit-Vehicle", "i18n-Project-Unit-Shipment", "i18n-Project-Unit-Order")) {
            // if processing data has only site destinations or its unit needs no conversion
            return Status.OK;
        }

        return getConversionFromUnitToProductStatsUnitValidationStatus(processingData.getScenario(), processingData.getUnit());
    }

    public Status getProcessingDataUnitsForCustomersValidationStatus(ProcessingData processingData) {
        List<IDestinationData> facilities = getProcessingDataFacilities(processingData);
        // Checks the unit first; only a unit accepted for customers is then checked for a
        // conversion to the statistics unit.
        return isProcessingDataUnitValidForCustomers(processingData, facilities) ? getProcessingDataUnitsToProductStatsUnitConversionExistsForCustomersValidationStatus(processingData, facilities) : Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_unit_not_supported_for_customer, processingData.getUnit().getName());
    }

    private boolean isProcessingDataUnitValidForSites(ProcessingData processingData, List<IDestinationData> facilities) {
        // Sites accept only vehicle and shipment units; facility lists without sites always pass.
        return StringUtils.equalsAny(processingData.getUnit().getName(), "i18n-Project-Unit-Vehicle", "i18n-Project-Unit-Shipment") || facilities.stream().noneMatch(facility -> facility instanceof SiteData);
    }

    private boolean isProcessingDataUnitValidForCustomers(ProcessingData processingData, List<IDestinationData> facilities) {
        // Customers reject vehicle and shipment units, unless no customer is covered.
        return !StringUtils.equalsAny(processingData.getUnit().getName(), "i18n-Project-Unit-Vehicle", "i18n-Project-Unit-Shipment") || facilities.stream().noneMatch(facility -> facility instanceof CustomerData);
    }

    private boolean isProcessingDataTypeValidForSites(ProcessingData processingData, List<IDestinationData> facilities) {
        // Lists without sites always pass; otherwise only the outbound processing type is valid.
        if (facilities.stream().noneMatch(facility -> facility instanceof SiteData)) {
            return true;
        }
        return processingData.getType() == Type.OutShipmProc;
    }

    private boolean isProcessingDataTypeValidForCustomers(ProcessingData processingData, List<IDestinationData> facilities) {
        // Lists without customers always pass; otherwise only the inbound processing type is
        // valid.
        if (facilities.stream().noneMatch(facility -> facility instanceof CustomerData)) {
            return true;
        }
        return processingData.getType() == Type.InShipmProc;
    }

    /**
     * A gate without a facility covers nothing. A group is flattened, and members that are neither
     * sites nor customers are dropped, so the validity checks only ever see destinations.
     */
    private List<IDestinationData> getFacilityGateDataFacilities(FacilityGateData facilityGateData) {
        if (null == facilityGateData.getFacility()) {
            return Collections.emptyList();
        }
        return (facilityGateData.getFacility().isGroup() ? ((AFacilityGroup) facilityGateData.getFacility()).getFlatFacilities() : List.of(facilityGateData.getFacility()))
                .stream().filter(facility -> facility instanceof SiteData || facility instanceof CustomerData).map(facility -> (IDestinationData) facility).toList();
    }

    /**
     * Unlike the gate version, this does not check for a null facility; processing data must have
     * one. Groups are flattened and filtered to sites and customers.
     */
    private List<IDestinationData> getProcessingDataFacilities(ProcessingData processingData) {
        return (processingData.getFacility().isGroup() ? ((AFacilityGroup) processingData.getFacility()).getFlatFacilities() : List.of(processingData.getFacility()))
                .stream().filter(facility -> facility instanceof SiteData || facility instanceof CustomerData).map(facility -> (IDestinationData) facility).toList();
    }


	/**
	 * Builds, per facility and product, a function from (amount in the statistics volume unit,
	 * vehicle type) to processing seconds. Sites get one entry under the all-products group;
	 * customers get one per included product. computeIfAbsent keeps the first ProcessingDataTime
	 * that reaches a facility and product, so later entries for the same pair are ignored. Values
	 * are sampled from random each time a function is called, not when the map is built.
	 */
	private Map<IDestinationData, Map<AProduct, BiFunction<Double, VehicleType, Long>>> getFacilityToProcessingTime(
			@NotNull LastMileOptimizationData inputData,
			@NotNull Random random, @Nullable ConversionErrorsContainer conversionErrorsContainer) {

		var scenario = inputData.getScenario();

		var unitConverter = scenario.getUnitConverter();
		// Every processing time ends up in project seconds, the time base of the routing model.
		var timeSecondUnit = projectUnitManager.getUnit(MeasurementUnitType.Time, "i18n-Project-Unit-second",
				scenario.getProjectId());

		var processingDataTimes = scenario.getPersistables(ProcessingDataTime.class);

		var result = new HashMap<IDestinationData, Map<AProduct, BiFunction<Double, VehicleType, Long>>>();

		var includedProductsIds = inputData.getIncludedProductIds();
		var defaultVolumeUnit = inputData.getStatisticsSettings().getProductUnit();

		processingDataTimes.forEach(pdt -> 
			getProcessingDataFacilities(pdt).forEach(f -> {
				// The validity helpers take lists, so each flattened facility is checked on its
				// own.
				var l = List.of(f);
				if(f instanceof SiteData) {
					// Site entries must use the all-products group, the outbound type and a
					// vehicle or shipment unit. Their function ignores both arguments and samples
					// one fixed time.
					if(isProcessingDataProductValidForSites(pdt, scenario, l) 
							&& isProcessingDataTypeValidForSites(pdt, l) && isProcessingDataUnitValidForSites(pdt, l)) {
						var p = pdt.getProduct();
						// Keyed by the all-products group; expandDCs looks up exactly that key
						// when it sets a virtual DC's processing time.
						result.computeIfAbsent(f, f1 -> new HashMap<>())
							.computeIfAbsent(p, p1 -> (a, vt) -> (long)convertUnits(
										pdt.getSingleValue(random), pdt.getValueUnit(), timeSecondUnit, unitConverter,
										conversionErrorsContainer));
					}
				} else if(f instanceof CustomerData) {
					if(isProcessingDataTypeValidForCustomers(pdt, l) && isProcessingDataUnitValidForCustomers(pdt, l)) {
						// Customer entries expand a product group into its products and keep the
						// included ones, so an order's product can be used as the key.
						getProductList(pdt, ProcessingData::getProduct).stream()
							.filter(p -> includedProductsIds.contains(p.getId())).forEach(p -> 
								result.computeIfAbsent(f, f1 -> new HashMap<>())
									.computeIfAbsent(p, p1 -> (a, vt) -> {
									// a = amount of products in the default volume unit (defaultVolumeUnit)
									// vt = vehicle type
									var unitName = pdt.getUnit().getName();
									double v = switch(unitName) {
										// Per-vehicle time scaled by the share of capacity used.
										// Example: 600 s per vehicle, amount 5 and capacity 20 in
										// the same unit gives 600 × 5 / 20 = 150 s. If the
										// capacity cannot be converted, the fallback 1 becomes the
										// divisor and no message is recorded.
										case "i18n-Project-Unit-Vehicle", "i18n-Project-Unit-Shipment" -> 
											// time per vehicle, scaled by the share of the vehicle's capacity
											pdt.getSingleValue(random) * (a
													/ convertUnits(vt.getCapacity(), vt.getCapacityUnit(),
															defaultVolumeUnit, unitConverter, conversionErrorsContainer,
															false));
										// A per-order time ignores the amount.
										case "i18n-Project-Unit-Order" -> 
											pdt.getSingleValue(random);
										// Any other unit lets the processing data compute the time
										// from the product and the amount, which is first
										// converted from the statistics unit into the product's
										// own unit.
										default -> 
											pdt.getValue(p, 
													convertUnits(a.doubleValue(), p, defaultVolumeUnit, p.getUnit(),
													unitConverter, conversionErrorsContainer),
													random);
									};

									// The computed value is converted from the data's time unit to
									// seconds and truncated.
									return (long)convertUnits(v, pdt.getValueUnit(), timeSecondUnit, unitConverter,
											conversionErrorsContainer);
								}));
					}
				}
			}));

		return result;
	}


	/**
	 * CO2 calculators keyed by (facility id, product id, period id). Only sites with outbound
	 * processing data are covered, and only included products. The first entry for a key is kept.
	 * A calculator multiplies the CO2 value by the amount converted from the product's unit to the
	 * CO2 data's unit.
	 */
	private MultiKeyMap<Long, Function3<Double, Product, ScenarioUnitConverter, Double>> getGetFacilityIdAndProductIdAndPeriodIdToProcessingCO2Calculator(
			@NotNull LastMileOptimizationData inputData) {

		var scenario = inputData.getScenario();

		var processingDataCO2s = scenario.getPersistables(ProcessingDataCO2.class);

		var result = new MultiKeyMap<Long, Function3<Double, Product, ScenarioUnitConverter, Double>>();
		
		var includedProductsIds = inputData.getIncludedProductIds();

		processingDataCO2s.forEach(pdc2 -> {
			Function3<Double, Product, ScenarioUnitConverter, Double> r = 
					(a, p, uc) -> pdc2.getValue() * uc.convertUnits(a, p, p.getUnit(), pdc2.getUnit());
			getProcessingDataFacilities(pdc2).forEach(f -> {
				if(f instanceof SiteData && pdc2.getType() == Type.OutShipmProc) {
					getProductList(pdc2, ProcessingData::getProduct).stream()
						.filter(p -> includedProductsIds.contains(p.getId())).forEach(p -> 
							pdc2.getTimePeriod().list().forEach(pe ->
								result.computeIfAbsent(new MultiKey<>(f.getId(), p.getId(), pe.getId()), k -> r)));
				}
			});
		});

		return result;
	}


	/**
	 * Cost calculators keyed by (facility id, product id, period id), for every site and customer
	 * that the cost data covers, with no filter on processing type. The first cost data reaching a
	 * key wins. A calculator takes an amount in the product's unit and a vehicle type and returns
	 * cost in the finance unit.
	 */
	private MultiKeyMap<Long, BiFunction<Double, VehicleType, Double>> getFacilityIdAndProductIdAndPeriodIdToProcessingCostCalculator(
			@NotNull LastMileOptimizationData inputData,
			@Nullable ConversionErrorsContainer conversionErrorsContainer,
			@NotNull MeasurementUnit volumeUnit,
			@NotNull MeasurementUnit financeUnit) {

		var scenario = inputData.getScenario();
		var unitConverter = scenario.getUnitConverter();

		var processingDataCosts = scenario.getPersistables(ProcessingDataCost.class);

		var result = new MultiKeyMap<Long, BiFunction<Double, VehicleType, Double>>();
		
		var includedProductsIds = inputData.getIncludedProductIds();

		processingDataCosts.forEach(
				pdc -> getProcessingDataFacilities(pdc)
						.forEach(f -> 
							getProductList(pdc, ProcessingData::getProduct).stream()
								.filter(p -> includedProductsIds.contains(p.getId())).forEach(p -> {
								BiFunction<Double, VehicleType, Double> r = (a, vt) -> {
									// a = amount of products in the product's unit, vt = vehicle type;
									// the result is the amount in the cost's unit times the cost in the finance unit
									double c = convertUnits(pdc.getValue(), pdc.getValueUnit(), financeUnit, unitConverter,
											conversionErrorsContainer);
									var costUnitName = pdc.getUnit().getName();
									double a2 = switch(costUnitName) {
										// Vehicle, shipment and order costs are charged by the
										// share of vehicle capacity used. Example: 4 t delivered
										// by a 20 t vehicle at 100 per vehicle gives 0.2 × 100 =
										// 20. The order unit is handled the same way here, unlike
										// in processing times.
										case "i18n-Project-Unit-Vehicle", "i18n-Project-Unit-Shipment", "i18n-Project-Unit-Order" -> {
											double volumeInDefaultUnit = convertUnits(a.doubleValue(), p,
													p.getUnit(), volumeUnit, unitConverter, conversionErrorsContainer);
											double vehicleCapacityInDefaultUnit = convertUnits(vt.getCapacity(),
													vt.getCapacityUnit(), volumeUnit, unitConverter,
													conversionErrorsContainer, false);
											yield volumeInDefaultUnit / vehicleCapacityInDefaultUnit;
										}
										// For other units the amount is converted from the
										// product's unit into the cost's unit, and then multiplied
										// by the per-unit cost.
										default ->
											convertUnits(a.doubleValue(), p, p.getUnit(), pdc.getUnit(),
													unitConverter, conversionErrorsContainer);
									};
									return a2 * c;
								};
							pdc.getTimePeriod().list().forEach(pe ->
							result.computeIfAbsent(new MultiKey<>(f.getId(), p.getId(), pe.getId()), k -> r));
					})));

		return result;
	}


	/**
	 * Gives every customer and every included site that has no gate yet one universal, zero-time
	 * gate per vehicle type. Only included vehicle types that are restricted to some site count.
	 * If no such type exists, nothing is added, and getGates later falls back to the single
	 * untyped universal gate.
	 */
	private void addUniversalGateToGateLessFacilities(@NotNull LastMileOptimizationData inputData,
			@NotNull HashMap<IDestinationData, List<Gate>> facilityToGates) {
		var includedDCsIds = inputData.getIncludedSitesIds();
		var scenario = inputData.getScenario();
		// Customers are always considered, while sites only when included. A facility that already
		// has any gate is left alone, even if those gates cover only some vehicle types.
		var gateLessFacilities = scenario.getPersistables(IDestinationData.class).stream()
				// only customers and included Sites
				.filter(f -> f instanceof CustomerData
						|| f instanceof SiteData
								&& includedDCsIds.contains(f.getId()))
				// only facilities without gates
				.filter(f -> !facilityToGates.containsKey(f))
				.toList();
		if(gateLessFacilities.size() > 0) {
			// add one universal gate for each included VehicleType that is restricted to a site
			var includedVehicleTypesIds = inputData.getIncludedVehicleTypesIds();
			var vehicleTypes = scenario.getPersistables(VehicleRestriction.class).stream()
					.filter(r -> null != r.getSite() && null != r.getVehicleType())
					.map(VehicleRestriction::getVehicleType)
					.filter(vt -> includedVehicleTypesIds.contains(vt.getId()))
					.distinct()
					.toList();
			if(vehicleTypes.size() > 0) {
				gateLessFacilities.forEach(f -> {
					// Per-type gates are needed because expandDCs and the order vehicle filter
					// only pair a vehicle with a gate that can handle it.
					facilityToGates.put(f, vehicleTypes.stream()
							.map(vt -> Gate.builder()
									.universal(true)
									.vehicleType(vt)
									.amountAndProductToTimeSecFunction(
											(a, p) -> // universal gates take no processing time
											0L)
									.build())
							.toList());
				});
			}
		}
	}


	/**
	 * Maps each site and customer to the gates its vehicles can use. With relaxed gates, only
	 * universal gates are produced. Otherwise each gate record with a positive gate amount yields
	 * one Gate per covered facility and vehicle type, provided its unit and type suit that
	 * facility. A loading gate goes to a site, an unloading gate to a customer. Facilities still
	 * without gates then get universal ones.
	 */
	private Map<IDestinationData, List<Gate>> getFacilityToGates(
			@NotNull LastMileOptimizationData inputData,
			@NotNull Random random, @NotNull MeasurementUnit volumeUnit,
			@Nullable ConversionErrorsContainer conversionErrorsContainer) {

		var result = new HashMap<IDestinationData, List<Gate>>();

		if(inputData.isRelaxGates()) {

			// Relaxed gates skip all gate records, so every listed facility gets only zero-time
			// universal gates.
			addUniversalGateToGateLessFacilities(inputData, result);

			return result;
		}
		
		var scenario = inputData.getScenario();

		var unitConverter = scenario.getUnitConverter();
		var timeSecondUnit = projectUnitManager.getUnit(MeasurementUnitType.Time, "i18n-Project-Unit-second",
				scenario.getProjectId());
		var gateDataList = scenario.getPersistables(FacilityGateData.class);
		// Loaded at most once and only if some gate record lists no vehicle types; such a record
		// applies to every vehicle type in the scenario.
		List<VehicleType> allVehicleTypes = null;
		for(var gd : gateDataList) {
			// Records with zero or negative gate amounts add no gate. The facility can then still
			// get a universal gate at the end.
			if(gd.getGatesAmount() <= 0) {
				continue;
			}
			var facilities = getFacilityGateDataFacilities(gd);
			// Reassigned for each facility before the Gate is built, so each Gate keeps the
			// function of its own facility type.
			BiFunction<Double, Product, Long> amountAndProductToTimeSecFunction = null;
			for(var f : facilities) {
				var l = List.of(f);
				// use the VehicleTypes of the FacilityGateData; if there are none, use all
				List<VehicleType> vehicleTypes;
				if(gd.getVehicleTypes().size() > 0) {
					vehicleTypes = gd.getVehicleTypes();
				} else {
					vehicleTypes = null == allVehicleTypes
							? (allVehicleTypes = scenario.getPersistables(VehicleType.class))
							: allVehicleTypes;
				}
				for(var vt : vehicleTypes) {
					Gate.Type gateType = null;
					if(f instanceof SiteData) {
						// Site gates must pass both the unit check and the type check. Their time
						// ignores amount and product, and one processing time is sampled per call.
						if(isFacilityGateDataUnitValidForSites(gd, l)
								&& isFacilityGateDataTypeValidForSites(gd, l)) {
							gateType = Gate.Type.Loading;
							amountAndProductToTimeSecFunction = (a, p1) -> 
								(long)unitConverter.convertUnits(gd.getProcessingTime().getValue(random), 
											gd.getTimeUnit(), timeSecondUnit);
						}
					} else if(f instanceof CustomerData) {
						// Customer gates must use a supported unit and an unloading or
						// multifunctional type.
						if(isFacilityGateDataUnitValidForCustomers(gd, l)
								&& isFacilityGateDataTypeValidForCustomers(gd, l)) {
							gateType = Gate.Type.Unloading;
							amountAndProductToTimeSecFunction = (a, p1) -> {
								// With the order unit, unloading takes one sampled time per order,
								// whatever the amount.
								if("i18n-Project-Unit-Order".equals(gd.getUnit().getName())) {
									return 
										(long)unitConverter.convertUnits(gd.getProcessingTime().getValue(random), 
												gd.getTimeUnit(), timeSecondUnit);
								}
								// tempV becomes the number of gate units in one statistics volume
								// unit. The direct conversion is tried without recording a
								// failure.
								var tempV = 1d;
								var converted = false;
								try {
									var r = convertUnits(tempV, p1, volumeUnit, gd.getUnit(), unitConverter,
											conversionErrorsContainer,
											false);
									converted = r.didConvert();
									if(converted) {
										tempV = r.value();
									}
								} catch(MissingConversionException e) {
									// no such conversion exists
								}
								// Without a direct conversion the factor is chained through the
								// product's own unit: statistics unit, then product unit, then
								// gate unit. Example: m3 to kg by the product's density, then kg
								// to pallets. This chain records failures and needs a product; a
								// null product, as expandDCs passes, keeps the factor whatever the
								// direct attempt left.
								if(!converted && null != p1) {
									// if not converted: convert step by step through the product's unit
									var l2 = List.of(volumeUnit, p1.getUnit(), gd.getUnit());
									for(var i = 0; i < l2.size() - 1; i++) {
										tempV = convertUnits(tempV, p1, l2.get(i), l2.get(i + 1),
												unitConverter, conversionErrorsContainer);
									}
								}
								// Seconds = amount × units-per-volume × sampled time per unit,
								// truncated. Example: 3 m3, 2 pallets per m3 and 60 s per pallet
								// give 360 s.
								return
										(long)(a * tempV *
												unitConverter.convertUnits(gd.getProcessingTime().getValue(random), 
														gd.getTimeUnit(), timeSecondUnit));
							};
						}
					}
					// A null gate type means the facility failed the checks for this record, so no
					// gate is added for it.
					if(null != gateType) {
						result.computeIfAbsent(f, f1 -> new ArrayList<>())
								.add(Gate.builder()
										.gateDataId(gd.getId())
										.vehicleType(vt)
										.amount(gd.getGatesAmount())
										.amountAndProductToTimeSecFunction(amountAndProductToTimeSecFunction)
										.type(gateType)
										.name(gd.getName())
										.build());
					}
				}
			}
		}

		// add a universal gate for the facilities with no defined gates
		addUniversalGateToGateLessFacilities(inputData, result);

		return result;
	}

    /**
     * Generates candidate orders for every demand, customer facility, included product and order
     * date. Each candidate goes through feasibility checks in a fixed order, and the first failing
     * check marks it invalid. With filterOrders true, invalid orders and orders with excluded
     * hashes are dropped; otherwise invalid orders stay, carrying a status message, for preview.
     * Orders larger than the biggest suitable vehicle are split when a split size allows it. The
     * result is sorted by product name, facility name and date.
     */
    @SuppressWarnings("unchecked")
	private List<Order> createOrders(@NotNull LastMileOptimizationData inputData, @NotNull List<DC> dcs,
                                     @NotNull Map<IDestinationData, List<TimeWindow>> facilityToTimeWindows,
                                     @NotNull Map<IDestinationData, List<Gate>> facilityToGates,
                                     @NotNull Map<VehicleAndFacility, Map<IDestinationData, Set<Product>>> vehicleFacilityToDestinationProductsShippingMap,
                                     @NotNull List<PathInfo> pathInfos,
                                     @NotNull Random random, long maxTravelTimeLimitSec, 
                                     boolean expandSplitOrders, boolean filterOrders,Locale locale,
                                     @NotNull MeasurementUnit volumeUnit, @Nullable ConversionErrorsContainer conversionErrorsContainer) {

        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        Scenario scenario = inputData.getScenario();

        // The largest capacity, in the volume unit, of any fleet vehicle allowed to ship each
        // product to each destination; used at the end to decide between keeping, splitting and
        // rejecting an order.
        final Map<ProductAndDestination, Double> productAndDestinationToMaximumVehicleCapacity =
                getProductAndDestinationToMaximumVehicleCapacity(dcs, vehicleFacilityToDestinationProductsShippingMap, scenario, volumeUnit, conversionErrorsContainer);
        Set<Long> includedVehicleTypesIds = inputData.getIncludedVehicleTypesIds();
        Set<Long> includedSitesIds = inputData.getIncludedSitesIds();
        // Only restrictions at included sites with included vehicle types count toward the fleet
        // check below.
        List<VehicleRestriction> vehicleRestrictions = scenario.getPersistables(VehicleRestriction.class).stream()
                .filter(r -> Objects.nonNull(r.getSite()) && Objects.nonNull(r.getVehicleType()))
                .filter(r -> includedVehicleTypesIds.contains(r.getVehicleType().getId())
                        && includedSitesIds.contains(r.getSite().getId())).toList();
        // All scenario vehicle types, not only included ones, seed the candidate pairs; types
        // without an included fleet are removed later by the fleet check.
        List<VehicleType> vehicleTypes = scenario.getPersistables(VehicleType.class);
        List<DemandData> demands = scenario.getPersistables(DemandData.class);
        // Custom types are resolved first so that getCustomTypeInstance below returns the demand
        // type that generates dates and quantities.
        demands.forEach(d -> customTypeManager.resolveCustomType(d.getCustomType()));
        LocalDateTime scenarioStartDateTime = scenario.getStartDateTime();

        TimeWindow ordersTimeWindow = getOrdersTimeWindow(inputData);
        TimeWindow scenarioTimeWindow = getScenarioTimeWindow(inputData);
        ArrayList<Order> orders = new ArrayList<>();
        // Exclusion hashes apply only when filtering; a preview with filterOrders false shows
        // excluded orders too.
        Set<String> excludedHashes =  filterOrders && null != inputData.getExcludedOrderHashes() 
        		? inputData.getExcludedOrderHashes().stream().map(h -> h.getId().getHash()).collect(Collectors.toSet()) 
        				: null;
        ScenarioUnitConverter unitConverter = scenario.getUnitConverter();
        ProjectUnit timeSecondUnit =
                projectUnitManager.getUnit(MeasurementUnitType.Time, "i18n-Project-Unit-second", scenario.getProjectId());

        Set<Long> includedProductsIds = inputData.getIncludedProductIds();
        double orderSplitSize = inputData.getOrderSplitSize();

        // Caches shared across all demands: location group members by location id, and path sets
        // by facility id in each direction, so each facility's paths are matched once.
        final HashMap<Long, List<Location>> locationIdToLocations = new HashMap<>();
        final HashMap<Long, Set<PathInfo>> facilityIdToPathInfosFrom = new HashMap<>();
        final HashMap<Long, Set<PathInfo>> facilityIdToPathInfosTo = new HashMap<>();
        for (DemandData demandData : demands) {
            IDemandType demand = (IDemandType) demandData.getCustomTypeInstance();
            // Each demand period becomes one window from the start of its first day to the end of
            // its last day. The windows are merged and then clipped to the orders window. Example:
            // periods covering days 1–7 and 8–14, clipped to orders window days 5–10, give a
            // single window from day 5 to day 10.
            List<TimeWindow> demandDataTimeWindows = TimeWindowUtils.intersectWithTimeWindow(TimeWindowUtils.normalizeTimeWindows(
                            demandData.getTimePeriod().list().stream().map(
                                            tp -> TimeWindow.builder().startDateTime(tp.getStartDate().atStartOfDay())
                                                    .endDateTime(tp.getEndDate().atTime(LocalTime.MAX))
                                                    .build())
                                    .toList()),
                    ordersTimeWindow);

            if (demandDataTimeWindows.isEmpty())
                continue; // Skip construction of orders for this demand, because this short-circuits looping over
            // dates of potential orders for this demand.

            LocalDateTime endDateTime = demandDataTimeWindows.get(demandDataTimeWindows.size() - 1).getEndDateTime();
            // A customer group is flattened, so every member facility gets its own orders; members
            // marked Exclude are skipped.
            for (var facilityData : PersistableUtilities.getFlatDestinationsList(demandData.getCustomerData())) {
                if (InclusionType.Exclude == facilityData.getInclusionType()) {
                    continue;
                }

                if (null == demandData.getProduct()) {
                    continue;
                }

                // index restarts at 0 for each facility and product and counts every date the
                // demand produces, including skipped ones. The demand uses it for both dates and
                // quantities.
                for (var product : getProductList(demandData, DemandData::getProduct).stream()
                        .filter(p -> includedProductsIds.contains(p.getId())).toList()) {
                	int index = 0;
                	// The first date is generated from the scenario start and each later one from
                	// the previous date. The loop ends when the demand returns null or a date
                	// passes the end of the last demand window.
                	for (LocalDateTime date = demand.getOrderDate(index, scenarioStartDateTime, random); null != date && !date.isAfter(endDateTime); date = demand.getOrderDate(index, date, random)) {
                		// Dates that fall between the demand windows are skipped, but still
                		// advance the index.
                		if (!TimeWindowUtils.containsDate(demandDataTimeWindows, date)) {
                			index += 1;
                			continue;
                		}

                        // The order window runs from the order date for the expected lead time.
                        // Example: a lead time of 2 days adds 172800 s.
                        TimeWindow orderTimeWindow = TimeWindow.builder()
                                .startDateTime(date)
                                .endDateTime(date.plusSeconds((long) unitConverter.convertUnits(demandData.getExpectedLeadTime(),
                                        demandData.getTimeUnit(), timeSecondUnit)))
                                .build();

                        // Kept on the order so that
                        // getOrderDeliveryEndTimeAfterScenarioEndTimeValidationStatus can warn
                        // about deliveries that end after the scenario.
                        boolean overlapsScenarioPeriodEndTime =
                                orderTimeWindow.getEndDateTime().isAfter(scenarioTimeWindow.getEndDateTime());

                        List<TimeWindow> facilityTimeWindows = facilityToTimeWindows.get(facilityData);
                        if (null == facilityTimeWindows) {
                            facilityTimeWindows = List.of(scenarioTimeWindow); // Business: When no open/closed periods, assume open for lifetime of simulation
                        }
                        // Delivery windows are the customer's open windows clipped to the order
                        // window. An empty result marks the customer as closed further down.
                        List<TimeWindow> timeWindows = TimeWindowUtils.intersectWithTimeWindow(facilityTimeWindows, orderTimeWindow);

                        boolean isInvalid = false;
                        Double quantity = null;
                        Double quantityInProductUnit = null;

                        // Path info
                        final var pathInfosFrom = facilityIdToPathInfosFrom.computeIfAbsent(facilityData.getId(),
                                k -> getFacilityPathInfos(scenario, pathInfos, facilityData, PathData::getFrom, locationIdToLocations));
                        final var pathInfosTo = facilityIdToPathInfosTo.computeIfAbsent(facilityData.getId(),
                                k -> getFacilityPathInfos(scenario, pathInfos, facilityData, PathData::getTo, locationIdToLocations));

                        // Many of these properties will carry over from the base order to split orders.
                        Order.OrderBuilder<?, ?> baseOrderBuilder =
                                Order.builder()
                                        .timeWindows(timeWindows)
                                        .facilityData(facilityData)
                                        .pathInfosFrom(pathInfosFrom)
                                        .pathInfosTo(pathInfosTo)
                                        .product(product)
                                        .dateTime(date)
                                        .demand(demandData)
                                        .index(index)
                                        .gates(getGates(facilityToGates, facilityData))
                                        .overlapsScenarioPeriodEndTime(overlapsScenarioPeriodEndTime);

                        // Sourcing policies register products and destinations as flattened pairs,
                        // so this key matches what getDCs stored.
                        ProductAndDestination productAndDestination = new ProductAndDestination(product, facilityData);

                        // Pair every DC sourcing this product/destination with every vehicle type.
                        Set<VehicleAndDC> applicableVehiclesAndDCs = dcs.stream()
                                .filter(dc -> dc.getSourcingProductsAndDestinations().contains(productAndDestination))
                                .flatMap(dc -> vehicleTypes.stream().map(vt -> new VehicleAndDC(vt, dc)))
                                .collect(Collectors.toSet());

                        // If an order has no potential sourcing policy then they will be infeasible
						if (applicableVehiclesAndDCs.isEmpty()) {
                            // Rule 1: no DC has a sourcing policy for this product and
                            // destination. The later checks narrow the same candidate set, so each
                            // message names the first rule that leaves it empty.
                            isInvalid = true;
                            if (!filterOrders) {
                                orders.add(
                                        baseOrderBuilder
                                                .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                                .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                                .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_NoSourcingToSupplyProduct, new Object[]{product.getName(), facilityData.getName()}))
                                                .build());
                            }                                          
                        }                    

                        // If an order has no potential shipping policy from a DC then they will be infeasible
						if (!isInvalid) {
                            // NOTE: For each DC we have a set of potential vehicle & shipping policies. However we don't know which
                            // vehicle will be used, so keep every DC & vehicle combination that ships this product to this destination.
                            applicableVehiclesAndDCs = applicableVehiclesAndDCs.stream()
                                    .filter(vad -> vehicleFacilityToDestinationProductsShippingMap.getOrDefault(new VehicleAndFacility(vad.vehicleType(), vad.dc().getFacilityData()), Collections.emptyMap())
                                            .getOrDefault(facilityData, Collections.emptySet())
                                            .contains(product))
                                    .collect(Collectors.toSet());
							// Rule 2: no candidate vehicle type may ship the product from its DC
							// to this destination after prohibitions are removed.
							if (applicableVehiclesAndDCs.isEmpty()) {
                                isInvalid = true;
                                if (!filterOrders) {
                                    orders.add(baseOrderBuilder
                                            .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                            .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                            .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_NoShippingPolicyToSupplyProduct, new Object[]{product.getName(), facilityData.getName()}))
                                            .build());
                                }
                            }
                        }

                        // If an order has no potential path then they will be infeasible.
						if (!isInvalid) {
                            // Rule 3: no path exists, for the candidate's vehicle type, that
                            // starts at the DC and ends at this facility.
                            applicableVehiclesAndDCs = applicableVehiclesAndDCs.stream()
                                    .filter(vad -> hasPathInfo(vad.dc().getPathInfosFrom(), pathInfosTo, vad.vehicleType()))
                                    .collect(Collectors.toSet());
							if (applicableVehiclesAndDCs.isEmpty()) {
                                isInvalid = true;
                                if (!filterOrders) {
                                    orders.add(baseOrderBuilder
                                            .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                            .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                            .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_NoPathToSupplyProduct, new Object[]{facilityData.getName()}))
                                            .build());
                                }
                            }
                        }

                        // If product does not exist in site inventory filter the order
						if (!isInvalid) {
                            // Rule 4: the product is not in the inventory of any remaining DC.
                            applicableVehiclesAndDCs = applicableVehiclesAndDCs.stream()
                                    .filter(vad -> vad.dc().getInventoryProducts().contains(product))
                                    .collect(Collectors.toSet());
                            if (applicableVehiclesAndDCs.isEmpty()) {
                                isInvalid = true;
                                if (!filterOrders) {
                                    orders.add(baseOrderBuilder
                                            .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                            .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                            .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_NoSiteToSupplyProduct, new Object[]{product.getName()}))
                                            .build());
                                }
                            }
                        }

                        // If no vehicles of the type are available at the DC site, filter the order
                        if (!isInvalid) {
                            // Rule 5: no remaining DC has a positive vehicle count of the
                            // candidate type. Vehicle type and site are compared by identity with
                            // the restriction's objects.
                            applicableVehiclesAndDCs = applicableVehiclesAndDCs.stream()
                                    .filter(vad ->
                                            vehicleRestrictions.stream()
                                                    .filter(vr -> vad.vehicleType() == vr.getVehicleType() && vad.dc().getFacilityData() == vr.getSite())
                                                    .mapToDouble(VehicleRestriction::getAmount).sum() > 0d)
                                    .collect(Collectors.toSet());
                            if (applicableVehiclesAndDCs.isEmpty()) {
                                isInvalid = true;
                                if (!filterOrders) {
                                    orders.add(baseOrderBuilder
                                            .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                            .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                            .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_NoFleetToSupplyProduct))
                                            .build());
                                }
                            }
                        }

                        if (!isInvalid) {
                            // Rule 6: every remaining vehicle type has zero capacity. The raw
                            // capacity is used, before any unit conversion.
                            boolean hasGreaterThanZeroCapacity = applicableVehiclesAndDCs.stream().anyMatch(vad -> vad.vehicleType().getCapacity() > 0d);
                            if (!hasGreaterThanZeroCapacity) {
                                isInvalid = true;
                                if (!filterOrders) {
                                    orders.add(baseOrderBuilder
                                            .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                            .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                            .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_NoNonZeroCapacityVehicleToSupplyProduct))
                                            .build());
                                }
                            }
                        }

                        // Checks whether any order time window intersects a DC time window expanded by the maximum travel time.
                        if (!isInvalid) {
                            // Rule 7: the order can only be reached if some delivery window
                            // intersects a window of a remaining DC, widened by the maximum travel
                            // time.
                            boolean isMaxTravelTimeSecGreaterThenDcEndOrderStartMinGap = applicableVehiclesAndDCs.stream()
                                    .map(VehicleAndDC::dc)
                                    .distinct()
                                    .anyMatch(dc -> dc.getTimeWindows().stream()
                                            .map(dcTw -> dcTw.timeWindowByExpandedBySeconds(maxTravelTimeLimitSec))
                                            .anyMatch(dcTw -> timeWindows.stream().anyMatch(orderTw -> orderTw.intersects(dcTw))));
							if (!isMaxTravelTimeSecGreaterThenDcEndOrderStartMinGap) {
                                isInvalid = true;
                                if (!filterOrders) {
                                    orders.add(baseOrderBuilder
                                            .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                            .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                            .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_NoTimeForOrderDelivery))
                                            .build());
                                }
                            }
                        }

                        // Evaluate whether order in itself is valid (vs order in context of entire dataset)
						if (!isInvalid) {
                            try {
                            	// The quantity is sampled only for orders that got this far.
                            	// Making an earlier check stricter or looser therefore shifts the
                            	// random values of every later order.
                            	quantityInProductUnit = demand.getOrderQuantity(index, random);

                                // The quantity is converted into the volume unit with the
                                // unguarded converter; any failure, including a missing
                                // conversion, falls into the catch below.
                                quantity = unitConverter.convertUnits(quantityInProductUnit.doubleValue(), product, volumeUnit);

                                baseOrderBuilder.quantity(quantity)
                                        .quantityInProductUnit(quantityInProductUnit)
                                        .status(com.garlania.service.business.milk_runs.Status.APPROVED)
                                        .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Approved));
                            } catch (Exception e) {
                                isInvalid = true;
                                if (!filterOrders) {
                                    orders.add(baseOrderBuilder
                                            .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                            .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                            .messageDescription(localizedMessages.getMessage(Messages.ValidationFieldRuleFactory_Conversions_to_unit_is_missing_for_products, new Object[]{localizedMessages.getMessage(volumeUnit.getName()), product.getName()}))
                                            .build());
                                }
                            }
                        }

                        // Rule: a quantity that converts to exactly zero gives an invalid order.
                        if (!isInvalid && 0d == quantity) {
                            isInvalid = true;
                            if (!filterOrders) {
                                orders.add(baseOrderBuilder
                                        .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                        .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                        .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_OrderSizeIsZero))
                                        .build());
                            }
                        }

                        // Rule: the customer has no open window inside the order window.
                        if (!isInvalid && 0 == timeWindows.size()) {
                            isInvalid = true;
                            if (!filterOrders) {
                                orders.add(baseOrderBuilder
                                        .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                        .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                        .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_CustomerIsClosed))
                                        .build());
                            }
                        }

                        if (!isInvalid) {
                            // Hash exclusion runs only when filtering: when filterOrders is false,
                            // or when no hashes are excluded, every remaining order is kept.
                            Order baseOrder = baseOrderBuilder.build();
                            Double maximumVehicleCapacity = productAndDestinationToMaximumVehicleCapacity.get(new ProductAndDestination(product, facilityData));
                            // A missing entry means no fleet vehicle with a positive converted
                            // capacity can ship this product to this destination.
                            if (null == maximumVehicleCapacity) {
                                if (!filterOrders) {
                                    orders.add(baseOrder.toBuilder().status(com.garlania.service.business.milk_runs.Status.INVALID)
                                            .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                            .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_NoDCorVehicleTODeliverProduct))
                                            .build());
                                }
                            } else if (
                                !filterOrders ||
                                null == excludedHashes ||
                                excludedHashes.isEmpty() ||
                                !excludedHashes.contains(baseOrder.getHash())) {
                                // When order's hash is not included in excluded hashes, process order as usual (add it.)
                                if (quantity > maximumVehicleCapacity) {
                                    // Splitting needs a positive split size no larger than the
                                    // biggest vehicle. Otherwise an oversized order is invalid.
                                    if (0d < orderSplitSize && orderSplitSize <= maximumVehicleCapacity) {

                                        Order order = baseOrder.toBuilder()
                                                .splitSize(orderSplitSize)
                                                .statusMessage(String.format("%s: %s", localizedMessages.getMessage(Messages.LastMileOptimization_Status_Approved), localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_SplitBy, new Object[]{orderSplitSize})))
                                                .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_SplitByTooltip))
                                                .build();

                                        // Only createTask expands orders into chunks; orders()
                                        // keeps one order carrying splitSize for preview. Example:
                                        // quantity 25 with split size 8 gives chunks of 8, 8, 8
                                        // and 1. Each chunk's product-unit quantity is scaled by
                                        // chunk / 25, and each chunk points back to the same
                                        // parent.
                                        if (expandSplitOrders) {
                                            Double remaining = quantity;
                                            while (remaining > 0d) {
                                                double chunkQuantity = Math.min(orderSplitSize, remaining);
                                                orders.add(order.toBuilder()
                                                        .quantity(chunkQuantity)
                                                        .quantityInProductUnit(quantityInProductUnit * (chunkQuantity / quantity))
                                                        .parentOrder(order)
                                                        .build());
                                                // Subtracting the full split size ends the loop
                                                // after the last partial chunk, since remaining then
                                                // drops to zero or below.
                                                remaining -= orderSplitSize;
                                            }
                                        } else {
                                            orders.add(order);
                                        }

                                    } else {
                                        if (!filterOrders) {
                                            // Order cannot be split and is too big for max vehicle
                                            orders.add(baseOrder.toBuilder()
                                                    .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                                    .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                                    .messageDescription(localizedMessages.getMessage(
                                                            Messages.LastMileOptimization_OrderMessage_SizeIsBiggerThanMaximumVehicleCapacity,
                                                            new Object[]{quantity, localizedMessages.getMessage(volumeUnit.getName()), maximumVehicleCapacity}))
                                                    .build());
                                        }
                                    }

                                } else {
                                    // No split needed
                                    orders.add(baseOrder);
                                }
                            }
                        }
                        // Advanced for every date that falls inside the windows, whether the order
                        // was kept, rejected or split.
                        index += 1;
                    }
                }
            }
        }

        // Sorted by product name, then facility name, then date. Chunks of one order share all
        // three, so the stable sort keeps them in creation order.
        List<Order> sortedOrders = orders.stream()
                .sorted((o1, o2) -> {
                    // Compare by product name, then facility name, then date
                    int productsCompareResult = o1.getProduct().getName().compareTo(o2.getProduct().getName());
                    if (0 != productsCompareResult) {
                        return productsCompareResult;
                    } else {
                        // If products are equal, compare facility names
                        int clientCompareResult = o1.getFacilityData().getName().compareTo(o2.getFacilityData().getName());
                        if (0 != clientCompareResult) {
                            return clientCompareResult;
                        } else {
                            // If facilities are also equal, compare 'dateTime'
                            return o1.getDateTime().compareTo(o2.getDateTime());
                        }
                    }
                })
                .toList();

        return sortedOrders;
    }
    /**
     * For each DC, product and destination, finds the largest fleet capacity, in the volume unit,
     * among vehicle types the DC owns and may use to ship that product there. Types with a zero
     * count are skipped. The map keeps the maximum across DCs, and only positive maxima are
     * stored.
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
                    // Starting from the stored value lets a second DC serving the same pair raise
                    // the maximum but never lower it.
                    double maxCapacity = result.getOrDefault(key, 0d);
                    for (Map.Entry<VehicleType, Integer> vehicleEntry : dc.getVehicleTypeToAmount().entrySet()) {
                        if (vehicleEntry.getValue() <= 0) continue;
                        VehicleType vehicle = vehicleEntry.getKey();
                        Set<Product> productsForVehicle = vehicleFacilityToDestinationProductsShippingMap.getOrDefault(
                                new VehicleAndFacility(vehicle, facilityData), Map.of()).getOrDefault(destination, Set.of());
                        if (!productsForVehicle.contains(product)) continue;
                        double capacity = vehicle.getCapacity();
                        boolean converted = false;
                        try {
                            // A direct conversion is tried first, with no product and no recorded
                            // failure.
                            ConvertResult conversion = convertUnits(capacity, null,
                                    vehicle.getCapacityUnit(), volumeUnit, unitConverter,
                                    conversionErrorsContainer, false);
                            if (conversion.didConvert()) {
                                capacity = conversion.value();
                                converted = true;
                            }
                        } catch (MissingConversionException ignore) {
                        }
                        // Fallback chain: capacity unit, then product unit, then volume unit.
                        // Example: a 1000 kg capacity with a product of 250 kg per m3 gives 4 m3.
                        // Failures here are recorded when a container is given.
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
                    if (maxCapacity > 0) {
                        result.put(key, maxCapacity);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Works out the opening windows of every included site and every customer. The map is empty
     * when time windows are relaxed, when the scenario has no periods, or when there are no such
     * facilities. Callers then fall back to the scenario's own window.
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

        // Production and order-processing windows do not restrict deliveries, so they are ignored.
        List<com.garlania.data.simulation.time_windows.TimeWindow> inputTimeWindows = inputData.getScenario().getPersistables(com.garlania.data.simulation.time_windows.TimeWindow.class).
                stream().filter(tw -> !tw.getType().isOneOf(TimeWindowType.PRODUCTION, TimeWindowType.PROCESSING_ORDERS)).toList();
        MultiKeyMap<Long, List<TimeWindow>> facilityIdAndPeriodIdToTimeWindows = new MultiKeyMap<>();
        for (com.garlania.data.simulation.time_windows.TimeWindow inputTimeWindow : inputTimeWindows) {
            HashMap<Long, List<TimeWindow>> periodIdToTimeWindows = new HashMap<>();
            List<TimePeriod> timePeriods = inputTimeWindow.getTimePeriod().list();
            // Each period is turned into daily windows from the record's start time to its end
            // time on every date within it, restricted to the record's weekdays when any are set.
            // Example: Monday–Friday, 08:00–16:00, over one week gives five windows.
            for (TimePeriod timePeriod : timePeriods) {
                TimeWindow tptw = TimeWindow.fromTimePeriod(timePeriod);
                List<TimeWindow> timeWindows = new ArrayList<>();
                LocalDate currentDate = tptw.getStartDateTime().toLocalDate();
                LocalDate endDate = tptw.getEndDateTime().toLocalDate();
                boolean hasDaysOfWeek = inputTimeWindow.getDaysOfWeek().size() > 0;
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

            // The assert runs only with assertions enabled; the cast on the next line fails anyway
            // for a facility of another kind.
            assert inputTimeWindow.getFacility() instanceof IDestinationData;
            IDestinationData destinationData = (IDestinationData) inputTimeWindow.getFacility();
            // The window type decides who is restricted: all operations apply to every member,
            // loading and dispatching only to sites, receiving and unloading only to customers.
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
                    if (null == periodTimeWindows || periodTimeWindows.isEmpty()) continue;
                    // When several records cover the same facility and period, their windows are
                    // combined and normalized, so the facility is open whenever any of them says
                    // so.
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
        // For each facility, the scenario's periods are walked in turn. A period with windows
        // contributes those windows; a period without contributes its whole span. If no period had
        // windows, the facility gets the single scenario-wide window.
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
     * Selects the paths whose start or end location, picked by getLocationFunction, matches the
     * facility. A facility without a location matches nothing. The all-locations group matches
     * every facility. A single location matches by exact latitude and longitude equality. Any
     * other location group matches when one of its members does; its member list is cached by
     * location id.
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
     * Null products give an empty list, and groups are flattened through list(), so callers can
     * always iterate individual products.
     */
    private <T> List<Product> getProductList(T object, Function<T, AProduct> getter) {
        return Optional.ofNullable(getter.apply(object)).map(AProduct::list).orElse(Collections.emptyList());
    }

    /**
     * Builds one DC per included site with the data that orders and vehicles are checked against.
     * That data covers inventory products, sourcing pairs, products per destination and
     * destinations per product (both limited to stocked products), vehicle counts per type, path
     * sets, gates and normalized opening windows. Policies count only when some window of their
     * period lies within the orders window.
     */
    private List<DC> getDCs(@NotNull LastMileOptimizationData inputData, @NotNull Map<IDestinationData, List<TimeWindow>> facilityToTimeWindows,
                            @NotNull Map<IDestinationData, List<Gate>> facilityToGates,
                            @NotNull List<PathInfo> pathInfos) {
        TimeWindow ordersTimeWindow = getOrdersTimeWindow(inputData);
        TimeWindow scenarioTimeWindow = getScenarioTimeWindow(inputData);
        HashMap<ISourceData, Map<Product, Set<IDestinationData>>> sourceToProductToDestinationsMap = new HashMap<>();
        HashMap<ISourceData, Map<IDestinationData, Set<Product>>> sourceToDestinationToProductsMap = new HashMap<>();
        Scenario scenario = inputData.getScenario();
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
        // This set lists every sourced product and destination, stocked or not. createOrders uses
        // it for the sourcing check, so an unstocked product fails later, at the inventory check.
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
                // Products the source does not stock are dropped from both maps, so
                // productToDestinations only covers what the DC can actually ship.
                List<Product> filteredProducts = products.stream().filter(p -> sourceToInventoryProducts.
                        getOrDefault(source, Collections.emptySet()).contains(p)).toList();
                filteredProducts.forEach(p -> {
                    sourceToProductToDestinationsMap.computeIfAbsent(source, s -> new HashMap<>()).
                            computeIfAbsent(p, p1 -> new HashSet<>()).addAll(destinations);
                });
                // Every destination gets an entry even when no stocked product remains, in which
                // case its set stays empty.
                destinations.forEach(d -> {
                    sourceToDestinationToProductsMap.computeIfAbsent(source, s -> new HashMap<>()).
                            computeIfAbsent(d, d1 -> new HashSet<>()).addAll(filteredProducts);
                });
            });
        }
        Set<Long> includedVehicleTypesIds = inputData.getIncludedVehicleTypesIds();
        // Vehicle counts per site and type are summed over restrictions of included types, then
        // cut to an int: amounts 1.5 and 1.2 give 2. Sites are not filtered here, because only
        // included sites become DCs.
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

    private List<Gate> getGates(@NotNull Map<IDestinationData, List<Gate>> facilityToGates, @NotNull IDestinationData destinationData) {
        // Facilities missing from the gate map fall back to the shared universal gate, which has
        // no vehicle type.
        return facilityToGates.getOrDefault(destinationData, universalGates);
    }

    /**
     * Only DCs that own at least one vehicle become depots. Their sequential index is used as
     * every vehicle's start and end node, so it must match the depot's position at the front of
     * the node list that solve and expandDCs rely on.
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

    /**
     * Prepare shipping policies data into map:
     * vehicle-source-shipping or vehicle-source-prohibited-shipping to destination and products maps.
     * Only shipping policies with time windows that intersects orders' time window are processed
     */
    private Map<VehicleAndFacility, Map<IDestinationData, Set<Product>>> getVehicleFacilityToDestinationProductsShippingMap(
            @NotNull List<DC> dcs, @NotNull LastMileOptimizationData inputData
    ) {
        // A vehicle type's permission from a DC to a destination is the union of its allowed
        // products minus the union of its prohibited products. Only DCs in the given list appear
        // in the result. A vehicle type with prohibitions but no allowing policy gets no entry,
        // and so no permission.
        Scenario scenario = inputData.getScenario();

        HashMap<VehicleType, Map<ISourceData, Map<IDestinationData, Set<Product>>>> vehicleToProhibitedSourceToDestinationToProductsMap = new HashMap<>();
        HashMap<VehicleType, Map<ISourceData, Map<IDestinationData, Set<Product>>>> vehicleToSourceToDestinationToProductsMap = new HashMap<>();

        TimeWindow ordersTimeWindow = getOrdersTimeWindow(inputData);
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

            // The custom type must be resolved before getCls() can tell prohibiting policies from
            // allowing ones.
            customTypeManager.resolveCustomType(shipping.getCustomType());

            List<ISourceData> sources = shipping.getFlatSites();
            List<Product> products = getProductList(shipping, ShippingPolicy::getProduct);
            List<IDestinationData> destinations = shipping.getFlatDestinations();

            sources.forEach(source -> {
                // Permissions are kept per vehicle type of the policy, so a policy for one type
                // never grants or removes anything for another type.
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

        // Results are limited to sources that are included DCs; policies from other sources are
        // dropped.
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
                                HashMap<IDestinationData, Set<Product>> result = new HashMap<>();
                                // A destination left with no products after the prohibitions is
                                // dropped, so getOrDefault lookups see an empty set for it.
                                allowed.keySet().forEach(d -> {
                                    if (prohibited.containsKey(d)) {
                                        HashSet<Product> products = new HashSet<>(allowed.get(d));
                                        products.removeAll(prohibited.get(d));
                                        if (products.size() > 0) {
                                            result.put(d, products);
                                        }
                                    } else {
                                        result.put(d, allowed.get(d));
                                    }
                                });
                                return Map.<VehicleAndFacility, Map<IDestinationData, Set<Product>>>entry(key, result);
                            });
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Creates one Vehicle per unit of each DC's vehicle count. Each vehicle's maximum route time
     * is the travel limit, and its capacity is converted to the volume unit without recording
     * errors, so a failed conversion gives capacity 1. Speed is sampled once per vehicle type and
     * shared by all its vehicles. The sorted list order becomes the routing model's vehicle index.
     */
    private List<Vehicle> getVehicles(
            @NotNull List<Depot> depots, @NotNull LastMileOptimizationData inputData, @NotNull Random random,
            Long maximumTravelTimeLimitSec, @NotNull MeasurementUnit volumeUnit,
            @NotNull Map<VehicleAndFacility, Map<IDestinationData, Set<Product>>> vehicleFacilityToDestinationProductsMap,
            @Nullable ConversionErrorsContainer conversionErrorsContainer
    ) {
        ScenarioUnitConverter unitConverter = inputData.getScenario().getUnitConverter();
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
     * Orders vehicles by capacity descending. Within a capacity level, vehicles from different
     * facilities alternate in facility id order. Example: facility 1 has capacities 10, 10 and 20;
     * facility 2 has 10 and 20. The ascending pass gives 1/10, 2/10, 1/10, 1/20, 2/20, and
     * reversing gives 2/20, 1/20, 1/10, 2/10, 1/10.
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

                // Capacities are boxed Doubles compared with equals, so 10.0 and 9.999999 fall
                // into different levels.
                List<Vehicle> filteredVehicles = vehiclesInFacility.stream()
                        .filter(v -> v.getCapacity().equals(capacity))
                        .collect(Collectors.toList());

                if (!filteredVehicles.isEmpty()) {
                    vehiclesWithCurrentCapacity.put(facilityId, filteredVehicles);
                }
            }

            // Round-robin through facilities, sorted by facilityId ascending
            while (!vehiclesWithCurrentCapacity.isEmpty()) {
                ArrayList<Long> facilityIds = new ArrayList<>(vehiclesWithCurrentCapacity.keySet());
                Collections.sort(facilityIds); // Sort by facilityId ascending

                for (Long facilityId : facilityIds) {
                    List<Vehicle> vehiclesForFacility = vehiclesWithCurrentCapacity.get(facilityId);
                    if (!vehiclesForFacility.isEmpty()) {
                        // Removing from the group's list consumes vehicles, so each vehicle is
                        // placed exactly once.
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
     * The window that orders are generated for and that policies must lie within.
     */
    private TimeWindow getOrdersTimeWindow(@NotNull LastMileOptimizationData inputData) {
        return TimeWindow
                .builder()
                .startDateTime(inputData.getStartDate())
                .endDateTime(inputData.getStopDate())
                .build();
    }

    /**
     * The scenario-wide window, used as the default opening window and as the routing model's time
     * origin and horizon.
     */
    private TimeWindow getScenarioTimeWindow(@NotNull LastMileOptimizationData inputData) {
        Scenario scenario = inputData.getScenario();
        return TimeWindow
                .builder()
                .startDateTime(scenario.getStartDateTime())
                .endDateTime(scenario.getEndDateTime())
                .build();
    }

    private Task createTask(@NotNull LastMileOptimizationData inputData, Locale locale) {
        // Task without search settings or error collection, for callers that only read nodes and
        // orders.
        return createTask(inputData, locale, null, null, null);
    }

    /**
     * Returns the first scenario period that contains the given time, or null when none does.
     */
    private Function<LocalDateTime, TimePeriod> getGetTimePeriodByLocalDateTimeFunction(@NotNull Scenario scenario) {
        List<TimePeriod> periods = scenario.getPersistables(TimePeriod.class);
        return ldt -> periods.stream().filter(p -> p.contains(ldt)).findFirst().orElse(null);
    }

    /**
     * Builds the complete Task. The data steps run in a fixed order because each reads earlier
     * results and all share one Random. Orders are filtered and split into chunks. When vehicles
     * exist, the routing manager and model are created and DCs and orders are expanded into
     * virtual nodes on them. solve adds the constraints later.
     */
    private Task createTask(
            @NotNull LastMileOptimizationData inputData, Locale locale, FirstSolutionStrategy.Value firstSolutionStrategy,
            LocalSearchMetaheuristic.Value localSearchMetaheuristic,
            @Nullable ConversionErrorsContainer conversionErrorsContainer
    ) {
        Scenario scenario = inputData.getScenario();
        Random random = getRandom(inputData);
        ProjectUnit timeSecondUnit = projectUnitManager.getUnit(MeasurementUnitType.Time, "i18n-Project-Unit-second", scenario.getProjectId());
        ProjectUnit distanceKMUnit = projectUnitManager.getUnit(MeasurementUnitType.Distance, "i18n-Project-Unit-km", scenario.getProjectId());
        // These asserts run only with assertions enabled.
        assert null != timeSecondUnit;
        assert null != distanceKMUnit;

        Map<IDestinationData, List<TimeWindow>> facilityToTimeWindows = getFacilityDataToTimeWindowsMap(inputData);
        MeasurementUnit defaultVolumeUnit = inputData.getStatisticsSettings().getProductUnit();
        MeasurementUnit defaultFinanceUnit = inputData.getStatisticsSettings().getFinancesUnit();
        // Gate functions capture the same Random but only draw from it when called, which happens
        // during expansion further down.
        Map<IDestinationData, List<Gate>> facilityToGates = getFacilityToGates(inputData, random, defaultVolumeUnit, conversionErrorsContainer);

        List<PathInfo> pathInfos = getPathInfos(inputData, timeSecondUnit, distanceKMUnit, random, conversionErrorsContainer);
        List<DC> dcs = getDCs(inputData, facilityToTimeWindows, facilityToGates, pathInfos);
        Map<VehicleAndFacility, Map<IDestinationData, Set<Product>>> vehicleFacilityToDestinationProductsShippingMap = getVehicleFacilityToDestinationProductsShippingMap(dcs, inputData);
        TimeWindow globalTimeWindow = getScenarioTimeWindow(inputData);
        ScenarioUnitConverter unitConverter = scenario.getUnitConverter();
        long maxTravelTimeSec = getMaxTravelTimeSec(inputData, timeSecondUnit, unitConverter, conversionErrorsContainer, globalTimeWindow);
        // Both flags are true: invalid and excluded orders are dropped, and oversized orders
        // become chunks that are routed separately.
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
        if (task.getVehicles().size() > 0) {
            // The node count comes from the task and must equal depots plus expanded DCs plus
            // expanded orders, because those are the node indices the expansion writes to.
            int numNodes = task.getRealNodesCount();

            // Holds start and end depots of vehicles
            int[] depotsIndexes = task.getVehicles().stream().mapToInt(v -> v.getDepot().getIndex()).toArray();

            // Create Routing Index Manager
            RoutingIndexManager manager = new RoutingIndexManager(numNodes, numVehicles, depotsIndexes, depotsIndexes);
            // Create Routing Model
            RoutingModel routing = new RoutingModel(manager);


            Map<IDestinationData, Map<AProduct, BiFunction<Double, VehicleType, Long>>> facilitiesToProcessingTimes =
                    getFacilityToProcessingTime(inputData, task.getRandom(), conversionErrorsContainer);

            // DCs are expanded first, because order nodes are numbered after the last expanded DC.
            List<DC> expandedDCs = expandDCs(manager, routing, task, facilitiesToProcessingTimes);
            List<Order> expandedOrders = expandOrders(manager, routing, task, expandedDCs.size(), facilitiesToProcessingTimes);

            task.setManager(manager);
            task.setRouting(routing);
            task.setExpandedDCs(expandedDCs);
            task.setExpandedOrders(expandedOrders);
            // Lets result handling look up all routing nodes that belong to one facility.
            task.setFacilityToNodes(getFacilityToNodes(task.getNodes()));
        }
        return task;
    }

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

    /**
     * Builds a full task only to collect every failed unit conversion as one error status; the
     * task itself is thrown away.
     */
    public Status getMissingConversionValidationWarnings(@NotNull LastMileOptimizationData inputData) {
        ORToolsUtils.loadLibraries();

        Scenario scenario = inputData.getScenario();
        scenarioManager.initUnitConverter(scenario);

        ConversionErrorsContainer container = new ConversionErrorsContainer(new HashSet<>());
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

    /**
     * For the filtered orders, takes the demand's cost unit when the demand has revenue and the
     * product's cost unit otherwise. It then returns the first of those units that cannot convert
     * to the statistics finance unit.
     */
    public Status getStatsFinanceUnitValidationStatus(@NotNull Scenario scenario) {
        LastMileOptimizationData rc = scenario.getLastMileOptimizationRunConfiguration();
        MeasurementUnit statsFinanceUnit = rc.getStatisticsSettings().getFinancesUnit();
        return orders(rc, true, LocaleContextHolder.getLocale())
                .stream()
                .map(o -> o.getDemand().getRevenue() > 0 ? o.getDemand().getCostUnit() : o.getProduct().getCostUnit())
                .distinct()
                .map(u -> getConversionFromUnitToStatsUnitValidationStatus(scenario, u, statsFinanceUnit))
                .filter(s -> Status.OK != s)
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
        // Because filterOrders is true, invalid orders are already gone, so this counts every
        // generated order.
        long ordersCount = orders
                .stream()
                .filter(o -> o.getStatus() != com.garlania.service.business.milk_runs.Status.INVALID)
                .count();

        if (0 == ordersCount) {
            return Status.error(
                    "i18n-ValidationClassRuleFactory_LAST_MILE_OPTIMIZATION_the_number_of_orders_is_zero",
                    o -> Messages.LastMileOptimization_ErrorSourcePreviewOrders
            );
        } else {
            // Edition limits: more than 20 orders is an error in the PLE configuration, and more
            // than 150 in the sandbox configuration.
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

    public Status getNodesCountValidationStatus(@NotNull LastMileOptimizationData lastMileOptimizationData) {
        ORToolsUtils.loadLibraries();
        Scenario scenario = lastMileOptimizationData.getScenario();
        scenarioManager.initUnitConverter(scenario);
        // Builds the whole task, routing model included, just to count real nodes against the
        // maximum.
        Task task = createTask(lastMileOptimizationData, LocaleContextHolder.getLocale());
        int nodesCount = task.getRealNodesCount();
        if (nodesCount > LastMileOptimizationConstants.MAXIMUM_NODES) {
            return Status.warning(
                    "i18n-ValidationClassRuleFactory_LAST_MILE_OPTIMIZATION_the_number_of_nodes_exceeds_the_maximum_allowed",
                    o -> Messages.LastMileOptimization_ErrorSourcePreviewOrders,
                    new String[]{String.valueOf(nodesCount)}
            );
        }
        return Status.ok();
    }

    public Status getOrderDeliveryEndTimeAfterScenarioEndTimeValidationStatus(
            @NotNull Scenario scenario,
            @NotNull TimePeriod timePeriod
    ) {
        // Periods are sorted by end date, and the warning is only computed for the period with the
        // latest end, compared by identity.
        List<TimePeriod> periods = scenario
                .getPeriods()
                .stream()
                .sorted(Comparator.comparing(TimePeriod::getEndDate))
                .toList();
        int periodsCount = periods.size();
        //Only the last period of the scenario is checked
        if (0 != periodsCount && periods.get(periodsCount - 1) == timePeriod) {
            LastMileOptimizationData rc = scenario.getLastMileOptimizationRunConfiguration();
            if (orders(rc, true, LocaleContextHolder.getLocale())
                    .stream()
                    .anyMatch(Order::isOverlapsScenarioPeriodEndTime)) {
                return Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_orders_delivery_end_time_exceeds_scenario_end_time);
            }
            return Status.OK;
        }
        return Status.OK;
    }

    /**
     * The seed is the explicit seed, else the random seed, else 0. A new Random is created on
     * every call, so each task build or preview with the same settings draws the same sequence.
     */
    private Random getRandom(@NotNull LastMileOptimizationData inputData) {
        return new Random(
                Optional.ofNullable(
                                inputData.getSeed())
                        .orElse(
                                Optional.ofNullable(
                                                inputData.getRandomSeed()
                                        )
                                        .orElse(0L)
                        )
        );
    }

    private long getMaxTravelTimeSec(@NotNull LastMileOptimizationData inputData, MeasurementUnit timeSecondUnit, ScenarioUnitConverter unitConverter, ConversionErrorsContainer conversionErrorsContainer, TimeWindow globalTimeWindow) {
        // A positive travel limit is converted to seconds; otherwise the whole scenario window
        // becomes the limit.
        return null != inputData.getMaxTravelTimeLimit() && inputData.getMaxTravelTimeLimit().longValue() > 0L ?
                (long) convertUnits(
                        inputData.getMaxTravelTimeLimit().longValue(),
                        inputData.getMaxTravelTimeLimitUnit(),
                        timeSecondUnit,
                        unitConverter,
                        conversionErrorsContainer
                ) :
                //Not limited so need to set as max time deviation all allowed time range
                globalTimeWindow.getDurationSec();
    }

    /**
     * Runs the same steps as createTask up to createOrders, in the same order and with an
     * identically seeded Random. Orders therefore get the same dates and quantities. Split orders
     * are not expanded into chunks, and conversion failures are collected but not returned.
     */
    @Transactional
    public List<Order> orders(@NotNull LastMileOptimizationData inputData, boolean filterOrders, Locale locale) {
        Scenario scenario = inputData.getScenario();
        // Custom types and the unit converter are set up here because this path can run before
        // anything else has prepared the scenario.
        customTypeManager.resolveScenario(scenario);
        scenarioManager.initUnitConverter(scenario);

        //Refresh Random state
        Random random = getRandom(inputData);

        ConversionErrorsContainer conversionErrorsContainer = new ConversionErrorsContainer(new HashSet<>());

        //General Data
        Map<IDestinationData, List<TimeWindow>> facilityDataToTimeWindows = getFacilityDataToTimeWindowsMap(inputData);
        MeasurementUnit volumeUnit = inputData
                .getStatisticsSettings()
                .getProductUnit();
        Map<IDestinationData, List<Gate>> facilityToGates = getFacilityToGates(inputData, random, volumeUnit, conversionErrorsContainer);

        ProjectUnit timeSecondUnit = projectUnitManager.getUnit(
                MeasurementUnitType.Time,
                "i18n-Project-Unit-second",
                scenario.getProjectId()
        );
        ProjectUnit distanceKMUnit = projectUnitManager.getUnit(
                MeasurementUnitType.Distance,
                "i18n-Project-Unit-km",
                scenario.getProjectId()
        );

        assert timeSecondUnit != null;
        assert distanceKMUnit != null;

        List<PathInfo> pathInfos = getPathInfos(
                inputData,
                timeSecondUnit,
                distanceKMUnit,
                random,
                conversionErrorsContainer
        );

        List<DC> dcs = getDCs(
                inputData,
                facilityDataToTimeWindows,
                facilityToGates,
                pathInfos);

        Map<VehicleAndFacility, Map<IDestinationData, Set<Product>>> vehicleFacilityToDestinationProductsShippingMap =
                getVehicleFacilityToDestinationProductsShippingMap(
                        dcs,
                        inputData
                );

        long maxTravelTimeSec = getMaxTravelTimeSec(
                inputData,
                timeSecondUnit,
                scenario.getUnitConverter(),
                conversionErrorsContainer,
                getScenarioTimeWindow(inputData)
        );

        //Create the orders
        List<Order> orders =
                createOrders(
                        inputData,
                        dcs,
                        facilityDataToTimeWindows,
                        facilityToGates,
                        vehicleFacilityToDestinationProductsShippingMap,
                        pathInfos,
                        random,
                        maxTravelTimeSec,
                        false,
                        filterOrders,
                        locale,
                        volumeUnit,
                        conversionErrorsContainer
                );
        return orders;
    }

    public long getMaxExperimentDurationSec(@NotNull LastMileOptimizationData data) {
        // With deep search every combination of first solution strategy and metaheuristic runs in
        // turn, so the limit is multiplied. Example: 3 × 2 combinations with a 60 s limit give 360
        // s.
        int deepSearchMultiplier =
                data.isUseDeepSearch() ?
                        LMO_FIRST_SOLUTION_STRATEGIES_TO_OR_TOOLS_FIRST_SOLUTION_STRATEGIES.size() * LOCAL_SEARCH_METAHEURISTICS.length
                        : 1;
        var scenario = data.getScenario();
        return deepSearchMultiplier *
                (long) scenario
                        .getUnitConverter()
                        .convertUnits(
                                data.getMaxCalculationTimeLimit().longValue(),
                                data.getMaxCalculationTimeLimitUnit(),
                                projectUnitManager.getUnit(
                                        MeasurementUnitType.Time,
                                        "i18n-Project-Unit-second",
                                        scenario.getProjectId()
                                )
                        );
    }

    public long getMaxCalculationTimeLimitSec(@NotNull LastMileOptimizationData data) {
        var scenario = data.getScenario();
        return (long) scenario
                .getUnitConverter()
                .convertUnits(
                        data.getMaxCalculationTimeLimit().longValue(),
                        data.getMaxCalculationTimeLimitUnit(),
                        projectUnitManager.getUnit(
                                MeasurementUnitType.Time,
                                "i18n-Project-Unit-second",
                                scenario.getProjectId()
                        )
                );
    }

    @NotNull
    public Result solve(
            @NotNull LastMileOptimizationRun run,
            @NotNull Supplier<LastMileOptimizationExperiment.ExperimentState> getExperimentStateSupplier,
            @NotNull Runnable experimentProgress,
            @NotNull Consumer<LastMileOptimizationExperiment.ExperimentState> experimentStateUpdateConsumer,
            String initializedUsername
    ) {
        // Every path below builds routing objects, so the native libraries are loaded first.
        ORToolsUtils.loadLibraries();

        LastMileOptimizationData inputData = run.getExperimentData();
        if (inputData.isUseDeepSearch()) {
            return bruteSolve(
                    run,
                    getExperimentStateSupplier,
                    experimentProgress,
                    experimentStateUpdateConsumer,
                    initializedUsername
            );
        } else {
            // An unknown first solution strategy falls back to the default.
            FirstSolutionStrategy.Value firstSolutionStrategy = LMO_FIRST_SOLUTION_STRATEGIES_TO_OR_TOOLS_FIRST_SOLUTION_STRATEGIES
                    .getOrDefault(
                            inputData.getFirstSolutionStrategy(),
                            DEFAULT_FIRST_SOLUTION_STRATEGY
                    );
            return solve(
                    run,
                    firstSolutionStrategy,
                    DEFAULT_LOCAL_SEARCH_METAHEURISTIC,
                    getExperimentStateSupplier,
                    experimentProgress,
                    experimentStateUpdateConsumer,
                    initializedUsername
            );
        }
    }

    /**
     * Solves once per combination of first solution strategy and metaheuristic, building a new
     * task each time, and keeps the result with the lowest objective. A user stop ends the loop
     * after the current combination. If no combination finds a solution, the default combination's
     * result is returned, or else the first result.
     */
    @NotNull
    private Result bruteSolve(
            @NotNull LastMileOptimizationRun run,
            @NotNull Supplier<LastMileOptimizationExperiment.ExperimentState> getExperimentStateSupplier,
            @NotNull Runnable experimentProgress,
            @NotNull Consumer<LastMileOptimizationExperiment.ExperimentState> experimentStateUpdateConsumer,
            String initializedUsername
    ) {
        record CombinationResult(Result result, FirstSolutionStrategy.Value firstStrategy,
                                 LocalSearchMetaheuristic.Value localSearch) {
        }

        CombinationResult bestCombinationResult = null;
        Result defaultResult = null;
        Result firstResult = null;

        boolean interrupted = false;

        // This list is not the map used by getMaxExperimentDurationSec, so the two counts only
        // agree if both hold the same strategies.
        for (FirstSolutionStrategy.Value firstStrategy : LastMileOptimizationConstants.getOrToolsFirstSolutionStrategies()) {
            for (LocalSearchMetaheuristic.Value localSearch : LOCAL_SEARCH_METAHEURISTICS) {
                Result result = solve(
                        run,
                        firstStrategy,
                        localSearch,
                        getExperimentStateSupplier,
                        experimentProgress,
                        experimentStateUpdateConsumer,
                        initializedUsername
                );

                if (null == firstResult) {
                    firstResult = result;
                }

                Long objectiveValue = result.getSolution() != null ?
                        result.getSolution().objectiveValue() : null;

                log.info("Combination: FirstSolutionStrategy = {}, LocalSearchMetaheuristic = {}, ObjectiveValue = {}",
                        firstStrategy, localSearch, objectiveValue);

                // Lower objective wins; on a tie the earlier combination is kept.
                if (null != objectiveValue &&
                        (null == bestCombinationResult || objectiveValue < bestCombinationResult.result.getSolution().objectiveValue())
                ) {
                    bestCombinationResult = new CombinationResult(result, firstStrategy, localSearch);
                }

                if (firstStrategy == DEFAULT_FIRST_SOLUTION_STRATEGY && localSearch == DEFAULT_LOCAL_SEARCH_METAHEURISTIC) {
                    defaultResult = result;
                }

                interrupted = getExperimentStateSupplier.get().isStoppedByUser();

                if (interrupted) {
                    log.info("Experiment interrupted while deep search.");
                    break;
                }
            }

            if (interrupted) {
                break;
            }
        }

        if (null != bestCombinationResult) {
            log.info("Best Combination: FirstSolutionStrategy = {}, LocalSearchMetaheuristic = {}, ObjectiveValue = {}",
                    bestCombinationResult.firstStrategy, bestCombinationResult.localSearch,
                    bestCombinationResult.result.getSolution().objectiveValue());
            return bestCombinationResult.result;
        } else {
            log.info("No valid solution found for any combination.");

            // firstResult is set on the first iteration, so it is null only if the strategy lists
            // are empty.
            assert null != firstResult;
            return Optional.ofNullable(defaultResult).orElse(firstResult);
        }
    }

    /**
     * Runs one solve on a solver thread, alongside a timeout thread, and watches both from the
     * calling thread. It returns the solver's result. If there is none, it returns a result with
     * the last task and a TIMEOUT reason when the state was set by the timeout thread.
     */
    @NotNull
    @lombok.SneakyThrows
    private Result solve(
            @NotNull LastMileOptimizationRun run,
            FirstSolutionStrategy.Value firstSolutionStrategy,
            LocalSearchMetaheuristic.Value localSearchMetaheuristic,
            @NotNull Supplier<LastMileOptimizationExperiment.ExperimentState> getExperimentStateSupplier,
            @NotNull Runnable experimentProgress,
            @NotNull Consumer<LastMileOptimizationExperiment.ExperimentState> experimentStateUpdateConsumer,
            String initializedUsername
    ) {
        try {
            LastMileOptimizationData rc = run.getExperimentData();
            var rcId = rc.getId();

            AtomicReference<Result> resultRef = new AtomicReference<>();
            AtomicReference<Task> taskRef = new AtomicReference<>();
            AtomicReference<Exception> exceptionRef = new AtomicReference<>();

            // Task building and solving both happen on this thread, so the timeout covers model
            // construction too. Exceptions are stored and rethrown by the calling thread.
            Thread solverThread = new Thread(() -> {
                try {
                    Task task = createTask(
                            rc,
                            LocaleContextHolder.getLocale(),
                            firstSolutionStrategy,
                            localSearchMetaheuristic,
                            null
                    );
                    log.info("Overall nodes count: " + task.getNodes().size());
                    task
                            .getNodes()
                            .stream()
                            .collect(
                                    groupingBy(
                                            node -> node.getClass()
                                    )
                            )
                            .forEach(
                                    (key, value) -> log.info(key.getSimpleName() + " nodes count: " + value.size())
                            );
                    taskRef.set(task);
                    resultRef.set(
                            solve(
                                    task,
                                    run,
                                    getExperimentStateSupplier,
                                    experimentProgress,
                                    initializedUsername
                            )
                    );
                } catch (Exception e) {
                    exceptionRef.set(e);
                }
            }, String.format("%s_%d", SOLVER_THREAD_NAME, rcId));

            // Timeout handler that marks the experiment as stopped by timeout after a deadline
            Thread timeoutThread = new Thread(() -> {

                try {
                    // Sleeps for the calculation limit plus 5 s. The thread never stops OR-Tools
                    // directly: it only changes the experiment state, and the search stops only if
                    // that state reads as not running to the custom limit in the inner solve.
                    Thread.sleep(
                            (
                                    getMaxCalculationTimeLimitSec(run.getExperimentData()) + 5
                            ) * 1000
                    );  // timeout in seconds + safety margin
                    log.warn("Timeout reached: forcing solver to stop.");
                    // A user stop is not overwritten, so the final reason stays the user's.
                    if (!getExperimentStateSupplier.get().isStoppedByUser()) {
                        experimentStateUpdateConsumer.accept(LastMileOptimizationExperiment.ExperimentState.STOPPED_BY_TIMEOUT_THREAD);
                    }
                    // The extra 2 s keeps this thread alive, so the loop below gives the solver a
                    // chance to finish after the state change before treating the timeout as
                    // expired.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    log.info("Timeout thread interrupted: exiting early.");
                }
            }, String.format("%s_%d", TIMEOUT_THREAD_NAME, rcId));

            solverThread.start();
            timeoutThread.start();

            //Wait to solver thread to finish
            long experimentNotRunningMs = 0L;
            final long MAX_EXPERIMENT_NOT_RUNNING_INTERVAL_MS = 5L * 1000L;
            while (true) {
                // The solver finishing takes priority: the timeout thread is stopped and any
                // stored exception is rethrown; SneakyThrows allows checked ones.
                if (!solverThread.isAlive()) {
                    //Solver ended -> there should be some results
                    timeoutThread.interrupt();
                    if (null != exceptionRef.get()) {
                        throw exceptionRef.get();
                    }
                    break;
                } else if (!timeoutThread.isAlive()) {
                    //Timeout thread ended: stop the solver
                    solverThread.interrupt();
                    break;
                }

                // Polls the state every check period. The not-running time adds up and is never
                // reset, so 5 s spent in a not-running state ends the wait.
                if (experimentNotRunningMs < MAX_EXPERIMENT_NOT_RUNNING_INTERVAL_MS) {
                    LastMileOptimizationExperiment.ExperimentState experimentState = getExperimentStateSupplier.get();
                    try {
                        Thread.sleep(LastMileOptimizationConstants.THREADS_CHECK_PERIOD_MS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that the catch cleared, so callers up the
                        // stack can still see it.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    if (!experimentState.isRunning()) {
                        //Is not running anymore
                        experimentNotRunningMs += LastMileOptimizationConstants.THREADS_CHECK_PERIOD_MS;
                    }
                } else {
                    //Experiment not running for too long: stop both threads
                    timeoutThread.interrupt();
                    solverThread.interrupt();
                    break;
                }
            }

            return Optional
                    .ofNullable(
                            resultRef.get()
                    )
                    .orElse(
                            Result
                                    .builder()
                                    .task(taskRef.get())
                                    .solutionNotFoundReason(
                                            switch (getExperimentStateSupplier.get()) {
                                                // A missing result after the timeout thread changed
                                                // the state is reported as a timeout; any other
                                                // state gives no reason.
                                                case STOPPED_BY_TIMEOUT_THREAD -> Result.SolutionNotFoundReason.TIMEOUT;
                                                default -> null;
                                            }
                                    )
                                    .build()
                    );
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Finds the smallest number of decimal digits, from 0 to 10, that keeps every vehicle capacity
     * and order quantity within 1e-9 of an integer once scaled by 10^digits. The capacity
     * dimension works in longs. Example: values 2.5, 10 and 0.25 need 2 digits, so they become
     * 250, 1000 and 25.
     */
    public int getMinimalVolumePrecision(@NotNull Task task) {
        double[] doubles = Stream.concat(
                        task.getVehicles()
                                .stream()
                                .map(Vehicle::getCapacity)
                        ,
                        task.getOrders()
                                .stream()
                                .map(Order::getQuantity)
                )
                .distinct()
                .mapToDouble(d -> d)
                .toArray();

        for (int digits = 0; digits <= 10; digits++) {
            double multiplier = Math.pow(10, digits);
            boolean allWhole = true;

            for (double value : doubles) {
                double scaled = value * multiplier;
                if (Math.abs(scaled - Math.round(scaled)) > 1e-9) { // przybliżenie do float
                    allWhole = false;
                    break;
                }
            }

            if (allWhole) {
                return digits;
            }
        }

        return 10; // fallback: nie znaleziono mniejszego
    }

    /**
     * Adds the constraints to the task's routing model and runs the search. A time dimension
     * carries travel, service, waiting, route limits, opening windows and gate overlaps. A
     * location-count dimension and a capacity dimension limit each route. Vehicle domains restrict
     * which vehicles may serve each order. Improving solutions are published to the run as they
     * are found.
     */
    @NotNull
    private Result solve(@NotNull Task task, @NotNull LastMileOptimizationRun run,
                        @NotNull Supplier<LastMileOptimizationExperiment.ExperimentState> getExperimentStateSupplier,
                        @NotNull Runnable experimentProgress,
                        String initializedUsername) {

        LastMileOptimizationData inputData = run.getExperimentData();

        // The routing manager and model exist only when vehicles exist, so these early returns
        // also protect the code below from missing model objects.
        int numVehicles = task.getVehicles().size();
        if (0 == numVehicles) {
            return Result.builder()
                    .task(task)
                    .solutionNotFoundReason(Result.SolutionNotFoundReason.NO_VEHICLES)
                    .build();
        }
        if (0 == task.getOrders().size()) {
            return Result.builder()
                    .task(task)
                    .solutionNotFoundReason(Result.SolutionNotFoundReason.NO_ORDERS)
                    .build();
        }

        int depotsCount = task.getDepots().size();

        RoutingIndexManager manager = task.getManager();
        RoutingModel routing = task.getRouting();
        Solver solver = routing.solver();

        List<Node> nodes = task.getNodes();

        int numNodes = nodes.size();
        int expandedDCsCount = task.getExpandedDCs().size();

        // TIME DIMENSION

        // register for each vehicle
        int[] transitCallbackIndices = new int[numVehicles];
        for (int i = 0; i < numVehicles; i++) {
            Vehicle vehicle = task.getVehicles().get(i);
            int finalI = i;
            // One callback per vehicle, because speed, allowed transitions and the reload copies
            // depend on the vehicle and its index. The same callback is also that vehicle's arc
            // cost, so the objective is total time unless span costs are added.
            int transitCallbackIndex = routing.registerTransitCallback((fromIndex, toIndex) -> {
                // Convert from routing variable Index to user NodeIndex.
                int fromNode = manager.indexToNode(fromIndex);
                int toNode = manager.indexToNode(toIndex);
                return getTransitionTime(fromNode, toNode, nodes, vehicle, task.isReturnVehiclesToDepots(), finalI,
                        getExperimentStateSupplier);
            });
            transitCallbackIndices[i] = transitCallbackIndex;
            routing.setArcCostEvaluatorOfVehicle(transitCallbackIndex, i);
        }

        // Time dimension; slack is bounded by the duration of the global time window.
        routing.addDimensionWithVehicleTransits(
                transitCallbackIndices,
                task.getTimeWindow().getDurationSec(),
                Long.MAX_VALUE,
                true,
                LastMileOptimizationConstants.TIME_DIMENSION_NAME);
        // The dimension registered above allows slack up to the whole scenario window and
        // unlimited cumulative time, and fixes every vehicle's start time to zero, so all times
        // count seconds from the scenario start.
        RoutingDimension timeDimension = routing.getMutableDimension(LastMileOptimizationConstants.TIME_DIMENSION_NAME);

        // Time limitation per vehicle
        for (int i = 0; i < numVehicles; i++) {
            // The constraint below subtracts the start's slack as well, so waiting before the
            // first departure does not count toward the route limit.
            Long maxRouteTime = task.getVehicles().get(i).getMaxRouteTimeSec();
            long startVarIndex = routing.start(i);
            long endVarIndex = routing.end(i);

            // end cumul - (start cumul + start slack) must not exceed the vehicle's max route time
            solver.addConstraint(solver.makeLessOrEqual(
                    solver.makeDifference(
                            timeDimension.cumulVar(endVarIndex),
                            solver.makeSum(
                                    timeDimension.cumulVar(startVarIndex),
                                    timeDimension.slackVar(startVarIndex)
                            )),
                    maxRouteTime
            ));
        }

        if (task.isMinimizeAllVehiclesSpan()) {
            // Objective: route span of all vehicles
            timeDimension.setSpanCostCoefficientForAllVehicles(1);
        }

        // fill start and end
        for (int i = 0; i < numVehicles; i++) {
            // Adding these variables to the assignment makes their solved values readable from the
            // returned solution.
            routing.addToAssignment(timeDimension.slackVar(routing.start(i)));
            routing.addToAssignment(timeDimension.transitVar(routing.start(i)));
            routing.addToAssignment(timeDimension.fixedTransitVar(routing.start(i)));
        }

        // fill the remaining non-depot nodes
        for (int i = depotsCount; i < nodes.size(); i++) {
            routing.addToAssignment(timeDimension.slackVar(manager.nodeToIndex(i)));
            routing.addToAssignment(timeDimension.transitVar(manager.nodeToIndex(i)));
            routing.addToAssignment(timeDimension.fixedTransitVar(manager.nodeToIndex(i)));
        }

        IntStream.range(0, nodes.size()).forEach(nodeIndex -> {
            Node currentNode = nodes.get(nodeIndex);
            long index = manager.nodeToIndex(nodeIndex);

            // allow waiting
            if (currentNode instanceof VirtualDC || currentNode instanceof VirtualOrder) {
                // Only virtual DC and order nodes may wait, up to the allowed waiting time; the
                // slack of other nodes keeps the dimension's range.
                IntVar slackVar = timeDimension.slackVar(index);
                slackVar.setRange(0, task.getAllowWaitingTimeSec());
            }

        });

        // Opening windows are expressed as offsets in seconds from the scenario start, matching
        // the zero start time.
        TimeWindow globalTimeWindow = task.getTimeWindow();
        long globalStartDateTimeEpochSec = globalTimeWindow.getStartDateTimeEpochSec();
        long globalDurationSec = globalTimeWindow.getDurationSec();

        // node together with its routing index
        record NodeAndIndex(Node node, Long index) {
        }

        // Time windows apply to every expanded node. Depot windows are added only through vehicle
        // end indices, and only when vehicles return, because otherwise the route end carries no
        // meaning.
        Set<NodeAndIndex> nodeAndIndices = IntStream.range(depotsCount, numNodes)
                .mapToObj(nodeIndex -> new NodeAndIndex(nodes.get(nodeIndex), manager.nodeToIndex(nodeIndex)))
                .collect(Collectors.toSet());

        if (task.isReturnVehiclesToDepots()) {
            for (int i = 0; i < depotsCount; i++) {
                Depot depot = task.getDepots().get(i);
                Node node = nodes.get(i);

                for (int j = 0; j < numVehicles; j++) {
                    Vehicle vehicle = task.getVehicles().get(j);
                    if (vehicle.getDepot() == depot) {
                        nodeAndIndices.add(new NodeAndIndex(node, routing.end(j)));
                    }
                }
            }

        }

        for (NodeAndIndex nodeAndIndex : nodeAndIndices) {
            Node node = nodeAndIndex.node();
            Long index = nodeAndIndex.index();

            // activities time windows
            timeDimension.cumulVar(index).setRange(0, globalDurationSec);
            // Closed periods are the gaps in the scenario window that the node's windows leave
            // open. Example: a scenario day with a customer open 08:00–12:00 forbids arrival times
            // in the 0–8 h and 12–24 h offsets.
            List<TimeWindow> invertedTimeWindows = TimeWindowUtils.invertTimeWindows(globalTimeWindow, node.getTimeWindows());
            if (invertedTimeWindows.size() > 0) {


                long[] starts = invertedTimeWindows.stream().map(tw -> tw.getStartDateTimeEpochSec() - globalStartDateTimeEpochSec).mapToLong(v -> v).toArray();
                long[] ends = invertedTimeWindows.stream().map(tw -> tw.getEndDateTimeEpochSec() - globalStartDateTimeEpochSec).mapToLong(v -> v).toArray();
                // A node open for the whole scenario has no gaps, and gets no constraint beyond
                // the range above.
                solver.addConstraint(solver.makeNotMemberCt(timeDimension.cumulVar(index), starts, ends));

            }

        }

        for (int i = 0; i < numVehicles; i++) {
            // The finalizer sets these variables to their smallest feasible values once the route
            // is fixed, so the solution reports the earliest end time consistent with the route.
            routing.addVariableMinimizedByFinalizer(timeDimension.cumulVar(routing.start(i)));
            routing.addVariableMinimizedByFinalizer(timeDimension.cumulVar(routing.end(i)));
        }

        // include also slack
        IntStream.range(0, nodes.size()).forEach(nodeIndex -> {
            Node currentNode = nodes.get(nodeIndex);
            // Waiting at virtual DC and order nodes is also minimized, so the reported times do
            // not add slack that the route does not need.
            if (currentNode instanceof VirtualDC || currentNode instanceof VirtualOrder) {
                routing.addVariableMinimizedByFinalizer(timeDimension.slackVar(manager.nodeToIndex(nodeIndex)));
            }
        });

        // LOCATIONS
        // visited locations dimension
        int maxLocationsCallbackIndex = routing.registerUnaryTransitCallback((fromIndex) -> {
            int fromNode = manager.indexToNode(fromIndex);
            return 0 != fromNode ? 1 : 0;
        });
        routing.addDimensionWithVehicleCapacity(
                maxLocationsCallbackIndex,
                0,
                task.getVehicles().stream()
                        .mapToLong(Vehicle::getMaxLocations)
                        .toArray(),
                true,  // forces this dimension to start cumul to zero after each vehicle
                LastMileOptimizationConstants.VISITED_LOCATIONS_DIMENSION_NAME);

        // CAPACITY
        int volumePrecision = getMinimalVolumePrecision(task);


        int[] capacityCallbackIndices = new int[numVehicles];
        for (int i = 0; i < numVehicles; i++) {
            Vehicle vehicle = task.getVehicles().get(i);
            // The load counts amount delivered since the last DC visit. An order adds its scaled
            // quantity. A DC visit subtracts the vehicle's full capacity, and its slack then lifts
            // the load back to a non-negative value. Example: capacity 10 and 7 delivered give 7 −
            // 10 + slack, so the load is back between 0 and 3.
            int capacityCallbackIndex = routing.registerUnaryTransitCallback((index) -> {
                Node currentNode = nodes.get(manager.indexToNode(index));
                if (currentNode instanceof VirtualDC) {
                    return -vehicle.getLongCapacity(volumePrecision);
                } else if (currentNode instanceof VirtualOrder virtualOrder) {
                    return virtualOrder.getLongQuantity(volumePrecision);
                } else {
                    return 0L;
                }
            });
            capacityCallbackIndices[i] = capacityCallbackIndex;
        }

        // Slack may be as large as the biggest capacity, every vehicle's own capacity is its upper
        // bound, and the load starts at zero.
        routing.addDimensionWithVehicleTransitAndCapacity(
                capacityCallbackIndices,
                task.getVehicles().stream()
                        .mapToLong(v -> v.getLongCapacity(volumePrecision))
                        .max()
                        .orElse(0),
                task.getVehicles().stream()
                        .mapToLong(v -> v.getLongCapacity(volumePrecision))
                        .toArray(),
                true,
                LastMileOptimizationConstants.CAPACITY_DIMENSION_NAME);


        RoutingDimension capacityDimension = routing.getDimensionOrDie(LastMileOptimizationConstants.CAPACITY_DIMENSION_NAME);
        // Non-DC nodes get zero slack, so only DC visits can lower the load.
        IntStream.range(0, numNodes)
                .filter(nodeIndex -> !(nodes.get(nodeIndex) instanceof VirtualDC))
                .forEach(nodeIndex -> {
                    capacityDimension.slackVar(manager.nodeToIndex(nodeIndex)).setValue(0L);
                });


        for (int i = 0; i < numNodes; i++) {
            Node node = nodes.get(i);
            long index = manager.nodeToIndex(i);

            // An order copy may only be served by vehicles that can use its gate, whose DC ships
            // the product to this customer, and whose type may carry it there. The value -1 leaves
            // the node unvisited, which the order's disjunction needs.
            if (node instanceof VirtualOrder order) {
                // Restrict which vehicles can serve the order.

                ArrayList<Long> value = new ArrayList<>();
                for (int j = 0; j < task.getVehicles().size(); j++) {
                    Vehicle vehicle = task.getVehicles().get(j);

                    // A null gate allows no vehicle, so only the unvisited value remains for that
                    // copy.
                    Boolean hasApplicableGate = Optional.ofNullable(order.getGate()).map(g -> g.canHandleVehicle(vehicle))
                            .orElse(false);
                    if (hasApplicableGate) {

                        boolean canDCSupplyProductToCustomer = vehicle.getDepot().getDc().getProductToDestinations().getOrDefault(order.getProduct(), Collections.emptySet())
                                .contains(order.getFacilityData());

                        if (canDCSupplyProductToCustomer) {
                            // Vehicle must be able to deliver the product to the order's destination.
                            boolean canVehicleDeliverProductToClient = vehicle.getDestinationToProducts().getOrDefault(order.getFacilityData(), Collections.emptySet())
                                    .contains(order.getProduct());

                            if (canVehicleDeliverProductToClient) {
                                value.add((long) j);
                            }
                        }


                    }
                }
                value.add(-1L);
                routing.vehicleVar(index).setValue(value.stream().mapToLong(Long::longValue).toArray());
            }
        }

        // Gate capacity is checked separately among virtual DCs and among virtual orders. Within
        // each group, a node's gate is occupied from arrival plus processing until arrival plus
        // processing plus gate time.
        for (Pair<Integer, Integer> startStop : List.of(Pair.of(depotsCount, depotsCount + expandedDCsCount), Pair.of(depotsCount + expandedDCsCount, numNodes))) {
            for (int i = startStop.getFirst(); i < startStop.getSecond(); i++) {
                ProcessingNode node1 = (ProcessingNode) nodes.get(i);
                IntVar node1ArrivalVar = timeDimension.cumulVar(manager.nodeToIndex(i));
                IntExpr node1GateStartVar = solver.makeSum(node1ArrivalVar, node1.getTimeProcessingSec());
                IntExpr node1DepartureVar = solver.makeSum(node1ArrivalVar, node1.getTimeProcessingPlusGateProcessingSec());
                GateHolder gateHolder1 = (GateHolder) node1;

                ArrayList<IntVar> variables = new ArrayList<>();

                for (int j = startStop.getFirst(); j < startStop.getSecond(); j++) {
                    if (i != j) {
                        GateHolder gateHolder2 = (GateHolder) nodes.get(j);
                        // Two nodes compete only when isAtSameGate says so. The overlap is the
                        // usual interval test: each occupancy must start before the other one
                        // ends, and only both conditions true (sum 2) count as an overlap.
                        if (gateHolder1.isAtSameGate(gateHolder2)) {
                            // NodeOne and nodeTwo occupy same gate.
                            ProcessingNode node2 = (ProcessingNode) nodes.get(j);
                            IntVar node2ArrivalVar = timeDimension.cumulVar(manager.nodeToIndex(j));
                            IntExpr node2GateStartVar = solver.makeSum(node2ArrivalVar, node2.getTimeProcessingSec());
                            IntExpr node2DepartureVar = solver.makeSum(node2ArrivalVar, node2.getTimeProcessingPlusGateProcessingSec());

                            // 1 if the gate occupancies of node one and node two overlap
                            variables.add(solver.makeIsEqualCstVar(
                                    solver.makeSum(
                                            solver.makeIsLessVar(node1GateStartVar, node2DepartureVar),
                                            solver.makeIsLessVar(node2GateStartVar, node1DepartureVar)),
                                    2
                            ));
                        }
                    }
                }

                // Fewer overlapping competitors than the gate amount keeps concurrent use within
                // the amount. Example: 2 gates allow at most 1 other overlapping occupancy per
                // node, so at most 2 at once.
                if (variables.size() > 0) {
                    // Overlapping occupancies must stay below the gate amount.
                    solver.addConstraint(solver.makeLess(
                            solver.makeSum(variables.toArray(new IntVar[0])),
                            gateHolder1.getGate().getAmount()));
                }
            }
        }
        // An order served with its full processing time has no waiting slack.
        IntStream.range(0, nodes.size()).filter(nodeIndex -> nodes.get(nodeIndex) instanceof VirtualOrder)
                .forEach(nodeIndex -> {
                    long index = manager.nodeToIndex(nodeIndex);
                    VirtualOrder orderNode = (VirtualOrder) nodes.get(nodeIndex);
                    // The conditional expression yields the slack check when the fixed transit
                    // equals the service time, and 1 otherwise. When the next arc adds no travel
                    // (same location, or the end without return to the depot), slack must be 0;
                    // otherwise waiting is unconstrained.
                    solver.addConstraint(
                            solver.makeEquality(solver.makeConditionalExpression(
                                            solver.makeIsEqualCstVar(timeDimension.fixedTransitVar(index), orderNode.getTimeProcessingPlusGateProcessingSec()),
                                            solver.makeIsEqualCstVar(timeDimension.slackVar(index), 0L),
                                            1
                                    ),
                                    1)
                    );
                });

        // SEARCH
        RoutingSearchParameters.Builder builder = main.defaultRoutingSearchParameters()
                .toBuilder();
        // Each setting overrides the library defaults only when the task provides it; a task built
        // without search settings uses OR-Tools' defaults.
        if (null != task.getFirstSolutionStrategy()) {
            builder.setFirstSolutionStrategy(task.getFirstSolutionStrategy());
        }
        if (null != task.getLocalSearchMetaheuristic()) {
            builder.setLocalSearchMetaheuristic(task.getLocalSearchMetaheuristic());
        }
        if (null != task.getSolutionTimeLimitSec()) {
            builder.setTimeLimit(Duration.newBuilder().setSeconds(task.getSolutionTimeLimitSec()).build());
        }
        // Search logging is enabled for every solve.
        builder.setLogSearch(true);

        RoutingSearchParameters searchParameters = builder.build();

        AtomicInteger solutionIndex = new AtomicInteger();
        // Runs on each solution the search finds. The run's result is replaced only when the
        // objective is lower than the stored one, which also holds across combinations in deep
        // search. The stored result has no assignment, and ResultUtils builds it from the task.
        routing.addAtSolutionCallback(() -> {
            long currentObjective = routing.costVar().value();
            if (null == run.getResult() || currentObjective < run.getResult().getObjective()) {
                log.info("Solution #" + solutionIndex.getAndIncrement() + ", objective = " + routing.costVar().value());

                run.setResult(ResultUtils.createResult(
                        Result.builder()
                                .task(task)
                                .solution(null)
                                .solutionFound(true)
                                .build(),
                        inputData));

                // Two progress channels are notified: the current solution and the objective
                // function table.
                experimentManager.notifyProgressChanged(run.getExperimentData().getId(), "current-solution", false, initializedUsername);
                notifyObjectiveFunctionProgressTableChanged(run.getExperimentData()
                        .getId(), initializedUsername);
            }
        });

        // stop if not running
        routing.addSearchMonitor(solver.makeCustomLimit(() -> !getExperimentStateSupplier.get().isRunning()));

        // The timer id includes the run configuration id, so concurrent solves do not share
        // timings.
        String executionTimerId = "Last mile optimization (google ortools) execution time of rc: " + inputData.getId();
        Timer.start(executionTimerId);
        Assignment solution = routing.solveWithParameters(searchParameters);
        Timer.end(executionTimerId);

        // Progress is reported once the blocking search returns, whether or not it found a
        // solution.
        experimentProgress.run();
        log.info("routing.status() = " + routing.status());

        // No reason is given when a solution was found or the user stopped the run; otherwise the
        // routing status separates a time limit from infeasibility.
        return Result.builder()
                .task(task)
                .solution(solution)
                .solutionFound(null != solution)
                .solutionNotFoundReason(
                        (null == solution && !getExperimentStateSupplier.get().isStoppedByUser())
                                // status 4: search stopped by the time limit
                                ? (routing.status().getNumber() == 4
                                ? Result.SolutionNotFoundReason.TIMEOUT
                                : Result.SolutionNotFoundReason.INFEASIBLE)
                                : null)
                .firstSolutionStrategy(LastMileOptimizationConstants.OR_TOOLS_FIRST_SOLUTION_STRATEGIES_TO_LMO_FIRST_SOLUTION_STRATEGIES.get(task.getFirstSolutionStrategy()))
                .build();
    }

    public void notifyObjectiveFunctionProgressTableChanged(@NotNull Long rcId, String initializedUsername) {
        experimentManager.notifyProgressChanged(rcId, "objective-function", false, initializedUsername);
    }


    /**
     * Expands DC nodes into virtual copies: one per vehicle, load (initial and reloads)
     * and gate that can handle the vehicle.
     */
    private List<DC> expandDCs(RoutingIndexManager manager,
                               RoutingModel routing, Task task,
                               Map<IDestinationData, Map<AProduct, BiFunction<Double, VehicleType, Long>>> facilitiesToProcessingTimes) {
        List<DC> expandedDCs = new ArrayList<>();
        int vehiclesCount = task.getVehicles().size();
        // Virtual DC node indices start right after the depots, in vehicle order, then load slot,
        // then gate.
        int index = task.getDepots().size();
        for (int i = 0; i < vehiclesCount; i++) {
            Vehicle vehicle = task.getVehicles().get(i);
            Depot depot = vehicle.getDepot();
            DC dc = depot.getDc();
            AllProductsGroup allProductsGroup = dc.getFacilityData().getScenario().getAllProductsGroup();

            List<Gate> gates = dc.getGates();
            // Each load slot gets one copy per gate that can handle the vehicle; gates of other
            // vehicle types are skipped.
            int gatesTypesCount = gates.size();
            // initial load plus reloads
            int dcsCountPerVehicle = 1 + task.getReloadCount();
            for (int j = 0; j < dcsCountPerVehicle; j++) {
                ArrayList<Long> gatesNodesIndices = new ArrayList<>();

                VirtualDC.Type type = 0 == j ? VirtualDC.Type.INITIAL : VirtualDC.Type.RELOAD;
                for (int k = 0; k < gatesTypesCount; k++) {
                    Gate gate = gates.get(k);
                    if (!gate.canHandleVehicle(vehicle)) {
                        continue;
                    }

                    // Loading time is the gate function called with null amount and product; site
                    // gates and universal gates ignore both. Processing time is the site entry
                    // stored under the all-products group, evaluated for the gate's vehicle type,
                    // or 0 when missing.
                    VirtualDC virtualDC = VirtualDC.builder()
                            .originalDC(dc)
                            .depot(depot)
                            .vehicleNum(i)
                            .dcNum(j)
                            .gate(gate)
                            .timeLoadingSec(gate.getAmountAndProductToTimeSecFunction().apply(null, null))
                            .timeProcessingSec(Optional.ofNullable(facilitiesToProcessingTimes.getOrDefault(dc.getFacilityData(), Collections.emptyMap()).getOrDefault(allProductsGroup, null))
                                    .map(f -> f.apply(null, gate.getVehicleType()))
                                    .orElse(0L))
                            .type(type)
                            .build();

                    expandedDCs.add(virtualDC);

                    // Service may be performed only by i-th truck.
                    long virtualDCIndex = manager.nodeToIndex(index);
                    // The domain {-1, i} means the copy is either unvisited or visited by this
                    // vehicle.
                    routing.vehicleVar(virtualDCIndex).setValue(new long[]{-1L, i});
                    gatesNodesIndices.add(virtualDCIndex);

                    index++;
                }
                // Penalty 0 with at most one active node: each load slot may use one gate copy or
                // be skipped for free, so an unused reload costs nothing.
                routing.addDisjunction(gatesNodesIndices.stream().mapToLong(Long::longValue).toArray(), 0, 1);


            }
        }
        return expandedDCs;
    }

    private List<Order> expandOrders(RoutingIndexManager manager, RoutingModel routing, Task task, int expandedDCsCount,
                                     Map<IDestinationData, Map<AProduct, BiFunction<Double, VehicleType, Long>>> facilitiesToProcessingTimes) {
        // We need to expand orders by each gate - that would be order nodes sent to VRP, when each currently present order
        // will have as many VirtualOrder instances, as many possible gates it has.
        // One of corresponding instance of VirtualOrder will be visited during scheduling

        ArrayList<Order> expandedOrders = new ArrayList<>();
        // Order copies follow the depots and all virtual DCs, in order sequence and then gate
        // sequence.
        int index = task.getDepots().size() + expandedDCsCount;
        List<Order> orders = task.getOrders();
        //enforce that all expanded VirtualOrder for each original order has only one active value
        IntVar[] activeOrdersVars = new IntVar[orders.size()];
        int allowOrdersDropPercent = task.getAllowOrdersDropPercent();
        Solver solver = routing.solver();
        int ordersCount = orders.size();
        for (int orderIndex = 0; orderIndex < ordersCount; orderIndex++) {
            Order order = orders.get(orderIndex);

            List<Gate> gates = order.getGates();
            int gatesCount = gates.size();
            long[] gatesNodesIndices = new long[gatesCount];
            for (int j = 0; j < gatesCount; j++) {
                Gate gate = gates.get(j);
                gatesNodesIndices[j] = manager.nodeToIndex(index);
                // Unloading time is the gate function applied to the order's quantity and product.
                // Processing time is the customer's entry for the product, applied to the quantity
                // and the gate's vehicle type, or 0 when missing.
                VirtualOrder virtualOrder = VirtualOrder.builder()
                        .originalOrder(order)
                        .gate(gate)
                        .timeUnloadingSec(gate.getAmountAndProductToTimeSecFunction().apply(order.getQuantity(), order.getProduct()))
                        .timeProcessingSec(Optional.ofNullable(facilitiesToProcessingTimes.getOrDefault(order.getFacilityData(), Collections.emptyMap())
                                .getOrDefault(order.getProduct(), null))
                                .map(f -> f.apply(order.getQuantity(), gate.getVehicleType()))
                                .orElse(0L))
                        .build();
                expandedOrders.add(virtualOrder);
                index++;
            }
            //Constraint that only one of the VirtualOrders can be visited or not visited at once
            routing.addDisjunction(gatesNodesIndices, 1000000000000L, 1L);
            IntVar[] activeVars = new IntVar[gatesNodesIndices.length];
            for (int i = 0; i < gatesNodesIndices.length; i++) {
                activeVars[i] = routing.activeVar(gatesNodesIndices[i]);
            }
            // An order counts as active when any of its copies is visited.
            activeOrdersVars[orderIndex] = solver.makeIsGreaterVar(
                    solver.makeSum(activeVars), solver.makeIntConst(0L));
        }
        IntVar activeOrdersVar = solver.makeIntVar(0, activeOrdersVars.length, "activeOrdersVar");
        routing.addToAssignment(activeOrdersVar);
        solver.addConstraint(solver.makeEquality(activeOrdersVar, solver.makeSum(activeOrdersVars)));
        if (activeOrdersVars.length > 0) {
            // With dropping allowed, at least the remaining share of orders must be served,
            // rounded up. Example: 40 orders with 15% allowed gives ceil(40 × 85 / 100) = 34. With
            // 0% every order must be active.
            if (allowOrdersDropPercent > 0) {
                solver.addConstraint(solver.makeGreaterOrEqual(activeOrdersVar, (long) Math.ceil(((double) ordersCount) * (100 - allowOrdersDropPercent) / 100)));
            } else {
                solver.addConstraint(solver.makeEquality(activeOrdersVar, ordersCount));
            }
        }
        //Apply same active var to all orders from one parent order
        IntStream.range(0, ordersCount)
                .filter(i -> Objects.nonNull(orders.get(i).getParentOrder()))
                .boxed()
                .collect(Collectors.groupingBy(i -> orders.get(i).getParentOrder()))
                .values()
                .stream()
                .filter(l -> l.size() > 1)
                .forEach(l -> {
                    // Chaining equalities makes the chunks of one split order all served or all
                    // dropped together.
                    for (int i = 0; i < l.size() - 1; i++) {
                        solver.addConstraint(solver.makeEquality(
                                activeOrdersVars[l.get(i)],
                                activeOrdersVars[l.get(i + 1)]));
                    }
                });

        return expandedOrders;
    }

    /**
     * Travel plus service time for one vehicle's move between two nodes. The value includes the
     * sending node's service, so a node's cumulative time is its arrival. Moves outside the
     * allowed structure return 10000000000 instead: depot to its own initial DC, DC to orders,
     * orders onward, and back to the depot or a reload.
     */
    private long getTransitionTime(int from, int to, List<Node> nodes, Vehicle vehicle, boolean returnVehiclesToDepots, int vehicleNum,
                                   @NotNull Supplier<LastMileOptimizationExperiment.ExperimentState> getExperimentStateSupplier) {
        // Once the experiment stops running, every arc returns Long.MAX_VALUE.
        if (!getExperimentStateSupplier.get().isRunning()) {
            return Long.MAX_VALUE;
        }
        if (from == to) {
            return 0;
        }
        Node nodeFrom = nodes.get(from);
        Node nodeTo = nodes.get(to);

        // A virtual DC returning to its own depot costs nothing, so the route depot → initial DC →
        // depot is free.
        if (nodeFrom instanceof VirtualDC dcNode && nodeTo instanceof Depot depot && dcNode.getOriginalDC() == depot.getDc()) {
            return 0;
        }

        // Handled before the path lookup, so an order without a path back to its depot is not
        // rejected when vehicles do not return; the route's end then only adds the order's service
        // time.
        if (nodeFrom instanceof VirtualOrder orderNode && nodeTo instanceof Depot depot && vehicle.getDepot() == depot && !returnVehiclesToDepots) {
            return orderNode.getTimeProcessingPlusGateProcessingSec();
        }
        PathInfo pathInfo = getPathInfo(nodeFrom, nodeTo, vehicle.getType());
        // Different locations with no matching path for this vehicle type are rejected; the same
        // location without a path means zero travel.
        if (null == pathInfo && !nodeFrom.getLocation().equals(nodeTo.getLocation())) {
            return 10000000000L;
        }
        long transportationTime = Optional.ofNullable(pathInfo).map(PathInfo::transportationTime).orElse(0L);
        long pathDistance = Optional.ofNullable(pathInfo).map(PathInfo::distance).orElse(0L);
        boolean straight = Optional.ofNullable(pathInfo).map(pathInfo1 -> pathInfo1.pathData().isStraight()).orElse(false);

        if (nodeFrom instanceof Depot depot) {
            //From depot to DC - the same DC
            if (nodeTo instanceof VirtualDC dcTo) {
                // A vehicle may only start at an INITIAL copy of its own DC. Its RELOAD copies are
                // reachable only from orders.
                if (dcTo.getOriginalDC() == depot.getDc()) {
                    //We need to allow choice do not visit
                    if (VirtualDC.Type.RELOAD == dcTo.getType()) {
                        return 10000000000L;
                    }
                    //We can skip PROCESSING
                    return 0;
                }
                //From depot to DC - other DC
                return 10000000000L;
            }
            //From depot to any other than dc - not allowed
            return 10000000000L;
        } else if (nodeFrom instanceof VirtualDC dcNode) {
            //From DC - any order
            if (nodeTo instanceof VirtualOrder) {
                // Leaving a virtual DC adds its processing and gate time to the travel.
                return getTransitionTime(nodeFrom.getLocation(), nodeTo.getLocation(), vehicle, transportationTime, pathDistance, straight, dcNode.getTimeProcessingPlusGateProcessingSec());
            }
            //From DC - the same DC
            else if (nodeTo instanceof Depot depot) {
                if (dcNode.getOriginalDC() == depot.getDc()) {
                    //Task DC -> Depot
                    return 0;
                }
                return 10000000000L;
            }
            return 10000000000L;
        } else if (nodeFrom instanceof VirtualOrder orderNode) {
            if (nodeTo instanceof Depot depot) {
                //From Order to depot - same depot
                if (vehicle.getDepot() == depot) {
                    // With return to depots the final leg is travelled and timed; without it only
                    // the last order's service counts.
                    if (returnVehiclesToDepots) {
                        //Cannot skip the last PROCESSING node if the option is checked
                        return getTransitionTime(nodeFrom.getLocation(), nodeTo.getLocation(), vehicle, transportationTime, pathDistance, straight, orderNode.getTimeProcessingPlusGateProcessingSec());
                    }
                    return orderNode.getTimeProcessingPlusGateProcessingSec();
                }
                return 10000000000L;
            } else if (nodeTo instanceof VirtualDC dcNode) {
                //From Order to DC - RELOAD
                if (VirtualDC.Type.RELOAD == dcNode.getType()) {
                    // A reload copy belongs to one vehicle index, and other vehicles are rejected,
                    // matching the vehicle domain set in expandDCs.
                    if (dcNode.getVehicleNum() == vehicleNum) {
                        return getTransitionTime(nodeFrom.getLocation(), nodeTo.getLocation(), vehicle, transportationTime, pathDistance, straight, orderNode.getTimeProcessingPlusGateProcessingSec());
                    } else {
                        return 10000000000L;
                    }
                }
                //From Order to DC - other than RELOAD
                return 10000000000L;
            } else if (nodeTo instanceof VirtualOrder) {
                //From Order to Order
                return getTransitionTime(nodeFrom.getLocation(), nodeTo.getLocation(), vehicle, transportationTime, pathDistance, straight, orderNode.getTimeProcessingPlusGateProcessingSec());
            }
            return 10000000000L;
        }
        // Transitions from nodes of any other kind cost nothing.
        return 0L;
    }

    /**
     * Travel time is zero at the same location. Otherwise it is the path's time when positive, or
     * else distance divided by speed in m/s, floored at zero; the node's service time is always
     * added. Example: 12000 m at 10 m/s plus 300 s of service gives 1500 s.
     */
    private long getTransitionTime(Location from, Location to, Vehicle vehicle, long transportationTime, long distance, boolean straight, long serviceTime) {
        long travelTime;
        if (from.equals(to)) {
            travelTime = 0;
        } else if (transportationTime > 0) {
            travelTime = transportationTime;
        } else {
            // A stored distance of 0 triggers a computed distance: a direct calculation for
            // straight paths, the online route provider otherwise.
            long distanceToUse = distance > 0 ? distance : getDistance(from, to, straight);
            travelTime = Math.max(0L, ((long) (distanceToUse / vehicle.getSpeedMS())));
        }
        return travelTime + serviceTime;
    }

    private long getDistance(Location from, Location to, boolean straight) {
        if (straight) {
            return (long) DistanceUtils.distance(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
        }
        return (long) alxOnlineRouteProvider.getRealDistance(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
    }

    /**
     * The node's cumulative value counts seconds from startTimeSec. The result is local time in
     * the JVM's default zone.
     */
    public LocalDateTime getDateTime(LastMileOptimizationNode node, long startTimeSec) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(startTimeSec + node.getCumulativeValue()),
                ZoneId.systemDefault());
    }

    public <T extends ShipmentTableBaseRow> List<T> getShipments(@NotNull List<LastMileOptimizationNode> nodes, Class<T> clazz, Locale locale, long startTimeSec,
                                                                 @Nullable LastMileOptimizationData data) {
        // Without run data, rows are built without statistics and return to depots is treated as
        // off.
        return getShipments(nodes, clazz, locale, startTimeSec,
                Optional.ofNullable(data).map(LastMileOptimizationData::getScenario).orElse(null),
                Optional.ofNullable(data).map(d -> d.getStatisticsSettings().getTimeUnit()).orElse(null),
                Optional.ofNullable(data).map(d -> d.getStatisticsSettings().getProductUnit()).orElse(null),
                Optional.ofNullable(data).map(LastMileOptimizationData::isReturnVehiclesToDepots).orElse(false));
    }

    /**
     * Rebuilds shipments from each vehicle's solved nodes, sorted by node index; dropped order
     * nodes are left out. A shipment starts at a DC processing node that follows an order
     * departure or the depot, and ends at the next DC processing node, the depot or the last node.
     * Rows are invalid when the source, vehicle type, a destination facility or a product cannot
     * be resolved. Shipments are finally sorted by start time and numbered from 1.
     */
    public <T extends ShipmentTableBaseRow> List<T> getShipments(@NotNull List<LastMileOptimizationNode> nodes, Class<T> clazz, Locale locale, long startTimeSec,
                                                                 @Nullable Scenario scenario,
                                                                 @Nullable MeasurementUnit timeUnit,
                                                                 @Nullable MeasurementUnit productUnit,
                                                                 boolean isReturnVehicleToDepots) {

        ArrayList<T> resultScheduledOrders = new ArrayList<>();
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        if (null != scenario) {
            scenarioManager.initUnitConverter(scenario);
        }

        AtomicLong shipmentId = new AtomicLong(1);
        nodes.stream()
                .filter(n -> !n.isDroppedOrderNode())
                .collect(Collectors.groupingBy(LastMileOptimizationNode::getVehicleNumber))
                .entrySet()
                .stream()
                .sorted(Comparator.comparingInt(Map.Entry::getKey))
                .forEach(e -> {
                    // Node indices give visiting order; the first node must be the vehicle's
                    // depot.
                    List<LastMileOptimizationNode> vehicleNodes = e.getValue().stream().sorted(Comparator.comparing(LastMileOptimizationNode::getIndex)).toList();
                    LastMileOptimizationNode firstNode = vehicleNodes.get(0);
                    assert LastMileOptimizationNode.Type.DEPOT == firstNode.getType();
                    boolean hasOrders = false;
                    ArrayList<String> missingDestinations = new ArrayList<>();
                    // Wrapped objects are tried first. A missing facility or vehicle keeps its
                    // stored name for the error hint and makes the row invalid.
                    IFacilityData firstNodeFacility = firstNode.getWrapperOrFacility();
                    boolean hasSource = null != firstNodeFacility;
                    String sourceFacilityName = hasSource ? firstNodeFacility.getName() : firstNode.getFacilityName();
                    VehicleType firstNodeVehicleType = firstNode.getWrapperOrVehicleType();
                    boolean hasVehicle = null != firstNodeVehicleType;
                    String vehicleName = hasVehicle ? firstNodeVehicleType.getName() : firstNode.getVehicleName();
                    LastMileOptimizationNode dcDepartureNode = null;
                    LastMileOptimizationNode dcProcessingNode = null;
                    ArrayList<LastMileOptimizationNode> destinations = new ArrayList<>();
                    long totalTravelTime = 0;
                    double totalTransportationCost = 0;
                    double totalTransportationCO2 = 0;
                    double totalProcessingCO2 = 0;
                    double totalProcessingCost = 0;
                    double totalRevenue = 0;
                    //Slack of the order departure preceding a new DC task is added to that task's shipment slack time
                    long slackAtShipmentBegin = 0;
                    int nodesCount = vehicleNodes.size();
                    LastMileOptimizationNode previousNode = null;
                    for (int i = 0; i < nodesCount; i++) {
                        LastMileOptimizationNode node = vehicleNodes.get(i);
                        // Boundary nodes close the current shipment; the last node closes it too,
                        // so the final trip is not lost.
                        if (nodesCount - 1 == i ||
                                node.getType().isOneOf(LastMileOptimizationNode.Type.DEPOT, LastMileOptimizationNode.Type.DC_PROCESSING)) {
                            // A route that ends on an order departure still needs that destination
                            // in the last shipment.
                            if (LastMileOptimizationNode.Type.ORDER_DEPARTURE == node.getType()) {
                                destinations.add(node);
                                IFacilityData facility = node.getWrapperOrFacility();
                                if (null == facility) {
                                    missingDestinations.add(node.getFacilityName());
                                }
                            }
                            // True when another DC task follows. The end time and slack then
                            // belong to this boundary node and not to the last destination.
                            boolean hasUpcomingShipmentCase = LastMileOptimizationNode.Type.DC_PROCESSING == node.getType();
                            // A shipment is emitted only if an order was processed since the last
                            // reset and there is at least one destination.
                            if (hasOrders && !destinations.isEmpty()) {
                                boolean hasProducts = destinations.stream()
                                        .allMatch(d -> Objects.nonNull(d.getProduct()) || Objects.nonNull(d.getProductWrapper()));

                                HashMap<String, String> errorKeyToError = new HashMap<>();
                                // APPROVED only if source, vehicle, every destination facility and
                                // every product resolve; each missing kind adds its own HTML hint.
                                com.garlania.service.business.milk_runs.Status status =
                                        hasSource &&
                                        missingDestinations.isEmpty() &&
                                        hasVehicle &&
                                        hasProducts ?
                                                com.garlania.service.business.milk_runs.Status.APPROVED : com.garlania.service.business.milk_runs.Status.INVALID;
                                if (com.garlania.service.business.milk_runs.Status.INVALID == status) {
                                    if (!hasSource) {
                                        errorKeyToError.put("ERROR_KEY_SOURCE", getCantGenerateEntityHtmlHint(localizedMessages.getMessage(Messages.LastMileOptimization_Message_FailedToFindObjectsForShipmentCreation), List.of(sourceFacilityName)));
                                    }
                                    if (!missingDestinations.isEmpty()) {
                                        errorKeyToError.put("ERROR_KEY_DESTINATION", getCantGenerateEntityHtmlHint(localizedMessages.getMessage(Messages.LastMileOptimization_Message_FailedToFindObjectsForShipmentCreation), missingDestinations.stream().distinct().toList()));
                                    }
                                    if (!hasVehicle) {
                                        errorKeyToError.put("ERROR_KEY_VEHICLE_TYPE", getCantGenerateEntityHtmlHint(localizedMessages.getMessage(Messages.LastMileOptimization_Message_FailedToFindObjectsForShipmentCreation), List.of(vehicleName)));
                                    }
                                    if (!hasProducts) {
                                        errorKeyToError.put("ERROR_KEY_PRODUCT", getCantGenerateEntityHtmlHint(localizedMessages.getMessage(Messages.LastMileOptimization_Message_FailedToFindObjectsForShipmentCreation), destinations.stream()
                                                .filter(d -> Objects.isNull(d.getProduct()) && Objects.isNull(d.getProductWrapper()))
                                                .map(LastMileOptimizationNode::getProductName)
                                                .distinct()
                                                .toList()));
                                    }
                                }
                                T shipment = ReflectionUtil.createInstance(clazz);
                                shipment.setSource(firstNode);
                                shipment.setDestinations(destinations);
                                shipment.setStatus(status);
                                shipment.setErrorKeyToError(errorKeyToError);
                                assert null != dcProcessingNode;
                                // The shipment starts at the DC processing node that opened it;
                                // the assert expects a DC processing node before any orders.
                                LocalDateTime startDateTime = getDateTime(dcProcessingNode, startTimeSec);
                                shipment.setStartDateTime(startDateTime);
                                if (shipment instanceof ShipmentTableRow shipmentTableRow &&
                                        //Save result table row without stats if scenario was not provided
                                        null != scenario) {
                                    // With a following DC task or return to depots, the shipment
                                    // ends at the boundary node; otherwise it ends at the last
                                    // destination.
                                    LocalDateTime endDateTime = hasUpcomingShipmentCase || isReturnVehicleToDepots ?
                                            //Each DC task has own hanging DC processing node
                                            getDateTime(node, startTimeSec) :
                                            getDateTime(destinations.get(destinations.size() - 1), startTimeSec);
                                    shipmentTableRow.setEndDateTime(endDateTime);
                                    assert null != dcDepartureNode;
                                    int destinationsCount = destinations.size();
                                    ScenarioUnitConverter unitConverter = scenario.getUnitConverter();
                                    // Duration is the wall time from start to end, converted from
                                    // seconds into the statistics time unit.
                                    shipmentTableRow.setShipmentDurationTime(unitConverter.convertFromSeconds(ChronoUnit.SECONDS.between(startDateTime, endDateTime), timeUnit));
                                    shipmentTableRow.setTravelTime(unitConverter.convertFromSeconds(totalTravelTime, timeUnit));
                                    ArrayList<LastMileOptimizationNode> finalDestinations = destinations;
                                    // Slack adds the last order departure before this DC task, the
                                    // DC departure and every destination. The last destination is
                                    // left out when another DC task follows, because that slack
                                    // opens the next shipment.
                                    shipmentTableRow.setSlackTime(unitConverter.convertFromSeconds(slackAtShipmentBegin + dcDepartureNode.getSlackValue() +
                                            IntStream.range(0, (destinationsCount - (hasUpcomingShipmentCase ? 1 : 0)))
                                                    .mapToLong(j -> Optional.ofNullable(finalDestinations.get(j).getSlackValue()).orElse(0L))
                                                    .sum(), timeUnit));
                                    // One destination without a statistics-unit quantity makes the
                                    // whole amount unknown, instead of a partial sum.
                                    boolean anyQuantityInStatsUnitNull = destinations.stream().anyMatch(d -> null == d.getQuantityInStatsUnit());
                                    if (anyQuantityInStatsUnitNull) {
                                        shipmentTableRow.setAmount(null);
                                    } else {
                                        shipmentTableRow.setAmount(destinations.stream().mapToDouble(LastMileOptimizationNode::getQuantityInStatsUnit).sum());
                                    }
                                    shipmentTableRow.setTransportationCost(totalTransportationCost);
                                    shipmentTableRow.setProcessingCost(totalProcessingCost);
                                    shipmentTableRow.setRouteCost(totalTransportationCost + totalProcessingCost);
                                    shipmentTableRow.setCo2(totalProcessingCO2 + totalTransportationCO2);
                                    shipmentTableRow.setRevenue(totalRevenue);
                                }
                                resultScheduledOrders.add(shipment);
                            }
                            // A DC processing node right after an order departure or the depot
                            // starts a new task, so all totals restart from the node's own cost
                            // and CO2. Consecutive DC processing nodes add their costs into the
                            // current task.
                            if (LastMileOptimizationNode.Type.DC_PROCESSING == node.getType()) {
                                //We create separate shipments for each new task in DC
                                if (null != previousNode && previousNode.getType().isOneOf(LastMileOptimizationNode.Type.ORDER_DEPARTURE, LastMileOptimizationNode.Type.DEPOT)) {
                                    destinations = new ArrayList<>();
                                    missingDestinations = new ArrayList<>();
                                    hasOrders = false;
                                    dcProcessingNode = node;
                                    dcDepartureNode = null;
                                    totalTravelTime = 0;
                                    totalRevenue = 0;
                                    totalTransportationCost = 0;
                                    totalTransportationCO2 = 0;
                                    totalProcessingCO2 = dcProcessingNode.getCo2();
                                    totalProcessingCost = dcProcessingNode.getCost();
                                    // The previous trip's last departure slack is carried into
                                    // this shipment; after the depot the carried slack stays as it
                                    // was.
                                    if (LastMileOptimizationNode.Type.ORDER_DEPARTURE == previousNode.getType()) {
                                        slackAtShipmentBegin = previousNode.getSlackValue();
                                    }
                                }
                                //Cumulative processing values between depot and dc
                                else {
                                    totalProcessingCO2 += node.getCo2();
                                    totalProcessingCost += node.getCost();
                                }
                            }
                        } else {
                            // The DC departure's outgoing leg counts as travel up to the next
                            // node, together with its transport cost and CO2.
                            if (LastMileOptimizationNode.Type.DC_DEPARTURE == node.getType()) {
                                dcDepartureNode = node;
                                if (null != scenario) {
                                    //Only time till ProcessingNode is counted (it's the node after DepartureNode)
                                    totalTravelTime += vehicleNodes.get(i + 1).getTimeDiff(dcDepartureNode);
                                    totalTransportationCost += node.getCost();
                                    totalTransportationCO2 += node.getCo2();
                                }
                            }
                            else if (LastMileOptimizationNode.Type.ORDER_DEPARTURE == node.getType()) {
                                // An order departure's leg counts only when another order follows
                                // or vehicles return, so the unrouted end of an open route adds no
                                // travel.
                                if (null != scenario) {
                                    LastMileOptimizationNode nextNode = vehicleNodes.get(i + 1);
                                    //Only time till ProcessingNode is counted
                                    if (isReturnVehicleToDepots || nextNode.getType() == LastMileOptimizationNode.Type.ORDER_PROCESSING) {
                                        totalTravelTime += nextNode.getTimeDiff(node);
                                        totalTransportationCost += node.getCost();
                                        totalTransportationCO2 += node.getCo2();
                                    }
                                }
                                destinations.add(node);
                                IFacilityData facility = node.getWrapperOrFacility();
                                if (null == facility) {
                                    missingDestinations.add(node.getFacilityName());
                                }
                                // Revenue accumulates per order departure, whatever the scenario.
                                totalRevenue += node.getRevenue();
                            }
                        }
                        // Marks that an order was actually processed, which the emission check
                        // above requires.
                        if (LastMileOptimizationNode.Type.ORDER_PROCESSING == node.getType()) {
                            hasOrders = true;
                        }
                        previousNode = node;
                    }
                });

        // Numbers are assigned after the sort, so shipment 1 is the earliest start over all
        // vehicles.
        return resultScheduledOrders
                .stream()
                .sorted(Comparator.comparing(ShipmentTableBaseRow::getStartDateTime))
                .peek(s -> s.setShipmentNumber(shipmentId.getAndIncrement()))
                .toList();
    }
    
    public <T extends MilkRunTableBaseRow> List<T> getMilkRuns(@NotNull List<LastMileOptimizationNode> nodes,
                                                               Class<T> clazz, Locale locale) {
        return getMilkRuns(nodes, clazz, locale, null);
    }
    
    /**
     * Wraps the message and a list of escaped values in the UI's hint markup. The message is
     * inserted as given; only the values are escaped.
     */
    private String getCantGenerateEntityHtmlHint(@NotNull String message, List<String> values) {
        return String.format("""
                             <div class="uik-text-t200 uik-ta-left">
                               <div class="uik-flex">%s</div>
                               <ul class="uik-ul uik-ul_size_sm">
                                 %s
                               </ul>
                             </div>
                             """, message,
                             values.stream()
                                   .map(v -> String.format("<li>%s</li>", escapeHtml(v)))
                                   .collect(Collectors.joining("\n")));
    }
    
    /**
     * Escapes the five HTML-special characters: "A&B <x>" becomes "A&amp;B &lt;x&gt;". Null stays
     * null.
     */
    private static String escapeHtml(String text) {
        if (null == text) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Indexes the sourcing entries' destination and source wrappers by id. Destinations come
     * first, and the first object seen for an id is kept. The LinkedHashMap keeps that insertion
     * order.
     */
    private Map<Long, IFacilityData> requireDestinationsFromAdditionalInfo(List<SourceDestinationSourcing> sdsList) {
        List<IDestinationData> destinationFacilityList = sdsList.stream().filter(Objects::nonNull)
                                                                .map(o -> o.getDestinationWrapper()).toList();
        List<ISourceData> sourceFacilityList = sdsList.stream().filter(Objects::nonNull)
                                                      .map(o -> o.getSourceWrapper()).toList();
        List<IFacilityData> allFlist = new ArrayList<>();
        allFlist.addAll(destinationFacilityList);
        allFlist.addAll(sourceFacilityList);
        Map<Long, IFacilityData> map = new LinkedHashMap<>();
        for (IFacilityData item : allFlist
        ) {
            map.putIfAbsent(item.getId(), item);
        }
        return map;
    }
    
    public <T extends MilkRunTableBaseRow> List<T> getMilkRuns(@NotNull List<LastMileOptimizationNode> nodes,
                                                               Class<T> clazz, Locale locale,
                                                               @Nullable LastMileOptimizationData data) {
        // Defaults infoTable to false, so missing destinations are judged by the wrapper or the
        // facility.
        return getMilkRuns(nodes, clazz, locale, data, false);
        
    }
    
    /**
     * Rebuilds milk runs from each vehicle's solved nodes. A trip ends at a DEPOT or DC_PROCESSING
     * node or the last node. Consecutive departures at the same facility count as one stop. A
     * trip's key is [source facility id, vehicle type id, stop ids...]. Only the first trip with a
     * key becomes a row; later identical trips add their product ids to that row. Distance and
     * drive time are filled only when run data is given.
     */
    public <T extends MilkRunTableBaseRow> List<T> getMilkRuns(@NotNull List<LastMileOptimizationNode> nodes,
                                                               Class<T> clazz, Locale locale,
                                                               @Nullable LastMileOptimizationData data,
                                                               Boolean infoTable) {
        ArrayList<T> resultMilkRuns = new ArrayList<>();
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        // Keys of trips that already produced a row; the map below finds those rows again to merge
        // products.
        HashSet<List<Long>> linesSet = new HashSet<>();
        //Init unit converter to calculate distance and drive time in proper units
        if (null != data) {
            scenarioManager.initUnitConverter(data.getScenario());
        }
        HashMap<List<Long>, List<MilkRunTableRow>> destinationIdsToMilkRunRows = new HashMap<>();
        nodes.stream()
             .filter(n -> !n.isDroppedOrderNode())
             .collect(Collectors.groupingBy(LastMileOptimizationNode::getVehicleNumber))
             .entrySet()
             .stream()
             .sorted(Comparator.comparingInt(Map.Entry::getKey))
             .forEach(e -> {
                 List<LastMileOptimizationNode> vehicleNodes = e.getValue()
                                                                .stream()
                                                                .sorted(Comparator.comparing(
                                                                        LastMileOptimizationNode::getIndex))
                                                                .toList();
                 LastMileOptimizationNode firstNode = vehicleNodes.get(0);
                 assert LastMileOptimizationNode.Type.DEPOT == firstNode.getType();
                 //flags for identifying if there are orders processed with this vehicle
                 boolean hasOrders = false;
                 ArrayList<String> missingDestinations = new ArrayList<>();
                 IFacilityData firstNodeFacility = firstNode.getFacilityOrWrapper();
                 boolean hasSource = null != firstNodeFacility;
                 String sourceFacilityName = hasSource ? firstNodeFacility.getName()
                                                       : firstNode.getFacilityName();
                 VehicleType vehicleType = firstNode.getWrapperOrVehicleType();
                 boolean hasVehicle = null != vehicleType;
                 String vehicleName = hasVehicle ? vehicleType.getName()
                                                 : firstNode.getVehicleName();
                 LastMileOptimizationNode dcDepartureNode = null;
                 ArrayList<LastMileOptimizationNode> destinations = new ArrayList<>();
                 HashSet<Long> productsIds = new HashSet<>();
                 ArrayList<Long> destinationIds = new ArrayList<>();
                 long totalDriveTime = 0L;
                 Long previousFacilityId = null;
                 int nodesCount = vehicleNodes.size();
                 for (int i = 0; i < nodesCount; i++) {
                     LastMileOptimizationNode node = vehicleNodes.get(i);
                     // Inner nodes other than boundaries collect stops and drive time; boundary
                     // nodes and the last node close the trip in the else branch.
                     if (nodesCount - 1 != i && !node.getType()
                                                      .isOneOf(LastMileOptimizationNode.Type.DEPOT,
                                                               LastMileOptimizationNode.Type.DC_PROCESSING)) {
                         //Add drive time from DC departure to the next node
                         if (LastMileOptimizationNode.Type.DC_DEPARTURE == node.getType()) {
                             dcDepartureNode = node;
                             if (null != data) {
                                 // Drive time counts the DC departure's leg to the next node.
                                 totalDriveTime += vehicleNodes.get(i + 1).getTimeDiff(dcDepartureNode);
                             }
                         } else if (LastMileOptimizationNode.Type.ORDER_DEPARTURE == node.getType()) {
                             if (null != data) {
                                 LastMileOptimizationNode nextNode = vehicleNodes.get(i + 1);
                                 // An order leg counts only when another order follows or vehicles
                                 // return, as in getShipments.
                                 if (data.isReturnVehiclesToDepots() ||
                                     nextNode.getType() == LastMileOptimizationNode.Type.ORDER_PROCESSING) {
                                     totalDriveTime += nextNode.getTimeDiff(node);
                                 }
                             }
                             // Repeated visits to the same facility in a row add one stop, but
                             // every product is still recorded.
                             if (!Objects.equals(node.getFacilityIdOrFromWrapper(), previousFacilityId)) {
                                 destinationIds.add(node.getFacilityIdOrFromWrapper());
                                 destinations.add(node);
                                 // In info tables only the stored wrapper decides whether a
                                 // destination is missing, so an entity that exists without a
                                 // wrapper still counts as missing.
                                 if (infoTable != null && infoTable) {
                                     if (null == node.getFacilityWrapper()) {
                                         missingDestinations.add(node.getFacilityName());
                                     }
                                 } else {
                                     IFacilityData nodeFacility = node.getWrapperOrFacility();
                                     if (null == nodeFacility) {
                                         missingDestinations.add(node.getFacilityName());
                                     }
                                 }
                                 previousFacilityId = node.getFacilityIdOrFromWrapper();
                             }
                             productsIds.add(node.getProductIdOrFromWrapper());
                         }
                     } else {
                         // A last node that is a new stop is added before the trip is closed.
                         if (LastMileOptimizationNode.Type.ORDER_DEPARTURE == node.getType() &&
                             !Objects.equals(node.getFacilityIdOrFromWrapper(), previousFacilityId)) {
                             destinationIds.add(node.getFacilityIdOrFromWrapper());
                             destinations.add(node);
                             IFacilityData nodeFacility = node.getWrapperOrFacility();
                             if (null == nodeFacility) {
                                 missingDestinations.add(node.getFacilityName());
                             }
                             previousFacilityId = node.getFacilityIdOrFromWrapper();
                         }
                         productsIds.add(node.getProductIdOrFromWrapper());
                         if (destinations.size() > 0) {
                             // The key leads with source and vehicle type, so the same stop
                             // sequence from another DC or with another vehicle type is a separate
                             // milk run.
                             List<Long> line = Stream.concat(Stream.of(firstNode.getFacilityIdOrFromWrapper(),
                                                                       firstNode.getVehicleTypeIdOrFromWrapper()),
                                                             destinationIds.stream())
                                                     .toList();
                             if (hasOrders) {
                                 //Add only if we didn't add such milk run table row yet
                                 if (!linesSet.contains(line)) {
                                     // APPROVED needs the source, the vehicle type and every stop
                                     // facility; product problems do not make milk runs invalid.
                                     HashMap<String, String> errorKeyToError = new HashMap<>();
                                     com.garlania.service.business.milk_runs.Status status =
                                             hasSource && 0 == missingDestinations.size() && hasVehicle ?
                                             com.garlania.service.business.milk_runs.Status.APPROVED :
                                             com.garlania.service.business.milk_runs.Status.INVALID;
                                     if (com.garlania.service.business.milk_runs.Status.INVALID == status) {
                                         if (!hasSource) {
                                             errorKeyToError.put("ERROR_KEY_SOURCE", getCantGenerateEntityHtmlHint(
                                                     localizedMessages.getMessage(Messages.LastMileOptimization_Message_FailedToFindObjectsForMilkRunCreation),
                                                     List.of(sourceFacilityName)));
                                         }
                                         if (missingDestinations.size() > 0) {
                                             errorKeyToError.put("ERROR_KEY_DESTINATION", getCantGenerateEntityHtmlHint(
                                                     localizedMessages.getMessage(Messages.LastMileOptimization_Message_FailedToFindObjectsForMilkRunCreation),
                                                     missingDestinations));
                                         }
                                         if (!hasVehicle) {
                                             errorKeyToError.put("ERROR_KEY_VEHICLE_TYPE", getCantGenerateEntityHtmlHint(
                                                     localizedMessages.getMessage(Messages.LastMileOptimization_Message_FailedToFindObjectsForMilkRunCreation),
                                                     List.of(vehicleName)));
                                         }
                                     }
                                     T milkRun = ReflectionUtil.createInstance(clazz);
                                     milkRun.setSource(firstNode);
                                     milkRun.setDestination(destinations);
                                     milkRun.setStatus(status);
                                     milkRun.setErrorKeyToError(errorKeyToError);
                                     if (milkRun instanceof MilkRunTableRow milkRunTableRow) {
                                         milkRunTableRow.setProductsIds(productsIds);
                                         //Save created milk run row to map to add products later
                                         //(Products can be added later, and we want to add them to proper rows)
                                         destinationIdsToMilkRunRows.computeIfAbsent(line,
                                                                                     k -> new ArrayList<>())
                                                                    .add(milkRunTableRow);
                                         //If optimization data is given, calculate distance and drive time and put them into row
                                         if (null != data) {
                                             boolean returnVehiclesToDepots = data.isReturnVehiclesToDepots();
                                             assert dcDepartureNode != null;
                                             // Distance is the DC departure's leg plus each stop's
                                             // outgoing leg. The last stop's leg counts only when
                                             // vehicles return.
                                             double totalDistance = dcDepartureNode.getDistance()
                                                                                   .longValue();
                                             int destinationsCount = destinations.size();
                                             for (int j = 0; j < destinationsCount; j++) {
                                                 LastMileOptimizationNode to = destinations.get(j);
                                                 if (returnVehiclesToDepots || j < destinationsCount - 1) {
                                                     totalDistance += to.getDistance();
                                                 }
                                             }
                                             Settings statisticsSettings = data.getStatisticsSettings();
                                             ScenarioUnitConverter unitConverter =
                                                     data.getScenario().getUnitConverter();
                                             // Node distances are meters, so they are divided by
                                             // 1000 before converting from kilometres to the
                                             // statistics distance unit.
                                             milkRunTableRow.setDistance(
                                                     unitConverter.convertFromKM(totalDistance / 1000,
                                                                                 statisticsSettings.getDistanceUnit()));
                                             milkRunTableRow.setDriveTime(
                                                     unitConverter.convertFromSeconds(totalDriveTime,
                                                                                      statisticsSettings.getTimeUnit()));
                                             // Drive time restarts only after a row with
                                             // statistics is written.
                                             totalDriveTime = 0L;
                                         }
                                     }
                                     resultMilkRuns.add(milkRun);
                                     linesSet.add(line);
                                 }
                                 //Instead, collect products to the row that was added earlier
                                 else if (destinationIdsToMilkRunRows.containsKey(line)) {
                                     // Repeat trips merge their products into every row created
                                     // for the key.
                                     for (MilkRunTableRow mr : destinationIdsToMilkRunRows.get(line)) {
                                         mr.getProductsIds().addAll(productsIds);
                                     }
                                 }
                             }
                             // Stops and products restart only after a trip with stops.
                             // destinationIds and missing destinations reset at every boundary.
                             destinations = new ArrayList<>();
                             productsIds = new HashSet<>();
                             hasOrders = false;
                         }
                         //Reset destination ids and missing destinations for the next trip
                         destinationIds = new ArrayList<>();
                         missingDestinations = new ArrayList<>();
                     }
                     if (LastMileOptimizationNode.Type.ORDER_PROCESSING == node.getType()) {
                         hasOrders = true;
                     }
                 }
             });
        return resultMilkRuns;
    }
    
    private <T extends IPersistable> String getTableId(Scenario scenario, Class<T> clazz) {
        // A cached id is returned at once; otherwise the table data for the scenario type is
        // looked up, and only a found id is cached.
        String value = classToTableId.get(clazz);
        if (null != value) {
            return value;
        }
        value = Optional.ofNullable(TableManager.getTableData(scenario.getType(), clazz))
                        .map(PersistableTableData::getId)
                        .orElse(null);
        if (null != value) {
            classToTableId.put(clazz, value);
        }
        return value;
    }
    
    /**
     * Turns solved order nodes back into demands. Processed and dropped order nodes are grouped by
     * type, facility, product, cost unit, period, time unit, revenue, lead time, backorder
     * behavior and minimum split ratio. Each group becomes one demand with a historic series of
     * date and quantity entries. Dropped groups are added as excluded, so they can be told apart
     * from served demand.
     */
    @Transactional
    public void addHistoricDemandsToScenario(@NotNull List<LastMileOptimizationNode> nodes, @NotNull Scenario scenario,
                                             Locale locale) {
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        // Nodes missing a facility, product, cost unit, period or time unit cannot form a demand
        // and are skipped.
        nodes.stream()
             .filter(n -> n.getType()
                           .isOneOf(LastMileOptimizationNode.Type.ORDER_PROCESSING,
                                    LastMileOptimizationNode.Type.ORDER_DROPPED))
             .filter(n -> Objects.nonNull(n.getFacility()) && Objects.nonNull(n.getProduct()) &&
                          Objects.nonNull(n.getDemandCostUnit()) && Objects.nonNull(n.getTimePeriod()) &&
                          Objects.nonNull(n.getTimeUnit()))
             .collect(Collectors.groupingBy(n -> List.of(n.getType()
                                                          .ordinal(),
                                                         n.getFacilityId(), n.getProductId(),
                                                         n.getDemandCostUnit()
                                                          .getId(),
                                                         Optional.ofNullable(n.getTimePeriod().getId()).orElse(-1L),
                                                         n.getTimeUnit()
                                                          .getId(), n.getDemandRevenue(),
                                                         n.getExpectedLeadTime(),
                                                         n.getBackorderBehavior()
                                                          .ordinal(), n.getMinSplitRatio())))
             .forEach((k, v) -> {
                 DemandData demand = new DemandData(scenario);
                 HistoricDemand historicDemand = new HistoricDemand();
                 // Every node in the group adds one dated quantity to the historic series.
                 v.forEach(n -> historicDemand.addEntry(n.getDateTime(), n.getQuantity()));
                 LastMileOptimizationNode node = v.get(0);
                 demand.setCustomTypeInstance(historicDemand);
                 demand.setCustomerData((IDestinationData) node.getFacility());
                 demand.setProduct(node.getProduct());
                 demand.setCostUnit(node.getDemandCostUnit());
                 demand.setTimePeriod(node.getTimePeriod());
                 demand.setRevenue(node.getDemandRevenue());
                 demand.setMinSplitRatio(node.getMinSplitRatio());
                 demand.setExpectedLeadTime(node.getExpectedLeadTime());
                 demand.setTimeUnit(node.getTimeUnit());
                 demand.setBackorderBehavior(node.getBackorderBehavior());
                 demand.setInclusionType(node.isDroppedOrderNode() ?
                                         InclusionType.Exclude :
                                         InclusionType.Include);
                 persistableManager.addPersistable(scenario, demand, localizedMessages);
             });
    }
    
    @Transactional
    public void addMilkRunsToScenario(@NotNull List<MilkRunTableRow> milkRunTableRows, @NotNull Scenario scenario,
                                      boolean overwriteExistingValues, Locale locale, String requestedUsername,
                                      String commandUUID) {
        // Undoable variant: every change goes into one compound command executed for the
        // requesting user.
        addMilkRunsToScenario(milkRunTableRows, scenario, overwriteExistingValues, locale, requestedUsername,
                              commandUUID, true);
    }
    
    @Transactional
    public void addMilkRunsToScenario(@NotNull List<MilkRunTableRow> milkRunTableRows, @NotNull Scenario scenario,
                                      boolean overwriteExistingValues, Locale locale) {
        // Direct variant: changes are persisted at once, with no command.
        addMilkRunsToScenario(milkRunTableRows, scenario, overwriteExistingValues, locale, null, null, false);
    }
    
    private void addMilkRunsToScenario(@NotNull List<MilkRunTableRow> milkRunTableRows, @NotNull Scenario scenario,
                                       boolean overwriteExistingValues, Locale locale, String requestedUsername,
                                       String commandUUID, boolean executeInStack) {
        // Only approved rows become milk runs; if none remain, nothing is added or removed, even
        // with overwrite requested.
        List<MilkRunTableRow> validatedMilkRuns = milkRunTableRows.stream()
                                                                  .filter(mr -> com.garlania.service.business.milk_runs.Status.APPROVED ==
                                                                                mr.getStatus())
                                                                  .toList();
        if (0 == validatedMilkRuns.size()) {
            log.info("No milk runs to generate");
            return;
        }
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        var command = new CompoundCommand();
        String tableId = getTableId(scenario, MilkRunData.class);
        // Existing milk runs are copied before anything is added, so the overwrite below removes
        // only the old ones.
        ArrayList<MilkRunData> existingMilkRuns = new ArrayList<>(scenario.getMilkRunDatas());
        boolean hasMilkRuns = !existingMilkRuns.isEmpty();
        
        validatedMilkRuns.forEach(milkRunTableRow -> {
            MilkRunData milkRunData = new MilkRunData(scenario);
            milkRunData.setSource(milkRunTableRow.getSourceFacility());
            milkRunTableRow.getDestinationFacilities()
                           .forEach(milkRunData::addDestination);
            milkRunData.setVehicleType(milkRunTableRow.getVehicleType());
            // In a command the additions are queued before the removals; outside a command each
            // milk run is persisted at once.
            if (executeInStack) {
                command.addCommand(persistableManager.createAddPersistableCommand(commandUUID, scenario, milkRunData,
                                                                                  tableId, localizedMessages));
            } else {
                persistableManager.addPersistable(scenario, milkRunData, localizedMessages);
            }
        });
        
        if (overwriteExistingValues && hasMilkRuns) {
            //Remove existing milk runs
            if (executeInStack) {
                command.addCommand(persistableManager.createRemovePersistablesCommand(commandUUID, scenario,
                                                                                      existingMilkRuns,
                                                                                      localizedMessages));
            } else {
                // The direct path removes the old milk runs after the new ones have been added.
                persistableManager.removePersistables(scenario, existingMilkRuns, true, localizedMessages);
            }
        }
        if (executeInStack) {
            commonManager.execute(command, requestedUsername);
        }
    }
    
    @Transactional
    public void addShipmentsToScenario(@NotNull List<ShipmentTableRow> shipmentTableRows, @NotNull Scenario scenario,
                                       boolean oneRowPerFacility, Locale locale,
                                       String requestedUsername, String commandUUID) {
        // Undoable variant without an id mapping, so ordering and grouping use each persistable's
        // own id.
        addShipmentsToScenario(shipmentTableRows, scenario, oneRowPerFacility, locale, requestedUsername,
                               commandUUID, true, null);
    }
    
    @Transactional
    public void addShipmentsToScenario(@NotNull List<ShipmentTableRow> shipmentTableRows, @NotNull Scenario scenario,
                                       boolean oneRowPerFacility, Locale locale,
                                       Map<IPersistable, IPersistable> persistablesMapping) {
        // Direct variant with a mapping, so ids come from the mapped persistables.
        addShipmentsToScenario(shipmentTableRows, scenario, oneRowPerFacility, locale, null, null,
                               false, persistablesMapping);
    }
    
    private Long getPersistableId(IPersistable persistable,
                                  @Nullable Map<IPersistable, IPersistable> persistablesMapping) {
        // Uses the mapped object's id when the mapping has an entry, and the persistable's own id
        // otherwise.
        return Optional.ofNullable(persistablesMapping)
                       .flatMap(pm -> Optional.ofNullable(
                               pm.get(persistable)).map(IModelObject::getId))
                       .orElse(persistable.getId());
    }

    /*
     * Turns the approved shipment rows into shipping policies (plus product groups where a shipment
     * carries several products) and adds them to the scenario, either directly or as one undoable command.
     */
    private void addShipmentsToScenario(@NotNull List<ShipmentTableRow> shipmentTableRows,
                                        @NotNull Scenario scenario,
                                        boolean oneRowPerFacility,
                                        Locale locale,
                                        String requestedUsername,
                                        String commandUUID,
                                        boolean executeInStack,
                                        @Nullable Map<IPersistable, IPersistable> persistablesMapping) {
        // Only approved shipment rows produce policies; with none, nothing is persisted.
        List<ShipmentTableRow> validatedShipments = shipmentTableRows.stream()
            .filter(mr -> com.garlania.service.business.milk_runs.Status.APPROVED == mr.getStatus()).toList();
        if (0 == validatedShipments.size()) {
            log.info("No shipments to generate");
            return;
        }

        LocalizedMessages localizedMessages = new LocalizedMessages(locale, this.messageSource);

        // Existing product groups are indexed by their products sorted by id, so a shipment
        // carrying exactly those products reuses the group; the first group listed wins.
        HashMap<List<Product>, ProductGroup> productsToProductGroup = new HashMap<>();
        AtomicLong productGroupId = new AtomicLong(1L);
        List<ProductGroup> existingProductGroups = scenario.getProductGroups();
        HashSet<String> existingProductGroupNames = new HashSet<>();
        existingProductGroups.forEach(pg -> {
            existingProductGroupNames.add(pg.getName());
            productsToProductGroup.putIfAbsent(pg.getList().stream()
                .sorted(Comparator.comparing(p -> getPersistableId(p, persistablesMapping)))
                .toList(), pg);
        });

        ArrayList<AProduct> productsToPersist = new ArrayList<>();
        ArrayList<ShippingPolicy> shippingsToPersist = new ArrayList<>();
        // With oneRowPerFacility, all shipments from one source become a single policy; otherwise
        // each shipment number gets its own.
        validatedShipments.stream()
            .collect(Collectors.groupingBy(r -> oneRowPerFacility ? r.getSourceFacility() : r.getShipmentNumber()))
            .values()
            .forEach(list -> {
                // Rows are ordered by shipment number and then visit index when merged per
                // facility, or by visit index alone per shipment.
                Comparator<Pair<ShipmentTableRow, LastMileOptimizationNode>> comparator;
                if (oneRowPerFacility) {
                    comparator = Comparator.comparing((Pair<ShipmentTableRow, LastMileOptimizationNode> pair) -> pair.getFirst()
                            .getShipmentNumber())
                        .thenComparing(pair -> pair.getSecond().getIndex());
                } else {
                    comparator = Comparator.comparing(pair -> pair.getSecond().getIndex());
                }
                List<Pair<ShipmentTableRow, LastMileOptimizationNode>> shipmentDestinationPairs = list.stream()
                    .flatMap(r -> r.getDestinations().stream().map(o -> Pair.of(r, o)))
                    .sorted(comparator)
                    .toList();
                // Sorting by id gives the same key as the index of existing groups.
                List<Product> products = shipmentDestinationPairs.stream()
                    .map(o -> o.getSecond().getProduct())
                    .distinct()
                    .sorted(Comparator.comparing(p -> getPersistableId(p, persistablesMapping)))
                    .toList();
                AProduct product = null;
                // Several products need a group. A new group gets the first "Product Group N" name
                // not in use and is queued for persisting. A single product is used directly, and
                // no products leave the policy's product null.
                if (products.size() > 1) {
                    product = productsToProductGroup.computeIfAbsent(
                        products,
                        key -> {
                            ProductGroup productsGroup = new ProductGroup(scenario);
                            String name;
                            do {
                                name = String.format("Product Group %d", productGroupId.getAndIncrement());
                            } while (existingProductGroupNames.contains(name));
                            existingProductGroupNames.add(name);
                            productsGroup.setName(name);
                            productsGroup.setList(products);
                            productsToPersist.add(productsGroup);
                            return productsGroup;
                        });
                } else if (1 == products.size()) {
                    product = products.get(0);
                }
                // Source and vehicle type come from the first row, so a policy merged per facility
                // takes the vehicle type of its earliest shipment.
                Pair<ShipmentTableRow, LastMileOptimizationNode> firstNode = shipmentDestinationPairs.get(0);
                ISourceData source = firstNode.getFirst().getSourceFacility();
                VehicleType vehicleType = firstNode.getFirst().getVehicleType();
                // Destinations keep their first-visit order without repeats.
                List<IDestinationData> destinations = shipmentDestinationPairs.stream()
                    .map(p -> (IDestinationData) p.getSecond().getFacility())
                    .distinct()
                    .toList();
                ShippingPolicy shippingPolicy = new ShippingPolicy(scenario);
                shippingPolicy.setSource(source);
                shippingPolicy.setProduct(product);
                shippingPolicy.setDestinations(destinations);
                // Both priorities are FIFO, and the policy covers all periods; the schedule rows
                // carry the timing.
                shippingPolicy.setDestinationPriority(PriorityType.FIFO);
                shippingPolicy.setOrderPriority(PriorityType.FIFO);
                shippingPolicy.setVehicleType(vehicleType);
                shippingPolicy.setTimePeriod(scenario.getAllPeriodsGroup());
                CustomType customType = new CustomType(ShippingPolicySchedule.class, null);
                customTypeManager.setDefaultValues(customType, scenario);
                ShippingPolicySchedule shippingPolicySchedule = new ShippingPolicySchedule();
                // Order indices count 0, 1, 2 … within each shipment number, so merged shipments
                // each start again from 0.
                HashMap<Long, AtomicInteger> shipmentNumberToOrderIndex = new HashMap<>();
                shippingPolicySchedule.setScheduleRows(shipmentDestinationPairs.stream()
                    .map(p -> {
                        ShipmentTableRow row = p.getFirst();
                        LastMileOptimizationNode destinationNode = p.getSecond();
                        Schedule schedule = new Schedule();
                        schedule.setDestination((FacilityData) p.getSecond().getFacility());
                        schedule.setDateTime(row.getStartDateTime());
                        schedule.setOrderIndex(shipmentNumberToOrderIndex.computeIfAbsent(
                            row.getShipmentNumber(),
                            n -> new AtomicInteger()
                        ).getAndIncrement());
                        schedule.setProduct(destinationNode.getProduct());
                        schedule.setQuantity(destinationNode.getQuantity());
                        schedule.setTripId(row.getStringShipmentId());
                        return schedule;
                    })
                    .toList());
                shippingPolicy.setCustomTypeInstance(shippingPolicySchedule);
                shippingsToPersist.add(shippingPolicy);
            });
        final CompoundCommand command = new CompoundCommand();
        String productsTableId = getTableId(scenario, AProduct.class);
        // Product groups are persisted or queued before the shipping policies that may refer to
        // them.
        productsToPersist.forEach(product -> {
            if (executeInStack) {
                command.addCommand(persistableManager.createAddPersistableCommand(commandUUID,
                    scenario, product, productsTableId, localizedMessages));
            } else {
                persistableManager.addPersistable(scenario, product, localizedMessages);
            }
        });
        String shippingsTableId = getTableId(scenario, ShippingPolicy.class);
        shippingsToPersist.forEach(shipping -> {
            if (executeInStack) {
                command.addCommand(persistableManager.createAddPersistableCommand(commandUUID,
                    scenario, shipping, shippingsTableId, localizedMessages));
            } else {
                persistableManager.addPersistable(scenario, shipping, localizedMessages);
            }
        });
        // In stack mode nothing is persisted until this single command runs for the user.
        if (executeInStack) {
            commonManager.execute(command, requestedUsername);
        }
    }
}
