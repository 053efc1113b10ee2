package com.garlania.service.business;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.AllProductsGroup;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.util.Pair;
import com.garlania.data.util.Timer;
import com.garlania.service.business.experiment.milk_runs.LastMileOptimizationExperiment;
import com.garlania.service.business.milk_runs.DC;
import com.garlania.service.business.milk_runs.Depot;
import com.garlania.service.business.milk_runs.Gate;
import com.garlania.service.business.milk_runs.GateHolder;
import com.garlania.service.business.milk_runs.LastMileOptimizationConstants;
import com.garlania.service.business.milk_runs.Node;
import com.garlania.service.business.milk_runs.ProcessingNode;
import com.garlania.service.business.milk_runs.Result;
import com.garlania.service.business.milk_runs.Task;
import com.garlania.service.business.milk_runs.TimeWindow;
import com.garlania.service.business.milk_runs.Vehicle;
import com.garlania.service.business.milk_runs.VirtualDC;
import com.garlania.service.business.milk_runs.VirtualOrder;
import com.garlania.service.business.milk_runs.util.ResultUtils;
import com.garlania.service.business.milk_runs.util.TimeWindowUtils;
import com.google.ortools.constraintsolver.Assignment;
import com.google.ortools.constraintsolver.IntExpr;
import com.google.ortools.constraintsolver.IntVar;
import com.google.ortools.constraintsolver.RoutingDimension;
import com.google.ortools.constraintsolver.RoutingIndexManager;
import com.google.ortools.constraintsolver.RoutingModel;
import com.google.ortools.constraintsolver.RoutingSearchParameters;
import com.google.ortools.constraintsolver.Solver;
import com.google.ortools.constraintsolver.main;
import com.google.protobuf.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

/**
 * Builds and solves OR-Tools routing models for last mile optimization. The models combine time,
 * visited-location and capacity dimensions with per-gate overlap limits.
 */
@Slf4j
@Component
public class LastMileOptimizationManager {

    private final ExperimentManager experimentManager;

    /**
     * Builds the routing model for the task on its prepared manager and routing, then solves it.
     * Returns early, without touching the model, when there are no vehicles or orders.
     */
    @NotNull
    private Result solve(@NotNull Task task, @NotNull LastMileOptimizationRun run,
                        @NotNull Supplier<LastMileOptimizationExperiment.ExperimentState> getExperimentStateSupplier,
                        @NotNull Runnable experimentProgress,
                        String initializedUsername) {

        LastMileOptimizationData inputData = run.getExperimentData();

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
            // One callback per vehicle, since transition time depends on the vehicle and its
            // index. The same callback prices arcs, so travel time is the arc cost.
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
        RoutingDimension timeDimension = routing.getMutableDimension(LastMileOptimizationConstants.TIME_DIMENSION_NAME);

        // Time limitation per vehicle
        for (int i = 0; i < numVehicles; i++) {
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

        // The span cost adds end minus start time per vehicle to the objective.
        if (task.isMinimizeAllVehiclesSpan()) {
            // Objective: route span of all vehicles
            timeDimension.setSpanCostCoefficientForAllVehicles(1);
        }

        // fill start and end
        for (int i = 0; i < numVehicles; i++) {
            // Adding these variables to the assignment keeps their values readable from the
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
                IntVar slackVar = timeDimension.slackVar(index);
                slackVar.setRange(0, task.getAllowWaitingTimeSec());
            }

        });

        TimeWindow globalTimeWindow = task.getTimeWindow();
        long globalStartDateTimeEpochSec = globalTimeWindow.getStartDateTimeEpochSec();
        long globalDurationSec = globalTimeWindow.getDurationSec();

        // node together with its routing index
        record NodeAndIndex(Node node, Long index) {
        }

        // Depot nodes are left out because they are vehicle starts. Their end indices are added
        // below only when vehicles must return. Records compare by node and index, so each pair is
        // kept once.
        Set<NodeAndIndex> nodeAndIndices = IntStream.range(depotsCount, numNodes)
                .mapToObj(nodeIndex -> new NodeAndIndex(nodes.get(nodeIndex), manager.nodeToIndex(nodeIndex)))
                .collect(Collectors.toSet());

        if (task.isReturnVehiclesToDepots()) {
            for (int i = 0; i < depotsCount; i++) {
                Depot depot = task.getDepots().get(i);
                Node node = nodes.get(i);

                for (int j = 0; j < numVehicles; j++) {
                    Vehicle vehicle = task.getVehicles().get(j);
                    // Depots are matched by reference, not by equality.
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
            List<TimeWindow> invertedTimeWindows = TimeWindowUtils.invertTimeWindows(globalTimeWindow, node.getTimeWindows());
            if (invertedTimeWindows.size() > 0) {


                long[] starts = invertedTimeWindows.stream().map(tw -> tw.getStartDateTimeEpochSec() - globalStartDateTimeEpochSec).mapToLong(v -> v).toArray();
                long[] ends = invertedTimeWindows.stream().map(tw -> tw.getEndDateTimeEpochSec() - globalStartDateTimeEpochSec).mapToLong(v -> v).toArray();
                solver.addConstraint(solver.makeNotMemberCt(timeDimension.cumulVar(index), starts, ends));

            }

        }

        // Finalizer minimization pushes start and end times to their earliest feasible values
        // instead of leaving them arbitrary.
        for (int i = 0; i < numVehicles; i++) {
            routing.addVariableMinimizedByFinalizer(timeDimension.cumulVar(routing.start(i)));
            routing.addVariableMinimizedByFinalizer(timeDimension.cumulVar(routing.end(i)));
        }

        // include also slack
        IntStream.range(0, nodes.size()).forEach(nodeIndex -> {
            Node currentNode = nodes.get(nodeIndex);
            if (currentNode instanceof VirtualDC || currentNode instanceof VirtualOrder) {
                routing.addVariableMinimizedByFinalizer(timeDimension.slackVar(manager.nodeToIndex(nodeIndex)));
            }
        });

        // LOCATIONS
        // visited locations dimension
        int maxLocationsCallbackIndex = routing.registerUnaryTransitCallback((fromIndex) -> {
            int fromNode = manager.indexToNode(fromIndex);
            // Every node except node 0 counts as one visited location. The count is capped per
            // vehicle by its max locations, with no slack.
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


        // The load cumul rises by an order's quantity and drops by the full vehicle capacity at a
        // virtual DC. With capacity 100 and 80 already loaded on arrival at a DC, the next cumul
        // is 80 - 100 + slack, so a slack of at least 20 keeps it at or above zero.
        int[] capacityCallbackIndices = new int[numVehicles];
        for (int i = 0; i < numVehicles; i++) {
            Vehicle vehicle = task.getVehicles().get(i);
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
        IntStream.range(0, numNodes)
                .filter(nodeIndex -> !(nodes.get(nodeIndex) instanceof VirtualDC))
                .forEach(nodeIndex -> {
                    // Only virtual DCs keep capacity slack, so a load reset can happen at a DC and
                    // nowhere else.
                    capacityDimension.slackVar(manager.nodeToIndex(nodeIndex)).setValue(0L);
                });


        for (int i = 0; i < numNodes; i++) {
            Node node = nodes.get(i);
            long index = manager.nodeToIndex(i);

            if (node instanceof VirtualOrder order) {
                // Restrict which vehicles can serve the order.

                ArrayList<Long> value = new ArrayList<>();
                for (int j = 0; j < task.getVehicles().size(); j++) {
                    Vehicle vehicle = task.getVehicles().get(j);

                    Boolean hasApplicableGate = Optional.ofNullable(order.getGate()).map(g -> g.canHandleVehicle(vehicle))
                            .orElse(false);
                    if (hasApplicableGate) {

                        // A missing product, destination or mapping counts as not supplied.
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

        // The first range holds the expanded DCs and the second holds the orders. Gate overlaps
        // are compared only within one range, so a DC copy and an order never count against each
        // other. Every node from depotsCount on must be both a ProcessingNode and a GateHolder, or
        // the casts fail.
        for (Pair<Integer, Integer> startStop : List.of(Pair.of(depotsCount, depotsCount + expandedDCsCount), Pair.of(depotsCount + expandedDCsCount, numNodes))) {
            for (int i = startStop.getFirst(); i < startStop.getSecond(); i++) {
                ProcessingNode node1 = (ProcessingNode) nodes.get(i);
                IntVar node1ArrivalVar = timeDimension.cumulVar(manager.nodeToIndex(i));
                // A node holds its gate from arrival plus processing time until arrival plus
                // processing plus gate processing time.
                IntExpr node1GateStartVar = solver.makeSum(node1ArrivalVar, node1.getTimeProcessingSec());
                IntExpr node1DepartureVar = solver.makeSum(node1ArrivalVar, node1.getTimeProcessingPlusGateProcessingSec());
                GateHolder gateHolder1 = (GateHolder) node1;

                ArrayList<IntVar> variables = new ArrayList<>();

                for (int j = startStop.getFirst(); j < startStop.getSecond(); j++) {
                    if (i != j) {
                        GateHolder gateHolder2 = (GateHolder) nodes.get(j);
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

                // This counts the other nodes whose occupancy overlaps this node's, pairwise, and
                // keeps that count strictly below the gate amount. With an amount of 2, at most
                // one other node may overlap this one.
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
        // Unset task options keep the OR-Tools defaults.
        if (null != task.getFirstSolutionStrategy()) {
            builder.setFirstSolutionStrategy(task.getFirstSolutionStrategy());
        }
        if (null != task.getLocalSearchMetaheuristic()) {
            builder.setLocalSearchMetaheuristic(task.getLocalSearchMetaheuristic());
        }
        if (null != task.getSolutionTimeLimitSec()) {
            builder.setTimeLimit(Duration.newBuilder().setSeconds(task.getSolutionTimeLimitSec()).build());
        }
        builder.setLogSearch(true);

        RoutingSearchParameters searchParameters = builder.build();

        AtomicInteger solutionIndex = new AtomicInteger();
        // Only solutions that improve on the stored objective replace the run's result and trigger
        // progress notifications.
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

                experimentManager.notifyProgressChanged(run.getExperimentData().getId(), "current-solution", false, initializedUsername);
                notifyObjectiveFunctionProgressTableChanged(run.getExperimentData()
                        .getId(), initializedUsername);
            }
        });

        // stop if not running
        routing.addSearchMonitor(solver.makeCustomLimit(() -> !getExperimentStateSupplier.get().isRunning()));

        String executionTimerId = "Last mile optimization (google ortools) execution time of rc: " + inputData.getId();
        Timer.start(executionTimerId);
        // The result is null when no solution was found before the search ended.
        Assignment solution = routing.solveWithParameters(searchParameters);
        Timer.end(executionTimerId);

        experimentProgress.run();
        log.info("routing.status() = " + routing.status());

        // No reason is given when a solution exists or when the user stopped the search.
        return Result.builder()
                .task(task)
                .solution(solution)
                .solutionFound(null != solution)
                .solutionNotFoundReason(
                        (null == solution && !getExperimentStateSupplier.get().isStoppedByUser())
                                // status 4: search stopped by the time limit
                                ? (routing.status() == 4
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
        // Virtual DC nodes are numbered right after the depots, in vehicle, load and gate order.
        // This numbering must match the expanded DC range that solve reads from the node list.
        int index = task.getDepots().size();
        for (int i = 0; i < vehiclesCount; i++) {
            Vehicle vehicle = task.getVehicles().get(i);
            Depot depot = vehicle.getDepot();
            DC dc = depot.getDc();
            AllProductsGroup allProductsGroup = dc.getFacilityData().getScenario().getAllProductsGroup();

            List<Gate> gates = dc.getGates();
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
                    // The copy is either unperformed (-1) or served by vehicle i.
                    routing.vehicleVar(virtualDCIndex).setValue(new long[]{-1L, i});
                    gatesNodesIndices.add(virtualDCIndex);

                    index++;
                }
                // With penalty 0 and max cardinality 1, at most one gate copy of each load is
                // visited, and skipping the load costs nothing.
                routing.addDisjunction(gatesNodesIndices.stream().mapToLong(Long::longValue).toArray(), 0, 1);


            }
        }
        return expandedDCs;
    }


}
