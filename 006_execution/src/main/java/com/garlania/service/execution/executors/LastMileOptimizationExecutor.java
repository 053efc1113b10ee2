/*
 * Runs a last-mile optimization for one data set within the inherited executor lifecycle.
 * createRun builds the run with a statistics container set up from the data's statistics settings.
 * execute then builds and runs the experiment, and saveResultRun decides whether the result is
 * handed to the inherited save. GIS route loading and initSdsList are not done up front: they go
 * to the experiment as a callback, so the experiment decides when loading happens. The experiment
 * field is written only by execute and read by stop, getExperiment and saveResultRun, so before
 * execute builds it they see null.
 */
package com.garlania.service.execution.executors;

import com.garlania.data.experiment.RunState;
import com.garlania.data.experiment.RunStatus;
import com.garlania.data.experiment.RunStatusDetails;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.statistics.Container;
import com.garlania.service.business.GarbageCollectorUtils;
import com.garlania.service.business.LastMileOptimizationManager;
import com.garlania.service.business.experiment.IExperimentListener;
import com.garlania.service.business.experiment.milk_runs.LastMileOptimizationExperiment;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.execution.ExecutionPersistenceManager;
import com.garlania.service.localization.LocalizedMessages;

import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

public class LastMileOptimizationExecutor extends ASdsListExecutor<LastMileOptimizationData, LastMileOptimizationRun> implements ProgressAware {

    /**
     * Assigned in execute after the stop check; null until then, which stop guards against.
     */
    private LastMileOptimizationExperiment experiment;
    private final LastMileOptimizationManager lastMileOptimizationManager;
    /**
     * The Lombok accessors fulfil ProgressAware. The listener is copied into the experiment once,
     * when execute builds it, so setting it later does not reach an experiment that is already
     * running.
     */
    @Getter
    @Setter
    private IExperimentListener progressListener;

    public LastMileOptimizationExecutor(LastMileOptimizationData lastMileOptimizationData,
                                        LocalizedMessages localizedMessages,
                                        ExecutionPersistenceManager executionPersistenceManager,
                                        ALXOnlineRouteProvider alxOnlineRouteProvider,
                                        LastMileOptimizationManager lastMileOptimizationManager,
                                        ExecutorSettings executorSettings) {
        super(lastMileOptimizationData, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, executorSettings);
        this.lastMileOptimizationManager = lastMileOptimizationManager;
    }

    @Override
    protected LastMileOptimizationRun createRun() {
        // Each run gets its own container, configured from the experiment data's statistics
        // settings before the run is constructed with it.
        Container statisticsContainer = new Container();
        statisticsContainer.setSettings(this.experimentData.getStatisticsSettings());
        return new LastMileOptimizationRun(this.experimentData, statisticsContainer);
    }

    @Override
    protected boolean execute() {
        try {
            // A stop requested before this point returns true without building an experiment, so
            // the experiment field stays null.
            if (stopped) {
                return true;
            }
            ALXOnlineRouteProvider routeProvider = getAlxOnlineRouteProvider();
            // The lambda is the experiment's data-loading hook. It asks the manager for routes to
            // download and loads GIS data for them only when the answer is non-null. It then calls
            // initSdsList in either case.
            this.experiment = new LastMileOptimizationExperiment(this.experimentData, this.experimentRun, routeProvider, this.lastMileOptimizationManager, () -> {
                Optional.ofNullable(this.lastMileOptimizationManager.getRoutesToDownload(this.experimentData)).ifPresent(l -> initGisData(true, this.experimentData, l));
                initSdsList();
            }, getUsername(), getLocalizedMessages());
            this.experiment.setExperimentListener(this.progressListener);
            this.experiment.setUserSettings(getSettings());
            this.experiment.run();
        } catch (Exception e) {
            // Any exception from building or running the experiment, including one thrown inside
            // the loading callback, becomes false instead of propagating.
            return false;
        }
        return true;
    }

    @Override
    public void stop() {
        // The inherited stop runs first, and the experiment is then interrupted only if execute
        // has already created it.
        super.stop();
        if (null != this.experiment) {
            this.experiment.interrupt();
        }
    }

    @Override
    public LastMileOptimizationExperiment getExperiment() {
        return experiment;
    }

    @Override
    protected boolean saveResultRun() {
        try {
            RunStatusDetails runStatusProperty = this.experimentRun.getExperimentData().getProperty();
            // A run whose status details report HAS_ERRORS is marked FAIL and returns true, so the
            // inherited save is never reached for it.
            if (runStatusProperty != null && runStatusProperty.getRunStatus().equals(RunStatus.HAS_ERRORS)) {
                this.experimentRun.setState(RunState.FAIL);
                return true;
            }
            // With no solution found, the method returns true and saves nothing. If execute
            // returned before building the experiment, this call throws and the catch below yields
            // false.
            if (!this.experiment.isSolutionFound()) {
                return true;
            }
            return super.saveResultRun();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void clean() {
        // Cleanup consists only of triggering garbage collection through the shared utility.
        GarbageCollectorUtils.startGarbageCollector();
    }
}
