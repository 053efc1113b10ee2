/*
 * Runs the pre-processor configured on the experiment data against a run, if one is configured.
 */
package com.garlania.service.execution;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.processing.IExperimentPreProcessor;

public class PreprocessorExecutor<T extends IExperimentData> {
    private final T rc;
    private final AExecutor<T, ?> executor;

    public PreprocessorExecutor(T rc, AExecutor<T, ?> executor) {
        this.rc = rc;
        this.executor = executor;
    }

    public PreprocessorExecutionResult run(IExperimentRun<T> run) {
        // With no pre-processor configured this counts as success; every path that returns yields
        // SUCCESS, so CANCEL and FAIL are never returned here.
        if (!rc.checkCustomType(IExperimentPreProcessor.class))
            return PreprocessorExecutionResult.SUCCESS;
        IExperimentPreProcessor preprocessor = rc.getCustomTypeInstance(IExperimentPreProcessor.class);
        preprocessor.run(run);
        return PreprocessorExecutionResult.SUCCESS;
    }

    public void revert() {
    }
}
