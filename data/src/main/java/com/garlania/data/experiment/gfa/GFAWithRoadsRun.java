/*
 * JPA entity binding GFAWithRoadsData settings to a statistics Container through AGFARun; the
 * no-argument constructor exists for JPA loading.
 */
package com.garlania.data.experiment.gfa;

import com.garlania.data.statistics.Container;

import jakarta.persistence.Entity;

import lombok.NoArgsConstructor;

/**
 * Result of a greenfield analysis along roads.
 */
@Entity
@NoArgsConstructor
public class GFAWithRoadsRun extends AGFARun<GFAWithRoadsData> {

	public GFAWithRoadsRun(GFAWithRoadsData experimentData, Container statisticsContainer) {
		super(experimentData, statisticsContainer);
	}
}
