package com.garlania.service.execution.executors;

import com.garlania.service.business.experiment.IExperimentListener;

/**
 * This interface is used to get the Experiment Listener that contains information about the progress status of the running experiment
 */
public interface ProgressAware {
    /**
     * The current progress listener for this instance
     */
    IExperimentListener getProgressListener();

    /**
     * Set a new instance of the progress listener
     *
     * @param progressListener the instance of the Experiment Listener that will receive the information about the execution state
     */
    void setProgressListener(IExperimentListener progressListener);

}
