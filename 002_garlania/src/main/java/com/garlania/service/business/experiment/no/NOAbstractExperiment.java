/*
 * Base class for network optimization experiments. It holds the experiment data, its scenario and
 * the services an optimization needs, and leaves building the optimization
 * (createCPLEXOptimization) and the product check to subclasses. run loads GIS data, asks the
 * subclass to build the optimization, then starts it. interrupt cancels route loading and either
 * interrupts the running optimization or reverts scenario modifications. The started flag is
 * shared by run and interrupt, and progress is derived from the time elapsed since optimize was
 * called.
 */
package com.garlania.service.business.experiment.no;

import com.garlania.data.InclusionType;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.IExperiment;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IProgressable;
import com.garlania.data.experiment.MultiRun;
import com.garlania.data.experiment.no.StatusOptimizationRun;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.experiment.cplex.no.AOptimization;
import com.garlania.service.business.project_units.ProjectUnitManager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Represents abstract Network Optimization process. **/
public abstract class NOAbstractExperiment<T extends ExperimentData, G extends MultiRun<T>> implements
        IExperiment<G>, IProgressable {

    private static final Logger LOGGER = LoggerFactory.getLogger(NOAbstractExperiment.class);
    protected final T netOptData;
    protected final Scenario scenario;
    protected StatusOptimizationRun statusOptimizationRun;
    protected G optimizationRun;
    protected final IRouteProvider alxRouteProvider;
    protected final ProjectUnitManager projectUnitManager;
    protected AOptimization<T> optimization;
    protected List<ISourceData> consideredSites;
    /**
     * Set at the start of run and cleared by interrupt, so run can tell whether it was interrupted
     * while GIS data was loading.
     */
    private boolean started;
    /**
     * Volatile, so a shutdown requested on one thread is visible to threads that poll isShutdown.
     */
    private volatile boolean shutdown;
    protected final ExperimentManager experimentManager;
    /**
     * Taken right before optimize, so the time spent building the model does not count toward
     * getProgress.
     */
    private long startExperimentTime;
    protected final String initializedUsername;

    /**
     * Constructor.
     *
     * @param netOptData network optimization data
     */
    public NOAbstractExperiment(T netOptData, IRouteProvider routeProvider,
                              ProjectUnitManager projectUnitManager, ExperimentManager experimentManager,
                              String initializedUsername) {
        this.netOptData = netOptData;
        this.scenario = netOptData.getScenario();
        this.alxRouteProvider = routeProvider;
        this.projectUnitManager = projectUnitManager;
        this.experimentManager = experimentManager;
        this.initializedUsername = initializedUsername;
    }

    /**
     * Collects the considered sites of the scenario.
     * Returns false when there is no scenario or no products.
     */
    protected boolean init() {
        // Without a scenario, consideredSites stays null and the caller gets false.
        if (scenario == null) {
            return false;
        }
        // Rebuilt on every call and keeps only sites whose inclusion type is Consider.
        consideredSites = scenario.getAllSitesGroup().getSites().stream()
                .filter(s -> s.getInclusionType() == InclusionType.Consider).collect(Collectors.toList());

        // checkProducts returns true when there is nothing to optimize, so a true result here
        // aborts init.
        if (checkProducts()) {
            return false;
        }
        final double start = System.currentTimeMillis();
        LOGGER.debug("Building routes");
        LOGGER.debug("End " + ((System.currentTimeMillis() - start) / 1000.0));
        return true;
    }

    public abstract void createCPLEXOptimization();

    @Override
    public G getResult() {
        return optimizationRun;
    }

    public void run() {
        // Default entry point, which loads GIS data through the route provider and passes no map
        // of routes to download.
        run((d,toDownload ) -> alxRouteProvider.initGISData(d, true, null), null);
    }

    /**
     * Optimization process. Default optimization algorithms is CPLEX optimization.
     */
    public void run(BiConsumer<IExperimentData, Map<Location, Set<Location>>> gisDataInitializer,
                    @Nullable Map<Location, Set<Location>> routesToDownload) {
        // Set before the possibly long GIS load, so an interrupt during the load can clear it and
        // be seen at the check below.
        started = true;
        if (null != gisDataInitializer) {
            gisDataInitializer.accept(netOptData, routesToDownload);
        }
        // False here only if interrupt ran during GIS loading, in which case the optimization is
        // neither built nor run.
        if (!started) {
            LOGGER.debug("No experiment was broken while routes are loading");
            return;
        }
        createCPLEXOptimization();
        startExperimentTime = System.currentTimeMillis();
        // Null when init failed or the subclass could not create the optimization, so run ends
        // without optimizing.
        if (optimization != null) {
            optimization.optimize();
        }
    }

    public void stop() {
        interrupt();
    }

    /**
     * Interrupts optimization process.
     */
    public void interrupt() {
        // Route loading is cancelled in every state, even before run has started.
        alxRouteProvider.cancelLoad(netOptData);
        if (started) {
            if (optimization != null) {
                optimization.interrupt();
            }
        } else if (scenario.isModificationsApplied()) {
            try {
                scenario.revertModifications();
            } catch (Exception ignored) {
                LOGGER.debug("Exception", ignored);
            }
        }
        started = false;
    }

    /**
     * Subclasses return true when the scenario has no products, and init then fails.
     */
    protected abstract boolean checkProducts();


    public G getOptimizationRun() {
        return optimizationRun;
    }

    public StatusOptimizationRun getStatusOptimizationRun() {
        return statusOptimizationRun;
    }

    public int getIterationsNumber() {
        return (optimization != null ? optimization.getEstimatedTime() : 0);
    }

    public boolean isStarted() {
        return started;
    }

    public AOptimization getOptimization() {
        return optimization;
    }

    /** Informs experiment regarding its expected shutdown. **/
    public void shutdown() {
        // The flag is set before interrupt, so code reacting to the interrupt already sees
        // isShutdown as true.
        shutdown = true;
        interrupt();
    }

    /** Indicates that this experiment is shutting down. **/
    public boolean isShutdown() {
        return shutdown;
    }

    public void setRun(G run) {
        this.optimizationRun = run;
    }

    public double getProgress() {
        if (optimization != null) {
            // For example, 30 s elapsed against an expected 120 s gives 0.25. The value is not
            // capped and passes 1 when the run overruns; it is 0 when there is no optimization or
            // the expected time is not positive.
            double elapsedTime = (System.currentTimeMillis() - startExperimentTime) / 1e3;
            if (optimization.getExpectedExperimentTime() > 0) {
                return elapsedTime / optimization.getExpectedExperimentTime();
            }
        }
        return 0;
    }

    public String getModelTime() {
        return null;
    }
}
