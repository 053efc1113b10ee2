/*
 * Builds a placeholder experiment run and fills its statistics container with made-up values, so
 * charts can be previewed without running the experiment. dummyData first picks a run class that
 * matches the experiment type. It then widens the requested statistics to include every statistic
 * nested in templates and list templates. Finally it writes synthetic values for each statistic
 * whose container slot is still empty. Key combinations come from at most five scenario objects,
 * or custom owner types, per key. Each combination gets four timed values, and nothing is written
 * when the run has no scenario.
 */
package com.garlania.service.services;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.comparison.ComparisonExperimentData;
import com.garlania.data.experiment.comparison.ComparisonRun;
import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.data.experiment.costtoserve.CostToServeRun;
import com.garlania.data.experiment.custom.CustomExperimentData;
import com.garlania.data.experiment.custom.CustomExperimentRun;
import com.garlania.data.experiment.gfa.GFAData;
import com.garlania.data.experiment.gfa.GFARun;
import com.garlania.data.experiment.gfa.GFAWithRoadsData;
import com.garlania.data.experiment.gfa.GFAWithRoadsRun;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.experiment.no.NetworkOptimizationData;
import com.garlania.data.experiment.no.OptimizationRun;
import com.garlania.data.experiment.risk.RiskAnalysisExperimentData;
import com.garlania.data.experiment.risk.RiskAnalysisRun;
import com.garlania.data.experiment.safetystock.SafetyStockExperimentData;
import com.garlania.data.experiment.safetystock.SafetyStockRun;
import com.garlania.data.experiment.simulation.ModelRun;
import com.garlania.data.experiment.simulation.SimulationData;
import com.garlania.data.experiment.transport_optimization.CapacitatedTransportOptimizationExperimentData;
import com.garlania.data.experiment.transport_optimization.CapacitatedTransportOptimizationRun;
import com.garlania.data.experiment.transport_optimization.TransportOptimizationExperimentData;
import com.garlania.data.experiment.transport_optimization.TransportOptimizationRun;
import com.garlania.data.experiment.variation.VariationExperimentData;
import com.garlania.data.experiment.variation.VariationRun;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.model.ICustomer;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.simulation.model.ISupplier;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.Statistics;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.annotation.ValueType;
import com.garlania.data.statistics.template.IListTemplate;
import com.garlania.data.statistics.template.ITemplate;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.experiment.custom.ExperimentLogger;
import com.garlania.service.exception.ManagerException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
class ChartDataPreviewServiceHelper {
    /**
     * Cap on how many names are taken for each statistics key; with three keys this allows at most
     * 5 * 5 * 5 = 125 combinations.
     */
    private static final int SAMPLES_AMOUNT = 5;
    /**
     * Together with TIME_STEP this gives each combination four points, at times 0, 10, 20 and 30.
     */
    private static final int TIME_SAMPLES_AMOUNT = 4;
    private static final int TIME_STEP = 10;
    /**
     * Limit on how many items the expansion loop may poll before it gives up with an exception.
     */
    private static final int MAX_STAT_CYCLE = 100000;
    private final CustomTypeManager customTypeManager;

    ChartDataPreviewServiceHelper(CustomTypeManager customTypeManager) {
        this.customTypeManager = customTypeManager;
    }

    /**
     * The returned run carries the synthetic data in its own statistics container; an experiment
     * type with no dummy run throws UnimplementedException.
     */
    public IExperimentRun<? extends IExperimentData> dummyData(IExperimentData experimentData,
            List<IStatistics> statistics) {
        IExperimentRun<?> dummyRun = createDummyRun(experimentData);
        fillWithData(dummyRun, statistics);

        return dummyRun;
    }

    private void fillWithData(IExperimentRun<?> dummyRun, List<IStatistics> statisticsList) {
        // Expanding first means the children that templates draw on also get values, not just the
        // statistics that were asked for.
        Collection<IStatistics> expandedStatistics = expandWithUnderlyingStatistics(statisticsList);
        fillContainerWithTempData(dummyRun.getStatisticsContainer(), expandedStatistics, dummyRun.getScenario());
    }

    @NotNull
    private Collection<IStatistics> expandWithUnderlyingStatistics(List<IStatistics> statisticsList) {
        // Breadth-first walk: each polled statistic's children are appended, so templates nested
        // at any depth get expanded.
        Queue<IStatistics> queue = new ArrayDeque<>(statisticsList);

        // Collectors.toMap without a merge function throws IllegalStateException if two requested
        // statistics share a name.
        Map<String, IStatistics> result = statisticsList.stream()
                .collect(Collectors.toMap(IStatistics::getName, s -> s));

        int iterations = 0;

        while (!queue.isEmpty()) {
            IStatistics iStatistics = queue.poll();

            List<IStatistics> underlyingStatistics;
            if (iStatistics instanceof ITemplate) {
                underlyingStatistics = ((ITemplate) iStatistics).getUnderlyingStatistics();
            } else if (iStatistics instanceof IListTemplate) {
                underlyingStatistics = ((IListTemplate) iStatistics).getList();
            } else {
                underlyingStatistics = Collections.emptyList();
            }

            // A statistic reachable through several templates is queued and expanded once per
            // path, and templates that refer back to each other never drain the queue; the
            // iteration cap below is what stops that.
            queue.addAll(underlyingStatistics);

            // A child whose name is already in the map replaces the earlier entry, so each name
            // ends up with a single statistic.
            for (IStatistics underlyingStatistic : underlyingStatistics) {
                result.put(underlyingStatistic.getName(), underlyingStatistic);
            }

            // The counter rises once per polled item, so a cyclic configuration throws after
            // 100000 polls instead of looping forever.
            if (++iterations > MAX_STAT_CYCLE) {
                throw new ManagerException.InternalException("The collecting underlying statistics was interrupted to avoid infinite loop. "
                        + "Check underlying statistics correct configuration");
            }
        }

        return result.values();
    }

    private void fillContainerWithTempData(IContainer container, Collection<IStatistics> statisticsList,
            Scenario scenario) {

        // Item names come from the scenario, so without one the container is left untouched.
        if (scenario == null) {
            return;
        }

        for (IStatistics statistics : statisticsList) {
            // Statistics that already have items in the container keep them and get no extra fake
            // values.
            if (!container.getItems(statistics).isEmpty()) {
                continue;
            }
            // Custom tables only get an empty table registered under the statistic's name; no
            // values are added.
            if (statistics.getValueType().equals(ValueType.CustomTable)) {
                CustomTableData simpleTableData = new CustomTableData(statistics.getName());
                container.addCustomTable(simpleTableData);
            } else if (statistics instanceof Statistics) {
                String[][] keyValuesArray = createItemsCombinations(statistics, scenario, statistics);

                for (int j = 0; j < keyValuesArray.length; j++) {
                    for (int i = 0; i < TIME_SAMPLES_AMOUNT; i++) {
                        // The value is the time index plus the row index: row j = 2 gets 2, 3, 4,
                        // 5 at times 0, 10, 20, 30, so each row draws its own line.
                        container.addValue(statistics, TIME_STEP * i, (double) i + j, keyValuesArray[j]);
                    }
                }
            }
        }
    }

    /**
     * Returns the cross product of sample names across all keys, one row per combination and one
     * column per key; the caller passes the same statistic as both data and statistics.
     */
    private String[][] createItemsCombinations(IStatistics data, Scenario scenario,
            IStatistics statistics) {
        List<List<String>> names = new ArrayList<>();
        int itemsNum = 1;
        for (int i = 0; i < data.getStatisticsKeys().length; i++) {
            StatisticsKey key = data.getStatisticsKeys()[i];
            // Only StatisticsKeys entries name a persistable class; any other key falls back to
            // custom owner type names.
            Class<? extends IPersistable> clazz = key instanceof StatisticsKeys
                    ? ((StatisticsKeys) key).getPersistableClass() : null;

            List<String> availableNames;
            if (clazz != null) {
                availableNames = new ArrayList<>();

                // The OBJECT key lists scenario facilities instead of objects of its own
                // persistable class.
                if (key.equals(StatisticsKeys.OBJECT)) {

                    for (FacilityData<?> facility : scenario.getPersistables(true, FacilityData.class).filterExcluded()) {
                        availableNames.add(facility.getName());
                    }

                } else {
                    for (IPersistable object : scenario.getPersistables(true, clazz).filterExcluded()) {
                        availableNames.add(object.getName());
                    }
                }
            } else {
                availableNames = getAvailableOwnerTypes(statistics);
            }

            // Only the first SAMPLES_AMOUNT names are kept; if any key has no names, itemsNum
            // becomes 0 and the result has no rows.
            names.add(availableNames.subList(0, Math.min(SAMPLES_AMOUNT, availableNames.size())));
            itemsNum *= names.get(names.size() - 1).size();
        }

        // Each row is one key combination that is passed to addValue as that item's key values.
        String[][] result = new String[itemsNum][data.getStatisticsKeys().length];

        // Each row index is decoded as a mixed-radix number, one digit per key
        int n;
        for (int rowIndex = 0; rowIndex < itemsNum; rowIndex++) {
            n = 1;
            for (int index = 0; index < names.size(); index++) {
                // Example with key sizes 2 and 3, which gives 6 rows: for row 4 the first column
                // picks 4 / 1 % 2 = 0 and the second picks 4 / 2 % 3 = 2, so every row gets a
                // different pair.
                result[rowIndex][index] = names.get(index).get(rowIndex / n % names.get(index).size());
                n *= names.get(index).size();
            }
        }
        return result;
    }

    /**
     * Collects the simple class names of the custom customer, DC and supplier types that the
     * statistic can be attached to, in that order.
     */
    private List<String> getAvailableOwnerTypes(IStatistics statistics) {
        return Stream.of(ICustomer.class, IDC.class, ISupplier.class)
                .flatMap(c -> customTypeManager.getCustomTypes(c).stream())
                .filter(statistics::isAvailableAt)
                .map(Class::getSimpleName).collect(Collectors.toList());
    }

    @NotNull
    private static IExperimentRun<? extends IExperimentData> createDummyRun(IExperimentData data) {
        IExperimentRun<? extends IExperimentData> run;
        switch (data.getType()) {
            case SIMULATION:
                Container container = new Container();
                container.setSettings(data.getStatisticsSettings());

                // The simulation container is advanced forty time steps before the run is built
                // around it.
                final int simulationTimeSteps = 40;
                for (int i = 0; i < simulationTimeSteps; i++) {
                    container.timeStep();
                }
                run = new ModelRun((SimulationData) data, container);
                break;
            case NETWORK_OPTIMIZATION:
                run = new OptimizationRun("Dummy", (NetworkOptimizationData) data);
                break;
            case CUSTOM:
                CustomExperimentRun customExperimentRun = new CustomExperimentRun((CustomExperimentData) data);
                // The custom run gets its own new logger before it is returned.
                customExperimentRun.setLogger(new ExperimentLogger());
                run = customExperimentRun;
                break;
            case VARIATION:
                run = new VariationRun("Dummy", (VariationExperimentData) data);
                break;
            case COMPARISON:
                run = new ComparisonRun("Dummy", (ComparisonExperimentData) data);
                break;
            case SAFETY_STOCK:
                run = new SafetyStockRun("Dummy", (SafetyStockExperimentData) data);
                break;
            case RISK_ANALYSIS:
                run = new RiskAnalysisRun("Dummy", (RiskAnalysisExperimentData) data);
                break;
            case GFA:
                Container gfaContainer = new Container();
                gfaContainer.setSettings(data.getStatisticsSettings());
                run = new GFARun((GFAData) data, gfaContainer);
                break;
            case GFA_WITH_ROADS:
                Container gfaWithRoadsContainer = new Container();
                gfaWithRoadsContainer.setSettings(data.getStatisticsSettings());
                run = new GFAWithRoadsRun((GFAWithRoadsData) data, gfaWithRoadsContainer);
                break;
            case VEHICLE_ROUTING_PROBLEM:
                Container toContainer = new Container();
                toContainer.setSettings(data.getStatisticsSettings());
                run = new TransportOptimizationRun((TransportOptimizationExperimentData) data, toContainer);
                break;
            case CAPACITATED_VEHICLE_ROUTING_PROBLEM:
                Container ctoContainer = new Container();
                ctoContainer.setSettings(data.getStatisticsSettings());
                run = new CapacitatedTransportOptimizationRun((CapacitatedTransportOptimizationExperimentData) data,
                        ctoContainer);
                break;
            case COST_TO_SERVE:
                run = new CostToServeRun("Dummy", (CostToServeData) data);
                break;
            case LAST_MILE_OPTIMIZATION:
                Container mrContainer = new Container();
                mrContainer.setSettings(data.getStatisticsSettings());
                run = new LastMileOptimizationRun((LastMileOptimizationData) data, mrContainer);
                break;
            // Any experiment type not listed above cannot be previewed and throws here.
            default:
                throw new ManagerException.UnimplementedException("Not implemented yet");
        }
        return run;
    }

}
