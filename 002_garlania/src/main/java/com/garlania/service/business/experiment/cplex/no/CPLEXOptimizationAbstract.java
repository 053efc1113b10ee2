/*
 * Builds a CPLEX model from a scenario, solves it and turns each solution it keeps into statistics
 * and custom result tables. The constructor fixes the output units and reads optional JVM system
 * properties. optimize then creates the solver, builds the CPLEXProblem, applies the standard
 * parameters followed by any file-supplied ones, and calls solve. solve either fills a solution
 * pool or finds up to nBest solutions, adding a cut after each one that excludes the previous
 * last-period open pattern. Every kept solution goes through createResult, which reads variable
 * values, fills the tables, sums costs per period and hands them to addSpecificResult before
 * onIterationFinished. The MIP info callback, the aborter and the interrupted flag share state
 * with interrupt and the status updates, and finalCleanup reverts scenario modifications at the
 * end.
 */
package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.InclusionType;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.FacilityExpense;
import com.garlania.data.basic.facility.FacilityExpenseType;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.RunStatus;
import com.garlania.data.experiment.RunStatusDetails;
import com.garlania.data.experiment.no.DemandVariationType;
import com.garlania.data.experiment.no.OptResultStatus;
import com.garlania.data.experiment.no.ProblemDefinitionType;
import com.garlania.data.experiment.no.SearchType;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.CustomTableDataRowEntityTimePeriod;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.Settings;
import com.garlania.service.business.CallbackOutputStream;
import com.garlania.service.business.RunStatusDetailsHelper;
import com.garlania.service.business.experiment.cplex.costtoserve.CostToServeIterationStatsProcessor;
import com.garlania.service.business.experiment.customtables.DemandCoverageTablesBuilder;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.util.FileUtil;
import com.garlania.service.business.validation.IFeasibleCheckStatus;
import com.garlania.service.business.validation.Severity;
import com.garlania.service.business.validation.indicator.PersistableFieldIndicator;
import com.garlania.service.business.validation.indicator.PersistableIndicator;

import ilog.concert.IloConstraint;
import ilog.concert.IloException;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract CPLEX run over an experiment of type T. Subclasses supply the periods, the period-index
 * mapping into the change-state table, the thread count, the custom problem data, the
 * result-status setter and the extra per-solution results. This class owns the solver lifecycle
 * from setupCplex to end and the shared result tables.
 */
@Slf4j
public abstract class CPLEXOptimizationAbstract<T extends ExperimentData> extends AOptimization<T> {
    /**
     * Path taken from the cplexModelFile system property, or null when the property is absent.
     * When it is set, optimize exports the model here right after the problem is built, and
     * exportModel writes it again once the parameters are applied.
     */
    private final String modelFile;
    /**
     * Static, so it is shared by every instance. Each constructor overwrites it from the
     * cplexGenerateNames property, which means the most recently constructed optimizer decides its
     * value for all of them.
     */
    public static boolean generateNames = false;
    /**
     * Read from cplexSkipMipStart. When true, solve adds no MIP start at all, neither the
     * scenario's site changes nor the all-zero start.
     */
    private boolean skipMipStart = false;

    /**
     * Registered with the solver in setupCplex and triggered by interrupt. solve clears it after
     * populate and after each successful solve, which resets a pending abort request before the
     * next solver call.
     */
    IloCplex.Aborter aborter = new IloCplex.Aborter();

    /**
     * Elapsed solver seconds at the last periodic log line in the callback. It only moves forward
     * once more than 600 seconds have passed, and resetCallback leaves it unchanged.
     */
    double prevTime = 0.0;
    /**
     * Best incumbent reported so far. Starting at Double.MAX_VALUE means the first incumbent the
     * callback sees always counts as an improvement, with a relative improvement close to 1.
     */
    double prevIncumbent = Double.MAX_VALUE;
    /**
     * Last reported relative MIP gap, a fraction from 0 to 1. A smaller gap triggers a status
     * update even when the incumbent itself did not improve.
     */
    double prevGap =1;

    /**
     * Passed as the CPLEX time limit. SOLUTION_POOL uses half of its truncated integer value, and
     * getEstimatedTime returns it truncated to an int.
     */
    protected double timeLim;  // seconds
    /**
     * Relative MIP gap tolerance handed to CPLEX in setStandardParams, written as a fraction such
     * as 0.01 for 1%.
     */
    protected double mipGap;
    double demandDownVariation = 0.05;

    protected boolean ignoreNotRealRoutes;

    /**
     * Created in setupCplex and ended by optimize, solve, terminate or performFeasibilityCheck,
     * depending on the path taken. It is null until optimize starts.
     */
    protected IloCplex cplex;

    /**
     * this method should have its own implementation in concrete algorithm classes
     */
    protected abstract void prepareCustomProblemData();

    /**
     * Called with SUCCESS, ERROR, INFEASIBLE, NO_SOLUTION or INTERRUPTED as optimize, solve and
     * performFeasibilityCheck reach an outcome.
     */
    protected abstract void setNoResultStatus(final OptResultStatus status);

    /**
     * Called at the end of createResult, before onIterationFinished. It receives the filled
     * container, the solution index (-1 for the current solution), the iteration number and the
     * context map keyed by NoResultContextValue.
     */
    protected abstract void addSpecificResult(final Container result, final int sol, final int itCounter,
                                              final Map<NoResultContextValue, Object> resultContext) throws IloException;

    /**
     * Used as the CPLEX Threads parameter in setStandardParams.
     */
    protected abstract int getParallelThreadsNumber();

    /**
     * solve acts only on SOLUTION_POOL and FIND_N_BEST. For any other value it adds the MIP start
     * but neither solves nor creates results.
     */
    protected SearchType st;
    protected DemandVariationType dvt;
    /**
     * Pool capacity in SOLUTION_POOL mode. In FIND_N_BEST it is the upper bound on the number of
     * results. A value of 1 or less gives just the first solution.
     */
    protected int nBest;

    protected ProblemDefinitionType useBigM;
    /**
     * Output units are read once in the constructor from the experiment's statistics settings.
     * createResult converts flows, distances, costs and travel times into them.
     */
    protected final MeasurementUnit outputFinanceUnit;
    protected final MeasurementUnit outputDistanceUnit;
    protected final MeasurementUnit outputVolumeUnit;
    /**
     * Non-empty lines of the file named by the cplexSettings property. It stays null when the
     * property is absent, the file cannot be read or the file is empty, and setAdditionalParams
     * then does nothing.
     */
    List<String> additionalSettings;
    final MeasurementUnit outputTimeUnit;
    /**
     * Incremented at the start of each createResult, so the first result is iteration 1. The
     * number fills the Iteration column of every table and is passed to the demand-coverage
     * builder and to addSpecificResult.
     */
    protected int itCounter;
    public static double BIG_M = 1e8;
    /**
     * Integrality tolerance set in setStandardParams. A variable within 1e-7 of an integer counts
     * as integral to CPLEX.
     */
    private static double TOLERANCE_INTEGRALITY = 1e-7;

    /**
     * Name of the subdirectory of the application temp directory that setStandardParams creates
     * and sets as the CPLEX work directory for node files.
     */
    public static String CPLEX_TEMP_DIRECTORY_NAME = "cplex.TMP";
    //translatable status for experiment
    String objectiveStats = Messages.NOExperiment_Best_objective;
    String objectiveGap = Messages.NOExperiment_Objective_gap;
    String elapsedSeconds = Messages.NOExperiment_Time_sec;

    /**
     * Settings of the most recently added progress listener. While it is null, the numeric
     * updateStatus returns without reporting anything.
     */
    Settings statusSettings;

    /**
     * Built in prepareProblem. It holds the variables, expressions, constraint links and
     * per-period subproblems that solve, createResult and performFeasibilityCheck read.
     */
    protected CPLEXProblem prob;

    /**
     * solve uses the size of this list to size facilityEnabled and to locate the last period,
     * whose open variables define the FIND_N_BEST cuts.
     */
    protected abstract List<TimePeriod> periods();

    /**
     * Maps a period position in prob.periods to a column of prob.changeState. createResult reads
     * change-state values through it.
     */
    protected abstract int adjustPeriodIndex(final int i);

    /**
     * Defaults to true and is replaced only when cplexSolveFixed is set. When true, each MIP
     * solution is re-solved with its integer variables fixed, and the results are read from that
     * fixed solve.
     */
    private boolean solveFixed = true;
    /**
     * When set before optimize, setupCplex sends the solver's normal output here instead of to the
     * info log. Warnings still go to the log.
     */
    private OutputStream logOutput;
    /**
     * The project's day unit. It is passed with every facility cost lookup in createResult so that
     * per-day costs are expressed against it.
     */
    protected final MeasurementUnit DAY;

    /**
     * Reads the units and the system properties (cplexSettings, cplexModelFile, cplexSkipMipStart,
     * cplexGenerateNames, cplexSolveFixed) once, at construction. Changing a property afterwards
     * does not affect this instance.
     */
    public CPLEXOptimizationAbstract(T data, Scenario scenario, IRouteProvider routeProvider,
                                     ProjectUnitManager projectUnitManager, String initializedUsername) {
        super(data, scenario, routeProvider, initializedUsername);
        // Initialised here because createResult later calls scenario.getUnitConverter to convert
        // travel times and vehicle capacity units.
        scenario.initUnitConverter();
        outputFinanceUnit = noData.getStatisticsSettings().getFinancesUnit();
        outputDistanceUnit = noData.getStatisticsSettings().getDistanceUnit();
        outputVolumeUnit = noData.getStatisticsSettings().getProductUnit();
        outputTimeUnit = noData.getStatisticsSettings().getTimeUnit();
        // Looks the day unit up by its translatable key within the scenario's project.
        DAY = projectUnitManager.getUnit(MeasurementUnitType.Time, "i18n-Project-Unit-day",
                scenario.getProjectId());

        // Names a file of key=value lines. Any failure while reading it is swallowed, which leaves
        // additionalSettings null and the run on standard parameters only.
        final String additionalSettingsFile = System.getProperty("cplexSettings");
        if (additionalSettingsFile != null) {
            try {
                final Path path = Paths.get(additionalSettingsFile);
                final List<String> read = Files.readAllLines(path);
                if (!read.isEmpty()) {
                    additionalSettings = read;
                }
            } catch (final Exception e) {
            }
        }
        modelFile = System.getProperty("cplexModelFile");

        try {
            // Boolean.parseBoolean returns true only for "true" in any letter case. Any other
            // text, including a typo, leaves the start enabled.
            skipMipStart = Boolean.parseBoolean(System.getProperty("cplexSkipMipStart", "false"));
        } catch (final Exception e) {
        }

        try {
            CPLEXOptimizationAbstract.generateNames = Boolean.parseBoolean(System.getProperty("cplexGenerateNames", "false"));
        } catch (final Exception e) {
        }
        log.info("Model file: {}", modelFile);

        // Checked for null first so that an unset property keeps the default of true instead of
        // turning into false.
        if (System.getProperty("cplexSolveFixed") != null) {
            solveFixed = Boolean.parseBoolean(System.getProperty("cplexSolveFixed"));
        }
    }

	/**
	 * Nothing is prepared here. The solver and the problem are created in optimize.
	 */
	@Override
	public void init() {
	}

    /**
     * Called before every solve, populate and solveFixed, so the first incumbent of each new
     * solver run is logged and sent to the status listeners. prevTime is not reset.
     */
    private void resetCallback() {
        prevIncumbent = Double.MAX_VALUE;
        prevGap = 1.0;
    }

	/**
	 * Runs under the instance lock. It sets the flag that optimize and solve check between solver
	 * calls, and it aborts a solver run already in progress.
	 */
	@Override
	public void interrupt() {
		synchronized (this) {
			interrupted = true;
			aborter.abort();
		}
	}

    /**
     * Maps the runtime class of a CPLEX parameter object to the value type of the matching
     * IloCplex.setParam overload. For example, DoubleParam maps to double and StringParam to
     * String. An unknown class name returns null, which makes the method lookup in setParam fail;
     * that failure is logged.
     */
    private static Class getParamTypeClass(final Class paramClass) {
        Class res = null;
        final String simpleName = paramClass.getSimpleName();
        switch (simpleName) {
            case "DoubleParam":
                res = Double.TYPE;
                break;
            case "BooleanParam":
                res = Boolean.TYPE;
                break;
            case "IntParam":
                res = Integer.TYPE;
                break;
            case "LongParam":
                res = Long.TYPE;
                break;
            case "StringParam":
                res = String.class;
                break;
        }
        return res;
    }

    /**
     * Sets a parameter from its dotted path by reflection. For example,
     * "IloCplex.Param.MIP.Tolerances.MIPGap" becomes "IloCplex$Param$MIP$Tolerances$MIPGap", which
     * splits at the last '$' into class ilog.cplex.IloCplex$Param$MIP$Tolerances and field MIPGap.
     * The field value is the parameter object, and its class selects the setParam overload. Any
     * error is logged and that single setting is skipped.
     */
    private void setParam(String key, final Object val) {
        try {
            key = key.replace(".", "$");
            final int p = key.lastIndexOf("$");
            final String className = key.substring(0, p);
            final Class c = Class.forName("ilog.cplex." + className);
            final Field d = c.getDeclaredField(key.substring(p + 1));
            // The parameter constants are static fields, so the object passed to get is not used
            // to find them.
            final Object o = d.get(cplex);
            final Class typeClass = getParamTypeClass(o.getClass());
            // The overload is found by the exact runtime class of the parameter object plus the
            // value type from getParamTypeClass.
            final Method methodSet = IloCplex.class.getDeclaredMethod("setParam", o.getClass(), typeClass);
            methodSet.invoke(cplex, o, val);
        } catch (final Exception e1) {
            log.error(e1.getMessage(), e1);
        }
    }

    /**
     * Applied after setStandardParams, so a line naming the same parameter overrides the standard
     * value. The TiLim that solve sets for SOLUTION_POOL is applied later still.
     */
    private void setAdditionalParams() {

        if (additionalSettings != null && additionalSettings.size() > 0) {
            for (final String line : additionalSettings) {
                // Only lines that split into exactly two parts are used. "a=b=c" gives three parts
                // and is skipped. "a=" gives one part, because split drops trailing empty strings,
                // so it is skipped too.
                final String[] args = line.split("=");
                if (args.length != 2) {
                    continue;
                }
                Object val;
                // Value typing tries integer first, then double, then plain string. For example,
                // "4" becomes Integer 4, "0.01" becomes Double 0.01 and "abc" stays a String.
                try {
                    val = Integer.valueOf(args[1]);
                } catch (final Exception e1) {
                    try {
                        val = Double.parseDouble(args[1]);
                    } catch (final Exception e2) {
                        val = args[1];
                    }
                }
                setParam(args[0], val);
            }
        }

    }

    /**
     * Runs the whole solver lifecycle: create the solver, build the problem, optionally export it,
     * check for an interrupt, set parameters, solve, and end the solver. Exceptions set ERROR and
     * record the exception as the run's error property. finalCleanup runs in the finally block.
     */
    @Override
    public void optimize() {
        try {
            log.debug("Starting optimization");
            // Must come first, because prepareProblem and the parameter setters use the cplex
            // field this creates.
            setupCplex();

            prepareProblem();
            if (modelFile != null) {
                log.info("Saving model to file...");
                updateStatus("Saving model to file...");
                cplex.exportModel(modelFile);
                log.info("Saved");
            }

            updateStatus(Messages.CPLEXOptimization_Optimization_in_progress);
            // Checked only after the possibly long problem build. An interrupt during the build is
            // honoured here, before any parameters are set or solving starts.
            if (interrupted) {
                cplex.end();
                finalCleanup();
                return;
            }

            // Standard parameters are set before the file-supplied ones, so entries in the
            // cplexSettings file can replace them.
            setStandardParams();
            setAdditionalParams();
            exportModel();

            // A false result skips end here. In the infeasible case the solver is still open, and
            // performFeasibilityCheck works on that same solver and ends it.
            if (!solve()) {
                return;
            }

            cplex.end();

        } catch (final IloException e) {
            log.debug("Concert exception caught", e);
            cplex.end();
            setNoResultStatus(OptResultStatus.ERROR);
            noData.setProperty(RunStatusDetailsHelper.createPropertyError(RunStatus.HAS_ERRORS, e));
        } catch (final Exception ee) {
            log.debug("Exception caught", ee);
            cplex.end();
            setNoResultStatus(OptResultStatus.ERROR);
            noData.setProperty(RunStatusDetailsHelper.createPropertyError(RunStatus.HAS_ERRORS, ee));
        } finally {
            // Reverts scenario modifications whatever the outcome. On some paths this repeats a
            // finalCleanup call that has already run.
            finalCleanup();
        }
    }

    /**
     * Returns true when results were produced, or when the run stopped cleanly because of an
     * interrupt or because no solution was found in time. Returns false when the model is
     * infeasible, or when a later FIND_N_BEST pass is interrupted or fails. In those last two
     * cases the solver has already been ended.
     */
    private boolean solve() throws IloException {
        final int lastP = periods().size() - 1;
        // One row per site or supplier and one column per period. It holds the rounded-to-be open
        // values of the latest solution, which the next exclusion cut is built from.
        final double[][] facilityEnabled = new double[prob.getSitesAndSuppliersCount()][periods().size()];

        // A MIP start is added only to integer models. It comes either from the scenario's own
        // SiteChangeState records or, when there are none, from all change-state variables set to
        // zero.
        if (!skipMipStart && cplex.isMIP()) {
            // Site changes of facilities whose inclusion type is Exclude are left out, so the
            // start does not reference them.
            final List<SiteChangeState> scsList = noData.getScenario().getPersistablesInclParentFilterExcluded(SiteChangeState.class).stream()
                    .filter(scs -> scs.getFacilityData().getInclusionType() != InclusionType.Exclude)
                    .collect(Collectors.toList());
            // Each listed change is proposed as 1 on its change-state variable for that facility
            // and period. The other variables are left for CPLEX to complete.
            if (!scsList.isEmpty()) {
                final IloNumVar[] vars = new IloNumVar[scsList.size()];
                final double[] vals = new double[scsList.size()];
                Arrays.fill(vals, 1.0);
                for (int i = 0; i < scsList.size(); i++) {
                    final SiteChangeState scs = scsList.get(i);
                    vars[i] = prob.changeStateTable.get(scs.getFacilityData(), scs.getPeriod());
                }
                cplex.addMIPStart(vars, vals);
            } else {
                // no site state changes given in the scenario: start from a solution where no site changes its state
                if (prob.changeStateFlat.length > 0) {
                    // Every change-state variable starts at 0, meaning no site changes state. The
                    // flat array is then set to null because it is not needed after this point.
                    double[] mipStartVals = new double[prob.changeStateFlat.length];
                    Arrays.fill(mipStartVals, 0.0);
                    cplex.addMIPStart(prob.changeStateFlat, mipStartVals);
                    prob.changeStateFlat = null;
                    mipStartVals = null;
                }
            }
        }

        // Pool mode: populate gathers up to nBest solutions within 10% of the best. Every pool
        // member is then optionally re-solved fixed and reported.
        if (st == SearchType.SOLUTION_POOL) {
            // The cast applies before the division, so the limit is truncated and then halved with
            // integer division. For example, timeLim 125.7 gives 125 / 2 = 62 seconds.
            cplex.setParam(IloCplex.DoubleParam.TiLim, (int)timeLim / 2);
            cplex.setParam(IloCplex.IntParam.SolnPoolCapacity, nBest);
            // Replacement mode 1 makes CPLEX drop the solution with the worst objective once the
            // pool is full.
            cplex.setParam(IloCplex.IntParam.SolnPoolReplace, 1);
            cplex.setParam(IloCplex.DoubleParam.SolnPoolGap, 0.1);
            resetCallback();
            cplex.populate();
            aborter.clear();
            if (cplex.getSolnPoolNsolns() > 0) {
                setNoResultStatus(OptResultStatus.SUCCESS);
                // The number of pool solutions is re-read on every iteration. Results are created
                // with index -1, so they come from the current solution after solveFixed(n), not
                // directly from pool entry n.
                for (int n = 0; n < cplex.getSolnPoolNsolns(); n++) {

                    if (cplex.isMIP()) {
                        resetCallback();
                        if (solveFixed) {
                            cplex.solveFixed(n);
                        }
                    }

                    final double obj = cplex.getObjValue();
                    log.debug("" + obj);
                    createResult(prob, -1);
                }
            }
        } else if (st == SearchType.FIND_N_BEST) {
            // N-best mode: the first solve is reported. After that, each further solve must differ
            // from the previous solution in at least one last-period open variable, because the
            // cuts accumulate on the model.
            resetCallback();
            if (!cplex.solve()) {
                // A failed solve with a status other than Infeasible or InfeasibleOrUnbounded
                // means the solver was aborted or ran out of time. The interrupted flag tells the
                // two apart.
                if (!cplex.getStatus().equals(IloCplex.Status.Infeasible) && !cplex.getStatus().equals(IloCplex.Status.InfeasibleOrUnbounded)) {
                    if (interrupted) {
                        log.info("Experiment was interrupted by user");
                        setNoResultStatus(OptResultStatus.INTERRUPTED);
                        return true;
                    } else {
                        log.info("No solution was found within " + (int) timeLim + " sec.");
                        setNoResultStatus(OptResultStatus.NO_SOLUTION);
                        noData.setProperty(RunStatusDetails.builder()
                                .title(Messages.CPLEXOptimization_FailedToFindSolutions)
                                .runStatus(RunStatus.HAS_ERRORS)
                                .message(Messages.CPLEXOptimization_TryIncreasingTimeLimit)
                                .targetView("EXPERIMENT_SETTINGS")
                                .build());
                        // Returns true, so optimize still ends the solver. The run status points
                        // the user to the experiment settings.
                        return true;
                    }
                } else {
                    log.debug("" + cplex.getStatus());
                    setNoResultStatus(OptResultStatus.INFEASIBLE);
                    // The solver stays open on this path, so the infeasible model remains
                    // available to performFeasibilityCheck.
                    return false;
                }
            } else {
                setNoResultStatus(OptResultStatus.SUCCESS);
                aborter.clear();

                // The objective is logged before solveFixed and again after it, so the two values
                // can be compared in the log.
                double bestObj = cplex.getValue(prob.objExpr);
                log.debug("Objective: " + bestObj);
                if (cplex.isMIP()) {
                    resetCallback();
                    if (solveFixed) {
                        cplex.solveFixed();
                    }
                }
                bestObj = cplex.getValue(prob.objExpr);
                log.debug("Objective: " + bestObj);
                // Records the open variables of every facility and period. Only the last-period
                // column feeds the next cut.
                for (int s = 0; s < prob.getSitesAndSuppliersCount(); s++) {
                    for (int p = 0; p < periods().size(); p++) {
                        facilityEnabled[s][p] = cplex.getValue(prob.openVarsP[s][p]);
                    }
                }

                createResult(prob, -1);
                // Runs at most nBest - 1 more times. It stops early when the user interrupts or
                // when no solution satisfies all the cuts added so far.
                for (int sol = 1; sol < nBest; sol++) {
                    // Builds a no-good cut on the last period. For example, open values 1, 0, 1
                    // give (1 - x0) + x1 + (1 - x2) >= 1, which forces at least one facility to
                    // switch. Solutions that differ only in earlier periods count as the same
                    // pattern.
                    IloNumExpr rejectBest = cplex.numExpr();
                    for (int s = 0; s < facilityEnabled.length; s++) {
                        // Rounding guards against values such as 0.9999999 that lie within the
                        // integrality tolerance.
                        if (Math.round(facilityEnabled[s][lastP]) > 0.5) {
                            rejectBest = cplex.sum(rejectBest, cplex.diff(1.0, prob.openVarsP[s][lastP]));
                        } else {
                            rejectBest = cplex.sum(rejectBest, prob.openVarsP[s][lastP]);
                        }
                    }
                    cplex.addGe(rejectBest, 1.0);

                    if (interrupted) {
                        cplex.end();
                        finalCleanup();
                        return false;
                    }

                    resetCallback();
                    // A failed solve here usually means no new open pattern exists within the
                    // limits. The solver is ended and false is returned, but the results already
                    // created are kept.
                    if (!cplex.solve()) {
                        log.debug("" + cplex.getStatus());
                        cplex.end();
                        finalCleanup();
                        return false;
                    }
                    aborter.clear();
                    if (cplex.isMIP()) {
                        resetCallback();
                        if (solveFixed) {
                            cplex.solveFixed();
                        }
                    }
                    final double obj = cplex.getValue(prob.objExpr);
                    log.debug("" + obj);

                    for (int s = 0; s < prob.getSitesAndSuppliersCount(); s++) {
                        for (int p = 0; p < periods().size(); p++) {
                            facilityEnabled[s][p] = cplex.getValue(prob.openVarsP[s][p]);
                        }
                    }
                    createResult(prob, -1);
                }
            }

        }
        // Also reached for any search type other than the two handled above, in which case no
        // result is created.
        return true;
    }

    /**
     * Applies the threads, time limit, integrality tolerance and MIP gap, then points the solver's
     * node-file storage at a work directory under the application temp directory.
     */
    private void setStandardParams() throws IloException {
        final int nCPU = getParallelThreadsNumber();
        cplex.setParam(IloCplex.Param.Threads, nCPU);
        cplex.setParam(IloCplex.Param.TimeLimit, timeLim);

        cplex.setParam(IloCplex.Param.MIP.Tolerances.Integrality, TOLERANCE_INTEGRALITY);
        cplex.setParam(IloCplex.Param.MIP.Tolerances.MIPGap, mipGap);
        // keep node files on disk in the working directory
        cplex.setParam(IloCplex.Param.MIP.Strategy.File, 2);
        // Only the last directory level is created if it is missing. The result of mkdir is not
        // checked.
        final File workingDir = Paths.get(FileUtil.getAlxTempDir(), CPLEXOptimization.CPLEX_TEMP_DIRECTORY_NAME).toFile();
        if(workingDir.exists() == false) {
            workingDir.mkdir();
        }
        cplex.setParam(IloCplex.Param.WorkDir, workingDir.getAbsolutePath());
    }

    /**
     * Creates the solver, routes its output to the log or to logOutput, and registers the progress
     * callback and the aborter. All of this happens before the model is built.
     */
    private void setupCplex() throws IloException {
        cplex = new IloCplex();
        cplex.setOut(new CallbackOutputStream(log::info));
        cplex.setWarning(new CallbackOutputStream(log::warn));
        // Replaces only the normal output stream. Warnings set just above keep going to the log.
        if (logOutput != null) {
            cplex.setOut(logOutput);
        }

        // CPLEX calls this periodically during a MIP search. It logs roughly every ten minutes and
        // pushes a status update whenever the incumbent or the gap improves on the previously
        // reported values.
        final IloCplex.MIPInfoCallback callback = new IloCplex.MIPInfoCallback() {
            @Override
            protected void main() throws IloException {
                final double incumbentObjValue = getIncumbentObjValue();
                final double mipRelativeGap = getMIPRelativeGap();
                // This local variable hides the field of the same name, which holds a statistic
                // name rather than a number of seconds.
                double elapsedSeconds = getCplexTime() - getStartTime();

                // For example, with prevTime 0 the first log line appears after more than 600
                // seconds, the next after more than 1200, and so on.
                if (elapsedSeconds - prevTime > 600) {
                    prevTime = elapsedSeconds;
                    log.debug("");
                    log.debug("Elapsed time: " + elapsedSeconds);
                    log.debug("Current incumbent: " + incumbentObjValue);
                }
                // Either condition counts as progress. The first call after resetCallback always
                // qualifies, because prevIncumbent is Double.MAX_VALUE.
                if (incumbentObjValue < prevIncumbent || mipRelativeGap < prevGap) {
                    log.debug("");
                    log.debug("Current incumbent: " + incumbentObjValue);
                    log.debug("Relative improvement: " + (prevIncumbent - incumbentObjValue) / prevIncumbent);
                    log.debug("Time elapsed: " + elapsedSeconds);
                    prevIncumbent = incumbentObjValue;
                    prevGap = mipRelativeGap;
                    // The objective is negated, matching the sign flip in createResult. The gap is
                    // converted to a percentage, so 0.023 is reported as 2.3.
                    updateStatus(prob, -incumbentObjValue, 100.0 * mipRelativeGap, elapsedSeconds, null);
                }
            }
        };
        // Both the callback and the aborter are attached to this solver instance only. A new
        // IloCplex would need them registered again.
        cplex.use(callback);
        cplex.use(aborter);
    }

    /**
     * The problem is assigned to prob before the subclass hook runs, so prepareCustomProblemData
     * can add to the model already built.
     */
    private void prepareProblem() {
        updateStatus(Messages.CPLEXOptimization_Preparing_data);
        prob = new CPLEXProblem(this, scenario);

        prepareCustomProblemData();
    }

    /**
     * Writes the model again after all parameters are set. Parameters are not part of the exported
     * model file.
     */
    private void exportModel() throws IloException {
        if (modelFile != null) {
            cplex.exportModel(modelFile);
        }
    }

	/**
	 * Ends the solver and reverts scenario modifications. It assumes optimize has already created
	 * cplex.
	 */
	@Override
	public void terminate() {
		cplex.end();
		finalCleanup();
	}

	/**
	 * Relaxes an infeasible model to find which constraints must change. The weights from each
	 * constraint link decide how strongly each constraint is preferred to stay unchanged. Every
	 * constraint with a nonzero infeasibility becomes an error indicator on the data it came from.
	 * The solver is ended and the scenario reverted before the indicators are built.
	 */
	@Override
	public IFeasibleCheckStatus performFeasibilityCheck() {
		try {
			// All constraints tracked in prob.allConstraints take part. Their order here fixes the
			// positions used in weights and in infeas below.
			final IloConstraint[] constraints = prob.allConstraints.keySet().toArray(new IloConstraint[0]);
			final double[] weights = new double[constraints.length];
			for (int i = 0; i < constraints.length; i++) {
				weights[i] = prob.allConstraints.get(constraints[i]).getWeight();
			}
			cplex.refineConflict(constraints, weights);
			// A failed feasOpt is only logged. The infeasibilities are still read and reported
			// afterwards.
			if(!cplex.feasOpt(constraints, weights)) {
				log.debug("FeasOpt failed- Could not repair infeasibilities");
			}
			log.debug("Finished Feasopt");
			final double [] infeas = cplex.getInfeasibilities(constraints);
			log.debug("Suggested Bound changes:");
			final List<ConstraintLink> feasibilityIssues = new ArrayList<>();
			// A zero infeasibility means the constraint holds as it is. Only nonzero values get a
			// change value and an indicator.
			for (int c = 0; c < infeas.length; c++)
				if (infeas[c] != 0.0) {
					log.debug("  " + constraints[c] + " : Change=" + infeas[c]);

					final ConstraintLink cl = prob.allConstraints.get(constraints[c]);
					cl.setChangeValue(infeas[c]);
					log.debug("" + cl.getType());
					log.debug("" + cl.getData());
					feasibilityIssues.add(cl);
				}

			log.debug("Relaxed Model's obj value=" + cplex.getObjValue());
			log.debug("Relaxed Model's solution status:" + cplex.getCplexStatus());
			cplex.end();
			finalCleanup();
			return IFeasibleCheckStatus.infeasibleWithData(feasibilityIssues.stream()
					.map(c -> {
						// Demand constraints get a translatable field message. For example, a
						// change of -12.5 produces "DecreaseDemandBy 12.5" and +4 produces
						// "IncreaseDemandBy 4".
						if (c.getType() == CLType.C_D) {
							final String message;
							if (c.getChangeValue() < 0) {
								message = "i18n-FeasibilityCheck_DecreaseDemandBy "
										+ (-c.getChangeValue()) + " i18n-FeasibilityCheck_OrConsiderApplyingPenalties";
							}
							else {
								message = "i18n-FeasibilityCheck_IncreaseDemandBy "
										+ c.getChangeValue() + " i18n-FeasibilityCheck_OrConsiderApplyingPenalties";
							}
							return new PersistableFieldIndicator(noData.getScenario(), c.getData(),
									"customTypeDescription", Severity.ERROR, message, null);
						}
						// Every other constraint type gets a generic error showing the type and
						// its change value.
						return new PersistableIndicator(noData.getScenario(), c.getData(), Severity.ERROR,
								c.getType() + ": " + c.getChangeValue(), null);
					})
					.collect(Collectors.toList()));
		}
		catch (final IloException e) {
			log.debug("Exception", e);
			// TODO: it is better to set separate, FEASIBILITY_CHECK_FAILED result status in cases like this,
			// so we could display a different message in the GUI
			noData.setProperty(RunStatusDetailsHelper.createPropertyError(RunStatus.HAS_ERRORS, e));
			// The run's error property and status are set before returning the error result, and
			// the solver is left as it was.
			setNoResultStatus(OptResultStatus.ERROR);
			return IFeasibleCheckStatus.error();
		}
	}

    /**
     * Index -1 reads the current solution. Any other value reads that solution from the pool.
     */
    protected double getValue(final IloNumExpr expr, final int n) throws IloException {
        if (n == -1) {
            return cplex.getValue(expr);
        }
        return cplex.getValue(expr, n);
    }

    /**
     * Only the settings of the most recently added listener are kept for numeric status updates.
     */
    @Override
    public boolean addProgressListener(final IOptimizationListener e) {
        statusSettings = e.getSettings();
        return super.addProgressListener(e);
    }

    public void updateStatus(final String message) {
        onUpdateStatusMessage(message);
    }

    /**
     * Reports the objective, the gap and the elapsed seconds as a container of statistics at time
     * 0. Seconds are truncated, so 61.8 is reported as 61. It does nothing until a listener has
     * supplied settings.
     */
    private void updateStatus(final CPLEXProblem prob, final double obj, final double gap, final double seconds,
                              final boolean[] sites) {
        if (statusSettings == null) {
            return;
        }

        final Container result = new Container();
        result.setSettings(statusSettings);
        result.addValue(statusSettings.getStatistic(objectiveStats), 0.0, obj);
        result.addValue(statusSettings.getStatistic(objectiveGap), 0.0, gap);
        result.addValue(statusSettings.getStatistic(elapsedSeconds), 0.0, (int)seconds);
        onUpdateStatus(sites, result, noData.getId(), initializedUsername);
    }

	/**
	 * Adds the total only when the statistic exists in the settings and is resolved. Otherwise the
	 * value is dropped.
	 */
	protected void addStatisticsIfResolved(final Container container, @Nullable final IStatistics statistics, final double total) {
		if (null != statistics && statistics.isResolved()) {
			container.addValue(statistics, 0.0, total);
		}
	}

	/**
	 * Maps each period id to a row entity carrying its start and end dates. distinct removes equal
	 * periods, but two unequal periods with the same id would make toMap throw
	 * IllegalStateException.
	 */
	protected Map<Long, CustomTableDataRowEntityTimePeriod> getPeriodIdToCustomTableDataRowEntityTimePeriod(@NotNull final List<TimePeriod> timePeriodList) {
		return timePeriodList.stream()
				.distinct()
				.map(tp -> Map.entry(tp.getId(), new CustomTableDataRowEntityTimePeriod(tp.getStartDate(), tp.getEndDate())))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}


    /**
     * Builds the result tables for solution {@code n} of the solution pool, or for the current solution when
     * {@code n} is -1.
     */
    private void createResult(final CPLEXProblem prob, final int n) throws IloException {
        // Incremented before the tables are built, so every table row and the demand-coverage
        // builder share the same iteration number.
        itCounter++;
        final Container result = new Container();
        result.setSettings(noData.getStatisticsSettings());

        final List<SiteChangeState> siteChangeStates = new ArrayList<>();
        final List<SourceDestinationSourcing> sdSourcings = new ArrayList<>();

        // TODO: extract into a separate method for huge bodies enclosed in brackets

        final double obj = (-1) * getValue(prob.objExpr, n);
        // Holds the objective, negated back from the model's sign, plus the per-period cost
        // totals, the supplier output and the cost-to-serve data for addSpecificResult.
        final Map<NoResultContextValue, Object> resultContext = new HashMap<>();
        resultContext.put(NoResultContextValue.OBJECTIVE, obj);
        // Keyed by period name and then by cost-type name, with values summed through
        // fillNamedExpressionsData.
        final Map<String, Map<String, Double>> namedExpressionsData = new HashMap<>();
        // Keyed by period name and then by product name. It sums the positive flow leaving
        // suppliers, in each product's own unit.
        final Map<String, Map<String, Double>> producedByProductsData = new HashMap<>();

        // Collects other and initial costs per facility name for the cost-to-serve processing.
        final CostToServeIterationStatsProcessor.CtsDataForCalculate dataForCtsCalculate = new CostToServeIterationStatsProcessor.CtsDataForCalculate(this);
        final DemandCoverageTablesBuilder<T> demandCoverageBuilder = new DemandCoverageTablesBuilder<>(noData, itCounter);

        final Map<Long, CustomTableDataRowEntityTimePeriod> periodIdToCustomTableDataRowEntityTimePeriod =
                getPeriodIdToCustomTableDataRowEntityTimePeriod(prob.periods);

        // sum of all flows converted to the output volume unit, and the unit conversion factor of each output line
        double totalFlow = 0.0;

        // product ids for each line of the output table, used to resolve the (translatable) product unit names

        final ArrayList<Object[]> cTLines = new ArrayList<>();
        // Row-aligned with cTLines: entry i belongs to line i. The same holds for the conversion
        // factors and product ids below.
        final ArrayList<CustomTableDataRowEntityTimePeriod> timePeriodsList = new ArrayList<>();
        final ArrayList<Double> productUnitConversionFactors = new ArrayList<>();
        new HashMap<>();
        final ArrayList<Long> productIds = new ArrayList<>();
        // Flows
        final String[] cNames = new String[] { Messages.Text_Iteration, Messages.Text_Period, Messages.TableManager_From,
                Messages.TableManager_To, Messages.CPLEXOptimization_Arrival_Period, Messages.Text_Product, Messages.CPLEXOptimization_Flow,
                Messages.CPLEXOptimization_Unit, Messages.CPLEXOptimization_Flow_Min,
                Messages.CPLEXOptimization_Flow_Max, Messages.CPLEXOptimization_Percentage,
                Messages.CPLEXOptimization_Flow_Under_Cost, Messages.CPLEXOptimization_Flow_Over_Cost,
                Messages.CPLEXOptimization_Distance, Messages.CPLEXOptimization_Vehicle_Type,
                Messages.CPLEXOptimization_Travel_Time + ", " + outputTimeUnit.getName(),
                Messages.CPLEXOptimization_Out_Processing_Cost_per_item, Messages.CPLEXOptimization_Out_Processing_Cost_total,
                Messages.CPLEXOptimization_Transportation_Cost_per_item, Messages.CPLEXOptimization_Transportation_Cost_total,
                Messages.CPLEXOptimization_Tariff_per_item, Messages.CPLEXOptimization_Tariff_total,
                Messages.CPLEXOptimization_In_Processing_Cost_per_item, Messages.CPLEXOptimization_In_Processing_Cost_total,
                Messages.CPLEXOptimization_Flow_Cost_per_item, Messages.CPLEXOptimization_Penalty, Messages.CPLEXOptimization_Flow_Cost_total,
                Messages.CPLEXOptimization_Flow_CO2_per_item, Messages.CPLEXOptimization_Flow_CO2_total, Messages.CPLEXOptimization_Flow_Supply_cost
        };
        // One flag per column, true where the column is numeric. The name array, this array and
        // every line must keep the same length of 30 and the same order.
        boolean isN[] = new boolean[] { true, false, false, false,
                false, false, true, false,
                true, true, true, true,
                true, true, false, true,
                true, true, true, true,
                true, true, true, true,
                true, true, true, true,
                true, true};

        // Flow table: one row per initialised flow in each period. A row is written when the flow
        // or its penalty is positive and neither its source nor its destination site is closed.
        for (int pInd = 0; pInd < prob.periods.size(); pInd++) {
            final TimePeriod period = prob.periods.get(pInd);
            boolean isOpen;

            final SinglePeriodProblem spp = prob.probByPeriods.get(period);
            for (final SourceDestinationProductFlowVT fv : spp.flows) {

                // Flows that were never initialised are skipped before any of their variables are
                // read.
                if (!fv.inited) {
                    continue;
                }
                // A source site or supplier that is closed in this period drops the row. A source
                // with no variables in this period is treated as open.
                if (fv.from instanceof SiteData sd) {
                    final SiteVars sv = spp.sitesByPeriod.get(sd);
                    if (sv != null) {
                        isOpen = getValue(sv.openVar, n) > 0.5;
                        if (!isOpen) {
                            continue;
                        }
                    }
                } else if (fv.from instanceof SupplierData sd) {
                    final SupplierVars sv = spp.suppliersByPeriod.get(sd);
                    if (sv != null) {
                        isOpen = getValue(sv.openVar, n) > 0.5;
                        if (!isOpen) {
                            continue;
                        }
                    }
                }
                // Only destination sites are checked. Customers and other destination types are
                // never filtered out as closed.
                if (fv.to instanceof SiteData sd) {
                    final SiteVars sv = spp.sitesByPeriod.get(sd);
                    if (sv != null) {
                        final boolean open = getValue(sv.openVar, n) > 0.5;
                        if (!open) {
                            continue;
                        }
                    }
                }
                final double flowValue = getValue(fv.flowVar.flow, n);

                // The sourcing record converts the flow into the output volume unit, while the
                // table keeps the product's own unit.
                if (flowValue > 0) {
                    sdSourcings.add(new SourceDestinationSourcing(fv.from, fv.to, flowValue * fv.p.convertToUnit(outputVolumeUnit), fv.p,
                            fv.path.getVehicleType(), fv.path, period, scenario));
                }
                // Absent slack variables count as 0. For example, a min slack of 3 with minPenalty
                // 2 and no max slack gives a penalty of 6.
                final double minFlow = fv.flowVar.minFlow != null ? getValue(fv.flowVar.minFlow, n) : 0.0;
                final double maxFlow = fv.flowVar.maxFlow != null ? getValue(fv.flowVar.maxFlow, n) : 0.0;
                final double penalty = minFlow * fv.flowVar.minPenalty + maxFlow * fv.flowVar.maxPenalty;
                // A row is kept with zero flow when an under- or over-delivery penalty applies.
                if (!(flowValue > 0) && !(penalty > 0)) {
                    continue;
                }

                final PathData path = fv.path;
                // Without a path, distance and time are -1 and the vehicle shows N/A. A path with
                // no vehicle type shows Default.
                final double distance = path == null ? -1 : path.calculateExpectedTravelDistance(routeProvider, fv.from, fv.to,
                        outputDistanceUnit);
                final String vehicle = path == null ? Messages.CPLEXOptimization_N_A
                        : (path.getVehicleType() == null ? Messages.CPLEXOptimization_Default : path.getVehicleType().toString());
                final double time = path == null ? -1 : path.calculateExpectedTravelTimeDays(routeProvider, fv.from, fv.to);

                // Only positive times are converted. The -1 marker for a missing path, or a zero
                // time, passes through as it is.
                final double timeProjectUnits = time > 0 ? scenario.getUnitConverter().convertFromDays(time, outputTimeUnit) : time;

                // The per-item flow cost adds transport, inbound and outbound costs. Tariffs and
                // penalties are kept in their own columns.
                final double flowCost = fv.transportCost + fv.inCost + fv.outCost;
                // Supply cost is paid only on flows leaving a supplier. For example, 10 units at a
                // supplier cost of 4.5 give 45. The supplier and product must have a cost entry in
                // this period.
                final double supplyCost = fv.from.getFacilityType() == FacilityType.SUPPLIER ? flowValue *
                        spp.suppliersByPeriod.get(fv.getFrom()).costs.get(fv.getP()) : 0;

                // Percentage is -1 when the flow maximum is 0, to avoid dividing by zero.
                final Object[] line = new Object[] { itCounter, period.getName(), fv.from.getName(), fv.to.getName(),
                        fv.destinationPeriod.getName(), fv.p.getName(), flowValue, fv.p.getUnit().getName(), fv.flowVar.min, fv.flowVar.max,
                        fv.flowVar.max == 0 ? -1 : (100 * flowValue / fv.flowVar.max), fv.flowVar.minPenalty, fv.flowVar.maxPenalty,
                        distance, vehicle,
                        timeProjectUnits, fv.outCost, fv.outCost * flowValue, fv.transportCost, fv.transportCost * flowValue,
                        fv.tariff, fv.tariff * flowValue, fv.inCost, fv.inCost * flowValue, flowCost, penalty, flowCost * flowValue,
                        fv.co2, fv.co2 * flowValue, supplyCost
                };

                // Collect produced by products info
                if (fv.from.getFacilityType() == FacilityType.SUPPLIER) {
                    producedByProductsData.computeIfAbsent(period.getName(), k -> new HashMap<>())
                            .merge(fv.p.getName(), flowValue, Double::sum);
                }

                // all products are summed to one total, each converted to the output volume unit
                final double factor = (fv.p.convertToUnit(outputVolumeUnit));
                totalFlow += factor * flowValue;
                cTLines.add(line);
                timePeriodsList.add(periodIdToCustomTableDataRowEntityTimePeriod.get(period.getId()));
                productUnitConversionFactors.add(factor);
                productIds.add(fv.p.getId());

                // Tariffs on flows into customers are summed under a separate cost type from other
                // tariffs. Map.of rejects duplicate keys and null values.
                fillNamedExpressionsData(namedExpressionsData, period.getName(), Map.of(
                        Messages.CostType_Total_Supply_Cost, supplyCost,
                        Messages.CostType_Total_Penalties, penalty,
                        Messages.CostType_Total_Outbound_Cost, fv.outCost * flowValue,
                        Messages.CostType_Total_Inbound_Cost, fv.inCost * flowValue,
                        Messages.CostType_Total_CO2_Emission, fv.co2 * flowValue,
                        Messages.CostType_Total_Transportation_Cost, fv.transportCost * flowValue,
                        fv.getTo().getFacilityType() == FacilityType.CUSTOMER
                                ? Messages.CostType_Total_Customer_Tariffs : Messages.CostType_Total_Tariffs,
                        fv.tariff * flowValue
                ));

                // data for demand coverage tables
                if (fv.getTo().getFacilityType() == FacilityType.CUSTOMER) {
                    // Only customer deliveries count toward demand coverage, with the amount in
                    // the output volume unit.
                    demandCoverageBuilder.addDistanceDemandEntry(
                            period, fv.getFrom(), distance, flowValue * factor);
                }
            }
        }

        // create demand coverage tables, if they are selected on the GUI
        demandCoverageBuilder.createDemandCoverageTables(result, periodIdToCustomTableDataRowEntityTimePeriod);

        // add special statistics if resolved

        addStatisticsIfResolved(result, noData.getStatisticsSettings()
                .getStatistic("i18n-StatisticsNames_FlowsAmount"), totalFlow);

        // The conversion factors and product ids let the table re-express each row's product
        // amounts in other units.
        final CustomTableData ctd = new CustomTableData(
                "i18n-StatisticsNames_FlowsDetails", cNames, isN, cTLines, timePeriodsList, productUnitConversionFactors, productIds, false);
        result.addCustomTable(ctd);

        // Sites, flows & costs

        final ArrayList<Object[]> cTLinesAS = new ArrayList<>();
        final ArrayList<CustomTableDataRowEntityTimePeriod> timePeriodsListAs = new ArrayList<>();
        // All-sites table: one row per facility and period, open or closed.
        final String[] cNamesAS = new String[] { Messages.Text_Iteration, Messages.Text_Period, Messages.CPLEXOptimization_Site,
                Messages.CPLEXOptimization_Status, Messages.CPLEXOptimization_Initial_Cost, Messages.CPLEXOptimization_Closing_Cost,
                Messages.CPLEXOptimization_Other_Cost_per_period, Messages.CPLEXOptimization_Total_Cost };
        final boolean isNAS[] = new boolean[] { true, false, false, false, true, true, true, true };

        // Sites
        final ArrayList<Object[]> cTLinesWS = new ArrayList<>();
        final ArrayList<CustomTableDataRowEntityTimePeriod> timePeriodsListWs = new ArrayList<>();
        // Working-sites table: the same columns, but only for facilities that are open.
        final String[] cNamesWS = new String[] { Messages.Text_Iteration, Messages.Text_Period, Messages.CPLEXOptimization_Site,
                Messages.CPLEXOptimization_Status, Messages.CPLEXOptimization_Initial_Cost, Messages.CPLEXOptimization_Closing_Cost,
                Messages.CPLEXOptimization_Other_Cost_per_period, Messages.CPLEXOptimization_Total_Cost
        };
        final boolean[] isNWS = new boolean[] { true, false, false, false, true, true, true, true };

        // Sites Initial

        final ArrayList<Object[]> cTLinesIn = new ArrayList<>();
        final ArrayList<CustomTableDataRowEntityTimePeriod> timePeriodsListIn = new ArrayList<>();
        // Initial-state table: one row per state change, showing the old and new state and the
        // cost of the change.
        final String[] cNamesIn = new String[] { Messages.Text_Iteration, Messages.Text_Period, Messages.CPLEXOptimization_Site,
                Messages.CPLEXOptimization_Initial_State, Messages.CPLEXOptimization_New_State, Messages.CPLEXOptimization_Initial_Cost,
                Messages.CPLEXOptimization_Closing_Cost
        };
        final boolean[] isNIn = new boolean[] { true, false, false, false, false, true, true };

        final ArrayList<Object[]> cTLinesFix = new ArrayList<>();
        final ArrayList<CustomTableDataRowEntityTimePeriod> timePeriodsListFix = new ArrayList<>();
        // Fixed-cost table: open facilities with a positive other cost, shown per day and per
        // period.
        final String[] cNamesFix = new String[] { Messages.Text_Iteration, Messages.Text_Period, Messages.CPLEXOptimization_Site,
                Messages.CPLEXOptimization_Other_Cost_per_day, Messages.CPLEXOptimization_Other_Cost_per_period
        };
        final boolean[] isNFix = new boolean[] { true, false, false, true, true };

        boolean isOpen;
        boolean isInitiallyOpened;
        // Sites Supply
        final int sitesCount = prob.sites.size();
        // Sites come first, then suppliers. For example, with sitesCount 3, s = 4 is
        // suppliers.get(1). The same s indexes prob.changeState, so the rows of that table must
        // follow this order.
        for (int s = 0; s < prob.getSitesAndSuppliersCount(); s++) {
            final AFacilityData fd = s < sitesCount ? prob.sites.get(s) : prob.suppliers.get(s - sitesCount);
            final boolean siteCase = fd instanceof SiteData;
            // Facilities that are neither sites nor suppliers count as initially open.
            isInitiallyOpened = true;
            if (fd instanceof SiteData sd) {
                isInitiallyOpened = sd.isInitiallyOpened();
            } else if (fd instanceof SupplierData sd) {
                isInitiallyOpened = sd.isInitiallyOpened();
            }
            for (int p = 0; p < prob.periods.size(); p++) {
                final TimePeriod period = prob.periods.get(p);
                final SinglePeriodProblem spp = prob.probByPeriods.get(period);
                final FacilityVars fv = siteCase ? spp.sitesByPeriod.get((SiteData) fd) : spp.suppliersByPeriod.get((SupplierData) fd);

                // A change-state value above 0.5 means the facility flips from its initial state
                // in this period.
                boolean changeState = getValue(prob.changeState[s][adjustPeriodIndex(p)], n) > 0.5;
                if (changeState) {
                    // The recorded state is the new one, that is, the opposite of the initial
                    // state.
                    siteChangeStates.add(new SiteChangeState(fd, period, !isInitiallyOpened));
                }

                isOpen = getValue(fv.openVar, n) > 0.5;
                // Opening cost applies only when an initially closed facility changes. Closing
                // cost applies only when an initially open one changes. For example, a closed site
                // changing in period 2 shows its opening cost in the period-2 row.
                final boolean shouldOpenThisPeriod = changeState && !isInitiallyOpened;
                final boolean shouldCloseThisPeriod = changeState && isInitiallyOpened;
                // The facility must implement ISourceData. Both costs are fetched on every row
                // even when neither applies.
                final double openingCost = (PersistableUtilities.getCostInCostUnit((ISourceData) fd,
                        FacilityExpenseType.FACILITY_EXPENSE_INITIAL_COST, scenario, period,
                        outputFinanceUnit, DAY)).getValue();
                final double closureCost = (PersistableUtilities.getCostInCostUnit((ISourceData) fd,
                        FacilityExpenseType.FACILITY_EXPENSE_CLOSURE_COST, scenario, period,
                        outputFinanceUnit, DAY)).getValue();
                final FacilityExpense otherCostExp = PersistableUtilities.getCostInCostUnit(fv.getData(),
                        FacilityExpenseType.FACILITY_EXPENSE_OTHER_COST, scenario, period,
                        outputFinanceUnit, DAY);
                // A non-positive expense leaves both values at 0. Otherwise the per-period value
                // is the daily value times the facility's days. For example, 200 per day over 30
                // days gives 6000.
                double otherCostDaily = 0;
                double otherCost = 0;
                if (otherCostExp.getValue() > 0) {
                    otherCostDaily = otherCostExp.getValue();
                    otherCost = otherCostDaily * fv.getDays();
                }
                // Other cost counts only while open. Opening and closing costs depend only on the
                // change, not on the current open state.
                final double totalSiteCost = (shouldOpenThisPeriod ? openingCost : 0) +
                        (shouldCloseThisPeriod ? closureCost : 0) + (isOpen ? otherCost : 0);
                final Object[] lineAS = new Object[] { itCounter, period.getName(), fd.getName(),
                        (isOpen ? Messages.CPLEXOptimization_Open : Messages.CPLEXOptimization_Closed),
                        (shouldOpenThisPeriod ? openingCost : 0), (shouldCloseThisPeriod ? closureCost : 0),
                        (isOpen ? otherCost : 0), totalSiteCost };

                cTLinesAS.add(lineAS);
                timePeriodsListAs.add(periodIdToCustomTableDataRowEntityTimePeriod.get(period.getId()));

                // Working sites
                if (isOpen) {
                    final Object[] lineWS = new Object[] { itCounter, period.getName(), fd.getName(),
                            Messages.CPLEXOptimization_Open, (shouldOpenThisPeriod ? openingCost : 0),
                            (shouldCloseThisPeriod ? closureCost : 0), otherCost, totalSiteCost };

                    // The opening cost is added to the initial-cost total here, for open
                    // facilities only. The change-state branch below therefore does not add it
                    // again.
                    namedExpressionsData.computeIfAbsent(period.getName(), k -> new HashMap<>())
                            .merge(Messages.CostType_Total_Initial_Cost, shouldOpenThisPeriod ? openingCost : 0, Double::sum);

                    cTLinesWS.add(lineWS);
                    timePeriodsListWs.add(periodIdToCustomTableDataRowEntityTimePeriod.get(period.getId()));

                    // Facilities with no positive other cost get no fixed-cost row, no other-cost
                    // total and no cost-to-serve entry.
                    if (otherCost > 0) {
                        final Object[] lineFix = new Object[] { itCounter, period.getName(), fd.getName(),
                                otherCostDaily, otherCost,
                        };
                        cTLinesFix.add(lineFix);
                        timePeriodsListFix.add(periodIdToCustomTableDataRowEntityTimePeriod.get(period.getId()));

                        fillNamedExpressionsData(namedExpressionsData, period.getName(), Map.of(
                                Messages.CostType_Total_Other_Cost, otherCost
                        ));

                        dataForCtsCalculate.putOtherCost(fd.getName(), otherCost);
                    }

                    if (shouldOpenThisPeriod) {
                        dataForCtsCalculate.putInitialCost(fd.getName(), openingCost);
                    }
                }

                // Initial state
                if (changeState) { // site changes its state in this period
                    // Closing cost goes into the closing-cost total here. The opening cost was
                    // already added to the initial-cost total in the working-sites branch.
                    double cost;
                    if (isInitiallyOpened) {
                        cost = closureCost;
                        final Object[] lineIn = new Object[] { itCounter, period.getName(), fd.getName(),
                                Messages.CPLEXOptimization_Open, Messages.CPLEXOptimization_Closed, 0, cost };
                        cTLinesIn.add(lineIn);

                        fillNamedExpressionsData(namedExpressionsData, period.getName(), Map.of(
                                Messages.CostType_Total_Closing_Cost, closureCost
                        ));
                    } else {
                        cost = openingCost;
                        final Object[] lineIn = new Object[] { itCounter, period.getName(), fd.getName(),
                                Messages.CPLEXOptimization_Closed, Messages.CPLEXOptimization_Open, cost, 0 };
                        cTLinesIn.add(lineIn);
                    }
                    timePeriodsListIn.add(periodIdToCustomTableDataRowEntityTimePeriod.get(period.getId()));
                }
            }
        }

        // The four site tables carry no unit conversion factors or product ids, because their
        // values are costs and states.
        final CustomTableData ctdAS = new CustomTableData(
                "i18n-StatisticsNames_AllSites", cNamesAS, isNAS, cTLinesAS, timePeriodsListAs, null, null, false);
        result.addCustomTable(ctdAS);

        final CustomTableData ctdIn = new CustomTableData(
                "i18n-StatisticsNames_SitesInitial", cNamesIn, isNIn, cTLinesIn, timePeriodsListIn, null, null, false);
        result.addCustomTable(ctdIn);

        final CustomTableData ctdWS = new CustomTableData(
                "i18n-StatisticsNames_WorkingSites", cNamesWS, isNWS, cTLinesWS, timePeriodsListWs, null, null, false);
        result.addCustomTable(ctdWS);

        final CustomTableData ctdFix = new CustomTableData(
                "i18n-StatisticsNames_SitesFix", cNamesFix, isNFix, cTLinesFix, timePeriodsListFix, null, null, false);
        result.addCustomTable(ctdFix);

        // storages
        final ArrayList<Object[]> cTLines1 = new ArrayList<>();
        final ArrayList<CustomTableDataRowEntityTimePeriod> timePeriodsList1 = new ArrayList<>();
        final ArrayList<Double> productUnitConversionFactors1 = new ArrayList<>();
        final ArrayList<Long> productIds1 = new ArrayList<>();
        final String[] cNames1 = new String[] { Messages.Text_Iteration, Messages.Text_Period, Messages.CPLEXOptimization_Facility,
                Messages.CPLEXOptimization_Product, Messages.CPLEXOptimization_Unit, Messages.CPLEXOptimization_In_Flow,
                Messages.CPLEXOptimization_Initial_Storage, Messages.CPLEXOptimization_Storage, Messages.CPLEXOptimization_Percentage,
                Messages.CPLEXOptimization_Out_Flow, Messages.CPLEXOptimization_Carrying_Cost_per_unit,
                Messages.CPLEXOptimization_Total_Carrying_Cost, Messages.CPLEXOptimization_Storage_Min,
                Messages.CPLEXOptimization_Storage_Max, Messages.CPLEXOptimization_Understock_Penalty_per_unit,
                Messages.CPLEXOptimization_Overstock_Penalty_per_unit, Messages.CPLEXOptimization_Storage_Penalty,
                Messages.CPLEXOptimization_Total_Cost
        };
        // Storage table: 18 flags, matching the 18 names and the 18 values of each storage line.
        final boolean isN1[] = new boolean[] { true, false, false, false,
                false, true, true, true,
                true, true, true, true,
                true, true, true, true,
                true, true
        };

        // Production costs
        final ArrayList<Object[]> prodCostsLines = new ArrayList<>();
        final ArrayList<CustomTableDataRowEntityTimePeriod> timePeriodsListProdCosts = new ArrayList<>();
        final ArrayList<Double> productUnitConversionFactorsCosts = new ArrayList<>();
        final ArrayList<Long> productIdsCosts = new ArrayList<>();
        final String[] prodCostsNames = new String[] { Messages.Text_Iteration, Messages.Text_Period, Messages.CPLEXOptimization_Facility,
                Messages.CPLEXOptimization_BOM, Messages.CPLEXOptimization_End_Product, Messages.CPLEXOptimization_Unit,
                Messages.CPLEXOptimization_Amount, Messages.CPLEXOptimization_Production_Cost, Messages.CPLEXOptimization_Min_Throughput,
                Messages.CPLEXOptimization_Max_Throughput, Messages.CPLEXOptimization_Production_Penalty,
                Messages.CPLEXOptimization_Total_Cost
        };
        final boolean[] prodCostsIsN = new boolean[] { true, false, false, false, false, false, true, true, true, true, true, true };

        // Production product flows
        final ArrayList<Object[]> prodFlowsLines = new ArrayList<>();
        final ArrayList<CustomTableDataRowEntityTimePeriod> timePeriodsListProdFlows = new ArrayList<>();
        final ArrayList<Double> productUnitConversionFactorsFlows = new ArrayList<>();
        final ArrayList<Long> productIdsFlows = new ArrayList<>();
        final String[] prodFlowsNames = new String[] { Messages.Text_Iteration, Messages.Text_Period, Messages.CPLEXOptimization_Facility,
                Messages.CPLEXOptimization_BOM, Messages.CPLEXOptimization_Product, Messages.CPLEXOptimization_Unit,
                Messages.CPLEXOptimization_Consumed, Messages.CPLEXOptimization_Produced
        };
        final boolean[] prodFlowsIsN = new boolean[] { true, false, false, false, false, false, true, true };

        // Production and storage rows come only from site variables of sites that are open in the
        // period.
        for (final TimePeriod period : prob.periods) {
            final SinglePeriodProblem spp = prob.probByPeriods.get(period);
            for (final Map.Entry<SiteData, SiteVars> entry : spp.sitesByPeriod.entrySet()) {
                final SiteData sd = entry.getKey();
                final SiteVars sv = entry.getValue();
                if (sv != null) {
                    isOpen = getValue(sv.openVar, n) > 0.5;
                    if (!isOpen) {
                        continue;
                    }

                    // Each production option gets a cost row, then one flow row per consumed
                    // input, then rows for its substitute outputs, and finally the row for the end
                    // product.
                    for (final Map.Entry<Product, List<ProductionVars>> e : sv.productions.entrySet()) {
                        for (final ProductionVars pv : e.getValue()) {
                            // create line for CPLEXOptimization_Production_Cost table
                            final double produced = getValue(pv.outFlow.flow, n);
                            final double productionCost = produced * pv.cost;
                            // Throughput slacks that do not exist count as 0. The penalty is each
                            // slack times its own penalty rate.
                            final double minPenalties = pv.outFlow.minFlow == null ? 0 : (getValue(pv.outFlow.minFlow, n) * pv.minPenalty);
                            final double maxPenalties = pv.outFlow.maxFlow == null ? 0 : (getValue(pv.outFlow.maxFlow, n) * pv.maxPenalty);
                            final double penalties = minPenalties + maxPenalties;
                            final double totalCost = penalties + productionCost;
                            fillNamedExpressionsData(namedExpressionsData, period.getName(), Map.of(
                                    Messages.CostType_Total_Production_Cost, productionCost
                            ));

                            final Object[] costLine = new Object[] {
                                    itCounter, period.getName(), sd.getName(), pv.bom == null ? "" : pv.bom.getName(), pv.product.getName(), pv.product.getUnit().getName(),
                                    produced, productionCost, pv.min, pv.max, penalties, totalCost
                            };
                            prodCostsLines.add(costLine);
                            timePeriodsListProdCosts.add(periodIdToCustomTableDataRowEntityTimePeriod.get(period.getId()));
                            productUnitConversionFactorsCosts.add(pv.product.convertToUnit(outputVolumeUnit));
                            productIdsCosts.add(pv.product.getId());

                            // collect penalties for named expression
                            fillNamedExpressionsData(namedExpressionsData, period.getName(), Map.of(
                                    Messages.CostType_Total_Penalties, penalties
                            ));

                            // One row per consumed input product, with the produced column set to
                            // 0.
                            for (Map.Entry<Product, FlowVar> pvE: pv.inFlowsByProducts.entrySet()) {
                                // create one line for CPLEXOptimization_Production_Flows_Table per inFlow product (consumed)
                                final double consumed = getValue(pvE.getValue().flow, n);
                                final Object[] flowLine = new Object[] {
                                        itCounter, period.getName(), sd.getName(), pv.bom == null ? "" : pv.bom.getName(), pvE.getKey().getName(), pvE.getKey().getUnit().getName(),
                                        consumed, 0
                                };
                                prodFlowsLines.add(flowLine);
                                timePeriodsListProdFlows.add(periodIdToCustomTableDataRowEntityTimePeriod.get(period.getId()));
                                productUnitConversionFactorsFlows.add(pvE.getKey().convertToUnit(outputVolumeUnit));
                                productIdsFlows.add(pvE.getKey().getId());
                            }

                            // line for the produced end product, added after the lines of its outflow substitute products
                            final Object[] flowLine = new Object[] {
                                    itCounter, period.getName(), sd.getName(), pv.bom == null ? "" : pv.bom.getName(), pv.product.getName(), pv.product.getUnit().getName(),
                                    0, produced
                            };

                            // Substitute outputs are written before the end-product row that was
                            // built above.
                            for (Map.Entry<Product, FlowVar> pvE: pv.outSubFlowsByProducts.entrySet()) {
                                final double producedSub = getValue(pvE.getValue().flow, n);

                                final Object[] flowSubLine = new Object[] {
                                        itCounter, period.getName(), sd.getName(), pv.bom == null ? "" : pv.bom.getName(), pvE.getKey().getName(), pvE.getKey().getUnit().getName(),
                                        0, producedSub
                                };
                                prodFlowsLines.add(flowSubLine);
                                timePeriodsListProdFlows.add(periodIdToCustomTableDataRowEntityTimePeriod.get(period.getId()));
                                productUnitConversionFactorsFlows.add(pvE.getKey().convertToUnit(outputVolumeUnit));
                                productIdsFlows.add(pvE.getKey().getId());
                            }

                            prodFlowsLines.add(flowLine);
                            timePeriodsListProdFlows.add(periodIdToCustomTableDataRowEntityTimePeriod.get(period.getId()));
                            productUnitConversionFactorsFlows.add(pv.product.convertToUnit(outputVolumeUnit));
                            productIdsFlows.add(pv.product.getId());
                        }
                    }

                    for (final Map.Entry<Product, ProductStorageVars> e : sv.storages.entrySet()) {
                        final Product p = e.getKey();
                        final ProductStorageVars psv = e.getValue();
                        // Carrying cost comes from a model expression, evaluated for the chosen
                        // solution.
                        final double cost = getValue(psv.costExpression, n);
                        // The site variables must hold in- and out-flow expressions for every
                        // stored product.
                        final double inFlow = getValue(sv.inFlowsExpr.get(p), n);
                        final double outFlow = getValue(sv.outFlowsExpr.get(p), n);
                        // The opening stock is the configured initial stock plus the previous
                        // period's closing storage, if any. For example, 50 plus 120 gives 170.
                        double initial = psv.initStock;
                        final double storage = getValue(psv.storage, n);
                        // -1 marks a storage with a maximum of 0, to avoid dividing by zero.
                        final double percentage = psv.max == 0 ? -1 : (100 * storage / psv.max);
                        if (sv.prevPeriod != null) {
                            final ProductStorageVars prevStorage = sv.prevPeriod.getStorage(psv.product);
                            if (prevStorage != null) {
                                initial += getValue(prevStorage.storage, n);
                            }
                        }
                        // The min slack is charged at minPenalty minus safePenalty, the safe slack
                        // at safePenalty and the max slack at maxPenalty. For example, rates 5, 2
                        // and 0 with slacks 10, 15 and 0 give 3×10 + 2×15 = 60.
                        final double penaltyS = (psv.minPenalty - psv.safePenalty)
                                * (psv.minStorage == null ? 0.0 : getValue(psv.minStorage, n)) + psv.safePenalty
                                * (psv.safeStorage == null ? 0.0 : getValue(psv.safeStorage, n)) + psv.maxPenalty
                                * (psv.maxStorage == null ? 0.0 : getValue(psv.maxStorage, n));
                        final Object[] line = new Object[] { itCounter, period.getName(), sd.getName(), p.getName(), p.getUnit().getName(),
                                inFlow, initial, storage, percentage, outFlow, psv.cost, cost, psv.min, psv.max, psv.minPenalty,
                                psv.maxPenalty, penaltyS, penaltyS + cost
                        };
                        cTLines1.add(line);
                        timePeriodsList1.add(periodIdToCustomTableDataRowEntityTimePeriod.get(period.getId()));
                        productUnitConversionFactors1.add(p.convertToUnit(outputVolumeUnit));
                        productIds1.add(p.getId());

                        fillNamedExpressionsData(namedExpressionsData, period.getName(), Map.of(
                                Messages.CostType_Total_Penalties, penaltyS,
                                Messages.CostType_Total_Carrying_Cost, cost
                        ));
                    }
                }
            }
        }

        CustomTableData ctd1 = new CustomTableData(
                "i18n-StatisticsNames_StorageByProduct", cNames1, isN1, cTLines1, timePeriodsList1, productUnitConversionFactors1, productIds1, false);
        result.addCustomTable(ctd1);
        // The same variable is reused for the three production and storage tables. Each one is
        // added to the result before it is reassigned.
        ctd1 = new CustomTableData("i18n-StatisticsNames_NetOpt_ProductionCost", prodCostsNames, prodCostsIsN, prodCostsLines,
                timePeriodsListProdCosts, productUnitConversionFactorsCosts, productIdsCosts, false);
        result.addCustomTable(ctd1);
        ctd1 = new CustomTableData("i18n-StatisticsNames_NetOpt_ProductionFlows", prodFlowsNames, prodFlowsIsN, prodFlowsLines,
                timePeriodsListProdFlows, productUnitConversionFactorsFlows, productIdsFlows, false);
        result.addCustomTable(ctd1);

        // Total multiple flows constraints
        final ArrayList<Object[]> cTLinesTotal = new ArrayList<>();
        final ArrayList<CustomTableDataRowEntityTimePeriod> timePeriodsList2 = new ArrayList<>();
        final String[] cNamesTotal = new String[] { Messages.Text_Iteration, Messages.Text_Period, Messages.CPLEXOptimization_From,
                Messages.CPLEXOptimization_To, Messages.CPLEXOptimization_Products, Messages.CPLEXOptimization_Unit,
                Messages.CPLEXOptimization_Flow_volume, Messages.CPLEXOptimization_Flow_Min_volume, Messages.CPLEXOptimization_Flow_Max_volume,
                Messages.CPLEXOptimization_Flow_Under_Cost, Messages.CPLEXOptimization_Flow_Over_Cost, Messages.CPLEXOptimization_Penalty
        };
        final boolean isNTotal[] = new boolean[] { true, false, false, false, false, false, true, true, true, true, true, true };

        // One row per multiple-flows constraint, with its penalty added to that period's penalty
        // total.
        for (final MultipleFlowsConstraint mfc : prob.multipleFlowsConstraints) {
            // TODO: take into account LoadSpecificationConstraint.penaltyType
            final double penalty = mfc.minPenalty * (mfc.minFlow == null ? 0 : getValue(mfc.minFlow, n))
                    + mfc.maxPenalty * (mfc.maxFlow == null ? 0 : getValue(mfc.maxFlow, n));

            // The unit is the constraint's own unit. Failing that, it is the single unit shared by
            // all its products. For example, two products both in kg give kg. Mixed units fall
            // back to a generic product-unit label.
            MeasurementUnit productUnit = mfc.lfc.getProductUnit();
            if (null == productUnit) {
                final List<MeasurementUnit> units = mfc.product.list().stream()
                        .map(Product::getUnit).distinct().collect(Collectors.toList());
                if (1 == units.size()) {
                    productUnit = units.get(0);
                }
            }
            final Object[] lineTotal = new Object[] {itCounter, mfc.period.getName(), mfc.source.getName(), mfc.destination.getName(),
                    mfc.product.getName(),
                    null != productUnit ? productUnit.getName() : Messages.TableManager_Product_Unit, getValue(mfc.flow, n),
                    mfc.min, mfc.max,
                    mfc.minPenalty, mfc.maxPenalty, penalty
            };

            fillNamedExpressionsData(namedExpressionsData, mfc.period.getName(), Map.of(
                    Messages.CostType_Total_Penalties, penalty
            ));

            cTLinesTotal.add(lineTotal);
            timePeriodsList2.add(periodIdToCustomTableDataRowEntityTimePeriod.get(mfc.period.getId()));
        }
        final CustomTableData ctdTotal = new CustomTableData(
                "i18n-StatisticsNames_MultipleFlowsConstraints", cNamesTotal, isNTotal, cTLinesTotal, timePeriodsList2, null, null, false);
        result.addCustomTable(ctdTotal);

        // Total multiple storages constraints
        final ArrayList<Object[]> cTLinesTotal1 = new ArrayList<>();
        final ArrayList<CustomTableDataRowEntityTimePeriod> timePeriodsList3 = new ArrayList<>();
        final String[] cNamesTotal1 = new String[] { Messages.Text_Iteration, Messages.Text_Period, Messages.CPLEXOptimization_Facilities,
                Messages.CPLEXOptimization_Products, Messages.CPLEXOptimization_Unit, Messages.CPLEXOptimization_Storage,
                Messages.CPLEXOptimization_Storage_Min, Messages.CPLEXOptimization_Storage_Max, Messages.CPLEXOptimization_Understock_Penalty_per_unit,
                Messages.CPLEXOptimization_Overstock_Penalty_per_unit, Messages.CPLEXOptimization_Penalty
        };
        final boolean isNTotal1[] = new boolean[] { true, false, false, false, false, true, true, true, true, true, true };

        // Same layout as the flows constraints, with the storage penalty computed as in the
        // per-product storage table.
        for (final MultipleStoragesConstraint msc : prob.multipleStoragesConstraints) {
            // TODO: take into account LoadSpecificationConstraint.penaltyType
            final double penaltyS = ((msc.minPenalty - msc.safePenalty) * (msc.minStorage == null ? 0.0 : getValue(msc.minStorage, n))
                    + msc.safePenalty * (msc.safeStorage == null ? 0.0 : getValue(msc.safeStorage, n)) + msc.maxPenalty
                    * (msc.maxStorage == null ? 0.0 : getValue(msc.maxStorage, n)));

            MeasurementUnit productUnit = msc.lsc.getProductUnit();
            if (null == productUnit) {
                final List<MeasurementUnit> units = msc.product.list().stream()
                        .map(Product::getUnit).distinct().collect(Collectors.toList());
                if (1 == units.size()) {
                    productUnit = units.get(0);
                }
            }

            final Object[] line = new Object[] { itCounter, msc.period.getName(), msc.source.getName(),
                    msc.product.getName(),
                    null != productUnit ? productUnit.getName() : Messages.TableManager_Product_Unit,
                    getValue(msc.storage, n), msc.min, msc.max, msc.minPenalty, msc.maxPenalty, penaltyS };
            cTLinesTotal1.add(line);
            timePeriodsList3.add(periodIdToCustomTableDataRowEntityTimePeriod.get(msc.period.getId()));

            fillNamedExpressionsData(namedExpressionsData, msc.period.getName(), Map.of(
                    Messages.CostType_Total_Penalties, penaltyS
            ));
        }
        final CustomTableData ctdTotal1 = new CustomTableData(
                "i18n-StatisticsNames_MultipleStoragesConstraints", cNamesTotal1, isNTotal1, cTLinesTotal1, timePeriodsList3, null, null, false);
        result.addCustomTable(ctdTotal1);

        // TODO: similar table for multiple SoS' (if needed)

        // Demand

        final ArrayList<Object[]> cTLines2 = new ArrayList<>();
        final ArrayList<CustomTableDataRowEntityTimePeriod> timePeriodsList4 = new ArrayList<>();
        final ArrayList<Double> productUnitConversionFactors2 = new ArrayList<>();
        final ArrayList<Long> productIds2 = new ArrayList<>();
        final String[] cNames2 = new String[] { Messages.Text_Iteration, Messages.Text_Period, Messages.CPLEXOptimization_Customer,
                Messages.CPLEXOptimization_Product, Messages.CPLEXOptimization_Unit, Messages.CPLEXOptimization_Demand_Min,
                Messages.CPLEXOptimization_Demand_Max, Messages.CPLEXOptimization_Satisfied, Messages.CPLEXOptimization_Percentage,
                Messages.CPLEXOptimization_Revenue_per_item, Messages.CPLEXOptimization_Revenue_Total, Messages.CPLEXOptimization_Under_Cost,
                Messages.CPLEXOptimization_Over_Cost, Messages.CPLEXOptimization_Penalty
        };
        final boolean isN2[] = new boolean[] { true, false, false, false, false, true, true, true, true, true, true, true, true, true };

        // for demand coverage calculation
        double overallMaxDemand = 0.0;
        // These totals add fv.max and flowValue across all products in their own units. They feed
        // the overall fulfillment percentage.
        double overallSatisfiedDemand = 0.0;

        for (final TimePeriod p : prob.periods) {
            final SinglePeriodProblem spp = prob.probByPeriods.get(p);
            // Demand table: one row per customer, product and flow variable in each period.
            for (final CustomerVars cv : spp.customersByPeriod.values()) {
                for (final Map.Entry<Product, List<FlowVar>> e : cv.intFlowsByProducts.entrySet()) {
                    for (final FlowVar fv : e.getValue()) {
                        final double flowValue = getValue(fv.flow, n);
                        // Absent demand slacks count as 0. Revenue is the per-item value times the
                        // satisfied quantity.
                        final double flowMin = fv.minFlow == null ? 0 : getValue(fv.minFlow, n);
                        final double flowMax = fv.maxFlow == null ? 0 : getValue(fv.maxFlow, n);
                        final double penaltyP = fv.minPenalty * flowMin + fv.maxPenalty * flowMax;
                        // TODO: take into account DemandVariable.penalizeForQuantity
                        final double revenueTotal = fv.cost * flowValue;
                        overallMaxDemand += fv.max;
                        overallSatisfiedDemand += flowValue;
                        // Percentage is 0, not -1, when the maximum is 0. For example, 80
                        // satisfied of 100 gives 80.0.
                        final Object[] line = new Object[] { itCounter, p.getName(), cv.data.getName(), e.getKey().getName(),
                                e.getKey().getUnit().getName(),
                                fv.min, fv.max, flowValue, 100.0 * (fv.max > 0 ? flowValue / fv.max : 0), fv.cost, revenueTotal,
                                fv.minPenalty, fv.maxPenalty, penaltyP
                        };
                        cTLines2.add(line);
                        timePeriodsList4.add(periodIdToCustomTableDataRowEntityTimePeriod.get(p.getId()));
                        productUnitConversionFactors2.add(e.getKey().convertToUnit(outputVolumeUnit));
                        productIds2.add(e.getKey().getId());

                        fillNamedExpressionsData(namedExpressionsData, p.getName(), Map.of(
                                Messages.CostType_Total_Penalties, penaltyP,
                                Messages.CostType_Total_Revenue, revenueTotal
                        ));
                    }
                }
            }
        }

        // For example, 450 satisfied out of a total maximum of 500 gives 90.0. When there is no
        // maximum demand, the result is 0.
        addStatisticsIfResolved(result, noData.getStatisticsSettings()
                .getStatistic("i18n-StatisticsNames_TotalDemandFulfillmentPct"),
                100.0 * (overallMaxDemand > 0 ? overallSatisfiedDemand / overallMaxDemand : 0));

        final CustomTableData ctd2 = new CustomTableData(
                "i18n-StatisticsNames_Demand", cNames2, isN2, cTLines2, timePeriodsList4, productUnitConversionFactors2, productIds2, false);
        result.addCustomTable(ctd2);

        // Vehicle Flows

        final ArrayList<Double> productUnitConversionFactors3 = new ArrayList<>();
        final ArrayList<Object[]> cTLines3 = new ArrayList<>();
        final ArrayList<CustomTableDataRowEntityTimePeriod> timePeriodsList5 = new ArrayList<>();
        final String[] cNames3 = new String[] { Messages.Text_Iteration, Messages.Text_Period, Messages.CPLEXOptimization_Source,
                Messages.CPLEXOptimization_Destination, Messages.CPLEXOptimization_Vehicle_Type,
                Messages.CPLEXOptimization_Vehicle_Trips, Messages.CPLEXOptimization_Cost, "CO2",
                Messages.CPLEXOptimization_Total_Products_Flow, Messages.CPLEXOptimization_Unit, Messages.CPLEXOptimization_Vehicle_Capacity,
                Messages.CPLEXOptimization_Min_Load, Messages.CPLEXOptimization_Actual_Load
        };
        final boolean isN3[] = new boolean[] { true, false, false, false, false, true, true, true,
                true, false, true, true, true };

        // Vehicle table: only vehicle flows with at least one rounded trip are listed.
        for (final TimePeriod p : prob.periods) {
            final SinglePeriodProblem spp = prob.probByPeriods.get(p);
            for (final SourceDestinationVehicleFlow flow : spp.vehicleFlows) {
                final IntFlowVar fv = flow.flowVar;
                final String vehicleType = flow.vehicleType.getName();
                // Trips are rounded to the nearest integer, so a value of 0.4 counts as zero and
                // the row is skipped.
                final int flowValue = (int) Math.round(getValue(fv.flow, n));
                if (flowValue == 0) {
                    continue;
                }
                final double cost = flowValue * flow.objCoeff;
                final double co2 = flowValue * flow.co2;
                final double totalProductsFlow = getValue(flow.totalFlow, n);
                final String source = flow.from.getName();
                final String dest = flow.to.getName();
                final String unitName = flow.vehicleType.getCapacityUnit().getName();
                final double capacity = flow.vehicleType.getCapacity();
                // A minimum load is shown only for full-truckload flows. Otherwise it is 0.
                final double minLoad = flow.ftl ? flow.minLoad : 0;
                // Load is the carried amount divided by the total trip capacity. For example, 36 /
                // (20 × 2) = 0.9.
                final double load = totalProductsFlow / (capacity * flowValue);
                final Object[] line = new Object[] { itCounter, p.getName(), source, dest, vehicleType, flowValue,
                        cost, co2, totalProductsFlow, unitName, capacity, minLoad, load
                };
                cTLines3.add(line);
                timePeriodsList5.add(periodIdToCustomTableDataRowEntityTimePeriod.get(p.getId()));
                // The factor comes from the capacity unit's name, because vehicle capacity is not
                // tied to one product.
                productUnitConversionFactors3.add(getProductUnitConversionFactorToOutputVolumeUnit(unitName, flow.vehicleType.getCapacityUnit()));

                fillNamedExpressionsData(namedExpressionsData, p.getName(), Map.of(
                        Messages.CostType_Total_Transportation_Cost, cost,
                        Messages.CostType_Total_CO2_Emission, co2
                ));
            }
        }
        final CustomTableData ctd3 = new CustomTableData(
                "i18n-StatisticsNames_VehicleFlows", cNames3, isN3, cTLines3, timePeriodsList5, productUnitConversionFactors3, null, false);
        result.addCustomTable(ctd3);

        // The context is completed only after every table has added its costs, so
        // addSpecificResult sees the final totals.
        resultContext.put(NoResultContextValue.TOTAL_COSTS, namedExpressionsData);
        resultContext.put(NoResultContextValue.PRODUCED_BY_PRODUCTS, producedByProductsData);
        resultContext.put(NoResultContextValue.DATA_FOR_CTS_CALCULATE, dataForCtsCalculate);
        addSpecificResult(result, n, itCounter, resultContext);

        // Hands over the site changes and sourcings collected above, together with the filled
        // result, as one finished iteration.
        onIterationFinished(siteChangeStates, sdSourcings, result, noData.getId());
    }

    /**
     * Truncates the time limit, so 125.7 seconds is reported as 125.
     */
    @Override
    public int getEstimatedTime() {
        return (int) timeLim;
    }

    /**
     * Any exception during the revert is logged at debug level and swallowed. The method may run
     * more than once on some paths.
     */
    public void finalCleanup() {
        try {
            scenario.revertModifications();
        }
        catch (final Exception e) {
            log.debug("Exception", e);
        }
    }

    public OutputStream getLogOutput() {
        return logOutput;
    }

    /**
     * Must be set before optimize, because setupCplex reads it only while creating the solver.
     */
    public void setLogOutput(OutputStream logOutput) {
        this.logOutput = logOutput;
    }

    /**
     * Returns 1.0 when there is no output volume unit, when no scenario unit has this name and
     * there is no fallback, or when the conversion throws. A unit found by name takes precedence
     * over the fallback.
     */
    private double getProductUnitConversionFactorToOutputVolumeUnit(@NotNull final String unitName, @Nullable final MeasurementUnit fallbackUnit) {
        if (null == outputVolumeUnit) return 1.0d;

        final MeasurementUnit unitFromTable = scenario.getMeasurementUnits().stream()
                .filter(u -> unitName.equals(u.getName()))
                .findFirst()
                .orElse(fallbackUnit);

        if (null == unitFromTable) return 1.0d;

        try {
            return scenario.getUnitConverter().getUnitsConversionCoefficient(unitFromTable, outputVolumeUnit);
        }
        catch (Exception ignored) {
            return 1.0d;
        }
    }

    /**
     * Adds each entry into the period's map, summing with any existing value. For example,
     * penalties of 4 and then 6 for the same period give 10.
     */
    private void fillNamedExpressionsData(final Map<String, Map<String, Double>> map,
                                          final String periodName,
                                          final Map<String, Double> dataEntry) {
        final Map<String, Double> nestedMap = map.computeIfAbsent(periodName, k -> new HashMap<>());

        dataEntry.forEach((key, value) -> nestedMap.merge(key, value, Double::sum));
    }

    @Override
    public abstract double getExpectedExperimentTime();

    /**
     * Keys of the result context passed to {@code addSpecificResult}, each with the type of its value.
     */
    @Getter
    public enum NoResultContextValue {
        /**
         * Holds the objective as a Double, already negated back to the reporting sign.
         */
        OBJECTIVE(Double.class),
        /**
         * An anonymous TypeReference subclass keeps the full generic map type, which a class
         * literal cannot express.
         */
        TOTAL_COSTS(new TypeReference<Map<String, Map<String, Double>>>() {}),
        PRODUCED_BY_PRODUCTS(new TypeReference<Map<String, Map<String, Double>>>() {}),
        DATA_FOR_CTS_CALCULATE(new TypeReference<CostToServeIterationStatsProcessor.CtsDataForCalculate>() {});

        /**
         * Either a plain Class or a ParameterizedType captured from a TypeReference.
         */
        private final Type valueType;

        NoResultContextValue(@NotNull final TypeReference<?> typeRef) {
            this.valueType = typeRef.getType();
        }

        NoResultContextValue(@NotNull final Class<?> clazz) {
            this.valueType = clazz;
        }

        /**
         * Throws ClassCastException when isValid fails. The returned cast is unchecked, so generic
         * arguments are never verified.
         */
        public <T> T cast(@Nullable Object obj) {
            if (!isValid(obj)) {
                throw new ClassCastException("Cannot cast " + obj + " to " + valueType.getTypeName());
            }
            return (T) obj;
        }

        /**
         * Null is never valid. A Class checks the object directly. A parameterized type checks
         * only its raw class, so a Map of any contents passes for TOTAL_COSTS.
         */
        public boolean isValid(@Nullable final Object obj) {
            if (obj == null) return false;

            if (valueType instanceof Class) {
                return ((Class<?>) valueType).isInstance(obj);
            }

            if (valueType instanceof ParameterizedType pt) {
                Type rawType = pt.getRawType();
                return (rawType instanceof Class) && ((Class<?>) rawType).isInstance(obj);
            }

            // Other Type kinds, such as wildcards or type variables, are treated as invalid.
            return false; // fallback
        }

        /**
         * Must be subclassed with a concrete type argument, usually as an anonymous class ending
         * in {}, so the argument survives in the generic superclass.
         */
        public static abstract class TypeReference<T> {
            private final Type type;

            protected TypeReference() {
                // A subclass that does not pass a type argument has no ParameterizedType
                // superclass and is rejected with IllegalArgumentException.
                Type superClass = getClass().getGenericSuperclass();
                if (superClass instanceof ParameterizedType) {
                    this.type = ((ParameterizedType) superClass).getActualTypeArguments()[0];
                } else {
                    throw new IllegalArgumentException("Invalid TypeReference");
                }
            }

            public Type getType() {
                return type;
            }
        }
    }
}
