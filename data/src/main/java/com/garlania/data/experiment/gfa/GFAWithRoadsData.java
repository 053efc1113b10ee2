package com.garlania.data.experiment.gfa;

import com.garlania.data.experiment.ExperimentType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import lombok.Getter;
import lombok.Setter;

/**
 * Run configuration of the greenfield analysis on road distances.
 */
@Getter
@Setter
@Entity
public class GFAWithRoadsData extends AGFAData {

	private int minPopulation;

	private boolean ignoreNotRealRoutes;

	private double timeLimit = 60;

	@Enumerated(EnumType.STRING)
	private ClusteringMode clusteringMode = ClusteringMode.OPTIMIZE_WHILE_DEFINING_SITES;

	private int clusterMaxPotentialNodes;

	public GFAWithRoadsData() {
		super(ExperimentType.GFA_WITH_ROADS);
	}
}
