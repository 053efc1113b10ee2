/*
 * Inherited Spring Data JPA CRUD repository for Filter entities with Integer ids.
 */
package com.garlania.service.repository.rc;

import com.garlania.data.statistics.Filter;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FilterRepository extends JpaRepository<Filter, Integer> {
}
