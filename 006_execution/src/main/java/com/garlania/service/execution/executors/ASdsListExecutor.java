/*
 * Base for executors whose run holds a list of SourceDestinationSourcing entries. Subclasses call
 * initSdsList to build that list from the experiment data's scenario and this executor's route
 * provider, and to store it on the current run.
 */
package com.garlania.service.execution.executors;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.ISdsListRun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.service.business.experiment.convert.SdsListBuilder;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.execution.ExecutionPersistenceManager;
import com.garlania.service.localization.LocalizedMessages;

import java.util.List;

/**
 * R must be both an IExperimentRun and an ISdsListRun so that the run can receive the list built
 * here.
 */
public abstract class ASdsListExecutor<RC extends IExperimentData, R extends IExperimentRun<RC> & ISdsListRun>
    extends TempExecutorOverride<RC, R> {
  protected ASdsListExecutor(
      RC experimentData,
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

  /**
   * Needs experimentRun to be set already. Calling it again replaces the run's list with the
   * result of a new build.
   */
  protected void initSdsList() {
    experimentRun.setSdsList(createScenarioSdsList());
  }

  /**
   * Builds with the group variant of SdsListBuilder, passing the scenario and the route provider
   * this executor was constructed with.
   */
  private List<SourceDestinationSourcing> createScenarioSdsList() {
    return SdsListBuilder.buildScenarioSdsListWithGroups(
        experimentData.getScenario(), getAlxOnlineRouteProvider());
  }
}
