/*
 * Inherited Spring Data JPA CRUD repository for Container entities with Long ids.
 */
package com.garlania.service.repository.run;

import com.garlania.data.statistics.Container;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ContainerRepository extends JpaRepository<Container, Long> {
}
