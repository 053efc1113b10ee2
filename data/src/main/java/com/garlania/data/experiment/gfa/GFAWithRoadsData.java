/*
 * JPA entity of road-distance greenfield settings registered as ExperimentType.GFA_WITH_ROADS.
 * Beside AGFAData's fields it holds a validated population minimum, a route flag, a time limit
 * defaulting to 60, the clustering mode and a candidate cap of 10, and its constructor sets the
 * inherited offset to 100.
 */
package com.garlania.data.experiment.gfa;

import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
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

	@ValidationField(rule = ValidationFieldRuleEnum.GFA_WITH_ROADS_POPULATION_VALIDATION)
	private int minPopulation;

	private boolean ignoreNotRealRoutes;

	private double timeLimit = 60;

	/**
	 * Stored as the constant's name, so renaming a ClusteringMode constant leaves existing rows
	 * unreadable; a new object starts with OPTIMIZE_WHILE_DEFINING_SITES.
	 */
	@Enumerated(EnumType.STRING)
	private ClusteringMode clusteringMode = ClusteringMode.OPTIMIZE_WHILE_DEFINING_SITES;

	/** At most this many cities nearest a cluster's centre become its candidate sites. */
	private int clusterMaxPotentialNodes = 10;

	/**
	 * Candidate sites are the cities within 100 (distance unit of the statistics) of a cluster's
	 * centre; a search distance or a candidate count of 0 would leave every cluster without one.
	 */
	public GFAWithRoadsData() {
		super(ExperimentType.GFA_WITH_ROADS);
		setLatLonOffset(100);
	}
}
