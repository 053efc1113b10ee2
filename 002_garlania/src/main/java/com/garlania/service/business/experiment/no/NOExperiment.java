/*
 * Network optimization experiment that builds a CPLEX optimization for NetworkOptimizationData.
 * After a successful init it applies scenario modifications, loads the CPLEX native libraries,
 * creates and initializes the optimization, and sets up a status run with three single-value
 * statistics. It then wires listeners so that each reported solution goes into optimizationRun and
 * to the experiment manager. Any exception during this setup leaves optimization null, marks the
 * result as ERROR and reverts the scenario, so run skips optimize.
 */
package com.garlania.service.business.experiment.no;

import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.no.NetworkOptimizationData;
import com.garlania.data.experiment.no.NetworkOptimizationResult;
import com.garlania.data.experiment.no.OptResultStatus;
import com.garlania.data.experiment.no.OptimizationRun;
import com.garlania.data.experiment.no.StatusOptimizationRun;
import com.garlania.data.resource.Messages;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.Statistics;
import com.garlania.data.statistics.annotation.CollectingType;
import com.garlania.data.statistics.annotation.ValueType;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.experiment.cplex.CPLEXUtils;
import com.garlania.service.business.experiment.cplex.no.CPLEXOptimization;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.localization.LocalizedMessages;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Represents Network Optimization process.
 */
@Slf4j
public class NOExperiment extends NOAbstractExperiment<NetworkOptimizationData, OptimizationRun> {

    /**
     * Passed on to CPLEXOptimization.
     */
    private final LocalizedMessages localizedMessages;

    /** Constructor.
     *
     * @param netOptData network optimization data
     */
    public NOExperiment(NetworkOptimizationData netOptData, IRouteProvider routeProvider,
                        ProjectUnitManager projectUnitManager, ExperimentManager experimentManager,
                        LocalizedMessages localizedMessages, String initializedUsername) {
        super(netOptData, routeProvider, projectUnitManager, experimentManager, initializedUsername);
        this.localizedMessages = localizedMessages;
    }

    @Override
    public void createCPLEXOptimization() {
        // When init fails, the scenario is never modified and optimization is left as it was.
        if (!init()) {
            return;
        }
        log.debug("Trying to create CPLEX opt");
        try {
            // Modifications are applied before the model is built from the scenario; the catch
            // block reverts them if any later step throws.
            scenario.applyModifications();
            // The native libraries must be loaded before CPLEXOptimization is constructed.
            CPLEXUtils.loadCPLEXDlls();
            optimization = new CPLEXOptimization(netOptData, scenario, alxRouteProvider, projectUnitManager,
                    localizedMessages, initializedUsername);
            optimization.init();
            // The three titles match, in the same order, the statistics that are added to
            // statusSettings below.
            final List<String> stats = new ArrayList<>();
            stats.add(Messages.NOExperiment_Best_objective);
            stats.add(Messages.NOExperiment_Objective_gap);
            stats.add(Messages.NOExperiment_Time_sec);

            final Statistics objectiveStats = new Statistics(Messages.NOExperiment_Best_objective,
                    ExperimentType.NETWORK_OPTIMIZATION);
            final Statistics objectiveGap = new Statistics(Messages.NOExperiment_Objective_gap,
                    ExperimentType.NETWORK_OPTIMIZATION);
            final Statistics elapsedTime = new Statistics(Messages.NOExperiment_Time_sec,
                    ExperimentType.NETWORK_OPTIMIZATION);
            final Settings statusSettings = new Settings();
            statusSettings.addStatistics(objectiveStats);
            statusSettings.addStatistics(objectiveGap);
            statusSettings.addStatistics(elapsedTime);

            // Each statistic is set to collect a single value.
            objectiveStats.setValueType(ValueType.Money);
            objectiveStats.setCollectingType(CollectingType.Single);
            objectiveGap.setValueType(ValueType.Money);
            objectiveGap.setCollectingType(CollectingType.Single);
            elapsedTime.setValueType(ValueType.Money);
            elapsedTime.setCollectingType(CollectingType.Single);

            // Both result factories build a NetworkOptimizationResult with index -1 and ignore the
            // index they are given. The second factory also carries the sourcings and site change
            // states.
            statusOptimizationRun = new StatusOptimizationRun<>(Messages.NOExperiment_Current_status, stats,
                    statusSettings, netOptData, (index, resultValues, result, runRef, states) ->
                    new NetworkOptimizationResult(-1, resultValues, result, runRef, states),(index,
                                                                                                   resultValues,
                                                                                                   sdSourcings,
                                                                                                   siteChangeStates,
                                                                                                   result,
                                                                                                   runRef) ->
                    new NetworkOptimizationResult(-1, resultValues, sdSourcings,
                                            siteChangeStates, result, runRef));

            // optimizationRun is read when each result arrives, not now, so setRun must have been
            // called before the optimization reports its first result.
            optimization.addListener((siteChangeStates, sdSourcings, result, rcId, username) ->
                    optimizationRun.addResult(siteChangeStates, sdSourcings, result));
            // The manager receives the status settings before it is registered as a listener for
            // results and progress.
            experimentManager.setStatusSettings(statusSettings);
            optimization.addListener(experimentManager);
            optimization.addProgressListener(experimentManager);
        } catch (Exception e) {
            log.warn("Error when creating CPLEX optimization", e);
            // Clearing the field makes run skip optimize and makes getProgress return 0.
            optimization = null;
            netOptData.setOptResult(OptResultStatus.ERROR);
            scenario.revertModifications();
        }
        log.debug("End of createCPLEXOptimization()");
    }

    @Override
    protected boolean checkProducts() {
        // True when the scenario holds no Product persistables, which makes init fail.
        return scenario.getPersistables(true, Product.class).isEmpty();
    }


}
