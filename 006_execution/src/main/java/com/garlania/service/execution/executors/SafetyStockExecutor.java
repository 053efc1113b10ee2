/*
 * Runs a safety stock experiment. execute resolves the scenario, builds the experiment and
 * publishes it through an atomic reference for stop. It then attaches the listener and run, loads
 * GIS data and the SDS list, checks for a stop, runs, and applies the experiment's additional
 * result processing. Failures in running or post-processing are logged and reported as false.
 */
package com.garlania.service.execution.executors;

import com.garlania.data.experiment.safetystock.SafetyStockExperimentData;
import com.garlania.data.experiment.safetystock.SafetyStockRun;
import com.garlania.data.resource.Messages;
import com.garlania.service.business.GarbageCollectorUtils;
import com.garlania.service.business.experiment.IExperimentListener;
import com.garlania.service.business.experiment.safety_stock.SafetyStockExp;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.execution.ExecutionPersistenceManager;
import com.garlania.service.localization.LocalizedMessages;

import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SafetyStockExecutor extends ASdsListExecutor<SafetyStockExperimentData, SafetyStockRun> implements ProgressAware {

    /**
     * An AtomicReference, so that stop on another thread sees the experiment once execute has set
     * it.
     */
    private final AtomicReference<SafetyStockExp> experimentRef;
    @Getter
    @Setter
    private IExperimentListener progressListener;

    public SafetyStockExecutor(SafetyStockExperimentData safetyStockExperimentData, LocalizedMessages localizedMessages,
                               ExecutionPersistenceManager executionPersistenceManager, ALXOnlineRouteProvider alxOnlineRouteProvider,
                               ExecutorSettings executorSettings) {
        super(safetyStockExperimentData, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, executorSettings);
        this.experimentRef = new AtomicReference<>();
    }

    @Override
    protected SafetyStockRun createRun() {
        return new SafetyStockRun(Messages.Text_Result, this.experimentData);
    }

    @Override
    protected boolean execute() {
        this.executionManager.getCustomTypeManager().resolveScenario(this.experimentData.getScenario());
        SafetyStockExp experiment = new SafetyStockExp(this.experimentData, getAlxOnlineRouteProvider(),
                this.executionManager.getScenarioManager(), this.executionManager.getExperimentManager(), getLocalizedMessages());
        this.experimentRef.set(experiment);
        // The listener is read once here, so one set after this point is not seen by the
        // experiment.
        experiment.setExperimentListener(getProgressListener());
        experiment.setRun(this.experimentRun);
        // Loading happens before the stop check and outside the try, so its exceptions propagate
        // instead of becoming false.
        initGisData(true);
        initSdsList();
        try {
            if (stopped) {
                return true;
            }
            experiment.run();
            // Runs only after run returns normally, and its failure also yields false.
            experiment.additionalResultProcessing();
        } catch (Exception e) {
            log.error("Safety stock experiment failed", e);
            return false;
        }
        return true;
    }

    @Override
    public SafetyStockExp getExperiment() {
        return this.experimentRef.get();
    }

    @Override
    public void stop() {
        super.stop();
        // Null until execute publishes the experiment; the inherited stop always runs first.
        if (getExperiment() != null) {
            getExperiment().stop();
        }
    }

    @Override
    protected void clean() {
        // Cleanup consists only of triggering garbage collection.
        GarbageCollectorUtils.startGarbageCollector();
    }
}
