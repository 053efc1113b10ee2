package com.garlania.service.business.milk_runs;

import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.simulation.path.ITransportationCostCalculator;
import com.garlania.data.simulation.path.PathData;
import com.google.ortools.constraintsolver.FirstSolutionStrategy;
import com.google.ortools.constraintsolver.LocalSearchMetaheuristic;
import com.google.ortools.constraintsolver.RoutingIndexManager;
import com.google.ortools.constraintsolver.RoutingModel;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.BiFunction;
import java.util.function.Function;

import kotlin.jvm.functions.Function3;

import lombok.Builder;
import lombok.Data;

import org.apache.commons.collections4.map.MultiKeyMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Routing task
 */
@SuppressWarnings("LombokGetterMayBeUsed")
@Data
@Builder
public class Task {

    /**
     * All depots available for scheduling
     */
    private List<Depot> depots;

    /**
     * All DCs for scheduling
     */
    private List<DC> dcs;

    /**
     * All vehicles available for scheduling
     */
    private List<Vehicle> vehicles;

    /**
     * All orders for scheduling
     */
    private List<Order> orders;

    /**
     * Whether to return vehicles to depots after orders
     */
    private boolean returnVehiclesToDepots;

    /**
     * How many seconds to spend for searching the best solution
     */
    private Long solutionTimeLimitSec;

    /**
     * OR-tools setting
     */
    private FirstSolutionStrategy.Value firstSolutionStrategy;

    /**
     * OR-tools settings
     */
    private LocalSearchMetaheuristic.Value localSearchMetaheuristic;

    /**
     * Allowed waiting time
     */
    private Long allowWaitingTimeSec;

    /**
     * DC reloads count
     */
    private Integer reloadCount;

    /**
     * Period of time in which the routings should be calculating
     */
    private TimeWindow timeWindow;

    /**
     * Allow algorithm to ignore meeting the order in the required time window
     */
    private boolean relaxTimeWindows;

    /**
     * Whether to minimize all vehicles span times as a one value to balance vehicles
     */
    private boolean minimizeAllVehiclesSpan;

    /**
     * Allow algorithm to ignore meeting the order in the required gates group
     */
    private boolean relaxGates;

    /**
     * Whether deep search strategy has to be used
     */
    private boolean useDeepSearch;

    /**
     * Allowed percent of orders to drop
     */
    private int allowOrdersDropPercent;

    /**
     * Global random object
     */
    private Random random;

    /**
     * OR-tools objects
     */
    private RoutingIndexManager manager;
    private RoutingModel routing;

    /**
     * Expanded DC nodes
     */
    private List<DC> expandedDCs;

    /**
     * Orders for every order gate
     */
    private List<Order> expandedOrders;

    /**
     * Volume measurement unit
     */
    private MeasurementUnit volumeUnit;

    /**
     * Financial measurement unit
     */
    private MeasurementUnit financeUnit;

    /**
     * Facility, product and period to calculate related costs of facility processing the product
     */
    private MultiKeyMap<Long, BiFunction<Double, VehicleType, Double>> facilityIdAndProductIdAndPeriodIdToProcessingCostCalculator;

    /**
     * Facility, product and period to calculate related CO2 of facility processing the product
     */
    private MultiKeyMap<Long, Function3<Double, Product, ScenarioUnitConverter, Double>> facilityIdAndProductIdAndPeriodIdToProcessingCO2Calculator;

    /**
     * Facility to nodes mapping
     */
    private Map<IFacilityData, List<Node>> facilityToNodes;

    /**
     * Function to get distance between 2 facilities locations (with or without possible routes)
     */
    private Function3<Location, Location, Boolean, Long> getGISDistanceFunction;

    /**
     * Function to get path information between 2 nodes
     */
    private Function3<Node, Node, VehicleType, PathInfo> getPathInfoFunction;

    /**
     * Function to get time period by exact time point
     */
    private Function<LocalDateTime, TimePeriod> getTimePeriodByLocalDateTimeFunction;

    /**
     * Get processing cost of processing the product at the facility at the exact date region
     */
    public double getProcessingCost(@NotNull IDestinationData facility, @NotNull Product product, @NotNull LocalDateTime localDateTime,
                                    @NotNull VehicleType vehicleType, double quantity) {

        // Times outside every known period add no processing cost.
        TimePeriod timePeriod = getTimePeriodByLocalDateTimeFunction.apply(localDateTime);
        if (null == timePeriod) {
            return 0;
        }

        BiFunction<Double, VehicleType, Double> calculator = facilityIdAndProductIdAndPeriodIdToProcessingCostCalculator
                .get(facility.getId(), product.getId(), timePeriod.getId());
        // No calculator registered for this facility, product and period means zero processing
        // cost.
        if (null == calculator) {
            return 0;
        }

        return calculator.apply(quantity, vehicleType);
    }

    /**
     * Get revenue that we get processing the order
     */
    public double getRevenue(@NotNull Product product, double demandRevenue, MeasurementUnit demandCostUnit, double quantity, @NotNull ScenarioUnitConverter unitConverter) {
        // A positive demand revenue is priced per unit in the demand cost unit. Zero or negative
        // demand revenue falls back to the product price in the product cost unit. Both results
        // are in financeUnit.
        return (demandRevenue > 0)
                ? unitConverter.convertUnits(demandRevenue * quantity, demandCostUnit, financeUnit)
                : unitConverter.convertUnits(product.getPrice() * quantity, product.getCostUnit(), financeUnit);
    }

    /**
     * Calculate CO2 emissions of processing the product at the facility at the exact date region
     */
    public double getCO2(@NotNull IDestinationData facility, @NotNull Product product, @NotNull LocalDateTime localDateTime,
                                    double quantity, @NotNull ScenarioUnitConverter unitConverter) {
        // Times outside every known period add no CO2.
        TimePeriod timePeriod = getTimePeriodByLocalDateTimeFunction.apply(localDateTime);
        if (null == timePeriod) {
            return 0;
        }

        Function3<Double, Product, ScenarioUnitConverter, Double> calculator = facilityIdAndProductIdAndPeriodIdToProcessingCO2Calculator
                .get(facility.getId(), product.getId(), timePeriod.getId());
        // No CO2 calculator registered for this facility, product and period means zero emissions.
        if (null == calculator) {
            return 0;
        }

        return calculator.invoke(quantity, product, unitConverter);
    }

    /**
     * Get distance between two nodes for vehicle type
     */
    public long getDistanceInMeters(@NotNull Node nodeFrom, @Nullable Node nodeTo, @NotNull VehicleType vehicleType,
                                    @NotNull ScenarioUnitConverter unitConverter) {

        // A missing destination node counts as zero distance.
        if (null == nodeTo) {
            return 0;
        }

        // Without path info for this pair and vehicle type, the distance is 0.
        return Optional
            .ofNullable(getPathInfoFunction.invoke(nodeFrom, nodeTo, vehicleType))
                .map(p -> {
                    PathData pathData = p.pathData();
                    if (pathData.getDistance() > 0) {
                        // Converts the path distance to km, scales it to meters and truncates. For
                        // example, 2.3456 km gives 2345 m.
                        return (long) (1000 * unitConverter.convertToKM(pathData.getDistance(), pathData.getDistanceUnit()));
                    }

                    // A zero or negative path distance falls back to the GIS distance between the
                    // node locations, passing the path's straight flag.
                    return getGISDistanceFunction.invoke(nodeFrom.getLocation(), nodeTo.getLocation(), p.pathData().isStraight());
                })
                .orElse(0L);
    }

    /**
     * Get transportation cost between 2 facilities by vehicle type (in task finance unit)
     */
    public double getTransportationCost(@NotNull IFacilityData facilityFrom, @NotNull IFacilityData facilityTo,
                                        @NotNull Product product, @NotNull VehicleType vehicleType, double quantity,
                                        @NotNull ScenarioUnitConverter unitConverter) {

        return getTransportationCostOrCO2(facilityFrom, facilityTo, product, vehicleType, quantity, unitConverter, true);
    }

    /**
     * Get transportation CO2 between 2 facilities by vehicle type
     */
    public double getTransportationCO2(@NotNull IFacilityData facilityFrom, @NotNull IFacilityData facilityTo,
                                        @NotNull Product product, @NotNull VehicleType vehicleType, double quantity,
                                        @NotNull ScenarioUnitConverter unitConverter) {

        return getTransportationCostOrCO2(facilityFrom, facilityTo, product, vehicleType, quantity, unitConverter, false);
    }

    private double getTransportationCostOrCO2(@NotNull IFacilityData facilityFrom, @NotNull IFacilityData facilityTo,
                                        @NotNull Product product, @NotNull VehicleType vehicleType, double quantity,
                                        @NotNull ScenarioUnitConverter unitConverter, boolean costCase) {

        List<Node> nodesFrom = facilityToNodes.get(facilityFrom);
        List<Node> nodesTo = facilityToNodes.get(facilityTo);

        // Only the first node of each facility is used for the path lookup. A facility missing
        // from facilityToNodes, or mapped to an empty list, makes this throw.
        return Optional
                .ofNullable(getPathInfoFunction.invoke(nodesFrom.get(0), nodesTo.get(0), vehicleType))
                .map(p -> {
                    PathData pathData = p.pathData();

                    // A positive path distance is already in the path's distance unit. Otherwise
                    // the GIS distance in meters is turned into km and then into the path unit.
                    // For example, 12500 m becomes 12.5 km before conversion.
                    double distanceInPathUnit = pathData.getDistance() > 0
                            ? pathData.getDistance()
                            : unitConverter.convertFromKM(getGISDistanceFunction.invoke(facilityFrom.getLocation(), facilityTo.getLocation(), p.pathData().isStraight()) / 1000.0, pathData.getDistanceUnit());

                    // The path's custom type instance must implement
                    // ITransportationCostCalculator, or this cast throws.
                    ITransportationCostCalculator customTypeInstance = (ITransportationCostCalculator) pathData.getCustomTypeInstance();

                    // Cost is the sum of flow cost and vehicle flow cost, converted from the path
                    // cost unit to financeUnit. CO2 is the sum of both emissions and is returned
                    // without unit conversion.
                    return costCase
                            ? unitConverter.convertUnits(
                                customTypeInstance.flowCost(product, quantity, distanceInPathUnit, vehicleType, facilityFrom, facilityTo) +
                                customTypeInstance.vehicleFlowCost(quantity, distanceInPathUnit, vehicleType, facilityFrom, facilityTo),
                                pathData.getCostUnit(), financeUnit
                            )
                            : customTypeInstance.flowCO2Emissions(product, quantity, distanceInPathUnit, vehicleType, facilityFrom, facilityTo) +
                                customTypeInstance.vehicleFlowCO2Emissions(quantity, distanceInPathUnit, vehicleType, facilityFrom, facilityTo);
                })
                .orElse(0d);
    }

    /**
     * Get all nodes
     */
    public List<Node> getNodes() {
        // A new list is built on each call, always in the order depots, expanded DCs, expanded
        // orders. Adding to or removing from it does not change the task's own lists.
        ArrayList<Node> nodes = new ArrayList<>();
        nodes.addAll(this.getDepots());
        nodes.addAll(this.getExpandedDCs());
        nodes.addAll(this.getExpandedOrders());

        return nodes;
    }

    /**
     * Get TSP real nodes count
     */
    public int getRealNodesCount() {
        // Counts every node the solver sees. Each depot counts once. Each vehicle adds the gates
        // of its depot's DC that can handle it, times one plus the reload count. Each order adds
        // one node per gate. Example: 2 depots, one vehicle whose DC has 3 gates of which 2 fit
        // it, reloadCount 1, and orders with 1 and 2 gates give 2 + 2*2 + 3 = 9. A null
        // reloadCount throws on unboxing.
        return depots.size()
            + vehicles.stream()
            .mapToInt(v -> (int) v.getDepot().getDc().getGates().stream().filter(g -> g.canHandleVehicle(v)).count() * (1 + reloadCount))
            .sum()
            + orders.stream().mapToInt(o -> o.getGates().size()).sum();
    }

}
