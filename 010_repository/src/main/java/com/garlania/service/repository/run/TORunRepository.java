package com.garlania.service.repository.run;

import com.garlania.data.experiment.transport_optimization.TransportOptimizationRun;

import org.springframework.stereotype.Repository;

/**
 * TORunRepository (Transport Optimization Run Repository) is a repository 
 * designed to manage and provide access to instances of TransportOptimizationRun.
 * It extends ExperimentRunRepository which itself extends Spring Data's 
 * JpaRepository and is used to retrieve TransportOptimizationRun entities 
 * from the database via their unique identifier (IDs).
 * 
 * @see ExperimentRunRepository
 * @see org.springframework.data.jpa.repository.JpaRepository
 */
@Repository
public interface TORunRepository extends ExperimentRunRepository<TransportOptimizationRun> {
}
