package com.garlania.service.repository.rc.variation;

import com.garlania.data.experiment.variation.Variation;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * This is a Spring Data JPA repository interface to provide database operations for the Variation entity.
 * <p>
 * The VariationRepository interface extends the JpaRepository interface and enables it by providing a means to 
 * interact with the database. It is responsible for all data access operations that involve the Variation entity.
 * </p>
 * 
 * @see JpaRepository
 * @see Variation
 */
public interface VariationRepository extends JpaRepository<Variation<?>, Long> {
}
