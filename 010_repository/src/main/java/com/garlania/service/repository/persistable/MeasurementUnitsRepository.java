/*
 * Spring Data JPA repository giving inherited CRUD and paging for MeasurementUnit entities keyed
 * by Integer.
 */
package com.garlania.service.repository.persistable;

import com.garlania.data.basic.units.MeasurementUnit;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MeasurementUnitsRepository extends JpaRepository<MeasurementUnit, Integer> {
}
