/*
 * Declares operations, each taking an experiment data object, to register, run, stop and shut down
 * its experiment, to get the experiment, its result, readiness and status, and to add or remove
 * progress listeners.
 */
package com.garlania.service.business.experiment;

import com.garlania.data.experiment.IExperiment;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;

/**
 * Interface for managing experiments.
 * 
 */
public interface IExecutionManager<RC extends IExperimentData, R extends IExperimentRun<RC>, E extends IExperiment<R>> {

    E getExp(RC experimentData);

    R getResult(RC experimentData);

    boolean isRegistered(RC experimentData);

    boolean isResultReady(RC experimentData);

    ExperimentStatus getStatus(RC experimentData);

    void register(RC experimentData);

    void run(RC experimentData);

    void stop(RC experimentData);
    
    void shutdown(RC experimentData);

    void addListener(IExperimentListener listener);

    void removeListener(IExperimentListener listener);

}
