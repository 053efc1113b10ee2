/*
 * Callback interface through which execution of an experiment data object is reported: state
 * changes with a message, plus scenario state, progress, statistics and model time, each passed as
 * text.
 */
package com.garlania.service.execution;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.service.execution.state.ExecutionState;

/**
 * Provide slot for callback functions if notification for ui needs
 */
public interface IExecutionListener<RC extends IExperimentData> {

    void stateUpdated(RC rc, ExecutionState state, String message);

    void scenarioStateUpdated(RC rc, String scenarioState);

    void progressUpdated(RC rc, String progress);

    void statisticsUpdated(RC rc, String statistics);

    void modelTimeUpdated(RC rc, String modelTime);
}
