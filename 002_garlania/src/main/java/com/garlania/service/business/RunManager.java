/*
 * Stores, looks up, deletes and copies experiment runs. Each run is sent to a repository chosen by
 * the run class of its experiment type. Saving first swaps in a clone of the run's experiment
 * data, then saves the run and its statistics items, with optional hooks around the item save.
 * cloneResult copies a run into another scenario. It copies the statistics settings, the
 * experiment data, the statistics container and the custom tables, then builds a new run of the
 * same concrete class. Facilities, products, vehicles, paths and periods are matched again by name
 * in the target scenario, and any unmatched reference is kept through its wrapper. Icons are
 * reused or copied into the target project.
 */
package com.garlania.service.business;

import com.garlania.IAlxInitializationProgressEventPublisher;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.Icon;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.OptimizationResultCommon;
import com.garlania.data.experiment.comparison.ComparisonExperimentData;
import com.garlania.data.experiment.comparison.ComparisonRun;
import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.data.experiment.costtoserve.CostToServeResult;
import com.garlania.data.experiment.costtoserve.CostToServeRun;
import com.garlania.data.experiment.custom.CustomExperimentData;
import com.garlania.data.experiment.custom.CustomExperimentRun;
import com.garlania.data.experiment.custom.LightOptimizationRun;
import com.garlania.data.experiment.custom.LightVariationRun;
import com.garlania.data.experiment.gfa.AGFAData;
import com.garlania.data.experiment.gfa.AGFARun;
import com.garlania.data.experiment.gfa.GFAData;
import com.garlania.data.experiment.gfa.GFARun;
import com.garlania.data.experiment.gfa.GFAWithRoadsData;
import com.garlania.data.experiment.gfa.GFAWithRoadsRun;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.lmo.LastMileOptimizationResult;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.experiment.no.NetworkOptimizationData;
import com.garlania.data.experiment.no.NetworkOptimizationResult;
import com.garlania.data.experiment.no.OptimizationRun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.risk.RiskAnalysisExperimentData;
import com.garlania.data.experiment.risk.RiskAnalysisRun;
import com.garlania.data.experiment.safetystock.SafetyStockExperimentData;
import com.garlania.data.experiment.safetystock.SafetyStockRun;
import com.garlania.data.experiment.simulation.ModelRun;
import com.garlania.data.experiment.simulation.SimulationData;
import com.garlania.data.experiment.transport_optimization.CapacitatedTransportOptimizationExperimentData;
import com.garlania.data.experiment.transport_optimization.CapacitatedTransportOptimizationRun;
import com.garlania.data.experiment.transport_optimization.TransportOptimizationExperimentData;
import com.garlania.data.experiment.transport_optimization.TransportOptimizationRun;
import com.garlania.data.experiment.variation.AVariationRun;
import com.garlania.data.experiment.variation.MultiResult;
import com.garlania.data.experiment.variation.VariationExperimentData;
import com.garlania.data.experiment.variation.VariationResult;
import com.garlania.data.experiment.variation.VariationRun;
import com.garlania.data.experiment.veeroute.VeerouteExperimentData;
import com.garlania.data.experiment.veeroute.VeerouteRun;
import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.kpi.KpiSettings;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.ContainerMultirun;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.CustomTableDataRowEntity;
import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.dashboard.DashboardPage;
import com.garlania.data.util.Timer;
import com.garlania.service.business.milk_runs.MilkRunTableRow;
import com.garlania.service.business.milk_runs.util.ResultUtils;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.repository.run.RunRepository;
import com.garlania.service.repository.run.RunRepositoryProvider;

import jakarta.annotation.PostConstruct;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manager for handling Runs
 */
@Slf4j
@Component
public class RunManager extends AbstractManager implements IAlxInitializationProgressEventPublisher {

    /**
     * Supplies one repository per run class. It is reached only through getRepository, so every
     * lookup and delete goes through the experiment type's run class.
     */
    @Autowired
    private RunRepositoryProvider runRepositoryProvider;

    /**
     * Clones experiment data and fetches it by id. Spring injects it as a lazy proxy, so the bean
     * is resolved on first use rather than when this manager is created.
     */
    @Autowired
    @Lazy
    private ExperimentManager experimentManager;

    /**
     * Persists a run (saveRun) and then its statistics items (saveItemsFor). add and update always
     * call them in that order.
     */
    @Autowired
    private RunManagerHelper runManagerHelper;

    /**
     * Used only by cloneResult, to load the stored statistics items into the source container
     * before they are copied.
     */
    @Autowired
    private ContainerStatisticsManager containerStatisticsManager;

    /**
     * Lazy-injected. It clones sites and locations for GFA-style runs and finds persistables by
     * class and name in a scenario.
     */
    @Autowired
    @Lazy
    private PersistableManager persistableManager;

    /**
     * Lists, copies, adds and gives default icons so that cloned sites and new-site icons point at
     * icons of the target project.
     */
    @Autowired
    private IconManager iconManager;

    /**
     * Its chart caches are cleared for a run's chart ids before that run is deleted.
     */
    @Autowired
    private GroupingTableManager groupingTableManager;

    /**
     * Used only by publishInit to announce initialization progress.
     */
    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * Set through the lazy setter below. cloneResult needs it only for last-mile runs, to rebuild
     * milk-run tables.
     */
    private LastMileOptimizationManager lastMileOptimizationManager;

    @Autowired
    public void setLastMileOptimizationManager(@Lazy LastMileOptimizationManager lastMileOptimizationManager) {
        this.lastMileOptimizationManager = lastMileOptimizationManager;
    }

    /**
     * Save new run for scenario
     */
    public <E extends IExperimentData> void add(IExperimentRun<E> run) {
        // Same as the three-argument form with no hooks.
        add(run, null, null);
    }

    /**
     * Save new run for scenario
     */
    public <E extends IExperimentData> void add(IExperimentRun<E> run, @Nullable Runnable onBeforeStatsSave, @Nullable Runnable onAfterStatsSave) {
        // The whole save runs inside Timer.time under the label "Stat save". cloneRcToRun sits
        // outside the inner try, so its exceptions are not caught here.
        Timer.time("Stat save", () -> {
            log.info("cloning scenario");
            // This must come before saveRun so the stored run holds the value returned by
            // experimentManager.clone. The statistics settings are also taken from that value.
            cloneRcToRun(run);
            try {
                log.info("saving run");
                IExperimentRun<E> savedRun;
                // If saveRun throws, the error and its full stack trace are logged, and the
                // unsaved in-memory run is used for the item save. The statistics items are still
                // written, but the run row may be missing.
                try {
                    savedRun = runManagerHelper.saveRun(run);
                } catch (Exception e) {
                    log.warn("try inconsistent save");
                    log.error(e.getMessage() + ": \n" + Arrays.stream(e.getStackTrace()).map(StackTraceElement::toString).collect(Collectors.joining("\n")));
                    savedRun = run;
                }
                log.info("saving items");
                // The before hook runs only after the run save step has finished, whether it
                // succeeded or fell back. The after hook runs only if saveItemsFor returned
                // without an exception.
                if (null != onBeforeStatsSave) {
                    onBeforeStatsSave.run();
                }
                runManagerHelper.saveItemsFor(savedRun);
                if (null != onAfterStatsSave) {
                    onAfterStatsSave.run();
                }
            } catch (Exception e) {
                log.warn("try inconsistent save");
                log.error(e.getMessage() + ": \n" + Arrays.stream(e.getStackTrace()).map(StackTraceElement::toString).collect(Collectors.joining("\n")));
            }
        });
    }

    /**
     * Unlike add, this neither clones the experiment data nor catches anything. A failing saveRun
     * stops the call before the items are saved. The items are saved against the instance that
     * saveRun returns.
     */
    public <E extends IExperimentData> void update(IExperimentRun<E> run) {
        IExperimentRun<E> savedRun = runManagerHelper.saveRun(run);
        runManagerHelper.saveItemsFor(savedRun);
    }

    /**
     * Replace the run's root container (experiment data) with a clone of it
     */
    private <E extends IExperimentData> void cloneRcToRun(IExperimentRun<E> run) {
        // The flag passed to clone is kept as is. The statistics settings line below reads from
        // the new experiment data, so it must run after this swap.
        run.setExperimentData(experimentManager.clone(run.getExperimentData(), true));
        // The run's statistics container gets the same settings object as the cloned experiment
        // data.
        run.getStatisticsContainer().setSettings(run.getExperimentData().getStatisticsSettings());
        // Only model runs do this: the seed on the stored experiment data is overwritten with the
        // run's getActualSeed value.
        if (run instanceof ModelRun) {
            ModelRun modelRun = (ModelRun) run;
            modelRun.getExperimentData().setSeed(((ModelRun) run).getActualSeed());
        }
    }

    /**
     * Remove experimentRun by experimentData id
     */
    @Transactional
    public void removeRunById(long rcId) {
        // If no run exists for the experiment data, an error is logged and nothing is deleted. No
        // exception is raised from this branch.
        IExperimentRun<?> run = getRunByRcId(rcId);
        if (null != run) {
            remove(run);
        } else {
            log.error("Failed to find run by rcId: " + rcId);
        }
    }

    /**
     * Remove experimentRun
     */
    @Transactional
    public void remove(@NotNull IExperimentRun<?> run) {
        // Chart ids are read from the run's dashboard pages before the delete, because the delete
        // removes the row they come from. Their grouping caches are cleared first.
        groupingTableManager.clearCaches(getChartIdList(run), ChartData.class);
        // The repository is picked by the experiment data's type. The raw cast lets
        // nativeDeleteById take the run id.
        RunRepository<IExperimentRun> repository = (RunRepository<IExperimentRun>) getRepository(run.getExperimentData().getType());
        repository.nativeDeleteById(run.getId());
    }

    /**
     * Gathers the id of every chart on every dashboard page, in page order. It returns an empty
     * list when there is no experiment data, no dashboard data or no pages. Each page's chart list
     * is read without a null check.
     */
    private List<Long> getChartIdList(IExperimentRun<?> run) {
        List<Long> chartsIds = new ArrayList<>();
        if (run.getExperimentData() != null && run.getExperimentData().getDashboardData() != null) {
            List<DashboardPage> pages = run.getExperimentData().getDashboardData().getPages();
            if (pages != null && !pages.isEmpty()) {
                for (DashboardPage page : pages) {
                    for (ChartData chart : page.getCharts()) {
                        chartsIds.add(chart.getId());
                    }
                }
            }
        }
        return chartsIds;
    }

    /**
     * Get all results for provided scenario and experimentType
     *
     * @param scenario     Context of runs
     * @param experimentType Type of run
     */
    public List<? extends IExperimentRun> getResults(Scenario scenario, ExperimentType experimentType) {
        // Only runs of this experiment type are returned, as given by its repository.
        return getRepository(experimentType).findByScenario(scenario);
    }

    /**
     * Get all run for scenario
     *
     * @param scenario Context of runs
     */
    public List<? extends IExperimentRun> getResults(Scenario scenario) {
        // Queries one repository per experiment type listed by the scenario's type. The results
        // are joined in that order into one new list. For example, two types with 3 and 1 runs
        // give 4 entries, the first type's runs first.
        return Arrays.stream(scenario.getType().getExperimentTypes())
                .flatMap(t -> getResults(scenario, t).stream()).collect(Collectors.toList());
    }

    /**
     * Get all runs
     *
     * @param experimentType Type of runs
     */
    public List<? extends IExperimentRun> getResults(ExperimentType experimentType) {
        // Returns every run of this type from its repository, for all scenarios.
        return getRepository(experimentType).findAll();
    }

    /**
     * Get run by experimentData and type
     *
     * @param experimentType Type of target
     * @param experimentData   Model run configuration
     */
    public IExperimentRun<?> getResult(ExperimentType experimentType, IExperimentData experimentData) {
        // Throws ElementNotFoundException, with the experiment data id in the message, when no run
        // matches.
        return getRepository(experimentType).findOneByRC(experimentData)
                .orElseThrow(() -> new ManagerException.ElementNotFoundException("Element not found by experiment data: " + experimentData.getId()));
    }

    /**
     * Get run by id and type
     *
     * @param experimentType Type of target
     * @param runId          Model run id
     */
    public IExperimentRun<?> getRun(ExperimentType experimentType, long runId) {
        // Throws ElementNotFoundException with the id when the repository for this type has no row
        // with it.
        return getRepository(experimentType).findById(runId)
                .orElseThrow(() -> new ManagerException.ElementNotFoundException(runId));
    }

    /**
     * Get run by id, searching all experiment types
     *
     * @param runId Model run id
     */
    public IExperimentRun<?> getRun(long runId) {
        // Tries the repositories in ExperimentType declaration order and returns the first hit. If
        // the same id exists in two repositories, the earlier type wins. A miss costs one lookup
        // per type before the exception.
        for (ExperimentType experimentType : ExperimentType.values()) {
            IExperimentRun run = getRepository(experimentType).findById(runId).orElse(null);
            if (run != null) return run;
        }
        throw new ManagerException.ElementNotFoundException(Messages.RunManager_Run_not_found + runId);
    }

    /**
     * Get run by id and type. Not throw exception, return null
     *
     * @param experimentType Type of target
     * @param runId          Model run id
     */
    public IExperimentRun<?> findRun(ExperimentType experimentType, long runId) {
        // orElseGet(() -> null) gives null on a miss, so callers must null-check instead of
        // catching ElementNotFoundException.
        return getRepository(experimentType).findById(runId).orElseGet(() -> null);
    }

    /**
     * Get existing run by Root container (experimentData) id
     *
     * @param rcId root container id
     */
    @Nullable
    public IExperimentRun<?> getRunByRcId(long rcId) {
        // Returns null when experimentManager.getRC returns data that has no run.
        IExperimentData experimentData = experimentManager.getRC(rcId);
        return getRun(experimentData);
    }

    public boolean hasRun(long rcId) {
        // The && short-circuits, so getRunByRcId is only called for ids whose experiment data
        // exists.
        return experimentManager.hasRC(rcId) && null != getRunByRcId(rcId);
    }

    @Nullable
    public IExperimentRun<?> getRun(IExperimentData experimentData) {
        // Looks up the repository for the data's own type and returns null when no run is linked
        // to it.
        return (IExperimentRun<?>) getRepository(experimentData.getType()).findOneByRC(experimentData).orElse(null);
    }

    private RunRepository<? extends IExperimentRun> getRepository(ExperimentType experimentType) {
        // The cast through Object gets around the mismatch between the provider's generic return
        // type and RunRepository of runs.
        return (RunRepository) (Object) runRepositoryProvider.getRepository(experimentType.getRunClass());
    }

    public void removeByScenario(Scenario scenario) {
        // Deletes the scenario's runs one at a time through remove, so the chart caches of each
        // run are cleared too.
        getResults(scenario).forEach(this::remove);
    }

    /**
     * Returns the first target unit with the same unit type and the same name, or null when none
     * matches. StringUtils.equals treats two null names as equal. For example, a distance unit
     * named "km" maps to the target project's distance unit "km".
     */
    private MeasurementUnit replaceUnit(MeasurementUnit unitFrom, List<ProjectUnit> unitsTo) {
        return unitsTo.stream().filter(u -> u.getUnitType() == unitFrom.getUnitType() && StringUtils.equals(u.getName(), unitFrom.getName()))
                .findFirst().orElse(null);
    }

    /**
     * Builds a new sourcing list for the target scenario. Each reference of each entry is resolved
     * by its class and exact name, and periods come from scenario.getPeriods. A null or empty
     * input gives an empty list. The input list is only read.
     */
    private List<SourceDestinationSourcing> copySdsList(List<SourceDestinationSourcing> sdsList, Scenario scenario) {
        List<SourceDestinationSourcing> newSdsList = new ArrayList<>();

        if (sdsList != null && !sdsList.isEmpty()) {
            for (SourceDestinationSourcing sds : sdsList) {
                ISourceData sourceOrigin = sds.getSourceOrWrapper();
                IDestinationData destinationOrigin = sds.getDestinationOrWrapper();
                double sourcingAmount = sds.getSourcingAmount();
                Product productOrigin = sds.getProductOrWrapper();
                VehicleType vehicleTypeOrigin = sds.getVehicleTypeOrWrapper();
                TimePeriod periodOrigin = sds.getPeriodOrWrapper();

                ISourceData sourceCopy = null;
                if (sourceOrigin != null) {
                    // The first persistable of the same class whose name equals the original's is
                    // used. If none matches, sourceCopy stays null and is handled after the
                    // constructor.
                    sourceCopy = scenario.getPersistables(sourceOrigin.getClass()).stream().filter(p -> p.getName().equals(sourceOrigin.getName())).findFirst().orElse(null);
                }
                IDestinationData destinationCopy = null;
                if (destinationOrigin != null) {
                    destinationCopy = scenario.getPersistables(destinationOrigin.getClass()).stream().filter(p -> p.getName().equals(destinationOrigin.getName())).findFirst().orElse(null);
                }
                Product productCopy = null;
                if (productOrigin != null) {
                    productCopy = scenario.getPersistables(productOrigin.getClass()).stream().filter(p -> p.getName().equals(productOrigin.getName())).findFirst().orElse(null);
                }
                VehicleType vehicleCopy = null;
                if (vehicleTypeOrigin != null) {
                    vehicleCopy = scenario.getPersistables(vehicleTypeOrigin.getClass()).stream().filter(p -> p.getName().equals(vehicleTypeOrigin.getName())).findFirst().orElse(null);
                }
                PathData pathDataOrigin = sds.getPathDataWrapper();
                PathData pathDataCopy = null;
                // Path data is only searched for when it has a name. Unnamed path data always goes
                // to the wrapper branch below.
                if (pathDataOrigin != null && pathDataOrigin.getName() != null) {
                    pathDataCopy = scenario.getPersistables(pathDataOrigin.getClass()).stream().filter(p -> p.getName().equals(pathDataOrigin.getName())).findFirst().orElse(null);
                }
                TimePeriod periodCopy = null;
                if (periodOrigin != null) {
                    periodCopy = scenario.getPeriods().stream().filter(p -> p.getName().equals(periodOrigin.getName())).findFirst().orElse(null);
                }

                // Unmatched references are passed as null here. Their data is restored through the
                // additional info below.
                SourceDestinationSourcing newSdsItem = new SourceDestinationSourcing(
                        sourceCopy,
                        destinationCopy,
                        sourcingAmount,
                        productCopy,
                        vehicleCopy,
                        pathDataCopy,
                        periodCopy,
                        scenario
                );
                // For each reference with no match, the original entry's wrapper goes to the new
                // item's additional info, so the value is kept without an entity in the target
                // scenario.
                if (sourceCopy == null) {
                    ISourceData sourceWrapper = sds.getSourceWrapper();
                    newSdsItem.getAdditionalInfo().initSource(sourceWrapper);
                }

                if (destinationCopy == null) {
                    IDestinationData destinationWrapper = sds.getDestinationWrapper();
                    newSdsItem.getAdditionalInfo().initDestination(destinationWrapper);
                }

                if (productCopy == null) {
                    Product productWrapper = sds.getProductWrapper();
                    newSdsItem.getAdditionalInfo().initProduct(productWrapper);
                }
                if (vehicleCopy == null) {
                    VehicleType vehicleWrapper = sds.getVehicleTypeWrapper();
                    newSdsItem.getAdditionalInfo().initVehicleType(vehicleWrapper);
                }
                if (pathDataCopy == null) {
                    PathData pathDataWrapper = sds.getPathDataWrapper();
                    newSdsItem.getAdditionalInfo().initPathData(pathDataWrapper);
                }
                if (periodCopy == null) {
                    TimePeriod periodWrapper = sds.getPeriodWrapper();
                    newSdsItem.getAdditionalInfo().initPeriod(periodWrapper);
                }
                // init is called after all additional info has been set. Doing it earlier would
                // run before the wrapper fallbacks are in place.
                newSdsItem.init();
                newSdsList.add(newSdsItem);

            }
            return newSdsList;
        } else {
            return newSdsList;
        }

    }

    /**
     * Build mapping from source product IDs to target product IDs.
     * Products are matched by name in order (first "Consumer" in source → first "Consumer" in target, etc.)
     */
    private Map<Long, Long> buildProductIdMapping(Scenario sourceScenario, Scenario targetScenario) {
        // Example: source products A(1), B(2), A(3) and target products A(10), A(11), B(12) give
        // 1→10, 3→11 and 2→12. A name missing from the target, or extra duplicates beyond the
        // target's count, add no entry.
        List<Product> sourceProducts = sourceScenario.getPersistables(Product.class);
        List<Product> targetProducts = targetScenario.getPersistables(Product.class);
        HashMap<Long, Long> mapping = new HashMap<>();

        // Group source products by name
        LinkedHashMap<String, List<Long>> sourceByName = new LinkedHashMap<>();
        // LinkedHashMap keeps each name's ids in list order. That order is what pairs the first
        // duplicate with the first duplicate.
        for (Product p : sourceProducts) {
            sourceByName.computeIfAbsent(p.getName(), s -> new ArrayList<>()).add(p.getId());
        }
        // Group target products by name
        LinkedHashMap<String, List<Long>> targetByName = new LinkedHashMap<>();
        for (Product p : targetProducts) {
            targetByName.computeIfAbsent(p.getName(), s -> new ArrayList<>()).add(p.getId());
        }

        // Match by name, pair first to first, second to second, etc.
        for (Map.Entry<String, List<Long>> entry : sourceByName.entrySet()) {
            List<Long> sourceIds = entry.getValue();
            List<Long> targetIds = targetByName.getOrDefault(entry.getKey(), List.of());
            // Only the first min(source, target) ids of each name are paired. For example, with 3
            // source "A" ids and 2 target "A" ids, the third source id stays unmapped.
            for (int i = 0; i < Math.min(sourceIds.size(), targetIds.size()); i++) {
                mapping.put(sourceIds.get(i), targetIds.get(i));
            }
        }
        return mapping;
    }

    /**
     * Clone result from one scenario to another
     */
    @Transactional
    public <T extends IExperimentRun> T cloneResult(T runSource, Scenario scenario, @Nullable List<ProjectUnit> projectUnits,
                                                    LocalizedMessages localizedMessages) {
        // Any exception inside this block is logged and turned into a null result, so callers must
        // handle null.
        try {
            // get all necessary data from source object
            IExperimentData experimentDataSource = runSource.getExperimentData();
            // The source container supplies the settings, items, add keys and custom tables for
            // the copy.
            IContainer statisticsContainerSource = runSource.getStatisticsContainer();
            Settings statisticSettingsSource = statisticsContainerSource.getSettings();

            // Build product ID mapping from source scenario to target scenario
            Map<Long, Long> productIdMapping = buildProductIdMapping(runSource.getScenario(), scenario);

            // The settings are copied so the new run does not share the source settings object.
            // Units are swapped only when projectUnits is given, and a unit with no match in the
            // target project becomes null.
            Settings statisticSettingsCopy = statisticSettingsSource.copy();
            if (null != projectUnits) {
                statisticSettingsCopy.setDistanceUnit(replaceUnit(statisticSettingsCopy.getDistanceUnit(), projectUnits));
                statisticSettingsCopy.setProductUnit(replaceUnit(statisticSettingsCopy.getProductUnit(), projectUnits));
                statisticSettingsCopy.setFinancesUnit(replaceUnit(statisticSettingsCopy.getFinancesUnit(), projectUnits));
                statisticSettingsCopy.setTimeUnit(replaceUnit(statisticSettingsCopy.getTimeUnit(), projectUnits));
            }
            // save statistic settings
            entityManager.persist(statisticSettingsCopy);
            // create experiment data unique copy
            IExperimentData experimentDataCopy = (IExperimentData) experimentManager.clone(experimentDataSource);
            // set scenario and statisticSettings
            experimentDataCopy.setScenario(scenario);
            // The copied data points at the target scenario and at the settings persisted just
            // above.
            experimentDataCopy.setStatisticsSettings(statisticSettingsCopy);
            // Only acts when both objects are AGFAData and the source has a new-site icon from
            // another project.
            updateExperimentDataNewSiteIcon(experimentDataSource, experimentDataCopy, scenario.getProjectId());

            // create container from source stats container
            containerStatisticsManager.loadItemsInto(statisticsContainerSource, null);
            // The loadItemsInto call above fills the source container, so getItems returns the
            // stored items copied below.
            Object containerCopy = null;
            // isAssignableFrom is true when the source class is Container or a supertype of it. In
            // either matching branch the new container gets the copied settings, the source time
            // and the source items.
            if (statisticsContainerSource.getClass().isAssignableFrom(Container.class)) {
                Container container = new Container();
                container.setSettings(experimentDataCopy.getStatisticsSettings());
                container.setTime(statisticsContainerSource.getTime());
                container.setItems(statisticsContainerSource.getItems());
                containerCopy = container;
            } else if (statisticsContainerSource.getClass().isAssignableFrom(ContainerMultirun.class)) {
                ContainerMultirun containerMultirun = new ContainerMultirun();
                containerMultirun.setSettings(experimentDataCopy.getStatisticsSettings());
                containerMultirun.setTime(statisticsContainerSource.getTime());
                containerMultirun.setItems(statisticsContainerSource.getItems());
                // Multirun containers also carry their add keys, which are replayed one by one
                // through addKey.
                statisticsContainerSource.getAddKeys().forEach(containerMultirun::addKey);
                containerCopy = containerMultirun;
            }
            // set custom table data
            ArrayList<CustomTableData> customTableDataListCopy = new ArrayList<>();
            // Each table is rebuilt without its id. Its row entities are split into parallel lists
            // of time period, conversion factor and product id. Product ids go through the target
            // mapping, so an id with no pair stays unchanged.
            for (CustomTableData ct : statisticsContainerSource.getCustomTableData()) {
                // extract all data, except ID
                // Remap productId from source to target scenario when copying between scenarios
                List<CustomTableDataRowEntity> entities = ct.getCustomtabledatarowentity();
                customTableDataListCopy.add(new CustomTableData(
                        ct.getName(),
                        ct.getColumnMeta(),
                        ct.getData(),
                        entities.stream().map(CustomTableDataRowEntity::getTimePeriod).toList(),
                        entities.stream().map(CustomTableDataRowEntity::getProductUnitConversionFactor).toList(),
                        entities.stream().map(e -> mapProductId(e.getProductId(), productIdMapping)).toList(),
                        ct.isShowName()));
            }
            // containerCopy is null only when the source container matched neither branch above.
            assert containerCopy != null;
            ((IContainer) containerCopy).getCustomTableData().addAll(customTableDataListCopy);

            // Specific part needed to check, what type of specific object to be created with custom containers and custom settings created before
            Object runCopy = null;
            // GFA-style runs get fresh site and location copies. Their sourcing entries resolve
            // source and destination first against those copies by name, then against the target
            // scenario.
            if (runSource instanceof AGFARun) {
                List<SourceDestinationSourcing> sdsList = ((AGFARun) runSource).getSDSList();
                ArrayList<SourceDestinationSourcing> newSdsList = new ArrayList<>();

                List<SiteData> sitesList = ((AGFARun) runSource).getSites();
                ArrayList<SiteData> newSitesList = new ArrayList<>();

                ArrayList<Location> newLocationsList = new ArrayList<>();

                for (SiteData site : sitesList) {
                    // The location is cloned separately and attached to the cloned site, so each
                    // new site points at its own new location.
                    Location newLocation = persistableManager.clone(site.getLocation(), null, localizedMessages);
                    SiteData newSite = (SiteData) persistableManager.clone(site, null, localizedMessages);
                    newSite.setLocation(newLocation);
                    newLocationsList.add(newLocation);
                    newSite.setLocation(newLocation);
                    newSitesList.add(newSite);
                }

                // Site icons are only remapped when the projects differ. Objects.equals also
                // handles null project ids.
                if (!Objects.equals(scenario.getProjectId(), runSource.getScenario().getProjectId())) {
                    updateIconsForNewSites(newSitesList, scenario.getProjectId());
                }

                // Each entry is rebuilt against the target scenario, the same way as in
                // copySdsList, except that source and destination prefer the new sites.
                for (SourceDestinationSourcing sds : sdsList) {
                    ISourceData sourceOld = sds.getSourceOrWrapper();
                    IDestinationData destinationOld = sds.getDestinationOrWrapper();
                    double sourcingAmount = sds.getSourcingAmount();
                    Product productOld = sds.getProductOrWrapper();
                    VehicleType vehicleTypeOld = sds.getVehicleTypeOrWrapper();
                    TimePeriod periodOld = sds.getPeriodOrWrapper();

                    ISourceData sourceCopy = null;
                    if (sourceOld != null) {
                        sourceCopy = getSourceFromSitesOrScenario(scenario, sourceOld, newSitesList);
                    }

                    IDestinationData destinationCopy = null;
                    if (destinationOld != null) {
                        destinationCopy = getDestinationFromSitesOrScenario(scenario, destinationOld, newSitesList);
                    }

                    Product productCopy = null;
                    if (productOld != null) {
                        productCopy = scenario.getPersistables(productOld.getClass()).stream().filter(p -> p.getName().equals(productOld.getName())).findFirst().orElse(null);
                    }

                    VehicleType vehicleTypeCopy = null;
                    if (vehicleTypeOld != null) {
                        vehicleTypeCopy = scenario.getPersistables(vehicleTypeOld.getClass()).stream().filter(p -> p.getName().equals(vehicleTypeOld.getName())).findFirst().orElse(null);
                    }
                    TimePeriod periodCopy = null;
                    if (periodOld != null) {
                        periodCopy = scenario.getPeriods().stream().filter(p -> p.getName().equals(periodOld.getName())).findFirst().orElse(null);
                    }

                    PathData pathDataOrigin = sds.getPathDataWrapper();
                    PathData pathDataCopy = null;
                    // Unlike copySdsList, path data here is searched for whenever it exists, even
                    // without a name.
                    if (pathDataOrigin != null) {
                        pathDataCopy = scenario.getPersistables(pathDataOrigin.getClass()).stream().filter(p -> p.getName().equals(pathDataOrigin.getName())).findFirst().orElse(null);
                    }

                    // Creating the new SDS item with found or null values
                    SourceDestinationSourcing newSdsItem = new SourceDestinationSourcing(
                            sourceCopy,
                            destinationCopy,
                            sourcingAmount,
                            productCopy,
                            vehicleTypeCopy,
                            pathDataCopy,
                            periodCopy,
                            scenario
                    );

                    // Initializing additional info if any data is missing
                    if (sourceCopy == null) {
                        ISourceData sourceWrapper = sds.getSourceWrapper();
                        newSdsItem.getAdditionalInfo().initSource(sourceWrapper);
                    }

                    if (destinationCopy == null) {
                        IDestinationData destinationWrapper = sds.getDestinationWrapper();
                        newSdsItem.getAdditionalInfo().initDestination(destinationWrapper);
                    }

                    if (productCopy == null) {
                        Product productWrapper = sds.getProductWrapper();
                        newSdsItem.getAdditionalInfo().initProduct(productWrapper);
                    }

                    if (vehicleTypeCopy == null) {
                        VehicleType vehicleWrapper = sds.getVehicleTypeWrapper();
                        newSdsItem.getAdditionalInfo().initVehicleType(vehicleWrapper);
                    }

                    if (periodCopy == null) {
                        TimePeriod periodWrapper = sds.getPeriodWrapper();
                        newSdsItem.getAdditionalInfo().initPeriod(periodWrapper);
                    }

                    if (pathDataCopy == null) {
                        PathData pathDataWrapper = sds.getPathDataWrapper();
                        newSdsItem.getAdditionalInfo().initPathData(pathDataWrapper);
                    }

                    newSdsItem.init();

                    newSdsList.add(newSdsItem);
                }

                // Only GFARun and GFAWithRoadsRun are built. Another AGFARun subclass leaves
                // runCopy null, so the method returns null. Structure nodes come from the source
                // run.
                if (runSource instanceof GFARun) {
                    GFARun gfaRun = (GFARun) runSource;
                    GFARun newGfaRun = new GFARun((GFAData) experimentDataCopy, (Container) containerCopy);
                    newGfaRun.setSDSList(newSdsList);
                    newGfaRun.setSites(newSitesList);
                    newGfaRun.setLocations(newLocationsList);
                    newGfaRun.setStructureNodes(gfaRun.getStructureNodes());

                    // Replaces the new run's new-site icon with a target-project icon when the
                    // source's belongs to another project.
                    updateNewSiteIcon(runSource, (AGFARun) newGfaRun, scenario.getProjectId());

                    runCopy = newGfaRun;
                } else if (runSource instanceof GFAWithRoadsRun) {
                    GFAWithRoadsRun gfaWithRoadsRun = (GFAWithRoadsRun) runSource;
                    GFAWithRoadsRun newGfaWithRoadsRun = new GFAWithRoadsRun((GFAWithRoadsData) experimentDataCopy, (Container) containerCopy);
                    newGfaWithRoadsRun.setSDSList(newSdsList);
                    newGfaWithRoadsRun.setSites(newSitesList);
                    newGfaWithRoadsRun.setLocations(newLocationsList);
                    newGfaWithRoadsRun.setStructureNodes(gfaWithRoadsRun.getStructureNodes());

                    updateNewSiteIcon(runSource, (AGFARun) newGfaWithRoadsRun, scenario.getProjectId());

                    runCopy = newGfaWithRoadsRun;
                }
            } else if (runSource instanceof OptimizationRun) {
                OptimizationRun optimizationRun = (OptimizationRun) runSource;
                OptimizationRun newOptimizationRun = new OptimizationRun(runSource.getName(), (NetworkOptimizationData) experimentDataCopy);
                newOptimizationRun.setStatisticsContainer((ContainerMultirun) containerCopy);

                // copy results
                List<NetworkOptimizationResult> networkOptimizationResults = optimizationRun.getResults();
                List<NetworkOptimizationResult> networkOptimizationResultsCopy = new ArrayList<>();

                for (int i = 0; i < networkOptimizationResults.size(); i++) {
                    NetworkOptimizationResult result = networkOptimizationResults.get(i);

                    Container newResult = new Container();
                    newResult.setSettings(statisticSettingsCopy);
                    newResult.getCustomTableData().addAll(customTableDataListCopy);

                    List<SiteChangeState> newSiteChangeStates = new ArrayList<>();
                    List<SourceDestinationSourcing> newSourcingDestinationSourcing = new ArrayList<>();
                    List<SourceDestinationSourcing> sdsListCopy = copySdsList(result.getSdsList(), scenario);

                    // Fills newSiteChangeStates, which is passed to the copied result below.
                    copyResultStatesAndSourcingToScenario(result, scenario, newSiteChangeStates, newSourcingDestinationSourcing);

                    networkOptimizationResultsCopy.add(new NetworkOptimizationResult(
                            result.getIndex(),
                            result.getResultValues(),
                            sdsListCopy,
                            newSiteChangeStates,
                            result.getStats(),
                            newOptimizationRun
                    ));
                }

                // The copied results point back at newOptimizationRun, which was passed to each
                // constructor.
                newOptimizationRun.setResults(networkOptimizationResultsCopy);

                runCopy = newOptimizationRun;

            } else if (runSource instanceof ModelRun) {
                ModelRun modelRun = (ModelRun) runSource;

                List<SourceDestinationSourcing> sdsListCopy = copySdsList(modelRun.getSdsList(), scenario);
                ModelRun newRun = new ModelRun((SimulationData) experimentDataCopy, (Container) containerCopy);
                newRun.setSdsList(sdsListCopy);

                runCopy = newRun;
            } else if (runSource instanceof VariationRun) {
                VariationExperimentData variationRunConfiguration = scenario.getVariationRunConfiguration();
                VariationExperimentData variationExperimentDataCopy = (VariationExperimentData) experimentManager.clone(variationRunConfiguration);
                KpiSettings kpisettings = ((VariationExperimentData) experimentDataCopy).getKpiSettings();
                kpisettings.setRc(variationExperimentDataCopy);
                List<KpiMetric> metricsList = ((VariationExperimentData) experimentDataCopy).getMetrics();
                metricsList.forEach(m -> m.setRc(variationExperimentDataCopy));
                variationExperimentDataCopy.setMetrics(metricsList);

                variationExperimentDataCopy.setScenario(scenario);
                variationExperimentDataCopy.setStatisticsSettings(statisticSettingsCopy);
                variationExperimentDataCopy.setKpiSettings(kpisettings);
                // The icon check compares the target scenario's variation configuration, not the
                // source run's data.
                updateExperimentDataNewSiteIcon(variationRunConfiguration, variationExperimentDataCopy, scenario.getProjectId());

                VariationRun newVariationRun = new VariationRun(runSource.getName(), variationExperimentDataCopy);
                newVariationRun.setStatisticsContainer((ContainerMultirun) containerCopy);

                // Rebuilds each variation result on the new run, including its copied sourcing
                // list.
                addResultsForRun((AVariationRun) runSource, (AVariationRun) newVariationRun);

                runCopy = newVariationRun;
            } else if (runSource instanceof ComparisonRun) {
                ComparisonRun comparisonRun = (ComparisonRun) runSource;
                ComparisonRun newComparisonRun = new ComparisonRun(runSource.getName(), (ComparisonExperimentData) experimentDataCopy);

                newComparisonRun.setStatisticsContainer((ContainerMultirun) containerCopy);

                List<SourceDestinationSourcing> newSdsList = copySdsList(comparisonRun.getSdsList(), scenario);

                newComparisonRun.setSdsList(newSdsList);

                addResultsForRun((AVariationRun) runSource, (AVariationRun) newComparisonRun);

                runCopy = newComparisonRun;
            } else if (runSource instanceof SafetyStockRun) {
                SafetyStockRun safetyStockRun = (SafetyStockRun) runSource;
                SafetyStockRun newSafetyStockRun = new SafetyStockRun(runSource.getName(), (SafetyStockExperimentData) experimentDataCopy);
                newSafetyStockRun.setStatisticsContainer((ContainerMultirun) containerCopy);

                List<SourceDestinationSourcing> sdsListCopy = copySdsList(safetyStockRun.getSdsList(), scenario);
                newSafetyStockRun.setSdsList(sdsListCopy);

                runCopy = newSafetyStockRun;
            } else if (runSource instanceof RiskAnalysisRun) {
                RiskAnalysisRun riskAnalysisRun = (RiskAnalysisRun) runSource;
                RiskAnalysisRun newRiskAnalysis = new RiskAnalysisRun(runSource.getName(), (RiskAnalysisExperimentData) experimentDataCopy);
                newRiskAnalysis.setStatisticsContainer((ContainerMultirun) containerCopy);

                List<SourceDestinationSourcing> sdsListCopy = copySdsList(riskAnalysisRun.getSdsList(), scenario);
                newRiskAnalysis.setSdsList(sdsListCopy);

                runCopy = newRiskAnalysis;
            } else if (runSource instanceof CustomExperimentRun) {
                CustomExperimentRun newCustomExperimentRun = new CustomExperimentRun((CustomExperimentData) experimentDataCopy);
                newCustomExperimentRun.setStatisticsContainer((ContainerMultirun) containerCopy);

                runCopy = newCustomExperimentRun;
            } else if (runSource instanceof TransportOptimizationRun) {
                TransportOptimizationRun newTransportOptimizationRun = new TransportOptimizationRun((TransportOptimizationExperimentData) experimentDataCopy, (Container) containerCopy);

                runCopy = newTransportOptimizationRun;
            } else if (runSource instanceof CapacitatedTransportOptimizationRun) {
                CapacitatedTransportOptimizationRun newCapacitatedTransportOptimizationRun = new CapacitatedTransportOptimizationRun((CapacitatedTransportOptimizationExperimentData) experimentDataCopy, (Container) containerCopy);

                runCopy = newCapacitatedTransportOptimizationRun;
            } else if (runSource instanceof LightOptimizationRun) {
                LightOptimizationRun lightOptimizationRun = (LightOptimizationRun) runSource;
                LightOptimizationRun newLightOptimizationRun = new LightOptimizationRun(
                        runSource.getName(),
                        (CustomExperimentData) experimentDataCopy,
                        lightOptimizationRun.getResults(),
                        lightOptimizationRun.getCollectingStatisticsNames());
                runCopy = newLightOptimizationRun;

            } else if (runSource instanceof LightVariationRun) {
                LightVariationRun lightVariationRun = (LightVariationRun) runSource;
                LightVariationRun newLightVariationRun = new LightVariationRun(
                        runSource.getName(),
                        (CustomExperimentData) experimentDataCopy,
                        lightVariationRun.getResults(),
                        lightVariationRun.getCollectingStatisticsNames());
                runCopy = newLightVariationRun;

            } else if (runSource instanceof VeerouteRun) {
                VeerouteRun newVeerouteRun = new VeerouteRun(runSource.getName(), (VeerouteExperimentData) experimentDataCopy);
                newVeerouteRun.setStatisticsContainer((ContainerMultirun) containerCopy);

                runCopy = newVeerouteRun;

            } else if (runSource instanceof LastMileOptimizationRun) {
                LastMileOptimizationRun sourceRunLmo = (LastMileOptimizationRun) runSource;
                LastMileOptimizationResult targetResult = ResultUtils.clone(sourceRunLmo.getResult(), scenario);
                LastMileOptimizationData targetRcLmo = (LastMileOptimizationData) experimentDataCopy;
                LastMileOptimizationRun targetRun = new LastMileOptimizationRun(targetRcLmo, (Container) containerCopy);
                List<SourceDestinationSourcing> newSdsList = copySdsList(sourceRunLmo.getSdsList(), scenario);
                targetResult.setRun(targetRun);
                targetRun.setResult(targetResult);
                targetRun.setSdsList(newSdsList);

                LastMileOptimizationData sourceRcLmo = (LastMileOptimizationData) experimentDataSource;
                // The selected milk run moves by its position. The hash is looked up in the source
                // milk-run table, and the row at the same index in the target table gives the new
                // hash. For example, a selection at index 2 with a target table of at least 3 rows
                // takes target row 2's hash. Otherwise the cloned selection is left unchanged.
                if (null != sourceRcLmo.getSelectedMilkRunHash()) {
                    List<MilkRunTableRow> sourceMilkRuns = lastMileOptimizationManager.getMilkRuns(sourceRunLmo.getResult().getNodes(), MilkRunTableRow.class, localizedMessages.getLocale());
                    int index = IntStream.range(0, sourceMilkRuns.size())
                            .filter(i -> sourceMilkRuns.get(i).getHash().equals(sourceRcLmo.getSelectedMilkRunHash()))
                            .findAny().orElse(-1);
                    if (-1 != index) {
                        List<MilkRunTableRow> targetMilkRuns = lastMileOptimizationManager.getMilkRuns(targetResult.getNodes(), MilkRunTableRow.class, localizedMessages.getLocale());
                        if (index < targetMilkRuns.size()) {
                            targetRcLmo.setSelectedMilkRunHash(targetMilkRuns.get(index).getHash());
                        }
                    }
                }
                runCopy = targetRun;

            } else if (runSource instanceof CostToServeRun) {
                CostToServeRun run = (CostToServeRun) runSource;
                CostToServeRun costToServeRun = new CostToServeRun(
                        runSource.getName(),
                        (CostToServeData) experimentDataCopy);

                costToServeRun.setStatisticsContainer((ContainerMultirun) containerCopy);

                // copy results
                List<CostToServeResult> costToServeResults = run.getResults();
                List<CostToServeResult> costToServeResultsCopy = new ArrayList<>();

                for (int i = 0; i < costToServeResults.size(); i++) {
                    Container newResult = new Container();
                    CostToServeResult result = costToServeResults.get(i);

                    newResult.setSettings(statisticSettingsCopy);
                    newResult.getCustomTableData().addAll(customTableDataListCopy);

                    List<SiteChangeState> newSiteChangeStates = new ArrayList<>();
                    List<SourceDestinationSourcing> newSourcingDestinationSourcing = new ArrayList<>();
                    List<SourceDestinationSourcing> sdsListCopy = copySdsList(result.getSdsList(), scenario);

                    copyResultStatesAndSourcingToScenario(result, scenario, newSiteChangeStates, newSourcingDestinationSourcing);

                    costToServeResultsCopy.add(new CostToServeResult(
                            result.getIndex(),
                            result.getResultValues(),
                            sdsListCopy,
                            newSiteChangeStates,
                            result.getStats(),
                            costToServeRun
                    ));
                }

                // clearAndSetResults is used here, where the optimization branch calls setResults.
                costToServeRun.clearAndSetResults(costToServeResultsCopy);

                runCopy = costToServeRun;
            }

            // No branch matched the run class, so nothing is saved.
            if (runCopy == null) {
                return null;
            } else {
                ((IExperimentRun) runCopy).setName(runSource.getName());
                // The name is copied and the run saved through the helper. The instance built
                // above is returned, not the value saveRun returns.
                runManagerHelper.saveRun((IExperimentRun) runCopy);
                return (T) runCopy;
            }
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            log.error("Error while clone result {} for scenario {}. Message: {}", runSource.getName(), scenario.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Example with mapping {1→10}: 1 becomes 10, 5 stays 5, and null stays null. A null mapping
     * returns every id unchanged.
     */
    private Long mapProductId(Long productId, @Nullable Map<Long, Long> productIdMapping) {
        if (null == productId || null == productIdMapping) {
            return productId;
        }
        return productIdMapping.getOrDefault(productId, productId);
    }

    /**
     * Cloned sites are checked first so the destination points at the new copy. The target
     * scenario is searched only after that, by class and name, and the result may still be null.
     */
    private IDestinationData getDestinationFromSitesOrScenario(Scenario scenario, IDestinationData destination, ArrayList<SiteData> sites) {
        IDestinationData newDestination = sites.stream().filter(p -> p.getName().equals(destination.getName())).findFirst().orElse(null);
        if (newDestination == null) {
            newDestination = (IDestinationData) persistableManager.getPersistableByName(scenario, destination.getClass(), destination.getName());
        }
        return newDestination;
    }

    /**
     * Source lookup works the same way: cloned sites first, then the target scenario by class and
     * name.
     */
    private ISourceData getSourceFromSitesOrScenario(Scenario scenario, ISourceData source, ArrayList<SiteData> sites) {
        ISourceData sourceCopy = sites.stream().filter(p -> p.getName().equals(source.getName())).findFirst().orElse(null);
        if (sourceCopy == null) {
            sourceCopy = (ISourceData) persistableManager.getPersistableByName(scenario, source.getClass(), source.getName());
        }
        return sourceCopy;
    }

    /**
     * Does nothing for an empty list or a null project. Each site keeps a project icon equal to
     * its current one; otherwise it gets the project's default icon for its facility type.
     */
    private void updateIconsForNewSites(ArrayList<SiteData> sites, Long projectId) {
        if (sites.isEmpty() || projectId == null) return;
        List<Icon> projectIconsList = iconManager.getIcons(projectId);
        for (SiteData site : sites) {
            Icon newIcon = projectIconsList.stream().filter(i -> site.getIcon().equals(i)).findFirst().orElse(null);
            if (newIcon == null) {
                newIcon = iconManager.getDefaultIcon(site.getFacilityType(), projectId);
            }
            site.setIcon(newIcon);
        }
    }

    /**
     * Acts only when the source run has a new-site icon from a different project. The chosen
     * target icon is set on the copied run.
     */
    private <T extends IExperimentRun> void updateNewSiteIcon(T runSource, AGFARun run, Long projectId) {
        Icon sourceIcon = ((AGFARun) runSource).getNewSiteIcon();
        if (sourceIcon != null && !projectId.equals(sourceIcon.getProjectId())) {
            Icon newIcon = chooseNewSiteIcon(sourceIcon, projectId);
            run.setNewSiteIcon(newIcon);
        }
    }

    /**
     * Same as updateNewSiteIcon, but for AGFAData. Only applies when both source and copy are
     * AGFAData.
     */
    private void updateExperimentDataNewSiteIcon(IExperimentData dataSource, IExperimentData dataCopy, Long projectId) {
        if (dataSource instanceof AGFAData && dataCopy instanceof AGFAData) {
            AGFAData source = (AGFAData) dataSource;
            AGFAData copy = (AGFAData) dataCopy;

            Icon sourceIcon = source.getNewSiteIcon();
            if (sourceIcon != null && !projectId.equals(sourceIcon.getProjectId())) {
                Icon newIcon = chooseNewSiteIcon(sourceIcon, projectId);
                copy.setNewSiteIcon(newIcon);
            }
        }
    }

    /**
     * Looks for an icon of the same type in the target project that equals the source icon. If
     * none exists, a copy is given the target project id and stored through add, and the returned
     * instance is used.
     */
    private Icon chooseNewSiteIcon(Icon sourceIcon, Long projectId) {
        List<Icon> projectIconsList = iconManager.getIcons(sourceIcon.getType(), projectId);
        Icon newIcon = projectIconsList.stream().filter(sourceIcon::equals).findFirst().orElse(null);
        if (newIcon == null) {
            newIcon = iconManager.copy(sourceIcon);
            newIcon.setProjectId(projectId);
            newIcon = iconManager.add(newIcon);
        }
        return newIcon;
    }

    /**
     * Does nothing when the source has no results. Otherwise each result becomes a new
     * VariationResult with the same index and description. Variation and comparison sources get a
     * sourcing list copied into the new run's scenario. Non-empty MultiResult lists are added as
     * they are.
     */
    private void addResultsForRun(AVariationRun runSource, AVariationRun run) {
        List<VariationResult> sourceResults = runSource.getResults();
        if (sourceResults == null || sourceResults.isEmpty()) return;
        for (VariationResult sourceResult : sourceResults) {
            VariationResult variationResult = new VariationResult(sourceResult.getIndex());
            variationResult.setDescription(sourceResult.getDescription());
            if (runSource instanceof VariationRun) {
                List<SourceDestinationSourcing> newSdsList = copySdsList(sourceResult.getSdsList(), run.getScenario());
                variationResult.setSdsList(newSdsList);
            } else if (runSource instanceof ComparisonRun) {
                List<SourceDestinationSourcing> newSdsList = copySdsList(sourceResult.getSdsList(), run.getScenario());
                variationResult.setSdsList(newSdsList);
            }
            List<MultiResult> results = sourceResult.getResults();
            if (results != null && !results.isEmpty()) {

                variationResult.addResults(results);
            }

            run.addVariationResult(variationResult);
        }
    }

    /**
     * Runs once after injection to announce that this manager is initializing.
     */
    @PostConstruct
    public void publishInit() {
        publishInit(eventPublisher, this, "Initializing run manager");
    }

    /**
     * Fills the two output lists. Site change states are matched by facility class and name, and
     * periods are matched through getPersistables. Unmatched parts go to additional info before
     * init. Sourcing entries expect source, destination, product and period to be non-null; only
     * vehicle and path are checked. Entries built in this second loop get no wrapper fallback and
     * no init call.
     */
    private void copyResultStatesAndSourcingToScenario(OptimizationResultCommon result, Scenario scenario, List<SiteChangeState> newSiteChangeStates, List<SourceDestinationSourcing> newSourcingDestinationSourcing) {
        for (SiteChangeState sts : result.getSiteChangeStateList()) {
            AFacilityData facilityDataOld = sts.getFacilityDataOrWrapper();
            TimePeriod periodOld = sts.getPeriodOrWrapper();

            AFacilityData facilityDataCopy = null;
            // A facility without a name is never searched for and goes straight to the wrapper
            // fallback.
            if (facilityDataOld != null && facilityDataOld.getName() != null) {
                facilityDataCopy = (AFacilityData) scenario.getPersistables(facilityDataOld.getClass()).stream()
                        .filter(p -> p.getName().equals(facilityDataOld.getName())).findFirst().orElse(null);
            }

            TimePeriod periodCopy = null;
            if (periodOld != null) {
                periodCopy = (TimePeriod) scenario.getPersistables(periodOld.getClass()).stream()
                        .filter(p -> p.getName().equals(periodOld.getName())).findFirst().orElse(null);
            }

            // The open flag and description are copied unchanged. Only the facility and period are
            // matched again.
            SiteChangeState newSts = new SiteChangeState(facilityDataCopy, periodCopy, sts.isOpen());
            newSts.setDescription(sts.getDescription());
            // The facility wrapper is stored through initSource, the same entry point used for
            // sourcing sources.
            if (facilityDataCopy == null) {
                ISourceData facilityDataWrapper = sts.getFacilityDataWrapper();
                newSts.getAdditionalInfo().initSource(facilityDataWrapper);
            }
            if (periodCopy == null) {
                TimePeriod periodWrapper = sts.getPeriodWrapper();
                newSts.getAdditionalInfo().initPeriod(periodWrapper);
            }
            newSts.init();

            newSiteChangeStates.add(newSts);
        }

        for (SourceDestinationSourcing sds : result.getSdsList()) {

            ISourceData sourceOrigin = sds.getSourceOrWrapper();
            IDestinationData destinationOrigin = sds.getDestinationOrWrapper();
            double sourcingAmount = sds.getSourcingAmount();
            Product productOrigin = sds.getProductOrWrapper();
            VehicleType vehicleTypeOrigin = sds.getVehicleTypeOrWrapper();
            TimePeriod periodOrigin = sds.getPeriodOrWrapper();

            // Each lookup returns null when no persistable of the same class has the same name.
            // Those nulls go straight into the new entry.
            ISourceData sourceCopy = scenario.getPersistables(sourceOrigin.getClass()).stream().filter(p -> p.getName().equals(sourceOrigin.getName())).findFirst().orElse(null);
            IDestinationData destinationCopy = scenario.getPersistables(destinationOrigin.getClass()).stream().filter(p -> p.getName().equals(destinationOrigin.getName())).findFirst().orElse(null);
            Product productCopy = scenario.getPersistables(productOrigin.getClass()).stream().filter(p -> p.getName().equals(productOrigin.getName())).findFirst().orElse(null);
            VehicleType vehicleTypeCopy = null;
            if (vehicleTypeOrigin != null) {
                vehicleTypeCopy = scenario.getPersistables(vehicleTypeOrigin.getClass()).stream().filter(p -> p.getName().equals(vehicleTypeOrigin.getName())).findFirst().orElse(null);
            }
            TimePeriod periodCopy = scenario.getPeriods().stream().filter(p -> p.getName().equals(periodOrigin.getName())).findFirst().orElse(null);

            PathData pathDataOrigin = sds.getPathDataWrapper();
            PathData pathDataCopy = null;
            if (pathDataOrigin != null && pathDataOrigin.getName() != null) {
                pathDataCopy = scenario.getPersistables(pathDataOrigin.getClass()).stream().filter(p -> p.getName().equals(pathDataOrigin.getName()))
                        .findFirst().orElse(null);
            }

            // These entries are added to the caller's list with any unmatched references left
            // null.
            newSourcingDestinationSourcing.add(new SourceDestinationSourcing(sourceCopy, destinationCopy, sourcingAmount, productCopy, vehicleTypeCopy, pathDataCopy, periodCopy, scenario));
        }
    }
}
