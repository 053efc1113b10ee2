/*
 * Runs a simulation either in fast mode or with an animated host. execute resolves the scenario
 * and builds the experiment with animation unless fast. It wires two listeners that forward
 * statistics, progress and model-time events to the execution manager, loads GIS data and the SDS
 * list, and then runs the chosen path. Post-processing is only saveResultRun. finish tears down
 * the experiment, its manager and its host. pause, continueRun and setSpeed drive the host through
 * AlCommandExecutor, so they need execute to have built the experiment first.
 */
package com.garlania.service.execution.executors;

import com.garlania.data.experiment.simulation.ModelRun;
import com.garlania.data.experiment.simulation.SimulationData;
import com.garlania.data.statistics.Container;
import com.garlania.service.business.GarbageCollectorUtils;
import com.garlania.service.business.experiment.IExperimentListener;
import com.garlania.service.business.experiment.simulation.SimulationExp;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.execution.ExecutionPersistenceManager;
import com.garlania.service.execution.state.ExecutionState;
import com.garlania.service.execution.state.ExecutionStep;
import com.garlania.service.localization.LocalizedMessages;
import com.anylogic.engine.gui.IExperimentHost;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SimExecutor extends ASdsListExecutor<SimulationData, ModelRun> {

    /**
     * Must be set before execute. It chooses animation creation, the GIS loading mode and the run
     * path, and is also read when model-time events fire.
     */
    @Setter
    private boolean fast;

    private SimulationExp experiment;
    /**
     * Holds the statistics listener created in execute; it is null before then.
     */
    @Getter
    @Setter
    private IExperimentListener statisticsUpdatedListener;
    @Setter
    private IExperimentListener modelTimeUpdatedListener;

    public SimExecutor(SimulationData simulationData,
                       LocalizedMessages localizedMessages,
                       ExecutionPersistenceManager executionPersistenceManager,
                       ALXOnlineRouteProvider alxOnlineRouteProvider,
                       ExecutorSettings executorSettings) {
        super(simulationData, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, executorSettings);
    }

    @Override
    protected ModelRun createRun() {
        Container statisticsContainer = new Container();
        statisticsContainer.setSettings(this.experimentData.getStatisticsSettings());
        return new ModelRun(this.experimentData, statisticsContainer);
    }

    @Override
    protected boolean execute() {
        this.executionManager.getCustomTypeManager().resolveScenario(this.experimentData.getScenario());
        this.experiment = new SimulationExp(this.experimentData, getAlxOnlineRouteProvider(),
                this.executionManager.getScenarioManager(), getLocalizedMessages());
        this.experiment.setSettings(getSettings());

        log.debug("Created experiment: {}", this.experiment.getClass().getSimpleName());
        this.experiment.setRun(this.experimentRun);
        // The animation is created only when not fast (createExperiment receives !fast).
        this.experiment.createExperiment(!this.fast);
        IExperimentListener statUpdateListener = () -> {
            // Each statistics update also triggers a progress update for the same data and user.
            this.executionManager.fireStatisticsUpdated(this.experimentData, false, getUsername());
            this.executionManager.fireProgressUpdated(this.experimentData, getUsername());
        };
        IExperimentListener modelTimeUpdateListener = () -> {
            // Model-time events are forwarded only in fast mode. fast is read when the event
            // fires, not when the listener is created.
            if (this.fast) {
                this.executionManager.fireModelTimeUpdated(this.experimentData, getUsername());
            }
        };
        setStatisticsUpdatedListener(statUpdateListener);
        this.experiment.setOnStatisticsUpdatedListener(statUpdateListener);
        setModelTimeUpdatedListener(modelTimeUpdateListener);
        this.experiment.setOnModelTimeUpdatedListener(modelTimeUpdateListener);
        // The GIS loading mode follows the fast flag.
        initGisData(this.fast);
        initSdsList();
        // The stop check comes after the experiment exists, so finish can still tear it down.
        if (stopped) {
            return true;
        }
        try {
            if (this.fast) {
                this.experiment.runFast();
            } else {
                // The animated path launches the host and announces ANIMATION_CREATED before
                // running, so observers can attach to the animation.
                this.experiment.getHost().launch(false, true);
                fireState(ExecutionState.running(ExecutionStep.ANIMATION_CREATED));
                log.debug("<---------- Start experiment run ---------->");
                this.experiment.run();
                log.debug("<---------- Finish experiment run ---------->");
            }
            // The engine is finished after either path, but only when the run did not throw.
            this.experiment.getEngine().finish();
        } catch (Exception e) {
            log.warn("Experiment finished with error: ", e);
            return false;
        }
        return true;
    }

    @Override
    protected boolean runPostprocessor() {
        // Post-processing here is nothing more than saving the result run.
        return saveResultRun();
    }

    @Override
    public SimulationExp getExperiment() {
        return this.experiment;
    }

    public IExperimentHost getHost() {
        // Throws NullPointerException if called before execute has created the experiment, and so
        // do pause, continueRun and setSpeed.
        return this.experiment.getHost();
    }

    @Override
    public void finish() {
        // Teardown order is experiment stop, then manager finish, then host close. A failing close
        // is only logged, so finish itself does not throw for it.
        if (this.experiment != null) {
            this.experiment.stop();
            log.debug("experiment stopped");
            this.experiment.getManager().finish();
            log.debug("Al manager finish work");
            if (this.experiment.getHost() != null) {
                try {
                    this.experiment.getHost().close();
                    log.debug("host closed");
                } catch (Exception e) {
                    log.debug("host closed (before termination)");
                }
            }
        }
    }

    @Override
    public void stop() {
        // Sets the flag directly instead of calling the inherited stop, and cancels route loading
        // for this data before announcing an uninterruptable STOP_STARTED.
        this.stopped = true;
        getAlxOnlineRouteProvider().cancelLoad(this.experimentData);
        fireState(ExecutionState.running(ExecutionStep.STOP_STARTED).uninterruptable());
        if (this.experiment == null) {
            return;
        }
        this.experiment.stop();
    }

    @Override
    public void pause() {
        // The host is paused before the inherited pause, and resumed before the inherited
        // continueRun.
        AlCommandExecutor.pause(getHost());
        super.pause();
    }

    @Override
    public void continueRun() {
        AlCommandExecutor.run(getHost());
        super.continueRun();
    }

    @Override
    public void setSpeed(Double speed) {
        // Speed changes go only to the host; there is no inherited step.
        AlCommandExecutor.setSpeed(getHost(), speed);
    }

    @Override
    protected void clean() {
        // Cleanup consists only of triggering garbage collection.
        GarbageCollectorUtils.startGarbageCollector();
    }
}
