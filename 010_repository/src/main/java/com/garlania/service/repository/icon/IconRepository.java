/*
 * Spring Data repository for Icon entities with Long ids; its query methods are derived from their
 * names, and isIconUsed comes from the IconRepositoryCustom fragment.
 */
package com.garlania.service.repository.icon;

import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.Icon;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IconRepository extends JpaRepository<Icon, Long>, IconRepositoryCustom
{
	/**
	 * Search DEFAULT Icon for type and projectId.
	 */
	Icon findByDefaultIconAndTypeAndProjectId(boolean defaultIcon, FacilityType type, Long projectId);

	List<Icon> findAllByTypeAndProjectId(FacilityType type, Long projectId);

	/**
	 * Filters by project only, so icons of every type are returned.
	 */
	List<Icon> findAllByProjectId(Long id);
}
