/*
 * Executes a plain GFA experiment. createRun attaches a statistics container set up from the
 * experiment's statistics settings. execute builds a GFAExperiment from the data, the run, the
 * scenario manager and the localized messages, and runs it unless a stop was requested. Saving is
 * inherited from AGFAExecutor, so runs whose status reports errors end as failed.
 */
package com.garlania.service.execution.executors;

import com.garlania.data.experiment.gfa.GFAData;
import com.garlania.data.experiment.gfa.GFARun;
import com.garlania.data.statistics.Container;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.experiment.gfa.GFAExperiment;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.execution.ExecutionPersistenceManager;
import com.garlania.service.localization.LocalizedMessages;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GFAExecutor extends AGFAExecutor<GFAData, GFARun> {

  public GFAExecutor(
      GFAData experimentData,
      LocalizedMessages localizedMessages,
      ExecutionPersistenceManager executionPersistenceManager,
      ALXOnlineRouteProvider alxOnlineRouteProvider,
      ExecutorSettings executorSettings) {
    super(
        experimentData,
        localizedMessages,
        executionPersistenceManager,
        alxOnlineRouteProvider,
        executorSettings);
  }

  @Override
  protected GFARun createRun() {
    Container statisticsContainer = new Container();

    statisticsContainer.setSettings(this.experimentData.getStatisticsSettings());
    return new GFARun(experimentData, statisticsContainer);
  }

  @Override
  protected boolean execute() {
    final ScenarioManager scenarioManager = executionManager.getScenarioManager();
    // Built before the stop check, so construction happens even when stopped, and exceptions from
    // construction are not caught here.
    final GFAExperiment gfaExperiment =
        new GFAExperiment(
            experimentData, experimentRun, scenarioManager, this.getLocalizedMessages());
    boolean result;
    try {
      // Both a stopped executor and a completed run give true. Only an exception from run gives
      // false, and its message is logged first.
      if (!this.stopped) {
        gfaExperiment.run();
        result = true;
      } else {
        result = true;
      }
    } catch (Exception e) {
      log.error("GFA experiment execution failed: {}", e.getMessage());
      result = false;
    }

    return result;
  }
}
