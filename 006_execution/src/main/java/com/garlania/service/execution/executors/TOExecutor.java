/*
 * Runs a transport optimization and fills its result statistics. execute resolves the scenario,
 * builds the experiment, checks for a stop and runs it. It then adds an optimization-results
 * dashboard page and fills path, segment and skipped-customer statistics into the run's container.
 * The experiment lives only in a local variable of execute, so nothing else in this class keeps a
 * reference to it.
 */
package com.garlania.service.execution.executors;

import com.garlania.data.experiment.transport_optimization.TransportOptimizationExperimentData;
import com.garlania.data.experiment.transport_optimization.TransportOptimizationRun;
import com.garlania.data.resource.Messages;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.dashboard.PageType;
import com.garlania.service.business.experiment.to.TransportOptimizationExp;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.execution.ExecutionPersistenceManager;
import com.garlania.service.localization.LocalizedMessages;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TOExecutor extends TempExecutorOverride<TransportOptimizationExperimentData, TransportOptimizationRun> {

    public TOExecutor(TransportOptimizationExperimentData transportOptimizationExperimentData,
                      LocalizedMessages localizedMessages,
                      ExecutionPersistenceManager executionPersistenceManager,
                      ALXOnlineRouteProvider alxOnlineRouteProvider,
                      ExecutorSettings executorSettings) {
        super(transportOptimizationExperimentData, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, executorSettings);
    }

    @Override
    protected TransportOptimizationRun createRun() {
        // Each run gets its own container, configured from the data's statistics settings.
        Container statisticsContainer = new Container();
        statisticsContainer.setSettings(this.experimentData.getStatisticsSettings());
        return new TransportOptimizationRun(this.experimentData, statisticsContainer);
    }

    @Override
    protected boolean execute() {
        this.executionManager.getCustomTypeManager().resolveScenario(this.experimentData.getScenario());
        TransportOptimizationExp experiment = new TransportOptimizationExp(this.experimentData, getLocalizedMessages(),
                getAlxOnlineRouteProvider());
        experiment.setRun(this.experimentRun);
        try {
            // A stop requested before this point returns true after construction but before run.
            if (stopped) {
                return true;
            }
            experiment.run();
            // Statistics are filled only after run returns normally, and a failure while filling
            // them also yields false.
            fillStatistics(experiment);
        } catch (Exception e) {
            log.error("Transport optimization experiment failed", e);
            return false;
        }
        return true;
    }

    private void fillStatistics(TransportOptimizationExp experiment) {
        // Read through the experiment's own run, not the executor's field; the three fill calls
        // below all write into this one container.
        Container container = experiment.getTransportOptimizationRun().getStatisticsContainer();
        // Adds the results page and marks it OPTIMIZATION_RESULT before any statistics are
        // written.
        experiment.getTransportOptimizationRun().getExperimentData().getDashboardData().addPage(Messages.NetworkOptimization_OptimizationResults, 0).setType(PageType.OPTIMIZATION_RESULT);
        experiment.fillPathsStats(container);
        experiment.fillSegmentsStats(container);
        experiment.fillSkippedCustomersStats(container);
    }
}
