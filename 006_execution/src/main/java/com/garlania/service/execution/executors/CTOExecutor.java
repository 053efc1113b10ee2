/*
 * Executes a capacitated transport optimization experiment. createRun gives the run a new
 * statistics container set up with the experiment's statistics settings. execute resolves custom
 * types in the scenario, builds the experiment object bound to that run, runs it and then writes
 * result statistics. Statistics are filled only when the run finishes without an exception. A stop
 * request seen before the run starts makes execute return true with no statistics.
 */
package com.garlania.service.execution.executors;

import com.garlania.data.experiment.transport_optimization.CapacitatedTransportOptimizationExperimentData;
import com.garlania.data.experiment.transport_optimization.CapacitatedTransportOptimizationRun;
import com.garlania.data.resource.Messages;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.dashboard.PageType;
import com.garlania.service.business.experiment.to.CapacitatedTransportOptimizationExp;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.execution.ExecutionPersistenceManager;
import com.garlania.service.localization.LocalizedMessages;

public class CTOExecutor extends TempExecutorOverride<CapacitatedTransportOptimizationExperimentData, CapacitatedTransportOptimizationRun> {
  public CTOExecutor(
      CapacitatedTransportOptimizationExperimentData transportOptimizationExperimentData,
      LocalizedMessages localizedMessages,
      ExecutionPersistenceManager executionPersistenceManager,
      ALXOnlineRouteProvider alxOnlineRouteProvider,
      ExecutorSettings executorSettings) {
    super(
        transportOptimizationExperimentData,
        localizedMessages,
        executionPersistenceManager,
        alxOnlineRouteProvider,
        executorSettings);
  }

  @Override
  protected CapacitatedTransportOptimizationRun createRun() {
    Container statisticsContainer = new Container();

    statisticsContainer.setSettings(this.experimentData.getStatisticsSettings());
    return new CapacitatedTransportOptimizationRun(experimentData, statisticsContainer);
  }

  /**
   * Scenario resolution and experiment construction sit outside the try, so exceptions from them
   * leave this method instead of producing false.
   */
  @Override
  protected boolean execute() {
    executionManager.getCustomTypeManager().resolveScenario(experimentData.getScenario());

    final CapacitatedTransportOptimizationExp exp =
        new CapacitatedTransportOptimizationExp(
            experimentData, getLocalizedMessages(), getAlxOnlineRouteProvider());
    exp.setRun(experimentRun);

    try {
      // Checked once, before exp.run(), so a stop that arrives during the run is not seen here.
      if (this.stopped) {
        return true;
      }
      exp.run();
      fillStatistics(exp);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * First adds an optimization-results dashboard page to the run's experiment data. Then writes
   * path, segment and skipped-customer statistics into the run's statistics container.
   */
  private void fillStatistics(CapacitatedTransportOptimizationExp exp) {
    Container container = exp.getTransportOptimizationRun().getStatisticsContainer();
    exp.getTransportOptimizationRun()
        .getExperimentData()
        .getDashboardData()
        .addPage(Messages.NetworkOptimization_OptimizationResults, 0)
        .setType(PageType.OPTIMIZATION_RESULT);
    exp.fillPathsStats(container);
    exp.fillSegmentsStats(container);
    exp.fillSkippedCustomersStats(container);
  }
}
