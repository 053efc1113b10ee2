/*
 * Contract for starting and controlling experiment executions, keyed by the experiment data
 * object: each call takes the RC whose executor it affects. run and runFast start work with a
 * user, settings and messages; stop, pause, continueRun, setSpeed and interruptExecution act on
 * one execution, and stopAll acts on all of them.
 */
package com.garlania.service.execution;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.statistics.IContainer;
import com.garlania.service.execution.state.ExecutionState;
import com.garlania.service.localization.LocalizedMessages;

import jakarta.validation.constraints.NotNull;

public interface IExecutionManager<RC extends IExperimentData, R extends IExperimentRun<RC>>  {

    /**
     * todo refactoring : return R instead RC
     */
    RC run(RC rc, String username, @NotNull RunSettings runSettings, LocalizedMessages localizedMessages);

    /**
     * Returns the run type R, whereas run returns the data type RC.
     */
    R getRun(RC rc);

    IContainer getStatisticsContainer(RC rc);

    void runFast(RC rc, String username, @NotNull RunSettings runSettings, LocalizedMessages localizedMessages);

    void stop(RC rc);

    void pause(RC rc);

    void continueRun(RC rc);

    void setSpeed(RC rc, Double speed);

    void addListener (IExecutionListener<RC> listener);

    void fireState(RC rc, ExecutionState executionState, String message);

    IExecutor<RC, R> getExecutor(RC rc);

    /**
     * @param rc
     * @return current state of executor
     */
    ExecutionState getState(RC rc);

    boolean isRegistered(RC rc);

    void interruptExecution(RC rc);

    void stopAll();
}
