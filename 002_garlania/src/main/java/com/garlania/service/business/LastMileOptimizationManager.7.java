package com.garlania.service.business;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.experiment.milk_runs.LastMileOptimizationExperiment;
import com.garlania.service.business.experiment.ortools.ORToolsUtils;
import com.garlania.service.business.milk_runs.DC;
import com.garlania.service.business.milk_runs.Gate;
import com.garlania.service.business.milk_runs.LastMileOptimizationConstants;
import com.garlania.service.business.milk_runs.Order;
import com.garlania.service.business.milk_runs.PathInfo;
import com.garlania.service.business.milk_runs.Result;
import com.garlania.service.business.milk_runs.Task;
import com.garlania.service.business.milk_runs.TimeWindow;
import com.garlania.service.business.milk_runs.Vehicle;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.validation.Status;
import com.google.ortools.constraintsolver.FirstSolutionStrategy;
import com.google.ortools.constraintsolver.LocalSearchMetaheuristic;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.jetbrains.annotations.NotNull;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import static com.garlania.service.business.milk_runs.LastMileOptimizationConstants.DEFAULT_FIRST_SOLUTION_STRATEGY;
import static com.garlania.service.business.milk_runs.LastMileOptimizationConstants.DEFAULT_LOCAL_SEARCH_METAHEURISTIC;
import static com.garlania.service.business.milk_runs.LastMileOptimizationConstants.LMO_FIRST_SOLUTION_STRATEGIES_TO_OR_TOOLS_FIRST_SOLUTION_STRATEGIES;
import static com.garlania.service.business.milk_runs.LastMileOptimizationConstants.LOCAL_SEARCH_METAHEURISTICS;
import static com.garlania.service.business.milk_runs.LastMileOptimizationConstants.SOLVER_THREAD_NAME;
import static com.garlania.service.business.milk_runs.LastMileOptimizationConstants.TIMEOUT_THREAD_NAME;
import static java.util.stream.Collectors.groupingBy;

@Component
@Slf4j
public class LastMileOptimizationManager {

    private final ScenarioManager scenarioManager;
    private final CustomTypeManager customTypeManager;
    private final ProjectUnitManager projectUnitManager;

    /**
     * A set is used so that repeated conversion failures appear once. If there are no errors, the
     * status is OK; otherwise the messages are joined by newlines.
     */
    private record ConversionErrorsContainer(Set<String> errors) {
        public Status getStatus() {
            return errors.size() > 0 ? Status.error(String.join("\n", errors)) : Status.ok();
        }
    }

    record VehicleAndFacility(VehicleType vehicleType, IFacilityData facility) {
    }

    /**
     * Native libraries and the unit converter have to be ready before the task is built. Exactly
     * 5000 real nodes still passes.
     */
    public Status getNodesCountValidationStatus(@NotNull LastMileOptimizationData lastMileOptimizationData) {
        ORToolsUtils.loadLibraries();
        Scenario scenario = lastMileOptimizationData.getScenario();
        scenarioManager.initUnitConverter(scenario);
        Task task = createTask(lastMileOptimizationData, LocaleContextHolder.getLocale());
        int nodesCount = task.getRealNodesCount();
        if (nodesCount > 5000) {
            return Status.warning(
                    "i18n-ValidationClassRuleFactory_LAST_MILE_OPTIMIZATION_the_number_of_nodes_exceeds_the_maximum_allowed",
                    o -> Messages.LastMileOptimization_ErrorSourcePreviewOrders,
                    new String[]{String.valueOf(nodesCount)}
            );
        }
        return Status.ok();
    }

    /**
     * Only the period with the latest end date is checked. The match is by reference, so the
     * passed period must be the same instance held by the scenario. A scenario without periods is
     * always OK.
     */
    public Status getOrderDeliveryEndTimeAfterScenarioEndTimeValidationStatus(
            @NotNull Scenario scenario,
            @NotNull TimePeriod timePeriod
    ) {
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
     * An explicit seed takes precedence over the random seed, and 0 is used when both are null, so
     * results are always reproducible.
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

    /**
     * A limit of zero or less means unlimited, so the whole scenario time window is allowed as
     * travel time. A positive limit is converted to seconds and truncated, for example 2 h becomes
     * 7200.
     */
    private long getMaxTravelTimeSec(@NotNull LastMileOptimizationData inputData, MeasurementUnit timeSecondUnit, ScenarioUnitConverter unitConverter, ConversionErrorsContainer conversionErrorsContainer, TimeWindow globalTimeWindow) {
        return inputData.getMaxTravelTimeLimit().longValue() > 0L ?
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
     * The order of steps matters. Types and the unit converter are set up before any conversion.
     * One Random is then shared by gates, path infos and orders, so moving or adding a draw
     * changes every later value.
     */
    @Transactional
    public List<Order> orders(@NotNull LastMileOptimizationData inputData, boolean filterOrders, Locale locale) {
        Scenario scenario = inputData.getScenario();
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

        // These are checked only when the JVM runs with assertions enabled.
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

    /**
     * In deep search, each combination gets the full calculation limit. For example, 5 strategies
     * × 3 metaheuristics with a 60 s limit gives 900 s. The 5 s timeout margin added per run is
     * not included.
     */
    public long getMaxExperimentDurationSec(@NotNull LastMileOptimizationData data) {
        int deepSearchMultiplier =
                data.isUseDeepSearch() ?
                        LMO_FIRST_SOLUTION_STRATEGIES_TO_OR_TOOLS_FIRST_SOLUTION_STRATEGIES.size() * LOCAL_SEARCH_METAHEURISTICS.length
                        : 1;
        var scenario = data.getScenario();
        // The conversion is truncated to a whole number of seconds before the multiplication is
        // done in long.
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

    /**
     * The native solver libraries are loaded before any path. An unknown first-solution strategy
     * falls back to the default, and the metaheuristic is always the default outside deep search.
     */
    @NotNull
    public Result solve(
            @NotNull LastMileOptimizationRun run,
            @NotNull Supplier<LastMileOptimizationExperiment.ExperimentState> getExperimentStateSupplier,
            @NotNull Runnable experimentProgress,
            @NotNull Consumer<LastMileOptimizationExperiment.ExperimentState> experimentStateUpdateConsumer,
            String initializedUsername
    ) {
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
     * Tries every first-solution strategy with every metaheuristic and keeps the lowest objective
     * value. If no combination finds a solution, it returns the default combination's result, or
     * else the first one run. This needs at least one combination, or firstResult stays null.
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

                // The strict comparison keeps the earliest combination when objective values tie.
                if (null != objectiveValue &&
                        (null == bestCombinationResult || objectiveValue < bestCombinationResult.result.getSolution().objectiveValue())
                ) {
                    bestCombinationResult = new CombinationResult(result, firstStrategy, localSearch);
                }

                if (firstStrategy == DEFAULT_FIRST_SOLUTION_STRATEGY && localSearch == DEFAULT_LOCAL_SEARCH_METAHEURISTIC) {
                    defaultResult = result;
                }

                // Checked after each combination, so a user stop ends the search before the next
                // solve starts but never cuts the current one short.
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

            assert null != firstResult;
            return Optional.ofNullable(defaultResult).orElse(firstResult);
        }
    }

    /**
     * Runs task creation and solving on a separate named thread, watched by a timeout thread that
     * sleeps for the calculation limit plus a 5 s margin. For example, a 60 s limit gives a 65 s
     * wait.
     */
    @NotNull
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
                    // The task is stored before solving so that a result built after a timeout or
                    // interruption still carries the task.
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
                    // An exception cannot leave the thread, so it is stored here and rethrown by
                    // the waiting thread once the solver has ended.
                    exceptionRef.set(e);
                }
            }, String.format("%s_%d", SOLVER_THREAD_NAME, rcId));

            // Timeout handler that marks the experiment as stopped by timeout after a deadline
            Thread timeoutThread = new Thread(() -> {

                try {
                    Thread.sleep(
                            (
                                    getMaxCalculationTimeLimitSec(run.getExperimentData()) + 5
                            ) * 1000
                    );  // timeout in seconds + safety margin
                    log.warn("Timeout reached: forcing solver to stop.");
                    // A user stop takes precedence, so a timeout never overwrites it.
                    if (!getExperimentStateSupplier.get().isStoppedByUser()) {
                        experimentStateUpdateConsumer.accept(LastMileOptimizationExperiment.ExperimentState.STOPPED_BY_TIMEOUT_THREAD);
                    }
                    // The extra two seconds keep this thread alive after the timeout flag is set,
                    // so the solver can react to the flag and return its own result before the
                    // polling loop sees this thread end and interrupts the solver.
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
                // The solver is checked first, so when both threads have ended, its result or
                // exception wins over the timeout path.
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

                if (experimentNotRunningMs < MAX_EXPERIMENT_NOT_RUNNING_INTERVAL_MS) {
                    LastMileOptimizationExperiment.ExperimentState experimentState = getExperimentStateSupplier.get();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the caller can still see the
                        // interruption.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    if (!experimentState.isRunning()) {
                        //Is not running anymore
                        experimentNotRunningMs += 50;
                    }
                } else {
                    //Experiment not running for too long: stop both threads
                    timeoutThread.interrupt();
                    solverThread.interrupt();
                    break;
                }
            }

            // With no result from the solver, an empty result is built. TIMEOUT is given as the
            // reason only when the state is STOPPED_BY_TIMEOUT_THREAD; otherwise the reason stays
            // null.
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
                                                case STOPPED_BY_TIMEOUT_THREAD -> Result.SolutionNotFoundReason.TIMEOUT;
                                                default -> null;
                                            }
                                    )
                                    .build()
                    );
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    /**
     * Returns the smallest digit count from 0 to 10 at which every distinct vehicle capacity and
     * order quantity, scaled by 10^digits, lies within 1e-9 of an integer. For example, {10, 2.5,
     * 0.125} gives 3. An empty task gives 0.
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
                // The tolerance absorbs binary rounding such as 0.1 × 10 not being exactly 1.
                if (Math.abs(scaled - Math.round(scaled)) > 1e-9) { // przybliżenie do float
                    allWhole = false;
                    break;
                }
            }

            if (allWhole) {
                return digits;
            }
        }

        // Also returned when values still have fractions at 10 digits.
        return 10; // fallback: nie znaleziono mniejszego
    }
}
