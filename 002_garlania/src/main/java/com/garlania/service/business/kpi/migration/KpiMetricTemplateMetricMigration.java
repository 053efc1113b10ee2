package com.garlania.service.business.kpi.migration;

import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.kpi.KpiMetric;
import com.garlania.service.business.migration.JavaMigration;

import jakarta.persistence.EntityManager;
import jakarta.persistence.FlushModeType;

import java.util.HashMap;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Sets each KPI metric's template flag: true when its RC has no run rows. Flags are only changed
 * on the loaded entities and reach the database through the persistence context.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class KpiMetricTemplateMetricMigration implements JavaMigration {

	private final EntityManager entityManager;

	@Override
	public JavaMigration.Status execute() {

		try {
			// Load all metrics that have an RC set
			List<KpiMetric> metrics = entityManager.
					createQuery("SELECT m FROM KpiMetric m WHERE m.rc IS NOT NULL", KpiMetric.class)
					.getResultList();

			if (metrics.isEmpty()) {
				log.info("KpiMetricTemplateMetricMigration: no metrics to migrate");
				return JavaMigration.Status.OK;
			}

			// Cache per RC id: whether any run exists in the run table for this RC
			HashMap<Long, Boolean> rcIdToHasRun = new HashMap<>();
			int templateMetrics = 0;
			int updatedMetrics = 0;

			// Iterate over all metrics and update the template metric flag where it differs
			for (KpiMetric metric : metrics) {
				ExperimentData rc = metric.getRc();
				if (null == rc || null == rc.getId())
					continue;
				// Template metric is a metric that does not have a run on the related RC
				boolean hasRun = rcIdToHasRun.computeIfAbsent(
						rc.getId(),
						rcId -> hasRun(rc.getType(), rcId)
				);
				boolean templateMetric = !hasRun; // if the metric is a template metric, then it does not have a run

				if (templateMetric)
					templateMetrics++;

				// Only flags that differ are touched. For example, with 10 metrics, 3 of them
				// template and 2 of those already flagged, the log reports 10 processed, 3
				// template and 1 updated.
				if (metric.isTemplateMetric() != templateMetric) {
					// Set the template metric flag
					metric.setTemplateMetric(templateMetric);
					updatedMetrics++;
				}
			}

			log.info("KpiMetricTemplateMetricMigration: processed {} metric(s), set template=true for {}, updated {}",
					metrics.size(), templateMetrics, updatedMetrics);
			return JavaMigration.Status.OK;

		} catch (Exception e) {
			log.error("KpiMetricTemplateMetricMigration: failed", e);
			return JavaMigration.Status.ERROR;
		}
	}

	/**
	 * Runs of each experiment type live in their own entity. A null type counts as no run, so the
	 * metric becomes a template.
	 */
	private boolean hasRun(@Nullable ExperimentType experimentType, long rcId) {

		if (null == experimentType)
			return false;

		try {
			// Resolve run entity class by experiment type stored on KPI's RC
			Class<? extends IExperimentRun<?>> runClass = experimentType.getRunClass();
			String runEntityName = entityManager.getMetamodel().entity(runClass).getName();

			Long count = entityManager.createQuery(
							"SELECT COUNT(r) FROM " + runEntityName + " r WHERE r.experimentData.id = :rcId",
							Long.class)
					.setParameter("rcId", rcId)
					.setFlushMode(FlushModeType.COMMIT)
					.getSingleResult();

			return count != null && count > 0L;
		} catch (Exception e) {
			log.warn("KpiMetricTemplateMetricMigration: failed to resolve run for rcId={} type={}, fallback to template",
					rcId, experimentType, e);
			return false;
		}
	}
}
