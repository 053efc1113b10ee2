/*
 * Base for executors whose experiment data extends AGFAData. Construction passes straight to
 * TempExecutorOverride, and only the saving of a finished run is changed. Before saving, the run's
 * status details are checked, so a run reported as having errors is marked failed instead of going
 * through the inherited save.
 */
package com.garlania.service.execution.executors;

import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.RunState;
import com.garlania.data.experiment.RunStatus;
import com.garlania.data.experiment.RunStatusDetails;
import com.garlania.data.experiment.gfa.AGFAData;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.execution.ExecutionPersistenceManager;
import com.garlania.service.localization.LocalizedMessages;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AGFAExecutor<RC extends AGFAData, R extends IExperimentRun<RC>> extends TempExecutorOverride<RC, R> {


  protected AGFAExecutor(RC experimentData, LocalizedMessages localizedMessages, ExecutionPersistenceManager executionPersistenceManager,
                         ALXOnlineRouteProvider alxOnlineRouteProvider, ExecutorSettings executorSettings) {
    super(experimentData, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, executorSettings);
  }

  /**
   * Returns true without saving when stopped. Any exception from the status check or from the
   * inherited save makes the result false.
   */
  @Override
  protected boolean saveResultRun() {

    if (this.stopped) {
      return true;
    }

    try {
      RunStatusDetails runStatusProperty = experimentRun.getExperimentData().getProperty();
      // A null property means no status was reported, so the run goes on to the normal save.
      if (runStatusProperty != null && runStatusProperty.getRunStatus().equals(RunStatus.HAS_ERRORS)) {
        experimentRun.setState(RunState.FAIL);
        return true;
      }

      return super.saveResultRun();
    } catch (Exception e) {
      return false;
    }
  }
}
