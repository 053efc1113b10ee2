/*
 * Builds and wires the CPLEX-backed cost-to-serve optimization on top of the shared
 * network-optimization experiment base. createCPLEXOptimization first runs init() and then applies
 * the scenario modifications. It loads the native libraries, then constructs and initializes the
 * optimization. It then sets up three status statistics and a StatusOptimizationRun, and registers
 * listeners that store each step's results and forward events to the experiment manager. On any
 * failure after init(), the scenario modifications are reverted and an IllegalStateException is
 * raised. checkProducts returns true only in optimization mode when the scenario holds no
 * products.
 */
package com.garlania.service.business.experiment.costtoserve;

import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.costtoserve.CalculationMode;
import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.data.experiment.costtoserve.CostToServeResult;
import com.garlania.data.experiment.costtoserve.CostToServeRun;
import com.garlania.data.experiment.no.OptimizationRun;
import com.garlania.data.experiment.no.StatusOptimizationRun;
import com.garlania.data.resource.Messages;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.Statistics;
import com.garlania.data.statistics.annotation.CollectingType;
import com.garlania.data.statistics.annotation.ValueType;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.experiment.cplex.CPLEXUtils;
import com.garlania.service.business.experiment.cplex.costtoserve.CPLEXCTSOptimization;
import com.garlania.service.business.experiment.no.NOAbstractExperiment;
import com.garlania.service.business.project_units.ProjectUnitManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CTSExperiment extends NOAbstractExperiment<CostToServeData, CostToServeRun> {

	/**
	 * Passed through unchanged to CPLEXCTSOptimization; this class never calls it itself.
	 */
	private final Supplier<OptimizationRun> optimizationRunSupplier;
	private final ScenarioManager scenarioManager;

	// -----------------------------------------------------------------------------------------------------------------

	public CTSExperiment(final CostToServeData netOptData,
						 final IRouteProvider alxRouteProvider,
						 final ProjectUnitManager projectUnitManager,
						 final ExperimentManager experimentManager,
						 final String initializedUsername,
						 final ScenarioManager scenarioManager,
						 final Supplier<OptimizationRun> optimizationRunSupplier) {

		super(netOptData, alxRouteProvider, projectUnitManager, experimentManager, initializedUsername);
		this.optimizationRunSupplier = optimizationRunSupplier;
		this.scenarioManager = scenarioManager;

	} // CTSExperiment

	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public void createCPLEXOptimization() {

		// A false init() ends the method quietly: no optimization is built, nothing is thrown and
		// the scenario is left unmodified.
		if (!init()) {
			return;
		}

		log.debug("Trying to create CPLEX opt");
		try {
			// Applied before the optimization is constructed so that it works on the modified
			// scenario; the catch block reverts this on any later failure.
			scenario.applyModifications();

			// The native libraries must be loaded before the CPLEX optimization is constructed;
			// after one successful load, further calls return at once.
			CPLEXUtils.loadCPLEXDlls();

			optimization = new CPLEXCTSOptimization(netOptData,
					scenario,
					alxRouteProvider,
					projectUnitManager,
					initializedUsername,
					optimizationRunSupplier,
					scenarioManager);
			// Initialized before any listener is attached, so listeners only see events from the
			// run itself.
			optimization.init();

			// Statistics values
			List<String> stats = new ArrayList<>();

			// These names match the three Statistics objects below.
			stats.add(Messages.NOExperiment_Best_objective);
			stats.add(Messages.NOExperiment_Objective_gap);
			stats.add(Messages.NOExperiment_Time_sec);

			final Statistics objectiveStats = new Statistics(Messages.NOExperiment_Best_objective, ExperimentType.COST_TO_SERVE);
			final Statistics objectiveGap = new Statistics(Messages.NOExperiment_Objective_gap, ExperimentType.COST_TO_SERVE);
			final Statistics elapsedTime = new Statistics(Messages.NOExperiment_Time_sec, ExperimentType.COST_TO_SERVE);

			final Settings statusSettings = new Settings();
			statusSettings.addStatistics(objectiveStats);
			statusSettings.addStatistics(objectiveGap);
			statusSettings.addStatistics(elapsedTime);

			// Each statistic is set to collect a single value rather than a series.
			objectiveStats.setValueType(ValueType.Money);
			objectiveStats.setCollectingType(CollectingType.Single);

			objectiveGap.setValueType(ValueType.Money);
			objectiveGap.setCollectingType(CollectingType.Single);

			elapsedTime.setValueType(ValueType.Money);
			elapsedTime.setCollectingType(CollectingType.Single);

			// Both result factories ignore the incoming index and always create a
			// CostToServeResult with index -1.
			statusOptimizationRun = new StatusOptimizationRun(Messages.NOExperiment_Current_status,
					stats,
					statusSettings,
					netOptData,
					(index, resultValues, result, runRef, states) -> new CostToServeResult(-1, resultValues, result, runRef, states),
					(index, resultValues, sdSourcings, siteChangeStates, result, runRef) -> new CostToServeResult(-1, resultValues, sdSourcings, siteChangeStates, result, runRef)
			);

            /*-------------------------------------
			 Add listeners to store results of each optimization step
			 -------------------------------------*/
			optimization.addListener(
					(siteChangeStates, sdSourcings, result, rcId, username)
							-> ((CostToServeRun) optimizationRun).addResult(siteChangeStates, sdSourcings, result));

			/*-------------------------------------
			 Add experimentListeners to redirect parameters to experiment manager
			 -------------------------------------*/
			experimentManager.setStatusSettings(statusSettings);
			// The experiment manager is registered both as a result listener and as a progress
			// listener, after it has received the status settings built above.
			optimization.addListener(experimentManager);
			optimization.addProgressListener(experimentManager);

		} catch (final Exception e) {
			// Any failure is logged and passed on to the caller.
			log.warn("Error when creating CPLEX optimization for CTS", e);
			// Runs even when applyModifications itself threw, before the exception is rethrown
			// wrapped.
			scenario.revertModifications();
			throw new IllegalStateException("Error when creating CPLEX optimization for CTS", e);
		}
		// Reached only when every step above succeeded.
		log.debug("End of createCPLEXOptimization() for CTS");
	}

	// -----------------------------------------------------------------------------------------------------------------

	@Override
	protected boolean checkProducts() {
		// For example, OPTIMIZATION mode with zero Product persistables gives true, while any
		// other mode gives false even with an empty product list.
		return this.netOptData.getCalculationMode() == CalculationMode.OPTIMIZATION &&
				scenario.getPersistables(true, Product.class).isEmpty();

	}
}
