package com.garlania.data.experiment.gfa;

import com.garlania.data.experiment.ASingleContainerRun;
import com.garlania.data.experiment.gfa.GFAData;
import com.garlania.data.statistics.Container;

import jakarta.persistence.Entity;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Result of a greenfield analysis.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class GFARun extends ASingleContainerRun<GFAData> {

	public GFARun(GFAData experimentData, Container statisticsContainer) {
		super(experimentData, statisticsContainer);
	}
}
