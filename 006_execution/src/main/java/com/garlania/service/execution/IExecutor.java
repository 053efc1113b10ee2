/*
 * Read view of one execution: its current state and state history, its run, data and thread.
 * Default methods let implementations skip optional features; getRoutesStats falls back to a pair
 * of zeros and getExperiment to null.
 */
package com.garlania.service.execution;

import com.garlania.data.experiment.IExperiment;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.util.Pair;
import com.garlania.service.business.util.CancelableThread;
import com.garlania.service.execution.state.ExecutionState;

import java.util.List;

public interface IExecutor<RC extends IExperimentData, R extends IExperimentRun<RC>>  {

    ExecutionState getState();

    List<ExecutionState> getStateStack();

    R getExperimentRun();

    default void runFast(){}

    RC getRC();

    default IExperiment getExperiment() {return null;}

    CancelableThread getExecutionThread();

    default Pair<Long, Long> getRoutesStats() {return Pair.of(0L, 0L);}

    default void setSpeed(Double speed) {}

    default void stop() {}
}
