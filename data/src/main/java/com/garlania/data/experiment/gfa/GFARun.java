/*
 * JPA entity binding GFAData settings to a statistics Container through AGFARun; the no-argument
 * constructor exists for JPA loading.
 */
package com.garlania.data.experiment.gfa;

import com.garlania.data.statistics.Container;

import jakarta.persistence.Entity;

import lombok.NoArgsConstructor;

/**
 * Result of a greenfield analysis.
 */
@Entity
@NoArgsConstructor
public class GFARun extends AGFARun<GFAData> {

	public GFARun(GFAData experimentData, Container statisticsContainer) {
		super(experimentData, statisticsContainer);
	}
}
