package com.garlania.service.repository.rc;

import com.garlania.data.statistics.ChartData;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * This is a Spring Data JPA repository interface to provide database operations for the ChartData entity.
 * <p>
 * The ChartRepository interface extends the JpaRepository interface and enables it by providing a means to 
 * interact with the database. It is responsible for all data access operations that involve the ChartData entity.
 * </p>
 *
 * @see JpaRepository
 * @see ChartData
 */
public interface ChartRepository extends JpaRepository<ChartData, Long> {
}
