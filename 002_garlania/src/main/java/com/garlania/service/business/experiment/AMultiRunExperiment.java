/*
 * Runs one scenario several times as independent simulation replications on a fixed thread pool
 * and gathers their statistics into a shared run result. run gets the scenario from the subclass,
 * submits one task per configured replication and polls until they are done or stop() sets the
 * volatile flag. Each task builds and runs a SimulationExp, passes its container to
 * processReplicationRun, then adds it to the result or records an error status. setRun and
 * setExperimentListener must be called before run, because the result is read at once and the
 * listener on progress updates.
 */
package com.garlania.service.business.experiment;

import com.garlania.data.experiment.IExperiment;
import com.garlania.data.experiment.IProgressable;
import com.garlania.data.experiment.ISimMultiRunExperiment;
import com.garlania.data.experiment.MultiRun;
import com.garlania.data.experiment.RunStatus;
import com.garlania.data.experiment.RunStatusDetails;
import com.garlania.data.experiment.simulation.ModelRun;
import com.garlania.data.experiment.simulation.SimulationData;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.Container;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.RunStatusDetailsHelper;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.experiment.monitor.NotificationUpdateMonitor;
import com.garlania.service.business.experiment.safety_stock.ReplicationCounter;
import com.garlania.service.business.experiment.simulation.SimulationExp;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.localization.LocalizedMessages;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AMultiRunExperiment<RC extends ISimMultiRunExperiment, R extends MultiRun<RC>>
        implements IExperiment<R>, IProgressable {
    private static final Logger LOGGER = LoggerFactory.getLogger(AMultiRunExperiment.class);
    /**
     * Daemon threads, so replication workers do not keep the JVM alive on their own.
     */
    private static final ThreadFactory threadFactory = new ThreadFactoryBuilder()
            .setNameFormat("alx-experiment-replication-%d")
            .setDaemon(true)
            .build();
    protected final ReplicationCounter counter;
    protected final RC data;
    protected R run;
    /**
     * Written by stop() from another thread and read by the polling loop and by each worker
     * between steps, hence volatile.
     */
    protected volatile boolean stopped;
    protected final ALXOnlineRouteProvider alxRouteProvider;
    protected final ScenarioManager scenarioManager;
    protected final ExperimentManager experimentManager;
    protected final LocalizedMessages localizedMessages;
    private IExperimentListener experimentListener;

    public AMultiRunExperiment(RC data, ALXOnlineRouteProvider alxRouteProvider, ScenarioManager scenarioManager,
                               ExperimentManager experimentManager, LocalizedMessages localizedMessages) {
        this.data = data;
        this.localizedMessages = localizedMessages;
        this.alxRouteProvider = alxRouteProvider;
        this.scenarioManager = scenarioManager;
        this.experimentManager = experimentManager;
        counter = new ReplicationCounter(data.getReplicationsNumber());
    }

    public void setExperimentListener(IExperimentListener experimentListener) {
        this.experimentListener = experimentListener;
    }

    public void run() {
        // Sets the statistics time to the day count between actual start and stop, both ends
        // included: dates nine days apart give 10.
        getResult().getStatisticsContainer().setTime((int) data.getActualStartDate().until(data.getActualStopDate(), ChronoUnit.DAYS) + 1);
        Scenario toRun = createScenario();
        // A null scenario from the subclass ends the experiment before any thread is started.
        if (toRun == null) {
            return;
        }

        ExecutorService executor = Executors.newFixedThreadPool(data.getParallelThreadsNumber(), threadFactory);
        NotificationUpdateMonitor notificationUpdateMonitor = new NotificationUpdateMonitor(toRun.getName(), 4000L);
        List<Future<?>> replications = new ArrayList<>();
        // Every replication is queued at once; the pool runs at most parallelThreadsNumber of them
        // concurrently.
        for (int i = 0; i < data.getReplicationsNumber(); i++) {
            replications.add(executor.submit(() -> runReplication(toRun, localizedMessages, notificationUpdateMonitor)));
        }

        // Poll until all replications are done or the experiment is stopped
        while (!counter.isFinished() && !executor.isTerminated()
                && !replications.stream().allMatch(Future::isDone)) {
            try {
                // An interruption of the sleep is only logged and polling goes on; the loop also
                // ends once every Future is done, including tasks that ended with an exception.
                Thread.sleep(300);
            } catch (Exception e) {
                LOGGER.debug("Exception", e);
            }
            if (stopped) {
                LOGGER.debug("Experiment stopped manually");
                break;
            }
        }
        // shutdown neither waits nor cancels: running tasks notice the stopped flag themselves,
        // and tasks still queued are started and check the flag after setup.
        executor.shutdown();
    }

    protected abstract Scenario createScenario();

    protected void runReplication(Scenario toRun, LocalizedMessages localizedMessages,
                                  NotificationUpdateMonitor notificationUpdateMonitor) {
        // The index is taken first and labels both processReplicationRun and the stored result for
        // this replication.
        int i = counter.replicationNumber();
        SimulationData toRunSimulationData = experimentManager.createDefaultSimulationRunConfiguration(
                toRun, localizedMessages);

        toRunSimulationData.copyTimeSettingsFrom(data);
        toRunSimulationData.setStatisticsSettings(data.getStatisticsSettings());
        // A single replication gets the fixed seed 0 so it repeats; with more replications the
        // seed is left null.
        toRunSimulationData.setSeed(data.getReplicationsNumber() <= 1 ? 0L : null);

        SimulationExp exp = new SimulationExp(toRunSimulationData, alxRouteProvider,
                scenarioManager, localizedMessages);

        Container replicationContainer = new Container();
        replicationContainer.changeSetToAdd();
        replicationContainer.setSettings(data.getStatisticsSettings());

        ModelRun simRun = new ModelRun(toRunSimulationData, replicationContainer);
        exp.setRun(simRun);
        // The stop checks between setup steps return without calling replicationFinished, so after
        // a stop the counter never completes and the polling loop exits through the flag.
        if (stopped) return;

        exp.createExperiment(false);
        if (stopped) {
            exp.interrupt();
            return;
        }

        boolean correctFinished = exp.runFast();
        // The cleanup runs whether or not the fast run finished correctly.
        exp.interrupt();

        exp.getExperiment().stop();
        exp.getManager().finish();
        if (exp.getHost() != null) {
            exp.getHost().close();
        }

        // Called on the worker thread for failed replications too, and from several workers at
        // once, so implementations must handle both.
        processReplicationRun(toRun, replicationContainer, i);

        if (correctFinished) {
            // Workers add results in parallel, so the shared run object is locked.
            synchronized (run) {
                run.addResult(replicationContainer, i, toRun.getDescription(),
                        exp.getResult().getActualSeed());
            }
        } else {
            StringBuilder sb = new StringBuilder(Messages.Error_SimulationRunException)
                    .append(Messages.AMultirunExperiment_Skip_this_replication).append("\n")
                    .append(Messages.AMultirunExperiment_Experiment_info);
            if (!toRun.getDescription().isEmpty()) {
                sb.append("\n").append(toRun.getDescription());
            }

            // An error status already reported by the simulation is kept; otherwise a generic
            // HAS_ERRORS message with the scenario description is stored. Either path replaces any
            // status set by an earlier failing replication.
            synchronized (data) {
                RunStatusDetails property = exp.getProperty();
                if (property != null && property.getRunStatus().equals(RunStatus.HAS_ERRORS)) {
                    data.setProperty(property);
                } else {
                    data.setProperty(RunStatusDetailsHelper.createPropertyError(RunStatus.HAS_ERRORS, sb.toString()));
                }
            }
        }

        counter.replicationFinished();
        // The monitor decides whether this completion is reported; the listener must be set by
        // then or this call fails.
        if (notificationUpdateMonitor.isEnableToNotify()) {
            experimentListener.onProgressUpdated();
        }
    }

    public double getProgress() {
        if (counter == null) {
            return 0;
        }
        return counter.getProgress();
    }

    public void setRun(R run) {
        this.run = run;
    }

    @Override
    public R getResult() {
        return run;
    }

    protected abstract void processReplicationRun(Scenario scenario, Container newReplicationContainer, int number);

    public void stop() {
        stopped = true;
    }


    /**
     * Only raises the stop flag, the same as stop(); no thread is interrupted.
     */
    public void interrupt() {
        stop();
    }

    public LocalizedMessages getLocalizedMessages() {
        return localizedMessages;
    }

}
