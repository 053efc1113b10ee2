/*
 * Answers whether an icon is used within a project by calling the database stored procedure
 * is_icon_used through the JPA EntityManager.
 */
package com.garlania.service.repository.icon;

import jakarta.persistence.EntityManager;
import jakarta.persistence.ParameterMode;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.StoredProcedureQuery;

public class IconRepositoryImpl implements IconRepositoryCustom
{
	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public boolean isIconUsed(Long projectId, Long iconId)
	{
		StoredProcedureQuery query = this.entityManager.createStoredProcedureQuery("is_icon_used");
		query.registerStoredProcedureParameter(1, Long.class, ParameterMode.IN);
		query.registerStoredProcedureParameter(2, Long.class, ParameterMode.IN);
		// The third parameter is an OUT flag that the procedure fills with the answer.
		query.registerStoredProcedureParameter(3, Boolean.class, ParameterMode.OUT);

		query.setParameter(1, projectId);
		query.setParameter(2, iconId);

		query.execute();

		// A null output and a false output both give false.
		return Boolean.TRUE.equals(query.getOutputParameterValue(3));
	}
}
