/*
 * Runs one last-mile optimization on the calling thread and reports its progress and results.
 * run() sets the shared state to RUNNING, runs the optional GIS initializer, then hands the solve
 * to the manager with callbacks that read the state, count progress and change the state. A
 * per-second scheduler turns solver progress and elapsed seconds into experimentTick, which
 * getProgress() reads. interrupt() and the scheduler share experimentStateRef with run(); the
 * scheduler stops itself once the state is no longer RUNNING. On success the result is linked to
 * the run and tables are added to its statistics container; otherwise a failure reason may be
 * stored on the data.
 */
package com.garlania.service.business.experiment.milk_runs;

import com.garlania.data.auth.UpdateStatisticsSpeed;
import com.garlania.data.auth.UserSettings;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.experiment.IExperiment;
import com.garlania.data.experiment.IProgressable;
import com.garlania.data.experiment.RunStatus;
import com.garlania.data.experiment.RunStatusDetails;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.lmo.LastMileOptimizationResult;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.Container;
import com.garlania.service.business.LastMileOptimizationManager;
import com.garlania.service.business.experiment.IExperimentListener;
import com.garlania.service.business.milk_runs.MilkRunTableRow;
import com.garlania.service.business.milk_runs.Result;
import com.garlania.service.business.milk_runs.ShipmentTableRow;
import com.garlania.service.business.milk_runs.util.ResultUtils;
import com.garlania.service.domain.util.UserAwareFormatters;
import com.garlania.service.localization.LocalizedMessages;

import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.i18n.LocaleContextHolder;

@Slf4j
public class LastMileOptimizationExperiment implements IExperiment<LastMileOptimizationRun>, IProgressable {

	private LastMileOptimizationData data;
	private LastMileOptimizationRun run;
	private final IRouteProvider alxRouteProvider;
	private Runnable gisDataInitializer;
	private final LastMileOptimizationManager lastMileOptimizationManager;
	/**
	 * Incremented only through the callback given to solve(); each increment raises the minimum
	 * tick by the maximum calculation time limit.
	 */
	private final AtomicInteger experimentProgress = new AtomicInteger();
	/**
	 * Stays -1 until the scheduler first runs, so getProgress() reports 0 before then; afterwards
	 * it counts elapsed seconds but can jump ahead of them.
	 */
	private long experimentTick = -1;
	/**
	 * Read and written by run(), interrupt(), the scheduler thread and, through callbacks, the
	 * solver.
	 */
	private AtomicReference<ExperimentState> experimentStateRef = new AtomicReference<>(ExperimentState.INITIAL);
	private String initializedUsername;
	private LocalizedMessages localizedMessages;
	private IExperimentListener experimentListener;
	private UserSettings userSettings;
	@Getter
	private boolean solutionFound;


	public LastMileOptimizationExperiment(LastMileOptimizationData data, LastMileOptimizationRun run,
									  IRouteProvider alxRouteProvider, LastMileOptimizationManager lastMileOptimizationManager,
									  Runnable gisDataInitializer, String initializedUsername,
									  LocalizedMessages localizedMessages) {
		this.data = data;
		this.run = run;
		this.gisDataInitializer = gisDataInitializer;
		this.alxRouteProvider = alxRouteProvider;
		this.lastMileOptimizationManager = lastMileOptimizationManager;
		this.initializedUsername = initializedUsername;
		this.localizedMessages = localizedMessages;
	}

	@Override
	public LastMileOptimizationRun getResult() {
		return run;
	}

	@Override
	public void setExperimentListener(IExperimentListener experimentListener) {
		this.experimentListener = experimentListener;
	}

	public void setUserSettings(UserSettings userSettings) {
		this.userSettings = userSettings;
	}


	@Override
	public void run() {
		experimentStateRef.set(ExperimentState.RUNNING);

		if (null != gisDataInitializer) {
			gisDataInitializer.run();
		}

		// interrupt() may set STOPPED_BY_USER while the initializer loads routes, so the solve is
		// skipped in that case.
		if (!experimentStateRef.get().isRunning()) {
			log.debug("{} was broken while routes are loading.", data);
			return;
		}
		Scenario scenario = data.getScenario();

		scenario.initUnitConverter();

		// Started before solve() so that ticks keep advancing while the solver works.
		startProgressUpdate();

		// The supplier lets the solver see an interrupt, incrementAndGet reports progress, and the
		// setter lets the solver change the experiment state itself.
		final Result modelResult = lastMileOptimizationManager.solve(run,
				() -> experimentStateRef.get(), experimentProgress::incrementAndGet, experimentStateRef::set, initializedUsername
		);

		solutionFound = modelResult.isSolutionFound();

		if (solutionFound) {

			LastMileOptimizationResult result = ResultUtils.createResult(modelResult, data);

			log.info("Objective = " + result.getObjective());
			log.info("Overall used slack = " + result.getTotalSlackTimeSec());

			// The result and the run are linked both ways.
			result.setRun(this.run);
			run.setResult(result);

			Container statisticsContainer = run.getStatisticsContainer();

			statisticsContainer.addCustomTable(
					ResultUtils.getMilkRunsCustomTableData(
							lastMileOptimizationManager.getMilkRuns(
									result.getNodes(), MilkRunTableRow.class, LocaleContextHolder.getLocale(), data),
									data, localizedMessages)
			);

			statisticsContainer.addCustomTable(
					ResultUtils.getShipmentsCustomTableData(
							lastMileOptimizationManager.getShipments(result.getNodes(),
									ShipmentTableRow.class,
									LocaleContextHolder.getLocale(),
									result.getStartTime(), data),
							data, localizedMessages)
			);

			// Sets the username used by UserAwareFormatters before the remaining tables are built.
			UserAwareFormatters.setUsername(initializedUsername);
			statisticsContainer.addCustomTable(
					ResultUtils.getShipmentScheduleCustomTableData(result, data)
			);

			statisticsContainer.addCustomTable(
					ResultUtils.getOrdersCustomTableData(result, data)
			);

			statisticsContainer.addCustomTable(
					ResultUtils.getStatisticsCustomTableData(modelResult, result, localizedMessages)
			);

			statisticsContainer.addCustomTable(
					ResultUtils.getProcessingTechnicalCustomTableData(result, data)
			);

			statisticsContainer.addCustomTable(
					ResultUtils.getDepartureTechnicalCustomTableData(result, data)
			);

		} else {
			log.info("No solutions found");

			// With no reason given, a failed run only logs; the switch covers every reason
			// constant it handles, each mapped to its own message.
			if (null != modelResult.getSolutionNotFoundReason()) {
				data.setProperty(RunStatusDetails.builder()
						.title(Messages.LastMileOptimization_FailedToFindSolution)
						.message(switch (modelResult.getSolutionNotFoundReason()) {
							case TIMEOUT -> Messages.LastMileOptimization_TryIncreasingTimeLimit;
							case INFEASIBLE -> Messages.LastMileOptimization_SolutionIsInfeasible;
							case NO_VEHICLES -> Messages.LastMileOptimization_SolutionNoVehicles;
							case NO_ORDERS -> Messages.LastMileOptimization_SolutionNoOrders;
						})
						.runStatus(RunStatus.HAS_ERRORS)
						.targetView("EXPERIMENT_SETTINGS")
						.build()
				);
			}
		}

		log.info("{} finished.", data);

	}

	private void startProgressUpdate() {
		experimentProgress.set(0);
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

		// Falls back to MEDIUM when setUserSettings() was never called.
		final UpdateStatisticsSpeed updateDelay = Optional.ofNullable(userSettings)
				.map(UserSettings::getSpeedOfUpdateCharts)
				.orElse(UpdateStatisticsSpeed.MEDIUM);

		// Integer division: a 2500 ms delay gives 2 s; any delay under 1000 ms gives 0, so every
		// tick then notifies.
		final long updateDelaySec = updateDelay.getDelay() / 1000;

		final AtomicLong timeSinceLastUpdate = new AtomicLong(0L);

		long maxCalculationTimeLimitSec = lastMileOptimizationManager.getMaxCalculationTimeLimitSec(data);

		/*
			This function will be scheduled to be called every second
		 */
		scheduler.scheduleAtFixedRate(() -> {
			if (experimentStateRef.get().isRunning() && null != experimentListener) {

				// progress gives target minimal timing for the experiment (solver time limit)
				final long minimumTick = experimentProgress.get() * maxCalculationTimeLimitSec;

				// tick from more than previous second is detected.
				if (experimentTick < minimumTick) {
					// Example: with a 60 s limit and progress 2, minimumTick is 120; a tick of 65
					// jumps to 120 and notifies at once, restarting the delay count.
					experimentTick = minimumTick;
					// notify temporal model changes synchronously
					timeSinceLastUpdate.set(0L);
					sendProgressNotifications();
				} else {
					// Without new solver progress the tick advances one per second, and
					// notifications are sent every updateDelaySec ticks.
					experimentTick++;

					if (timeSinceLastUpdate.incrementAndGet() >= updateDelaySec) {
						timeSinceLastUpdate.set(0L);
						// notify temporal model changes synchronously
						sendProgressNotifications();
					}
				}
			} else {
				// The executor is local to startProgressUpdate(), so this shutdown, reached once
				// the state leaves RUNNING or no listener is set, is what ends the periodic task.
				scheduler.shutdown(); // stop thread from getting new task
			}
		}, 0, 1, TimeUnit.SECONDS);
	}


	private void sendProgressNotifications() {
		experimentListener.onProgressUpdated();
		// first part of the solution found and its chart should be updatable
		if (null != run.getResult()) {
			lastMileOptimizationManager.notifyObjectiveFunctionProgressTableChanged(data.getId(), initializedUsername);

		}
	}

	@Override
	public void interrupt() {
		// Cancelling route loading lets a running gisDataInitializer return, after which run()
		// sees the non-running state and exits.
		alxRouteProvider.cancelLoad(data);
		experimentStateRef.set(ExperimentState.STOPPED_BY_USER);
	}

	@Override
	public double getProgress() {
		// Returns 0 once the experiment has stopped, not only before the first tick.
		if (!experimentStateRef.get().isRunning() || -1 == experimentTick) {
			return 0.0;
		}
		final long maxExperimentDuration = lastMileOptimizationManager.getMaxExperimentDurationSec(data);
		// Example: tick 30 with a 120 s maximum gives 0.25; the value is capped at 1.0, and a
		// non-positive maximum gives 0.
		return maxExperimentDuration > 0
				? Math.min(1.0, (double) experimentTick / (double) maxExperimentDuration)
				: 0.0;
	}

	@Override
	public String getModelTime() {
		return null;
	}

	/**
	 * Only RUNNING counts as running; both stopped states, like INITIAL, make the scheduler shut
	 * down and getProgress() return 0.
	 */
	public enum ExperimentState {
		INITIAL, RUNNING, STOPPED_BY_USER, STOPPED_BY_TIMEOUT_THREAD;

		public boolean isRunning() {
			return RUNNING == this;
		}

		public boolean isStoppedByUser() {
			return STOPPED_BY_USER == this;
		}
	}

}
