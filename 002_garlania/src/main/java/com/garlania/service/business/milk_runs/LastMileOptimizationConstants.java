/*
 * Holds shared settings for a last-mile routing solver built on OR-Tools: size limits, drop
 * penalties, timeouts, dimension and thread names, and default search options. It also holds a
 * two-way mapping between the application's first-solution strategy enum and OR-Tools'
 * FirstSolutionStrategy values. The reverse map is computed from the forward one, so an entry
 * added to the forward map is available in both directions.
 */
package com.garlania.service.business.milk_runs;

import com.garlania.data.experiment.lmo.LastMileFirstSolutionStrategy;
import com.google.ortools.constraintsolver.FirstSolutionStrategy;
import com.google.ortools.constraintsolver.LocalSearchMetaheuristic;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

@SuppressWarnings({"UnusedDeclaration"})
public class LastMileOptimizationConstants {

    // Large value used as infinity
    public static final long INFINITY = 10_000_000_000L;


    @SuppressWarnings("unused")
    public static final int MAXIMUM_ORDERS_PLE = 20;
    public static final int MAXIMUM_ORDERS_SANDBOX = 150;
    public static final int MAXIMUM_NODES = 5000;

    public static final int RELOAD_COUNT = 1;

    // This is a hundred times INFINITY (10^12 against 10^10), while dropping a DC costs nothing.
    public static final long DROP_ORDER_PENALTY = 1_000_000_000_000L;
    public static final long DROP_DC_PENALTY = 0L;

    public static final int SEARCH_OVERTIME_SEC = 5;

    public static final int SEARCH_OVERTIME_GRACEFUL_WAIT_AFTER_TIMEOUT_SEC = 2;

    public static final int MAX_FRACTION_DIGITS = 10;

    public static final int THREADS_CHECK_PERIOD_MS = 50;

    // These names and the defaults below are not final, so any code can reassign them at runtime.
    public static String TIME_DIMENSION_NAME = "Time";
    public static String CAPACITY_DIMENSION_NAME = "Capacity";
    public static String VISITED_LOCATIONS_DIMENSION_NAME = "MaxLocations";

    public static String SOLVER_THREAD_NAME = "LMOSolverThread";
    public static String TIMEOUT_THREAD_NAME = "LMOTimeoutThread";

    public static FirstSolutionStrategy.Value DEFAULT_FIRST_SOLUTION_STRATEGY = FirstSolutionStrategy.Value.PATH_MOST_CONSTRAINED_ARC;
    public static LocalSearchMetaheuristic.Value DEFAULT_LOCAL_SEARCH_METAHEURISTIC = LocalSearchMetaheuristic.Value.GUIDED_LOCAL_SEARCH;
    // Map.ofEntries builds an immutable map and throws at class initialisation on a duplicate key.
    // All twelve values here are distinct, which keeps the inversion below lossless.
    public static final Map<LastMileFirstSolutionStrategy, FirstSolutionStrategy.Value> LMO_FIRST_SOLUTION_STRATEGIES_TO_OR_TOOLS_FIRST_SOLUTION_STRATEGIES = Map.ofEntries(
            Map.entry(LastMileFirstSolutionStrategy.AUTOMATIC, FirstSolutionStrategy.Value.AUTOMATIC),
            Map.entry(LastMileFirstSolutionStrategy.PATH_CHEAPEST_ARC, FirstSolutionStrategy.Value.PATH_CHEAPEST_ARC),
            Map.entry(LastMileFirstSolutionStrategy.PATH_MOST_CONSTRAINED_ARC, FirstSolutionStrategy.Value.PATH_MOST_CONSTRAINED_ARC),
            Map.entry(LastMileFirstSolutionStrategy.SAVINGS, FirstSolutionStrategy.Value.SAVINGS),
            Map.entry(LastMileFirstSolutionStrategy.CHRISTOFIDES, FirstSolutionStrategy.Value.CHRISTOFIDES),
            Map.entry(LastMileFirstSolutionStrategy.PARALLEL_CHEAPEST_INSERTION, FirstSolutionStrategy.Value.PARALLEL_CHEAPEST_INSERTION),
            Map.entry(LastMileFirstSolutionStrategy.SEQUENTIAL_CHEAPEST_INSERTION, FirstSolutionStrategy.Value.SEQUENTIAL_CHEAPEST_INSERTION),
            Map.entry(LastMileFirstSolutionStrategy.LOCAL_CHEAPEST_INSERTION, FirstSolutionStrategy.Value.LOCAL_CHEAPEST_INSERTION),
            Map.entry(LastMileFirstSolutionStrategy.LOCAL_CHEAPEST_COST_INSERTION, FirstSolutionStrategy.Value.LOCAL_CHEAPEST_COST_INSERTION),
            Map.entry(LastMileFirstSolutionStrategy.GLOBAL_CHEAPEST_ARC, FirstSolutionStrategy.Value.GLOBAL_CHEAPEST_ARC),
            Map.entry(LastMileFirstSolutionStrategy.LOCAL_CHEAPEST_ARC, FirstSolutionStrategy.Value.LOCAL_CHEAPEST_ARC),
            Map.entry(LastMileFirstSolutionStrategy.FIRST_UNBOUND_MIN_VALUE, FirstSolutionStrategy.Value.FIRST_UNBOUND_MIN_VALUE)
    );

    // This must stay textually after the forward map, because static fields initialise in order
    // and it reads that map. If two keys ever shared a value, the inverted map would keep only one
    // of them.
    public static final Map<FirstSolutionStrategy.Value, LastMileFirstSolutionStrategy> OR_TOOLS_FIRST_SOLUTION_STRATEGIES_TO_LMO_FIRST_SOLUTION_STRATEGIES =
            MapUtils.invertMap(LMO_FIRST_SOLUTION_STRATEGIES_TO_OR_TOOLS_FIRST_SOLUTION_STRATEGIES);

    // Map.ofEntries gives no fixed iteration order, so the values are sorted by OR-Tools enum
    // ordinal to get a stable sequence. Stream.toList returns an unmodifiable list.
    public static List<FirstSolutionStrategy.Value> getOrToolsFirstSolutionStrategies() {
        return LMO_FIRST_SOLUTION_STRATEGIES_TO_OR_TOOLS_FIRST_SOLUTION_STRATEGIES.values().stream()
                .sorted(Comparator.comparing(FirstSolutionStrategy.Value::ordinal))
                .toList();
    }

    // PATH_MOST_CONSTRAINED_ARC maps back to the enum constant of the same name. If the default
    // were reassigned to a value absent from the map, this would return null.
    public static LastMileFirstSolutionStrategy getLMODefaultFirstSolutionStrategy() {
        return OR_TOOLS_FIRST_SOLUTION_STRATEGIES_TO_LMO_FIRST_SOLUTION_STRATEGIES.get(DEFAULT_FIRST_SOLUTION_STRATEGY);
    }

    // This is a public, mutable array holding a single metaheuristic.
    public static LocalSearchMetaheuristic.Value[] LOCAL_SEARCH_METAHEURISTICS = {
            LocalSearchMetaheuristic.Value.GUIDED_LOCAL_SEARCH
    };

    public static final int ROUTING_FAIL_TIMEOUT = 4;

    public static final boolean DEFAULT_USE_DEEP_SEARCH = false;

    public static final boolean DEFAULT_MINIMIZE_ALL_VEHICLES_SPAN = false;
}
