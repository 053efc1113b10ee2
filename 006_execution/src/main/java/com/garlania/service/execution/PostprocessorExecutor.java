/*
 * Runs the post-processor configured on the experiment data against a run, then either saves the
 * run or removes it through the owning executor, depending on the processor's isSaveToDashboard.
 */
package com.garlania.service.execution;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.processing.IExperimentPostProcessor;
import com.garlania.service.business.experiment.postprocessors.WithLocalizedMessages;

public class PostprocessorExecutor<T extends IExperimentData> {
    private final T rc;
    private final AExecutor<T, ?> executor;

    public PostprocessorExecutor(T rc, AExecutor<T, ?> executor) {
        this.rc = rc;
        this.executor = executor;
    }

    public PostprocessorExecutionResult run(IExperimentRun<T> run) {
        IExperimentPostProcessor p = rc.getCustomTypeInstance(IExperimentPostProcessor.class);
        // Messages are handed over before run so the processor can use them while it runs.
        if (p instanceof WithLocalizedMessages)
            ((WithLocalizedMessages) p).setLocalizedMessages(executor.getLocalizedMessages());
        p.run(run);
        // FAIL is returned only when saving fails; the removal path ends in SUCCESS, and CANCEL is
        // never returned.
        if (p.isSaveToDashboard()) {
            if (!executor.saveResultRun())
                return PostprocessorExecutionResult.FAIL;
        } else {
            executor.removeRun();
        }
        return PostprocessorExecutionResult.SUCCESS;
    }

    public void revert() {
    }
}
