/*
 * Loads result-bearing runs through a JPA query, skips any run that lacks result nodes, experiment
 * data, a statistics product unit or a scenario, and converts each eligible node's quantity
 * through that run's scenario unit converter. Successful conversions are counted and logged at the
 * end, and the method reports OK even if some nodes could not be converted.
 */
package com.garlania.service.business.milk_runs.migration;

import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.lmo.LastMileOptimizationNode;
import com.garlania.data.experiment.lmo.LastMileOptimizationResult;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.migration.JavaMigration;

import jakarta.persistence.EntityManager;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * Migration to populate the quantityInStatsUnit field in LastMileOptimizationNode entities
 * where it is not yet set. The quantity of such nodes is converted to the statistics
 * unit configured for that node's experiment run.
 */
@Slf4j
@RequiredArgsConstructor
@Component
public class LastMileOptimizationNodeQuantityMigration implements JavaMigration {

    private final EntityManager entityManager;

    private final ScenarioManager scenarioManager;

    @Override
    public Status execute() {
        // Load all runs that have a result; the experiment data provides the
        // statistics unit and the scenario needed to initialise the unit converter.
        List<LastMileOptimizationRun> lmoRuns = entityManager.createQuery(
                "SELECT r FROM LastMileOptimizationRun r WHERE r.result IS NOT NULL",
                LastMileOptimizationRun.class
        ).getResultList();

        // Incremented only after a node's value has been set, so skipped and failed nodes are not
        // counted.
        int migratedNodes = 0;

        for (LastMileOptimizationRun run : lmoRuns) {
            LastMileOptimizationResult result = run.getResult();
            if (null == result || CollectionUtils.isEmpty(result.getNodes())) {
                continue;
            }

            LastMileOptimizationData experimentData = run.getExperimentData();
            if (null == experimentData) {
                continue;
            }

            // Without a statistics product unit there is no target unit, so the run's nodes stay
            // unset.
            MeasurementUnit productStatsUnit = experimentData.getStatisticsSettings().getProductUnit();
            if (null == productStatsUnit) {
                continue;
            }

            Scenario scenario = experimentData.getScenario();
            if (null == scenario) {
                continue;
            }

            // Reset for every run because each run can refer to a different scenario and therefore
            // a different converter.
            ScenarioUnitConverter unitConverter = null;

            for (LastMileOptimizationNode node : result.getNodes()) {
                // Nodes without product or quantity have nothing to convert, and nodes that
                // already hold a value are left untouched, so running the migration again only
                // touches nodes still missing the value.
                if (null == node.getProduct() || null == node.getQuantity()
                        || null != node.getQuantityInStatsUnit()) {
                    continue;
                }

                // Initialise the unit converter lazily, only when a node of this run needs migrating
                if (null == unitConverter) {
                    // The converter is read from the scenario only after initUnitConverter has
                    // been called on it, so these two steps must stay in this order.
                    scenarioManager.initUnitConverter(scenario);
                    unitConverter = scenario.getUnitConverter();
                }

                // A failed conversion is only logged; the node keeps a null value and the loop
                // moves on to the next node.
                try {
                    node.setQuantityInStatsUnit(
                            unitConverter.convertUnits(
                                    node.getQuantity().doubleValue(),
                                    node.getProduct(),
                                    productStatsUnit
                            )
                    );
                    migratedNodes++;
                } catch (Exception e) {
                    log.warn("LmoNodeQuantityMigration: could not convert node {} (product='{}', statsUnit='{}'): {}",
                            node.getId(), node.getProductName(), productStatsUnit.getName(), e.getMessage());
                }
            }
        }

        log.info("LmoNodeQuantityMigration: migrated {} node(s)", migratedNodes);
        // Failed conversions do not change the status; they show up only in the warning log.
        return Status.OK;
    }

}
