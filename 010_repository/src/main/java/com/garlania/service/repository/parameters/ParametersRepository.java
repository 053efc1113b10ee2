/*
 * Spring Data repository over ParameterEntity of any persistable type with Long ids, plus the
 * batched id lookup from ParametersRepositoryCustom.
 */
package com.garlania.service.repository.parameters;

import com.garlania.data.IPersistable;
import com.garlania.data.custom_type.ParameterEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ParametersRepository extends JpaRepository<ParameterEntity<? extends IPersistable>, Long>, ParametersRepositoryCustom
{
}
