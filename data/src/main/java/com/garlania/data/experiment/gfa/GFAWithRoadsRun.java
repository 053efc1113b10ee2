package com.garlania.data.experiment.gfa;

import com.garlania.data.experiment.ASingleContainerRun;
import com.garlania.data.experiment.gfa.GFAWithRoadsData;
import com.garlania.data.statistics.Container;

import jakarta.persistence.Entity;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Result of a greenfield analysis on roads.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class GFAWithRoadsRun extends ASingleContainerRun<GFAWithRoadsData> {

	public GFAWithRoadsRun(GFAWithRoadsData experimentData, Container statisticsContainer) {
		super(experimentData, statisticsContainer);
	}
}
