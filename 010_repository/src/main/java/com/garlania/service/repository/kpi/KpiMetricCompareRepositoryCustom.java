/*
 * Fragment for KpiMetricCompareRepository whose single method is backed by a stored procedure in
 * KpiMetricCompareRepositoryImpl.
 */
package com.garlania.service.repository.kpi;

import com.garlania.data.kpi.KpiMetricCompare;

public interface KpiMetricCompareRepositoryCustom
{
	KpiMetricCompare insertOrGetKpiMetricCompare(Long rcId, Long parentMetricId, Double value,
			String valueUnit, Double percentageDifference,
			Long iterationId, String iterationDescription);
}
