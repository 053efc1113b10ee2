/*
 * Binds the generic variation run to VariationExperimentData; the two-argument constructor passes
 * the name and configuration straight to the base.
 */
package com.garlania.data.experiment.variation;

import jakarta.persistence.Entity;

import lombok.NoArgsConstructor;

/**
 * Result of a variation experiment.
 */
@Entity
@NoArgsConstructor
public class VariationRun extends AVariationRun<VariationExperimentData> {

	public VariationRun(String name, VariationExperimentData experimentData) {
		super(name, experimentData);
	}
}
