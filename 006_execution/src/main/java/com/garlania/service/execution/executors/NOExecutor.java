/*
 * Runs a network optimization and classifies its outcome. execute loads GIS data, builds and runs
 * the experiment, and then calls performFeasibilityCheck, which maps the optimization's result
 * status to the inherited feasibleCheckStatus. For an infeasible result it can also run the
 * solver's own feasibility check, bracketed by state events. runPostprocessor reads the result
 * status again through the experiment's status run. It ends infeasible or no-solution runs as
 * STOPPED instead of using the inherited post-processing. setSkipFeasibilityCheck must be called
 * before execute reaches the check to have any effect.
 */
package com.garlania.service.execution.executors;

import com.garlania.data.experiment.IExperiment;
import com.garlania.data.experiment.RunState;
import com.garlania.data.experiment.no.NetworkOptimizationData;
import com.garlania.data.experiment.no.OptResultStatus;
import com.garlania.data.experiment.no.OptimizationRun;
import com.garlania.data.resource.Messages;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.GarbageCollectorUtils;
import com.garlania.service.business.experiment.cplex.no.CPLEXOptimization;
import com.garlania.service.business.experiment.no.NOExperiment;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.validation.IFeasibleCheckStatus;
import com.garlania.service.execution.ExecutionPersistenceManager;
import com.garlania.service.execution.state.ExecutionState;
import com.garlania.service.execution.state.ExecutionStep;
import com.garlania.service.localization.LocalizedMessages;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class NOExecutor extends TempExecutorOverride<NetworkOptimizationData, OptimizationRun> {

    private final ProjectUnitManager projectUnitManager;
    private final ExperimentManager experimentManager;

    private NOExperiment experiment;
    /**
     * Defaults to false, so infeasible results trigger the extra check unless a caller opts out.
     */
    private boolean skipFeasibilityCheck;

    public NOExecutor(NetworkOptimizationData networkOptimizationData,
                      LocalizedMessages localizedMessages,
                      ExecutionPersistenceManager executionPersistenceManager,
                      ALXOnlineRouteProvider alxOnlineRouteProvider,
                      ProjectUnitManager projectUnitManager,
                      ExperimentManager experimentManager,
                      ExecutorSettings executorSettings) {
        super(networkOptimizationData, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, executorSettings);
        this.projectUnitManager = projectUnitManager;
        this.experimentManager = experimentManager;
    }

    @Override
    protected OptimizationRun createRun() {
        return new OptimizationRun(Messages.Text_Result, this.experimentData);
    }

    @Override
    protected boolean execute() {
        try {
            // GIS data is loaded before the stop check, so a stop during loading still ends
            // execute with true and no experiment.
            initGisData(true);
            if (stopped) {
                return true;
            }
            this.experiment = new NOExperiment(this.experimentData, getAlxOnlineRouteProvider(), this.projectUnitManager, this.experimentManager,
                    this.localizedMessages, this.getUsername());
            this.experiment.setRun(this.experimentRun);
            this.experiment.run();
            // Runs only after the experiment finishes. A NullPointerException rethrown from the
            // check is caught below and turns into false.
            performFeasibilityCheck();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public void stop() {
        // The running experiment is stopped before the inherited stop logic runs, and only if
        // execute has created it.
        if (experiment != null) {
            experiment.stop();
        }
        super.stop();
    }

    public void setSkipFeasibilityCheck(boolean skipFeasibilityCheck) {
        this.skipFeasibilityCheck = skipFeasibilityCheck;
    }

    /**
     * Example: an INFEASIBLE result with skipFeasibilityCheck false fires
     * FEASIBILITY_CHECK_STARTED, replaces the status with the solver check's result, and fires
     * FEASIBILITY_CHECK_FINISHED. With the flag true, the status stays infeasible(). The cast
     * assumes the optimization is a CPLEXOptimization; a ClassCastException propagates to
     * execute's catch.
     */
    private void performFeasibilityCheck() {
        try {
            CPLEXOptimization optimization = (CPLEXOptimization) this.experiment.getOptimization();
            OptResultStatus optResultStatus = optimization.getNoData().getOptResult();
            if (optResultStatus.equals(OptResultStatus.INFEASIBLE)) {
                // Set before the optional check so that infeasible() remains the status when the
                // check is skipped or when performFeasibilityCheck throws.
                this.feasibleCheckStatus = IFeasibleCheckStatus.infeasible();
                if (!this.skipFeasibilityCheck) {
                    fireState(ExecutionState.running(ExecutionStep.FEASIBILITY_CHECK_STARTED));
                    log.debug("<---------- Feasibility check start ---------->");
                    this.feasibleCheckStatus = optimization.performFeasibilityCheck();
                    fireState(ExecutionState.running(ExecutionStep.FEASIBILITY_CHECK_FINISHED));
                    log.debug("<---------- Feasibility check finish ---------->");
                }
            } else if (optResultStatus.equals(OptResultStatus.SUCCESS)) {
                this.feasibleCheckStatus = IFeasibleCheckStatus.ok();
            } else if (optResultStatus.equals(OptResultStatus.NO_SOLUTION)) {
                this.feasibleCheckStatus = IFeasibleCheckStatus.noSolution();
            } else if (optResultStatus.equals(OptResultStatus.ERROR)) {
                this.feasibleCheckStatus = IFeasibleCheckStatus.error();
            } else if (optResultStatus.equals(OptResultStatus.INTERRUPTED)) {
                this.feasibleCheckStatus = IFeasibleCheckStatus.interrupted();
            } else {
                // Any status not matched above, such as a status added later, maps to noResult().
                this.feasibleCheckStatus = IFeasibleCheckStatus.noResult();
            }
        } catch (NullPointerException ex) {
            log.debug("Feasibility check fail with {}.", ex.getMessage());
            this.feasibleCheckStatus = IFeasibleCheckStatus.error();
            throw ex;
        }
    }

    @Override
    protected boolean runPostprocessor() {
        OptResultStatus optResult;
        try {
            // Any null along this chain, including an experiment never built because of an early
            // stop, yields a null status instead of an exception.
            optResult = ((NetworkOptimizationData) this.experiment.getStatusOptimizationRun().getExperimentData())
                    .getOptResult();
        } catch (NullPointerException npe) {
            optResult = null;
        }
        // A null status falls through to the inherited post-processing. INFEASIBLE or NO_SOLUTION
        // marks the run STOPPED, fires STOP_FINISHED and skips the inherited step.
        if (optResult != null && optResult.isOneOf(OptResultStatus.INFEASIBLE, OptResultStatus.NO_SOLUTION)) {
            this.experimentRun.setState(RunState.STOPPED);
            fireState(ExecutionState.running(ExecutionStep.STOP_FINISHED));
            return true;
        }
        return super.runPostprocessor();
    }

    @Override
    public IExperiment<OptimizationRun> getExperiment() {
        // A raw cast adapts NOExperiment to the IExperiment type this method returns.
        return (IExperiment) this.experiment;
    }

    @Override
    protected void clean() {
        // Cleanup consists only of triggering garbage collection.
        GarbageCollectorUtils.startGarbageCollector();
    }
}
