/*
 * Executes a comparison experiment as a VariationExp over scenario variations. execute resolves
 * custom types in the scenario and builds the experiment bound to the run and to the progress
 * listener set through ProgressAware. It then gathers the simulation configuration of each
 * variator value and prepares GIS data for all of them before running. The listener is handed to
 * the experiment once, at construction, so it must be set before execute.
 */
package com.garlania.service.execution.executors;

import com.garlania.data.experiment.comparison.ComparisonExperimentData;
import com.garlania.data.experiment.comparison.ComparisonRun;
import com.garlania.data.experiment.simulation.SimulationData;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.GarbageCollectorUtils;
import com.garlania.service.business.experiment.IExperimentListener;
import com.garlania.service.business.experiment.variation.VariationExp;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.execution.ExecutionPersistenceManager;
import com.garlania.service.execution.state.ExecutionState;
import com.garlania.service.execution.state.ExecutionStep;
import com.garlania.service.localization.LocalizedMessages;

import java.util.List;

import lombok.Getter;

public class ComparisonExecutor extends ASdsListExecutor<ComparisonExperimentData, ComparisonRun>
        implements ProgressAware {
    /**
     * Null until execute builds it; stop interrupts it through getExperiment.
     */
    @Getter
    protected VariationExp experiment;
    private IExperimentListener experimentListener;

    public ComparisonExecutor(ComparisonExperimentData comparisonExperimentData, LocalizedMessages localizedMessages, ExecutionPersistenceManager executionPersistenceManager, ALXOnlineRouteProvider alxOnlineRouteProvider, ExecutorSettings executorSettings) {
        super(comparisonExperimentData, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, executorSettings);
    }

    @Override
    protected ComparisonRun createRun() {
        return new ComparisonRun(Messages.Text_Result, experimentData);
    }

    @Override
    protected boolean execute() {
        executionManager.getCustomTypeManager().resolveScenario(experimentData.getScenario());

        experiment = new VariationExp(
                experimentData,
                executionManager.getScenarioManager(),
                executionManager.getExperimentManager(),
                getLocalizedMessages(),
                getAlxOnlineRouteProvider(),
                getUsername()
        );

        experiment.setRun(experimentRun);

        // Passes the listener held at this moment; one set later through setProgressListener does
        // not reach this experiment.
        experiment.setExperimentListener(experimentListener);

        // One SimulationData per variator value, in the variator's order, so GIS data is prepared
        // for the configuration of each variant.
        final List<SimulationData> rcList = experimentData.getVariation().getVariator().getValues()
                .stream().map(Scenario::getSimulationRunConfiguration).toList();

        // Runs outside the try, so a failure here leaves the method without the processException
        // report.
        initGisData(true, rcList);
        try {
            if (this.stopped) {
                return true;
            }
            experiment.run();
            return true;
        } catch (Exception e) {
            // Failures are reported through processException with a FAILED state that carries the
            // exception, and the method then returns false.
            processException(e, ExecutionState.running(ExecutionStep.FAILED).failed(e));
            return false;
        }
    }

    /**
     * Runs the inherited stop first, then interrupts the variation experiment if execute has built
     * it.
     */
    @Override
    public void stop() {
        super.stop();
        if (getExperiment() != null) {
            getExperiment().interrupt();
        }
    }

    @Override
    public IExperimentListener getProgressListener() {
        return experimentListener;
    }

    @Override
    public void setProgressListener(IExperimentListener listener) {
        this.experimentListener = listener;
    }

    /**
     * Requests garbage collection without calling the inherited clean.
     */
    @Override
    protected void clean() {
        GarbageCollectorUtils.startGarbageCollector();
    }
}
