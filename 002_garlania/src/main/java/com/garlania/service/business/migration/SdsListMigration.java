/*
 * Backfills SourceDestinationSourcing (SDS) lists on stored experiment runs, then rebuilds the
 * route-based additional info of SDS entries already held by optimization and cost-to-serve run
 * results. execute first runs six fill passes: each queries the runs, or run results, whose list
 * is empty, resolves the run's scenario and assigns a list that is built once per scenario and
 * copied for later runs. It then runs two patch passes that look up paths for each SDS entry, pick
 * one path and rewrite the entry's additional info. The patch passes flush and clear the
 * persistence context every 100 entries and re-attach runs that the clearing detached. Failures
 * inside a run are logged and the pass moves on to the next run.
 */
package com.garlania.service.business.migration;

import com.garlania.data.experiment.comparison.ComparisonRun;
import com.garlania.data.experiment.costtoserve.CostToServeRun;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.experiment.no.OptimizationRun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.risk.RiskAnalysisRun;
import com.garlania.data.experiment.safetystock.SafetyStockRun;
import com.garlania.data.experiment.simulation.ModelRun;
import com.garlania.data.experiment.snapshot.SdsAdditionalParameters;
import com.garlania.data.experiment.variation.VariationRun;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.util.ScenarioUtilities;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.experiment.convert.SdsListBuilder;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;

import jakarta.persistence.EntityManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Populates sdsList for experiment runs that have none and refreshes the path data
 * of existing SDS entries of optimization and cost-to-serve runs.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class SdsListMigration implements JavaMigration {

    /**
     * Used for the JPQL selections and, in the patch passes, for merge, flush and clear.
     */
    private final EntityManager entityManager;
    /**
     * Passed both to the SDS list builder and to the path lookup used when patching.
     */
    private final ALXOnlineRouteProvider routeProvider;
    private final ScenarioManager scenarioManager;

    /**
     * The fill passes run before the patch passes, and each fill pass keeps its own cache.
     * Exceptions thrown inside a run's processing are caught within the passes, so they do not
     * change the returned OK.
     */
    @Override
    public Status execute() {
        sdsListModelRuns();
        sdsListComparisonRuns();
        sdsListVariationRuns();
        sdsListRiskAnalysisRuns();
        sdsListSafetyStockRuns();
        sdsListLastMileOptimizationRuns();
        sdsPathDataOptimizationRuns();
        sdsPathDataCostToServeRuns();
        return Status.OK;
    }

    private void sdsListModelRuns() {
        // JPQL IS EMPTY selects only runs whose sdsList collection has no elements, so runs filled
        // by an earlier execution are not selected again.
        List<ModelRun> runs = entityManager.createQuery(
                "SELECT r FROM ModelRun r WHERE r.sdsList IS EMPTY", ModelRun.class)
                .getResultList();

        if (runs.isEmpty()) return;

        // Cache built sdsList per scenario to avoid redundant work across runs.
        Map<Long, List<SourceDestinationSourcing>> cache = new HashMap<>();

        for (ModelRun run : runs) {
            // A missing experiment data object and a missing scenario both lead to the same skip.
            Scenario scenario = run.getExperimentData() != null
                    ? run.getExperimentData().getScenario() : null;
            if (scenario == null) {
                log.warn("SdsListMigration: ModelRun has no scenario, skipping");
                continue;
            }
            try {
                // If the build throws, nothing is put into the cache, so a later run with the same
                // scenario tries the build again. The failing run keeps its empty list.
                run.setSdsList(sdsListForRun(cache, scenario));
            } catch (Exception e) {
                log.warn("SdsListMigration: failed for ModelRun scenario={}: {}", scenario.getId(), e.getMessage(), e);
            }
        }

        // The count is every selected run, including runs that were skipped or failed.
        log.info("SdsListMigration: filled {} ModelRun(s)", runs.size());
    }

    private void sdsListComparisonRuns() {
        // DISTINCT is needed because the join returns one row per matching result. A run with
        // three empty results would otherwise appear three times and be processed three times.
        List<ComparisonRun> runs = entityManager.createQuery(
                "SELECT DISTINCT r FROM ComparisonRun r JOIN r.results res WHERE res.sdsList IS EMPTY", ComparisonRun.class)
                .getResultList();

        if (runs.isEmpty()) return;

        Map<Long, List<SourceDestinationSourcing>> cache = new HashMap<>();
        // Counts individual results rather than runs, because one run can have several results
        // that need a list.
        int filledResults = 0;

        for (ComparisonRun run : runs) {
            Scenario scenario = run.getExperimentData() != null
                    ? run.getExperimentData().getScenario() : null;
            if (scenario == null) {
                log.warn("SdsListMigration: ComparisonRun has no scenario, skipping");
                continue;
            }
            // An exception stops this run's loop part-way: results handled before it keep their
            // new lists and are already counted.
            try {
                // Only results of a selected run that have no list yet are given one.
                for (var result : run.getResults()) {
                    if (result.getSdsList() != null && !result.getSdsList().isEmpty()) continue;
                    // Each empty result gets its own list. For a run with empty results A and B on
                    // a scenario not seen before, A receives the newly built list, which is also
                    // cached, and B receives fresh copies of it.
                    result.setSdsList(sdsListForRun(cache, scenario));
                    filledResults++;
                }
            } catch (Exception e) {
                log.warn("SdsListMigration: failed for ComparisonRun scenario={}: {}", scenario.getId(), e.getMessage(), e);
            }
        }

        log.info("SdsListMigration: filled sdsList for {} result(s) across {} ComparisonRun(s)", filledResults, runs.size());
    }

    private void sdsListVariationRuns() {
        List<VariationRun> runs = entityManager.createQuery(
                "SELECT DISTINCT r FROM VariationRun r JOIN r.results res WHERE res.sdsList IS EMPTY", VariationRun.class)
                .getResultList();

        if (runs.isEmpty()) return;

        Map<Long, List<SourceDestinationSourcing>> cache = new HashMap<>();
        int filledResults = 0;

        for (VariationRun run : runs) {
            Scenario scenario = run.getExperimentData() != null
                    ? run.getExperimentData().getScenario() : null;
            if (scenario == null) {
                log.warn("SdsListMigration: VariationRun has no scenario, skipping");
                continue;
            }
            try {
                for (var result : run.getResults()) {
                    if (result.getSdsList() != null && !result.getSdsList().isEmpty()) continue;
                    result.setSdsList(sdsListForRun(cache, scenario));
                    filledResults++;
                }
            } catch (Exception e) {
                log.warn("SdsListMigration: failed for VariationRun scenario={}: {}", scenario.getId(), e.getMessage(), e);
            }
        }

        log.info("SdsListMigration: filled sdsList for {} result(s) across {} VariationRun(s)", filledResults, runs.size());
    }

    private void sdsListRiskAnalysisRuns() {
        // Run-level lists, handled like model runs.
        List<RiskAnalysisRun> runs = entityManager.createQuery(
                "SELECT r FROM RiskAnalysisRun r WHERE r.sdsList IS EMPTY", RiskAnalysisRun.class)
                .getResultList();

        if (runs.isEmpty()) return;

        Map<Long, List<SourceDestinationSourcing>> cache = new HashMap<>();

        for (RiskAnalysisRun run : runs) {
            Scenario scenario = run.getExperimentData() != null
                    ? run.getExperimentData().getScenario() : null;
            if (scenario == null) {
                log.warn("SdsListMigration: RiskAnalysisRun has no scenario, skipping");
                continue;
            }
            try {
                run.setSdsList(sdsListForRun(cache, scenario));
            } catch (Exception e) {
                log.warn("SdsListMigration: failed for RiskAnalysisRun scenario={}: {}", scenario.getId(), e.getMessage(), e);
            }
        }

        log.info("SdsListMigration: filled {} RiskAnalysisRun(s)", runs.size());
    }

    private void sdsListSafetyStockRuns() {
        // Run-level lists, handled like model runs.
        List<SafetyStockRun> runs = entityManager.createQuery(
                "SELECT r FROM SafetyStockRun r WHERE r.sdsList IS EMPTY", SafetyStockRun.class)
                .getResultList();

        if (runs.isEmpty()) return;

        Map<Long, List<SourceDestinationSourcing>> cache = new HashMap<>();

        for (SafetyStockRun run : runs) {
            Scenario scenario = run.getExperimentData() != null
                    ? run.getExperimentData().getScenario() : null;
            if (scenario == null) {
                log.warn("SdsListMigration: SafetyStockRun has no scenario, skipping");
                continue;
            }
            try {
                run.setSdsList(sdsListForRun(cache, scenario));
            } catch (Exception e) {
                log.warn("SdsListMigration: failed for SafetyStockRun scenario={}: {}", scenario.getId(), e.getMessage(), e);
            }
        }

        log.info("SdsListMigration: filled {} SafetyStockRun(s)", runs.size());
    }

    private void sdsListLastMileOptimizationRuns() {
        // Run-level lists, handled like model runs.
        List<LastMileOptimizationRun> runs = entityManager.createQuery(
                "SELECT r FROM LastMileOptimizationRun r WHERE r.sdsList IS EMPTY", LastMileOptimizationRun.class)
                .getResultList();

        if (runs.isEmpty()) return;

        Map<Long, List<SourceDestinationSourcing>> cache = new HashMap<>();

        for (LastMileOptimizationRun run : runs) {
            Scenario scenario = run.getExperimentData() != null
                    ? run.getExperimentData().getScenario() : null;
            if (scenario == null) {
                log.warn("SdsListMigration: LastMileOptimizationRun has no scenario, skipping");
                continue;
            }
            try {
                run.setSdsList(sdsListForRun(cache, scenario));
            } catch (Exception e) {
                log.warn("SdsListMigration: failed for LastMileOptimizationRun scenario={}: {}", scenario.getId(), e.getMessage(), e);
            }
        }

        log.info("SdsListMigration: filled {} LastMileOptimizationRun(s)", runs.size());
    }

    /**
     * Returns the sdsList for the given scenario: the first call per scenario builds and caches it,
     * later calls return copies of the cached entries bound to the given {@code scenario} instance.
     */
    private List<SourceDestinationSourcing> sdsListForRun(Map<Long, List<SourceDestinationSourcing>> cache, Scenario scenario) {
        // The cache is keyed by scenario id and lives only for one pass, so each pass builds the
        // list again for each scenario it meets.
        List<SourceDestinationSourcing> cached = cache.get(scenario.getId());
        if (cached == null) {
            // Any exception from the builder propagates to the caller's catch before the cache is
            // written.
            List<SourceDestinationSourcing> result = SdsListBuilder.buildScenarioSdsListWithGroups(scenario, routeProvider);
            // The first caller receives the same list object that is stored as the template for
            // later copies.
            cache.put(scenario.getId(), result);
            return result;
        }
        // Return fresh copies bound to this scenario object.
        return cached.stream()
                .map(s -> new SourceDestinationSourcing(scenario, s.getSourcingAmount(), s.getAdditionalInfo()))
                .toList();
    }

    private void sdsPathDataOptimizationRuns() {
        // IS NOT EMPTY selects runs with at least one result that already holds SDS entries.
        // DISTINCT collapses the repeated rows that the join produces.
        List<OptimizationRun> runs = entityManager.createQuery(
                "SELECT DISTINCT r FROM OptimizationRun r JOIN r.results res WHERE res.sdsList IS NOT EMPTY", OptimizationRun.class)
                .getResultList();

        if (runs.isEmpty()) return;

        int patched = 0;
        // Counts patched entries since the last flush, which is separate from the running total in
        // patched.
        int batchSize = 0;

        for (OptimizationRun run : runs) {
            // Runs detached by an earlier clear are attached again before their lazy data is read.
            if (!entityManager.contains(run)) {
                // merge returns a managed instance instead of attaching its argument, so the loop
                // variable is reassigned before lazy results are read.
                run = entityManager.merge(run);
            }
            Scenario scenario = run.getExperimentData() != null ? run.getExperimentData().getScenario() : null;
            if (scenario == null) {
                log.warn("SdsListMigration: OptimizationRun has no scenario, skipping");
                continue;
            }
            try {
                for (var result : run.getResults()) {
                    // A null list is skipped. An empty list simply yields no iterations.
                    if (result.getSdsList() == null) continue;
                    for (SourceDestinationSourcing sds : result.getSdsList()) {
                        // patchSdsPathData returns true whenever it completes, so patched equals
                        // the number of entries processed.
                        if (patchSdsPathData(sds, scenario, routeProvider)) {
                            patched++;
                            // For example, on the 100th patched entry the pending changes are
                            // flushed, everything is detached and the counter resets to 0. Entries
                            // 101 to 200 then trigger the next flush.
                            if (++batchSize >= 100) {
                                entityManager.flush();
                                // Clearing also detaches the runs still waiting in the result
                                // list, which is why each iteration checks contains and merges
                                // first.
                                entityManager.clear();
                                batchSize = 0;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // The rest of this run's entries are skipped. Patches made earlier in the run may
                // already have been flushed by a batch boundary.
                log.warn("SdsListMigration: failed for OptimizationRun scenario={}: {}", scenario.getId(), e.getMessage(), e);
            }
        }

        // Writes the remainder left below the batch size. For example, 250 patched entries cause
        // two flushes inside the loop and 50 entries here.
        if (batchSize > 0) {
            entityManager.flush();
            entityManager.clear();
        }
        log.info("SdsListMigration: patched pathData in {} SDS entries across {} OptimizationRun(s)", patched, runs.size());
    }


    private void sdsPathDataCostToServeRuns() {
        List<CostToServeRun> runs = entityManager.createQuery(
                "SELECT DISTINCT r FROM CostToServeRun r JOIN r.results res WHERE res.sdsList IS NOT EMPTY", CostToServeRun.class)
                .getResultList();

        if (runs.isEmpty()) return;

        int patched = 0;
        int batchSize = 0;

        for (CostToServeRun run : runs) {
            // Runs detached by an earlier clear are attached again before their lazy data is read.
            if (!entityManager.contains(run)) {
                run = entityManager.merge(run);
            }
            // Same batching, re-attach and patch logic as the optimization pass, applied to
            // cost-to-serve run results.
            Scenario scenario = run.getExperimentData() != null ? run.getExperimentData().getScenario() : null;
            if (scenario == null) {
                log.warn("SdsListMigration: CostToServeRun has no scenario, skipping");
                continue;
            }
            try {
                for (var result : run.getResults()) {
                    if (result.getSdsList() == null) continue;
                    for (SourceDestinationSourcing sds : result.getSdsList()) {
                        if (patchSdsPathData(sds, scenario, routeProvider)) {
                            patched++;
                            if (++batchSize >= 100) {
                                entityManager.flush();
                                entityManager.clear();
                                batchSize = 0;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.warn("SdsListMigration: failed for CostToServeRun scenario={}: {}", scenario.getId(), e.getMessage(), e);
            }
        }

        // Flushes the final partial batch, as in the optimization pass.
        if (batchSize > 0) {
            entityManager.flush();
            entityManager.clear();
        }
        log.info("SdsListMigration: patched pathData in {} SDS entries across {} CostToServeRun(s)", patched, runs.size());
    }

    /**
     * Returns true if the SDS was patched (even if pathData is still null — "no valid route"
     * counts as patched since there is nothing to re-fetch).
     */
    private boolean patchSdsPathData(SourceDestinationSourcing sds, Scenario scenario, ALXOnlineRouteProvider alxOnlineRouteProvider) {
        // Looks up the candidate paths for this entry's source, destination, vehicle type and
        // period within the scenario.
        List<PathData> paths = ScenarioUtilities.getPaths(
                scenario,
                sds.getSource(),
                sds.getDestination(),
                sds.getVehicleType(),
                sds.getPeriod(),
                alxOnlineRouteProvider);

        PathData selectedPath = getFirstNonStraightOrFirst(paths);

        // paramencoder is created only to call initParameters. The stored value is the object that
        // this call returns.
        SdsAdditionalParameters paramencoder = new SdsAdditionalParameters();
        SdsAdditionalParameters additionalInfo =
                paramencoder.initParameters(sds.getSource(), sds.getDestination(), sds.getProduct(), sds.getVehicleType(), selectedPath, sds.getPeriod());
        // The additional info is replaced whether or not a path was found, so a null selectedPath
        // is passed through to the new parameters.
        sds.setAdditionalInfo(additionalInfo);
        // Merging lets the next flush pick up the change even when a preceding clear has detached
        // this entry.
        entityManager.merge(sds);
        // A missing path is only logged at debug level, and the method still reports the entry as
        // patched.
        if (selectedPath == null) {
            log.debug("SdsListMigration: no PathData found for " + sds);
        }
        return true;
    }


    /**
     * Picks the first path that is not straight and falls back to the first path in the list. For
     * example, [straight, curvedA, curvedB] gives curvedA, while [straight1, straight2] gives
     * straight1.
     */
    private PathData getFirstNonStraightOrFirst(List<PathData> paths) {
        PathData selectedPath = null;
        // An empty list leaves selectedPath null, and the caller then builds the parameters with
        // no path.
        if (!paths.isEmpty()) {
            selectedPath = paths.stream()
                    .filter(p -> !p.isStraight())
                    .findFirst()
                    .orElse(null);
            if (selectedPath == null) {
                // Reached only when every path in the list is straight. getFirst is the List
                // method added in Java 21.
                selectedPath = paths.getFirst();
            }
        }
        return selectedPath;
    }


}
