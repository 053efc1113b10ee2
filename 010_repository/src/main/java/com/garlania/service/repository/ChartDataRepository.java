/*
 * Inherited CRUD and paging for ChartData entities keyed by Long.
 */
package com.garlania.service.repository;

import com.garlania.data.statistics.ChartData;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ChartDataRepository extends JpaRepository<ChartData, Long> {}
