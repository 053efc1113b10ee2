/*
 * Spring Data JPA repository giving inherited CRUD and paging for ProjectUnitConfiguration
 * entities keyed by Integer.
 */
package com.garlania.service.repository.persistable;

import com.garlania.data.basic.units.ProjectUnitConfiguration;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectUnitsConfigurationRepository extends JpaRepository<ProjectUnitConfiguration, Integer> {
}
