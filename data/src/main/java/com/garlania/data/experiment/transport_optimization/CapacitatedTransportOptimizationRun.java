package com.garlania.data.experiment.transport_optimization;

import com.garlania.data.experiment.ASingleContainerRun;
import com.garlania.data.experiment.transport_optimization.CapacitatedTransportOptimizationExperimentData;
import com.garlania.data.statistics.Container;

import jakarta.persistence.Entity;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Result of a capacitated vehicle routing run.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class CapacitatedTransportOptimizationRun extends ASingleContainerRun<CapacitatedTransportOptimizationExperimentData> {

	public CapacitatedTransportOptimizationRun(CapacitatedTransportOptimizationExperimentData experimentData, Container statisticsContainer) {
		super(experimentData, statisticsContainer);
	}
}
