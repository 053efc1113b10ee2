package com.garlania.service.business;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.lmo.LastMileOptimizationNode;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.business.experiment.DistanceUtils;
import com.garlania.service.business.experiment.milk_runs.LastMileOptimizationExperiment;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.milk_runs.Depot;
import com.garlania.service.business.milk_runs.Gate;
import com.garlania.service.business.milk_runs.Node;
import com.garlania.service.business.milk_runs.Order;
import com.garlania.service.business.milk_runs.PathInfo;
import com.garlania.service.business.milk_runs.ShipmentTableBaseRow;
import com.garlania.service.business.milk_runs.ShipmentTableRow;
import com.garlania.service.business.milk_runs.Task;
import com.garlania.service.business.milk_runs.Vehicle;
import com.garlania.service.business.milk_runs.VirtualDC;
import com.garlania.service.business.milk_runs.VirtualOrder;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.google.ortools.constraintsolver.IntVar;
import com.google.ortools.constraintsolver.RoutingIndexManager;
import com.google.ortools.constraintsolver.RoutingModel;
import com.google.ortools.constraintsolver.Solver;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class LastMileOptimizationManager {
    private final ScenarioManager scenarioManager;
    private final ALXOnlineRouteProvider alxOnlineRouteProvider;
    private final IAlxMessageSource messageSource;

    /**
     * Builds one VirtualOrder per gate of each order and registers them with the routing model. It
     * also adds the constraints that tie order activity to the drop percentage and to parent
     * orders.
     */
    private List<Order> expandOrders(RoutingIndexManager manager, RoutingModel routing, Task task, int expandedDCsCount,
                                     Map<IDestinationData, Map<AProduct, BiFunction<Double, VehicleType, Long>>> facilitiesToProcessingTimes) {
        // We need to expand orders by each gate - that would be order nodes sent to VRP, when each currently present order
        // will have as many VirtualOrder instances, as many possible gates it has.
        // One of corresponding instance of VirtualOrder will be visited during scheduling

        ArrayList<Order> expandedOrders = new ArrayList<>();
        // Virtual order node numbers start after all depot and expanded DC nodes and run in order
        // and gate sequence. The node list used with these indices must follow the same sequence.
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
            // This is 1 when any gate node of the order is active. Because of the disjunction,
            // that means exactly one gate was chosen.
            activeOrdersVars[orderIndex] = solver.makeIsGreaterVar(
                    solver.makeSum(activeVars), solver.makeIntConst(0L));
        }
        IntVar activeOrdersVar = solver.makeIntVar(0, activeOrdersVars.length, "activeOrdersVar");
        routing.addToAssignment(activeOrdersVar);
        solver.addConstraint(solver.makeEquality(activeOrdersVar, solver.makeSum(activeOrdersVars)));
        if (activeOrdersVars.length > 0) {
            if (allowOrdersDropPercent > 0) {
                // The solver must keep at least ceil(orders * (100 - percent) / 100) orders. For
                // example, 7 orders with 20 percent gives ceil(5.6) = 6. A percent of 100 or more
                // leaves no lower bound.
                solver.addConstraint(solver.makeGreaterOrEqual(activeOrdersVar, (long) Math.ceil(((double) ordersCount) * (100 - allowOrdersDropPercent) / 100)));
            } else {
                // With a zero or negative drop percent, every order must be served.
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
                    // Chaining consecutive pairs makes every order sharing a parent active
                    // together or dropped together. Parents with a single child are skipped.
                    for (int i = 0; i < l.size() - 1; i++) {
                        solver.addConstraint(solver.makeEquality(
                                activeOrdersVars[l.get(i)],
                                activeOrdersVars[l.get(i + 1)]));
                    }
                });

        return expandedOrders;
    }

    /**
     * Arc callback for the routing model. It returns travel time plus the service time of the
     * source node, or a fixed large value for transitions the branches below reject.
     */
    private long getTransitionTime(int from, int to, List<Node> nodes, Vehicle vehicle, boolean returnVehiclesToDepots, int vehicleNum,
                                   @NotNull Supplier<LastMileOptimizationExperiment.ExperimentState> getExperimentStateSupplier) {
        // Once the experiment stops running, every transition reports Long.MAX_VALUE, so no
        // further arc looks usable.
        if (!getExperimentStateSupplier.get().isRunning()) {
            return Long.MAX_VALUE;
        }
        if (from == to) {
            return 0;
        }
        Node nodeFrom = nodes.get(from);
        Node nodeTo = nodes.get(to);

        // A virtual DC returning to the depot of its own DC is free, in line with the DC-to-depot
        // case below.
        if (nodeFrom instanceof VirtualDC dcNode && nodeTo instanceof Depot depot && dcNode.getOriginalDC() == depot.getDc()) {
            return 0;
        }

        // This is checked before the path lookup. When vehicles are not returned, the leg back to
        // the vehicle's own depot costs only the last order's service time, even where no path
        // exists.
        if (nodeFrom instanceof VirtualOrder orderNode && nodeTo instanceof Depot depot && vehicle.getDepot() == depot && !returnVehiclesToDepots) {
            return orderNode.getTimeProcessingPlusGateProcessingSec();
        }
        PathInfo pathInfo = getPathInfo(nodeFrom, nodeTo, vehicle.getType());
        // When there is no path between different locations, this gives the same value as a
        // transition marked not allowed. The same location with no path falls through with zero
        // travel.
        if (null == pathInfo && !nodeFrom.getLocation().equals(nodeTo.getLocation())) {
            return 10000000000L;
        }
        long transportationTime = Optional.ofNullable(pathInfo).map(PathInfo::transportationTime).orElse(0L);
        long pathDistance = Optional.ofNullable(pathInfo).map(PathInfo::distance).orElse(0L);
        boolean straight = Optional.ofNullable(pathInfo).map(pathInfo1 -> pathInfo1.pathData().isStraight()).orElse(false);

        if (nodeFrom instanceof Depot depot) {
            //From depot to DC - the same DC
            if (nodeTo instanceof VirtualDC dcTo) {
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
                // The service time added is that of the node being left, so processing at the DC
                // counts on its outgoing arc.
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
                    // RELOAD nodes belong to one vehicle number, and any other vehicle is refused
                    // entry.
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
        // Any other kind of source node adds no time.
        return 0L;
    }

    /**
     * Travel time is 0 for the same location. Otherwise it is the path's transportation time, or
     * else distance divided by getSpeedMS, truncated. For example, 5000 / 10 gives 500.
     */
    private long getTransitionTime(Location from, Location to, Vehicle vehicle, long transportationTime, long distance, boolean straight, long serviceTime) {
        long travelTime;
        if (from.equals(to)) {
            travelTime = 0;
        } else if (transportationTime > 0) {
            travelTime = transportationTime;
        } else {
            // The computed distance is used only when the path carries none.
            long distanceToUse = distance > 0 ? distance : getDistance(from, to, straight);
            travelTime = Math.max(0L, ((long) (distanceToUse / vehicle.getSpeedMS())));
        }
        return travelTime + serviceTime;
    }

    private long getDistance(Location from, Location to, boolean straight) {
        // Straight paths use the DistanceUtils formula. Other paths use the online route provider.
        if (straight) {
            return (long) DistanceUtils.distance(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
        }
        return (long) alxOnlineRouteProvider.getRealDistance(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
    }

    public LocalDateTime getDateTime(LastMileOptimizationNode node, long startTimeSec) {
        // The cumulative value is added as seconds and converted in the JVM default zone, so the
        // wall-clock result depends on the server zone.
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(startTimeSec + node.getCumulativeValue()),
                ZoneId.systemDefault());
    }

    public <T extends ShipmentTableBaseRow> List<T> getShipments(@NotNull List<LastMileOptimizationNode> nodes, Class<T> clazz, Locale locale, long startTimeSec,
                                                                 @Nullable LastMileOptimizationData data) {
        // Without data there is no scenario or units, and vehicles count as not returned, so rows
        // are built without statistics.
        return getShipments(nodes, clazz, locale, startTimeSec,
                Optional.ofNullable(data).map(LastMileOptimizationData::getScenario).orElse(null),
                Optional.ofNullable(data).map(d -> d.getStatisticsSettings().getTimeUnit()).orElse(null),
                Optional.ofNullable(data).map(d -> d.getStatisticsSettings().getProductUnit()).orElse(null),
                Optional.ofNullable(data).map(LastMileOptimizationData::isReturnVehiclesToDepots).orElse(false));
    }

    /**
     * Groups non-dropped nodes by vehicle and cuts each route into shipments, one per DC task.
     * Statistics are filled only when a scenario is given.
     */
    public <T extends ShipmentTableBaseRow> List<T> getShipments(@NotNull List<LastMileOptimizationNode> nodes, Class<T> clazz, Locale locale, long startTimeSec,
                                                                 @Nullable Scenario scenario,
                                                                 @Nullable MeasurementUnit timeUnit,
                                                                 @Nullable MeasurementUnit productUnit,
                                                                 boolean isReturnVehicleToDepots) {

        ArrayList<T> resultScheduledOrders = new ArrayList<>();
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        if (null != scenario) {
            // This must run before scenario.getUnitConverter() is used for the statistics below.
            scenarioManager.initUnitConverter(scenario);
        }

        // Numbers are assigned after the final sort, so they follow start time across all vehicles
        // rather than vehicle order.
        AtomicLong shipmentId = new AtomicLong(1);
        nodes.stream()
                .filter(n -> !n.isDroppedOrderNode())
                .collect(Collectors.groupingBy(LastMileOptimizationNode::getVehicleNumber))
                .entrySet()
                .stream()
                .sorted(Comparator.comparingInt(Map.Entry::getKey))
                .forEach(e -> {
                    // The nodes of each vehicle are processed in index order, and vehicles in
                    // ascending number.
                    List<LastMileOptimizationNode> vehicleNodes = e.getValue().stream().sorted(Comparator.comparing(LastMileOptimizationNode::getIndex)).toList();
                    // Each route is expected to begin with its DEPOT node. The assert is checked
                    // only with assertions enabled.
                    LastMileOptimizationNode firstNode = vehicleNodes.get(0);
                    assert LastMileOptimizationNode.Type.DEPOT == firstNode.getType();
                    boolean hasOrders = false;
                    ArrayList<String> missingDestinations = new ArrayList<>();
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
                        // A shipment is closed at every DEPOT or DC_PROCESSING node and at the
                        // final node of the route.
                        if (nodesCount - 1 == i ||
                                node.getType().isOneOf(LastMileOptimizationNode.Type.DEPOT, LastMileOptimizationNode.Type.DC_PROCESSING)) {
                            // A final ORDER_DEPARTURE never reaches the else branch, so it is
                            // added as a destination here.
                            if (LastMileOptimizationNode.Type.ORDER_DEPARTURE == node.getType()) {
                                destinations.add(node);
                                IFacilityData facility = node.getWrapperOrFacility();
                                if (null == facility) {
                                    missingDestinations.add(node.getFacilityName());
                                }
                            }
                            boolean hasUpcomingShipmentCase = LastMileOptimizationNode.Type.DC_PROCESSING == node.getType();
                            // Nothing is emitted until an ORDER_PROCESSING node has been seen and
                            // there is at least one destination. A leading DC_PROCESSING node
                            // closes nothing.
                            if (hasOrders && !destinations.isEmpty()) {
                                boolean hasProducts = destinations.stream()
                                        .allMatch(d -> Objects.nonNull(d.getProduct()) || Objects.nonNull(d.getProductWrapper()));

                                HashMap<String, String> errorKeyToError = new HashMap<>();
                                // The status is APPROVED only if source, vehicle, every
                                // destination facility and every product resolved. Each missing
                                // kind adds one keyed error.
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
                                // This holds only when a DC_PROCESSING node after a DEPOT or
                                // ORDER_DEPARTURE came before the route's orders.
                                assert null != dcProcessingNode;
                                LocalDateTime startDateTime = getDateTime(dcProcessingNode, startTimeSec);
                                shipment.setStartDateTime(startDateTime);
                                if (shipment instanceof ShipmentTableRow shipmentTableRow &&
                                        //Save result table row without stats if scenario was not provided
                                        null != scenario) {
                                    // The end is the closing node when another DC task follows or
                                    // vehicles return to depots. Otherwise it is the last
                                    // destination.
                                    LocalDateTime endDateTime = hasUpcomingShipmentCase || isReturnVehicleToDepots ?
                                            //Each DC task has own hanging DC processing node
                                            getDateTime(node, startTimeSec) :
                                            getDateTime(destinations.get(destinations.size() - 1), startTimeSec);
                                    shipmentTableRow.setEndDateTime(endDateTime);
                                    assert null != dcDepartureNode;
                                    int destinationsCount = destinations.size();
                                    ScenarioUnitConverter unitConverter = scenario.getUnitConverter();
                                    shipmentTableRow.setShipmentDurationTime(unitConverter.convertFromSeconds(ChronoUnit.SECONDS.between(startDateTime, endDateTime), timeUnit));
                                    shipmentTableRow.setTravelTime(unitConverter.convertFromSeconds(totalTravelTime, timeUnit));
                                    ArrayList<LastMileOptimizationNode> finalDestinations = destinations;
                                    // The slack is the slack carried in from the order departure
                                    // before this DC task, plus the DC departure slack, plus each
                                    // destination's slack. When the shipment closes at the next
                                    // DC_PROCESSING node, the last destination's slack is left out
                                    // because line 398 carries it into the next shipment. For
                                    // example, with 3 destinations and an upcoming DC task, only j
                                    // = 0 and 1 are summed.
                                    shipmentTableRow.setSlackTime(unitConverter.convertFromSeconds(slackAtShipmentBegin + dcDepartureNode.getSlackValue() +
                                            IntStream.range(0, (destinationsCount - (hasUpcomingShipmentCase ? 1 : 0)))
                                                    .mapToLong(j -> Optional.ofNullable(finalDestinations.get(j).getSlackValue()).orElse(0L))
                                                    .sum(), timeUnit));
                                    // The amount stays null rather than a partial sum when any
                                    // destination lacks a quantity in the stats unit.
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
                                    // Processing totals start from this DC_PROCESSING node's own
                                    // values, not from zero.
                                    totalProcessingCO2 = dcProcessingNode.getCo2();
                                    totalProcessingCost = dcProcessingNode.getCost();
                                    if (LastMileOptimizationNode.Type.ORDER_DEPARTURE == previousNode.getType()) {
                                        // After a DEPOT the previous carried slack is left as it
                                        // is.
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
                                // Revenue is summed even when no scenario is given.
                                totalRevenue += node.getRevenue();
                            }
                        }
                        if (LastMileOptimizationNode.Type.ORDER_PROCESSING == node.getType()) {
                            hasOrders = true;
                        }
                        previousNode = node;
                    }
                });

        // The final order is by start date, and shipment numbers start at 1.
        return resultScheduledOrders
                .stream()
                .sorted(Comparator.comparing(ShipmentTableBaseRow::getStartDateTime))
                .peek(s -> s.setShipmentNumber(shipmentId.getAndIncrement()))
                .toList();
    }
}
