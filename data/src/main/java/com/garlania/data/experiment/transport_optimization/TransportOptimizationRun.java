package com.garlania.data.experiment.transport_optimization;

import com.garlania.data.experiment.ASingleContainerRun;
import com.garlania.data.experiment.transport_optimization.TransportOptimizationExperimentData;
import com.garlania.data.statistics.Container;

import jakarta.persistence.Entity;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Result of a vehicle routing run.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class TransportOptimizationRun extends ASingleContainerRun<TransportOptimizationExperimentData> {

	public TransportOptimizationRun(TransportOptimizationExperimentData experimentData, Container statisticsContainer) {
		super(experimentData, statisticsContainer);
	}
}
