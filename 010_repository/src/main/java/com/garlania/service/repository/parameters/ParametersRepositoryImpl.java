/*
 * Finds entities of a ParameterEntity subclass whose value at an attribute path is in a list of
 * ids, querying in batches and appending each batch's results in order.
 */
package com.garlania.service.repository.parameters;

import com.garlania.data.custom_type.ParameterEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Path;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ParametersRepositoryImpl implements ParametersRepositoryCustom
{

	private final EntityManager entityManager;

	public ParametersRepositoryImpl(@Autowired EntityManager manager)
	{
		this.entityManager = manager;
	}

	@Override
	public <T extends ParameterEntity<?>> List<T> findParameters(Class<T> classT, List<Long> ids, String... idPath)
	{
		int idsListSize = ids.size();
		int batchSize = Short.MAX_VALUE - 1; // ids bound in one query at most
		List<T> result = new ArrayList<>();

		// With 70000 ids and batches of 32766, three queries run, covering 0–32765, 32766–65531
		// and 65532–69999; an empty list runs no query and returns an empty list.
		for (int i = 0; i < idsListSize; i += batchSize)
		{
			CriteriaBuilder cb = entityManager.getCriteriaBuilder();
			CriteriaQuery<T> cq = cb.createQuery(classT);
			Path<?> path = cq.from(classT);
			// Each name walks one attribute deeper; with no names, the root entity itself is
			// compared.
			for (String str : idPath)
				path = path.get(str);
			cq.where(path.in(ids.subList(i, Math.min(i + batchSize, idsListSize))));
			result.addAll(entityManager.createQuery(cq)
					.getResultList()
			);
		}
		return result;
	}
}
