/*
 * Runs a variation experiment: every combination of variation values is one iteration, and each
 * iteration is simulated once per replication on a fixed-size pool of daemon threads. The calling
 * thread prepares each iteration's cloned scenario and sourcing list by briefly applying the
 * variation values to the shared experiment data, then reverting them, before it submits tasks. It
 * then polls until the replications are counted or the tasks are done, and it sends progress
 * updates along the way. The volatile interrupted and shutdown flags are shared with the workers,
 * and workers add results to the run under a lock, so setRun and setExperimentListener must be
 * called before run().
 */
package com.garlania.service.business.experiment.variation;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperiment;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IProgressable;
import com.garlania.data.experiment.RunStatus;
import com.garlania.data.experiment.RunStatusDetails;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.simulation.ModelRun;
import com.garlania.data.experiment.simulation.SimulationData;
import com.garlania.data.experiment.variation.AVariationRun;
import com.garlania.data.experiment.variation.IVariationExperiment;
import com.garlania.data.experiment.variation.Variation;
import com.garlania.data.experiment.variation.VariationResult;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.Container;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.RunStatusDetailsHelper;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.experiment.IExperimentListener;
import com.garlania.service.business.experiment.convert.SdsListBuilder;
import com.garlania.service.business.experiment.safety_stock.ReplicationCounter;
import com.garlania.service.business.experiment.simulation.SimulationExp;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.domain.util.UserAwareFormatters;
import com.garlania.service.localization.LocalizedMessages;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariationExp implements IExperiment<AVariationRun<?>>, IProgressable {

	private static final Logger LOGGER = LoggerFactory.getLogger(VariationExp.class);

	/**
	 * Milliseconds; the polling loop wakes every 100 ms and notifies progress once more than this
	 * much time has passed since the last notification.
	 */
	private static final Long UPDATE_TIME = 4000L;

    private final IVariationExperiment data;

    @Setter
	private AVariationRun<?> run;

    @Setter @Getter
	private IExperimentListener experimentListener;

    /**
     * Volatile because interrupt() and shutdown() are called from another thread while the pool
     * workers and the polling loop read the flags.
     */
    private volatile boolean interrupted;

	@Getter
    private volatile boolean shutdown;

	@Getter
	private final ReplicationCounter replicationCounter;

	private final ScenarioManager scenarioManager;

    private final ExperimentManager experimentManager;

	private final LocalizedMessages localizedMessages;

	private final ALXOnlineRouteProvider alxOnlineRouteProvider;

    private final String initializedUsername;

    public VariationExp(
            IVariationExperiment data,
            ScenarioManager scenarioManager,
            ExperimentManager experimentManager,
            LocalizedMessages localizedMessages,
            ALXOnlineRouteProvider alxOnlineRouteProvider,
            String initializedUsername
    ) {
		this.data = data;
		this.scenarioManager = scenarioManager;
        this.experimentManager = experimentManager;
		this.localizedMessages = localizedMessages;
		this.alxOnlineRouteProvider = alxOnlineRouteProvider;
		// Must come after data is assigned, because the total is computed from data's variations
		// and replication settings.
		this.replicationCounter = new ReplicationCounter(getTotalReplicationsNumber());
        this.initializedUsername = initializedUsername;
	}

    @Override
	public AVariationRun getResult() {
		return run;
	}

    @Override
    public void run() {
		// Daemon threads keep a pool that is still running from holding the JVM open; the pool
		// size comes from the experiment's parallel-thread setting.
		ExecutorService executorService = Executors.newFixedThreadPool(data.getParallelThreadsNumber(), //
				new ThreadFactoryBuilder().setNameFormat("alx-experiment-variation-replication-%d").setDaemon(true).build());

        // Keeps each future's runnable, so that on shutdown the tasks that have not finished can
        // be told to stop their simulation.
        Map<Future<?>, ReplicationRunnable> map = new HashMap<>();
        // Add tasks to ThreadPool
        final int iterationsNumber = getIterationsNumber();
        for (int iterationIndex = 0; iterationIndex < iterationsNumber; iterationIndex++) {
            // Both steps temporarily change the shared experiment data, so they run here, one
            // iteration at a time, and not inside the workers.
            final List<SourceDestinationSourcing> sdsList = prepareSdsList(iterationIndex);
            final Scenario toRun = createScenario(iterationIndex);

            // An interrupt or shutdown stops further iterations from being submitted; tasks
            // already submitted check the flags themselves.
            if (interrupted || isShutdown()) {
                break;
            }

            // All replications of an iteration share the same Scenario instance and sourcing list.
            for (int i = 0; i < getReplicationsNumber(); i++) {
                ReplicationRunnable command = new ReplicationRunnable(toRun, iterationIndex, sdsList);
                Future<?> future = executorService.submit(command);
                map.put(future, command);
            }
		}

        long time = System.currentTimeMillis();
        // The pool only terminates after shutdown() was called, so this loop normally ends when
        // all replications are counted or every submitted task is done.
        while (!replicationCounter.isFinished() && !executorService.isTerminated()
                && !map.keySet().stream().allMatch(Future::isDone)) {
			try {
				// Any exception here, including InterruptedException, is only logged at debug
				// level, and polling continues.
				Thread.sleep(100);
                long current = System.currentTimeMillis();
                if ((current - time) > UPDATE_TIME) {
                    time = current;
                    // experimentListener is dereferenced without a check, so it must be set before
                    // run() is called.
                    experimentListener.onProgressUpdated();
                    experimentManager.notifyProgressChanged(data.getId(), "variation-iterations", false, initializedUsername);
                }
			} catch (Exception e) {
                LOGGER.debug("Exception", e);
			}

            // Catch if run still has state interrupted or shutdown in the loop.
            if ((interrupted || isShutdown()) && !executorService.isShutdown()) {
				// Queued tasks still execute after shutdown(), but each returns at its first flag
				// check.
				executorService.shutdown();

                // Call shutdown method for Simulation.
                if (isShutdown()) {
                    // Only a shutdown aborts simulations that are in progress; after an interrupt,
                    // running replications finish and still store their results.
                    map.entrySet().stream().filter(e -> !e.getKey().isDone()).forEach(e -> e.getValue().shutdown());
                }
			}
		}

		// Used on normal completion; run() returns without waiting for the pool to terminate.
		executorService.shutdown();
    }

    /**
     * Applies this iteration's value index to each variation, builds the sourcing list from the
     * scenario as it stands, and reverts in finally so the scenario is restored even if the
     * builder throws.
     */
    private List<SourceDestinationSourcing> prepareSdsList(int iterationIndex) {
		int[] variationValues = variationValues(iterationIndex);
        final List<Variation<?>> variations = data.getVariations();
		for (int i = 0; i < variations.size(); i++) {
            variations.get(i).apply(variationValues[i]);
		}

		try {
			return SdsListBuilder.buildScenarioSdsListWithGroups(data.getScenario(), alxOnlineRouteProvider);
		} finally {
            variations.forEach(Variation::revert);
		}
    }

    /**
     * Product of the variation sizes; sizes 3 and 4 give 12 iterations, no variations give 1, and
     * any empty variation gives 0.
     */
    public int getIterationsNumber() {
		int nRuns = 1;
        for (Variation<?> variation : data.getVariations()) {
			nRuns *= variation.size();
		}

		return nRuns;
	}

    /**
     * With replications disabled, each iteration runs exactly once.
     */
    private int getReplicationsNumber() {
        return data.isEnableReplications() ? data.getReplicationsNumber() : 1;
	}

    /**
     * For example, 12 iterations with 5 replications enabled give 60, which is the target of the
     * replication counter.
     */
    public int getTotalReplicationsNumber() {
        return getIterationsNumber() * getReplicationsNumber();
	}

    /**
     * Builds a description made of "field: value" pairs joined by ", ", formatting Double values
     * with the user-aware formatter.
     */
    private Scenario createScenario(int iterationIndex) {

		int[] variationValues = variationValues(iterationIndex);
		StringBuilder descr = new StringBuilder();
        for (int i = 0; i < data.getVariations().size(); i++) {
			if (descr.length() > 0) {
				descr.append(", ");
			}
            Variation<?> v = data.getVariations().get(i);
			v.apply(variationValues[i]);
			Object value = v.getAccessor().getValue();
            String sValue;
			if (value instanceof Double) {
                sValue = UserAwareFormatters.format((double) value);
			} else {
				sValue = value.toString();
			}
			descr.append(v.getAccessor().getFieldName()).append(": ").append(sValue);
		}
		// The clone is taken while the values are still applied, so the copy keeps the varied
		// values after the revert below.
		Scenario scenario = scenarioManager.cloneScenario(data.getScenario(), localizedMessages);
        for (int i = 0; i < data.getVariations().size(); i++) {
            data.getVariations().get(i).revert();
        }
        if (scenario == null) {
            return null;
        }
        // Comparison experiments label each scenario with its name instead of the list of varied
        // values.
        if (data.getType().equals(ExperimentType.COMPARISON)) {
            scenario.setDescription(scenario.getName());
        } else {
            scenario.setDescription(descr.toString());
        }

        return scenario;
    }

    /**
     * Decodes the index as a mixed-radix number in which the first variation changes fastest; with
     * sizes [3,4], index 7 gives (7/1)%3=1 and (7/3)%4=2, so [1,2], since 1+2*3=7.
     */
    private int[] variationValues(int iterationIndex) {
        int[] variationValues = new int[data.getVariations().size()];
		int n = 1;
		for (int i = 0; i < variationValues.length; i++) {
            variationValues[i] = (iterationIndex / n) % data.getVariations().get(i).size();
            n *= data.getVariations().get(i).size();
		}
		return variationValues;
	}

    public AVariationRun<?> getVariationRun() {
		return run;
	}

    @Override
	public void interrupt() {
		interrupted = true;
	}

    @Override
    public void shutdown() {
		shutdown = true;
	}


	@Override
	public double getProgress() {
        if (replicationCounter == null)
			return 0;
		
		return replicationCounter.getProgress();
	}

	@Override
	public String getModelTime() {
		return null;
	}

    /**
     * One replication of one iteration; exp holds the current simulation so that shutdown() on the
     * polling thread can interrupt it.
     */
    private final class ReplicationRunnable implements Runnable {
        private final Scenario toRun;
        private final int iterationIndex;
        private final List<SourceDestinationSourcing> sdsList;
        private SimulationExp exp;

        private ReplicationRunnable(Scenario toRun, int iterationIndex, List<SourceDestinationSourcing> sdsList) {
            this.toRun = toRun;
            this.iterationIndex = iterationIndex;
            this.sdsList = sdsList;
        }

        @Override
        public void run() {
            // The replication index is taken from the shared counter, not from the loop that
            // submitted this task.
            final int replicationIndex = replicationCounter.replicationNumber();
            SimulationData toRunSimulationData = experimentManager.createDefaultSimulationRunConfiguration(toRun, localizedMessages);
            // The seed is fixed at 0 when the configured replication count is at most 1; otherwise
            // it is set to null, and the seed actually used is read from the result afterwards.
            toRunSimulationData.setSeed(data.getReplicationsNumber() <= 1 ? 0L : null);
            IExperimentData comparisonRunConfiguration;
            // Time settings come from the comparison run configuration for comparison experiments
            // and from the variation run configuration otherwise.
            if (data.getType().equals(ExperimentType.COMPARISON)) {
                comparisonRunConfiguration = toRun.getComparisonRunConfiguration();
            } else {
                comparisonRunConfiguration = toRun.getVariationRunConfiguration();
            }
            toRunSimulationData.copyTimeSettingsFrom(comparisonRunConfiguration);
            toRunSimulationData.setStatisticsSettings(data.getStatisticsSettings());
            // Each replication gets its own statistics container, which is later handed to
            // addResult.
            Container replicationContainer = new Container();
            replicationContainer.setSettings(data.getStatisticsSettings());
            ModelRun simRun = new ModelRun(toRunSimulationData, replicationContainer);
            exp = new SimulationExp(toRunSimulationData, alxOnlineRouteProvider, scenarioManager, localizedMessages);
            exp.setRun(simRun);

            // Check that at time of creating exp instance run was not interrupted.
            if (interrupted || shutdown) {
                return;
            }

            exp.createExperiment(false);
            // Check that at time of creating exp instance run was not interrupted.
            if (interrupted || shutdown) {
                exp.interrupt();
                return;
            }
            exp.prepareRunFast();
            final boolean correctFinished = exp.runFast();

            // Call shutdown for simulation does not make sense to save anything.
            if (shutdown) {
                // Returning here skips replicationFinished, so a shutdown replication is never
                // counted.
                return;
            }

            // The simulation is stopped before its seed and results are read.
            exp.interrupt();
            exp.getExperiment().stop();
            long actualSeed = exp.getResult().getActualSeed();
            if (correctFinished) {
                // Parallel replications add their results one at a time, and shutdown is checked
                // again under the lock so that nothing is stored once it is seen.
                synchronized (run) {
                    if (!shutdown) {
                        try {
                            VariationResult resultItem = run.addResult(replicationContainer, iterationIndex, replicationIndex, toRun.getDescription(), actualSeed);
                            if (resultItem != null)
                                resultItem.setSdsList(sdsList);
                        } catch (Exception e) {
                            // Several workers may record an error at once; an error status from
                            // the simulation itself is kept in preference to a generic one built
                            // from this exception.
                            synchronized (data) {
                                RunStatusDetails property = exp.getProperty();
                                if (property != null && property.getRunStatus().equals(RunStatus.HAS_ERRORS)) {
                                    data.setProperty(property);
                                } else {
                                    data.setProperty(RunStatusDetailsHelper.createPropertyError(RunStatus.HAS_ERRORS, e));
                                }
                            }
                            LOGGER.debug("Exception", e);
                        }
                    } else {
                        return;
                    }
                }
            } else {
                StringBuilder sb = new StringBuilder("Error during simulation occurred.");
                sb.append(" Skip this iteration.").append("\nIteration details:").append("\nReplication index: ").append(replicationIndex).append("\nVariation info:");
                // The variation details are appended only when the scenario description is
                // non-empty.
                if(!toRun.getDescription().isEmpty()) {
                    sb.append("\n").append(toRun.getDescription());
                }
                synchronized (data) {
                    RunStatusDetails property = exp.getProperty();
                    if (property != null && property.getRunStatus().equals(RunStatus.HAS_ERRORS)) {
                        data.setProperty(property);
                    } else {
                        data.setProperty(RunStatusDetailsHelper.createPropertyError(RunStatus.HAS_ERRORS, sb.toString()));
                    }
                }
                LOGGER.warn(sb.toString());
            }
            // A shutdown that happened during the work also leaves the replication uncounted.
            if (shutdown) {
                return;
            }
            // Clearing exp means a later shutdown() no longer interrupts a finished simulation.
            exp = null;
            // Failed replications are counted too, which moves progress forward and lets the
            // polling loop see that the run is finished.
            replicationCounter.replicationFinished();
            experimentManager.notifyMetaInformationUpdate(data.getId(), "variation-iterations", initializedUsername);
        }

        public void shutdown() {
            if (exp != null) {
                exp.interrupt();
            }
        }
    }
}
