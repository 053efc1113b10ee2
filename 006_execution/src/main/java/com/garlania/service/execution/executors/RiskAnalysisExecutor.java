/*
 * Runs a risk analysis experiment. execute resolves the scenario's custom types, builds the
 * experiment and publishes it through an atomic reference so that stop can reach it. It then loads
 * GIS data and the SDS list before running. stop, getExperiment and execute share that reference,
 * and the progress listener is handed to the experiment only at build time.
 */
package com.garlania.service.execution.executors;

import com.garlania.data.experiment.risk.RiskAnalysisExperimentData;
import com.garlania.data.experiment.risk.RiskAnalysisRun;
import com.garlania.data.resource.Messages;
import com.garlania.service.business.GarbageCollectorUtils;
import com.garlania.service.business.experiment.IExperimentListener;
import com.garlania.service.business.experiment.RiskAnalysisExperiment;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.execution.ExecutionPersistenceManager;
import com.garlania.service.localization.LocalizedMessages;

import java.util.concurrent.atomic.AtomicReference;

public class RiskAnalysisExecutor extends ASdsListExecutor<RiskAnalysisExperimentData, RiskAnalysisRun> implements ProgressAware {

    /**
     * An AtomicReference, so that a stop arriving from another thread sees the experiment as soon
     * as execute sets it.
     */
    private final AtomicReference<RiskAnalysisExperiment> experimentRef;
    private IExperimentListener progressListener;

    public RiskAnalysisExecutor(RiskAnalysisExperimentData riskAnalysisExperimentData,
                                LocalizedMessages localizedMessages,
                                ExecutionPersistenceManager executionPersistenceManager,
                                ALXOnlineRouteProvider alxOnlineRouteProvider,
                                ExecutorSettings executorSettings) {
        super(riskAnalysisExperimentData, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, executorSettings);
        this.experimentRef = new AtomicReference<>();
    }

    @Override
    public RiskAnalysisExperiment getExperiment() {
        return this.experimentRef.get();
    }

    @Override
    protected RiskAnalysisRun createRun() {
        return new RiskAnalysisRun(Messages.Text_Result, this.experimentData);
    }

    @Override
    protected boolean execute() {
        this.executionManager.getCustomTypeManager().resolveScenario(this.experimentData.getScenario());
        RiskAnalysisExperiment experiment = new RiskAnalysisExperiment(this.experimentData, getAlxOnlineRouteProvider(),
                this.executionManager.getScenarioManager(), this.executionManager.getExperimentManager(), getLocalizedMessages());
        // Published before the stop check, so a stop arriving from here on finds an experiment to
        // stop.
        this.experimentRef.set(experiment);
        // An early stop returns true with the experiment built but not run.
        if (stopped) {
            return true;
        }
        experiment.setRun(this.experimentRun);
        // Called before run and before the listener is attached, with the run already set on the
        // experiment.
        experiment.additionalResultProcessing();
        experiment.setExperimentListener(this.progressListener);
        // GIS and SDS-list setup sit outside the try, so their exceptions propagate out of execute
        // instead of becoming false.
        initGisData(true);
        initSdsList();
        try {
            // Only exceptions thrown by run are turned into a false result.
            experiment.run();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public IExperimentListener getProgressListener() {
        return this.progressListener;
    }

    @Override
    public void setProgressListener(IExperimentListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void stop() {
        super.stop();
        // Null before execute publishes the experiment, so stop is safe to call early.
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
