/*
 * Inherited CRUD and paging for DashboardPage entities, whose ids are Integer rather than Long.
 */
package com.garlania.service.repository;

import com.garlania.data.statistics.dashboard.DashboardPage;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DashboardPageRepository extends JpaRepository<DashboardPage, Integer> {}
