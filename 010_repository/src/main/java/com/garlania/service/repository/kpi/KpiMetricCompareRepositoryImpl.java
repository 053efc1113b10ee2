/*
 * Runs the stored procedure insert_or_get_kpimetriccompare with seven IN parameters and maps its
 * result set to KpiMetricCompare entities. Parameters are first registered by position, then
 * bound, then the call is executed, and only after that is the result list read. The first entity
 * in that list is returned.
 */
package com.garlania.service.repository.kpi;

import com.garlania.data.kpi.KpiMetricCompare;

import jakarta.persistence.EntityManager;
import jakarta.persistence.ParameterMode;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.StoredProcedureQuery;

import java.util.List;

public class KpiMetricCompareRepositoryImpl implements KpiMetricCompareRepositoryCustom
{

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public KpiMetricCompare insertOrGetKpiMetricCompare(Long rcId, Long parentMetricId, Double value,
			String valueUnit, Double percentageDifference,
			Long iterationId, String iterationDescription)
	{
		StoredProcedureQuery storedProcedure = entityManager.createStoredProcedureQuery(
				"insert_or_get_kpimetriccompare", KpiMetricCompare.class
		);


		// Positions 1 to 7 must follow the procedure's parameter order: rc id, parent metric id,
		// value, unit, percentage difference, iteration id, iteration description.
		storedProcedure.registerStoredProcedureParameter(1, Long.class, ParameterMode.IN);
		storedProcedure.registerStoredProcedureParameter(2, Long.class, ParameterMode.IN);
		storedProcedure.registerStoredProcedureParameter(3, Double.class, ParameterMode.IN);
		storedProcedure.registerStoredProcedureParameter(4, String.class, ParameterMode.IN);
		storedProcedure.registerStoredProcedureParameter(5, Double.class, ParameterMode.IN);
		storedProcedure.registerStoredProcedureParameter(6, Long.class, ParameterMode.IN);
		storedProcedure.registerStoredProcedureParameter(7, String.class, ParameterMode.IN);


		storedProcedure.setParameter(1, rcId);
		storedProcedure.setParameter(2, parentMetricId);
		storedProcedure.setParameter(3, value);
		storedProcedure.setParameter(4, valueUnit);
		storedProcedure.setParameter(5, percentageDifference);
		storedProcedure.setParameter(6, iterationId);
		storedProcedure.setParameter(7, iterationDescription);


		storedProcedure.execute();


		// Only the first row is used; any further rows are ignored.
		List<?> resultList = storedProcedure.getResultList();
		if (!resultList.isEmpty())
		{
			Object result = resultList.get(0);
			if (result instanceof KpiMetricCompare kpiMetricCompare)
			{
				return kpiMetricCompare;
			}
		}
		// An empty result, or a first row that is not a KpiMetricCompare, gives null, so callers
		// must check for it.
		return null;
	}
}
