/*
 * Persists the plain routing configuration. It has no fields of its own, only the shared settings,
 * with the type fixed to VEHICLE_ROUTING_PROBLEM.
 */
package com.garlania.data.experiment.transport_optimization;

import com.garlania.data.experiment.ExperimentType;

import jakarta.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

/**
 * Run configuration of the vehicle routing problem.
 */
@Getter
@Setter
@Entity
public class TransportOptimizationExperimentData extends ATransportOptimizationExperimentData {

	public TransportOptimizationExperimentData() {
		super(ExperimentType.VEHICLE_ROUTING_PROBLEM);
	}
}
