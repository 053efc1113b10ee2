/*
 * JPA entity of greenfield-analysis settings registered as ExperimentType.GFA, adding a distance
 * cap and a flag to what AGFAData holds.
 */
package com.garlania.data.experiment.gfa;

import com.garlania.data.experiment.ExperimentType;

import jakarta.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

/**
 * Run configuration of the greenfield analysis on straight-line distances.
 */
@Getter
@Setter
@Entity
public class GFAData extends AGFAData {

	private double maxDist;

	private boolean minimizeSitesNumber;

	public GFAData() {
		super(ExperimentType.GFA);
	}
}
