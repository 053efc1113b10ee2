/*
 * Persists the result of a capacitated routing run. The constructor hands its configuration and
 * statistics container to ATORun, and the no-argument constructor serves JPA.
 */
package com.garlania.data.experiment.transport_optimization;

import com.garlania.data.statistics.Container;

import jakarta.persistence.Entity;

import lombok.NoArgsConstructor;

/**
 * Result of a capacitated vehicle routing run.
 */
@Entity
@NoArgsConstructor
public class CapacitatedTransportOptimizationRun extends ATORun<CapacitatedTransportOptimizationExperimentData> {

	public CapacitatedTransportOptimizationRun(CapacitatedTransportOptimizationExperimentData experimentData, Container statisticsContainer) {
		super(experimentData, statisticsContainer);
	}
}
