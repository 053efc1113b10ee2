/*
 * Stores KpiMetricCompare entities; the derived finder must match parent metric, rc id and
 * iteration id together, and the custom fragment adds insertOrGetKpiMetricCompare.
 */
package com.garlania.service.repository.kpi;

import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.kpi.KpiMetricCompare;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface KpiMetricCompareRepository extends JpaRepository<KpiMetricCompare, Long>, KpiMetricCompareRepositoryCustom
{
	KpiMetricCompare findByParentMetricAndRcIdAndIterationId(KpiMetric parentMetric, Long rcId, Long iterationId);
}
