/*
 * Loads entities of a class whose value at an attribute path is in a given id list.
 */
package com.garlania.service.repository.parameters;

import com.garlania.data.custom_type.ParameterEntity;

import java.util.List;

public interface ParametersRepositoryCustom
{
	<T extends ParameterEntity<?>> List<T> findParameters(Class<T> entityClass, List<Long> ids, String... idPath);
}
