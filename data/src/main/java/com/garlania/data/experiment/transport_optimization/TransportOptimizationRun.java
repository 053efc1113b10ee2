/*
 * Persists the result of a plain routing run, handing its configuration and statistics container
 * to ATORun; the no-argument constructor serves JPA.
 */
package com.garlania.data.experiment.transport_optimization;

import com.garlania.data.statistics.Container;

import jakarta.persistence.Entity;

import lombok.NoArgsConstructor;

/**
 * Result of a vehicle routing run.
 */
@Entity
@NoArgsConstructor
public class TransportOptimizationRun extends ATORun<TransportOptimizationExperimentData> {

	public TransportOptimizationRun(TransportOptimizationExperimentData experimentData, Container statisticsContainer) {
		super(experimentData, statisticsContainer);
	}
}
