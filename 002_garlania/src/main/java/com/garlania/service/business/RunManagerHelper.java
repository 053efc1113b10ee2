/*
 * Persists a finished experiment run together with its statistics container and the container's
 * custom table rows. saveRun chooses the run repository from the experiment type's run class,
 * saves the run, then saves the container, then writes each table's rows in batches. It then
 * prepares the run's sourcing and site change entries according to the run's concrete type and
 * merges the run again. saveItemsFor is a separate step that callers invoke themselves; it passes
 * the run's statistics container to ContainerStatisticsManager.
 */
package com.garlania.service.business;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.comparison.ComparisonRun;
import com.garlania.data.experiment.costtoserve.CostToServeResult;
import com.garlania.data.experiment.costtoserve.CostToServeRun;
import com.garlania.data.experiment.gfa.GFARun;
import com.garlania.data.experiment.gfa.GFAWithRoadsRun;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.experiment.transport_optimization.ATORun;
import com.garlania.data.experiment.no.NetworkOptimizationResult;
import com.garlania.data.experiment.no.OptimizationRun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.risk.RiskAnalysisRun;
import com.garlania.data.experiment.safetystock.SafetyStockRun;
import com.garlania.data.experiment.simulation.ModelRun;
import com.garlania.data.experiment.variation.VariationResult;
import com.garlania.data.experiment.variation.VariationRun;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.CustomTableDataRowEntity;
import com.garlania.service.repository.run.ContainerRepository;
import com.garlania.service.repository.run.CustomTableRepository;
import com.garlania.service.repository.run.RunRepository;
import com.garlania.service.repository.run.RunRepositoryProvider;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
class RunManagerHelper {

    /**
     * Maximum rows per saveAll call, read from alx.statistics.storage.save-batch-size and 1000
     * when unset; zero makes each row its own call, while a negative value makes the buffer
     * constructor throw.
     */
    private final int batchSize;
    private final RunRepositoryProvider runRepositoryProvider;
    private final ContainerRepository containerRepository;
    private final ContainerStatisticsManager containerStatisticsManager;
    private final CustomTableRepository customTableRepository;

    RunManagerHelper(
            @Value("${alx.statistics.storage.save-batch-size:1000}") int batchSize,
            RunRepositoryProvider runRepositoryProvider, ContainerRepository containerRepository,
            ContainerStatisticsManager containerStatisticsManager, CustomTableRepository customTableRepository
    ) {
        this.runRepositoryProvider = runRepositoryProvider;
        this.containerRepository = containerRepository;
        this.containerStatisticsManager = containerStatisticsManager;
        this.customTableRepository = customTableRepository;
        this.batchSize = batchSize;
    }

    /**
     * When called through the Spring bean, the run save, container save, row batches and merge
     * share one transaction.
     */
    @Transactional
    public <E extends IExperimentData> IExperimentRun<E> saveRun(IExperimentRun<E> run) {
        // The double cast through the raw type lets save and merge accept the run whatever its
        // data type parameter is.
        RunRepository<IExperimentRun<?>> runRepository =
                (RunRepository<IExperimentRun<?>>) (RunRepository) getRepository(run.getExperimentData().getType());

        log.info("RMH saving run");
        runRepository.save(run);
        log.info("RMH saving container");
        // The container is saved before the table rows that belong to it are written.
        Container container = (Container) run.getStatisticsContainer();
        containerRepository.save(container);

        // Tables whose row list is null or empty are skipped inside saveAllRowsInBatch, so they
        // cost no repository call.
        for (CustomTableData table : container.getCustomTableData()) {
            List<CustomTableDataRowEntity> rows = table.getCustomtabledatarowentity();
            saveAllRowsInBatch(rows);
        }

        // Runs after the first save, so matching run types are written twice; a run type that
        // matches no branch is saved but never merged.
        mergeExperimentRunAdditionalParameters(run, runRepository);

        log.info("RMH returning run");
        return run;
    }

    /**
     * Calls initBeforePersist on the run's SourceDestinationSourcing entries, and on
     * SiteChangeState entries where a type has them, then merges through the same repository; the
     * chain stops at the first instanceof match, so branch order matters if one run type extends
     * another.
     */
    private <E extends IExperimentData> void mergeExperimentRunAdditionalParameters(
            IExperimentRun<E> run, RunRepository<IExperimentRun<?>> runRepository
    ) {
        if (run instanceof GFARun) {
            GFARun gfarun = (GFARun) run;
            gfarun.getSDSList().forEach(SourceDestinationSourcing::initBeforePersist);
            runRepository.merge(run);
        } else if (run instanceof GFAWithRoadsRun) {
            GFAWithRoadsRun gfawithroadsrun = (GFAWithRoadsRun) run;
            gfawithroadsrun.getSDSList().forEach(SourceDestinationSourcing::initBeforePersist);
            runRepository.merge(run);
        } else if (run instanceof OptimizationRun) {
            OptimizationRun optimizationRun = (OptimizationRun) run;
            // Both lists of every result are prepared before the run's single merge.
            for (NetworkOptimizationResult result : optimizationRun.getResults()) {
                result.getSiteChangeStateList().forEach(SiteChangeState::initBeforePersist);
                result.getSdsList().forEach(SourceDestinationSourcing::initBeforePersist);
            }

            runRepository.merge(run);
        } else if (run instanceof CostToServeRun) {
            CostToServeRun costToServeRun = (CostToServeRun) run;
            for (CostToServeResult result : costToServeRun.getResults()) {
                result.getSdsList().forEach(SourceDestinationSourcing::initBeforePersist);
                result.getSiteChangeStateList().forEach(SiteChangeState::initBeforePersist);
            }

            runRepository.merge(run);
        } else if (run instanceof ModelRun) {
            ModelRun modelRun = (ModelRun) run;

            modelRun.getSdsList().forEach(SourceDestinationSourcing::initBeforePersist);
            runRepository.merge(run);
        } else if (run instanceof VariationRun) {
            VariationRun variationRun = (VariationRun) run;
            for (VariationResult result : variationRun.getResults()) {
                result.getSdsList().forEach(SourceDestinationSourcing::initBeforePersist);
            }

            runRepository.merge(run);
        } else if (run instanceof ComparisonRun) {
            ComparisonRun comparisonRun = (ComparisonRun) run;
            // Comparison results are VariationResult entries and are prepared exactly like those
            // of VariationRun.
            for (VariationResult result : comparisonRun.getResults()) {
                result.getSdsList().forEach(SourceDestinationSourcing::initBeforePersist);
            }

            runRepository.merge(run);
        } else if (run instanceof SafetyStockRun) {
            SafetyStockRun safetyStockRun = (SafetyStockRun) run;

            safetyStockRun.getSdsList().forEach(SourceDestinationSourcing::initBeforePersist);
            runRepository.merge(run);
        } else if (run instanceof RiskAnalysisRun) {
            RiskAnalysisRun riskAnalysisRun = (RiskAnalysisRun) run;

            riskAnalysisRun.getSdsList().forEach(SourceDestinationSourcing::initBeforePersist);
            runRepository.merge(run);
        } else if (run instanceof LastMileOptimizationRun) {
            LastMileOptimizationRun lastMileOptimizationRun = (LastMileOptimizationRun) run;

            // Only this branch tolerates a null sourcing list; the other branches call forEach on
            // their lists directly.
            if (lastMileOptimizationRun.getSdsList() != null) {
                lastMileOptimizationRun.getSdsList().forEach(SourceDestinationSourcing::initBeforePersist);
            }

            runRepository.merge(run);
        } else if (run instanceof ATORun) {
            // ATORun has no entries to prepare here and is only merged.
            runRepository.merge(run);
        }
    }

    // Persists the rows in chunks of batchSize
    private void saveAllRowsInBatch(List<CustomTableDataRowEntity> rows) {
        // Returns before any repository call, so the buffer is never allocated for null or empty
        // input.
        if (rows == null || rows.isEmpty()) {
            return;
        }

        ArrayList<CustomTableDataRowEntity> buffer = new ArrayList<>(batchSize);
        for (CustomTableDataRowEntity row : rows) {
            buffer.add(row);
            // With batchSize 1000 and 2500 rows, saveAll runs when the buffer reaches 1000 and
            // again at the next 1000, clearing it each time for reuse, and the last 500 are
            // written after the loop.
            if (buffer.size() >= batchSize) {
                customTableRepository.saveAll(buffer);
                buffer.clear();
            }
        }
        if (!buffer.isEmpty()) {
            customTableRepository.saveAll(buffer);
        }
    }

    /**
     * Not called by saveRun and not marked transactional itself, so its writes follow whatever
     * transaction the caller holds.
     */
    public <E extends IExperimentData> void saveItemsFor(IExperimentRun<E> savedRun) {
        containerStatisticsManager.saveItemsFor(savedRun.getStatisticsContainer());
    }

    /**
     * Looks the repository up by the experiment type's run class; the raw cast drops the
     * provider's generic result type.
     */
    private RunRepository<? extends IExperimentRun> getRepository(ExperimentType experimentType) {
        return (RunRepository) runRepositoryProvider.getRepository(experimentType.getRunClass());
    }
}
