/*
 * Executes a cost-to-serve experiment, then turns the optimization outcome into a feasibility
 * status. execute prepares GIS data and builds a CTSExperiment bound to the run, with a supplier
 * that looks up the optimization run named by the experiment data's result id. It then runs the
 * experiment and maps the CPLEX optimization's result status to feasibleCheckStatus. An infeasible
 * result may trigger an extra feasibility check, and post-processing marks such runs as stopped.
 * The experiment field is shared by execute, stop, runPostprocessor and getExperiment, and stays
 * null until execute builds it or the setter assigns it.
 */
package com.garlania.service.execution.executors;

import com.garlania.data.experiment.IExperiment;
import com.garlania.data.experiment.RunState;
import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.data.experiment.costtoserve.CostToServeRun;
import com.garlania.data.experiment.no.OptResultStatus;
import com.garlania.data.experiment.no.OptimizationRun;
import com.garlania.data.resource.Messages;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.GarbageCollectorUtils;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.experiment.costtoserve.CTSExperiment;
import com.garlania.service.business.experiment.cplex.costtoserve.CPLEXCTSOptimization;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.validation.IFeasibleCheckStatus;
import com.garlania.service.execution.ExecutionPersistenceManager;
import com.garlania.service.execution.state.ExecutionState;
import com.garlania.service.execution.state.ExecutionStep;
import com.garlania.service.localization.LocalizedMessages;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CTSExecutor extends TempExecutorOverride<CostToServeData, CostToServeRun> {

    /**
     * Both managers are passed to each CTSExperiment this executor builds.
     */
    private final ProjectUnitManager projectUnitManager;
    private final ExperimentManager experimentManager;

    /**
     * Assigned by execute or through the setter; stop, the feasibility check and the
     * post-processor read it.
     */
    @Setter
    private CTSExperiment experiment;
    /**
     * When true, an infeasible result is recorded as infeasible without running the extra check.
     */
    @Setter
    private boolean skipFeasibilityCheck;

    public CTSExecutor(CostToServeData experimentData, LocalizedMessages localizedMessages,
                       ExecutionPersistenceManager executionPersistenceManager,
                       ALXOnlineRouteProvider alxOnlineRouteProvider,
                       ProjectUnitManager projectUnitManager,
                       ExperimentManager experimentManager,
                       ExecutorSettings executorSettings) {
        super(experimentData, localizedMessages,
                executionPersistenceManager, alxOnlineRouteProvider, executorSettings);
        this.projectUnitManager = projectUnitManager;
        this.experimentManager = experimentManager;
    }

    @Override
    protected CostToServeRun createRun() {
        return new CostToServeRun(Messages.Text_Result, experimentData);
    }

    @Override
    protected boolean execute() {
        try {
            // GIS data is prepared before the stop check, so a stop requested earlier does not
            // skip this step.
            initGisData(true);

            if (this.stopped) {
                return true;
            }

            final ScenarioManager scenarioManager = executionManager.getScenarioManager();
            // The supplier runs only when the experiment calls it. It casts whatever run the run
            // manager returns for the result id to OptimizationRun.
            this.experiment = new CTSExperiment(experimentData, getAlxOnlineRouteProvider(),
                    projectUnitManager, experimentManager, getUsername(), scenarioManager,
                    () -> (OptimizationRun) executionManager.getRunManager()
                            .getRun(experimentData.getResultForCalc().getNoResultId()));

            experiment.setRun(experimentRun);

            experiment.run();

            // Must follow experiment.run(), because it reads the result status of the experiment's
            // optimization.
            performFeasibilityCheck();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stops the experiment first, if one exists, then delegates to the inherited stop.
     */
    @Override
    public void stop() {
        if (experiment != null) {
            experiment.stop();
        }
        super.stop();
    }

    /**
     * INFEASIBLE gives infeasible, which the extra check may replace, with state events fired
     * around that check. SUCCESS gives ok, and NO_SOLUTION, ERROR and INTERRUPTED give the
     * matching statuses. Any other value gives noResult.
     */
    private void performFeasibilityCheck() {
        OptResultStatus optResultStatus;
        try {
            // The cast expects a CPLEXCTSOptimization; any other type throws ClassCastException,
            // which execute turns into false.
            final CPLEXCTSOptimization optimization = (CPLEXCTSOptimization) experiment.getOptimization();
            optResultStatus = optimization.getNoData().getOptResult();
            if (optResultStatus.equals(OptResultStatus.INFEASIBLE)) {
                // Stored before the check, so it stays the status when skipFeasibilityCheck is
                // true.
                this.feasibleCheckStatus = IFeasibleCheckStatus.infeasible();

                if (!skipFeasibilityCheck) {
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
                this.feasibleCheckStatus = IFeasibleCheckStatus.noResult();
            }
        } catch (NullPointerException ex) {
            // A null optimization, data or status lands here. The status becomes error and the
            // exception is rethrown, which execute turns into false.
            log.debug("Feasibility check fail with {}.", ex.getMessage());
            this.feasibleCheckStatus = IFeasibleCheckStatus.error();
            throw ex;
        }
    }

    @Override
    protected boolean runPostprocessor() {
        OptResultStatus optResult;
        // A null anywhere in this chain, including an unset experiment, is treated as no status,
        // and the inherited post-processing runs.
        try {
            optResult = experiment.getStatusOptimizationRun().getExperimentData().getOptResult();
        } catch (NullPointerException npe) {
            optResult = null;
        }

        // For an infeasible result the run is marked STOPPED and a stop-finished event is fired,
        // and the inherited post-processing is skipped.
        if (optResult != null &&
                optResult.equals(OptResultStatus.INFEASIBLE)) {
            experimentRun.setState(RunState.STOPPED);
            fireState(ExecutionState.running(ExecutionStep.STOP_FINISHED));

            return true;
        }

        return super.runPostprocessor();
    }

    @Override
    public IExperiment<CostToServeRun> getExperiment() {
        // The raw cast lets the CTSExperiment field be returned as IExperiment<CostToServeRun>
        // without a generic check.
        return (IExperiment) experiment;
    }

    @Override
    protected void clean() {
        GarbageCollectorUtils.startGarbageCollector();
    }

}
