/*
 * Base for runs that produce exactly one statistics container. The container is stored one-to-one,
 * and its persistence cascades from the run. The constructor leaves the name unset and lets
 * AExperimentRun take over the configuration's access rule and window.
 */
package com.garlania.data.experiment;

import com.garlania.data.statistics.Container;

import jakarta.persistence.CascadeType;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToOne;

import lombok.Getter;
import lombok.Setter;

/**
 * A run with a single statistics container (one simulation or optimization pass).
 *
 * @param <T> the run configuration type
 */
@Getter
@Setter
@MappedSuperclass
public abstract class ASingleContainerRun<T extends IExperimentData> extends AExperimentRun<T> {

	/**
	 * Cascade ALL means persisting, merging or removing the run does the same to its container.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	private Container statisticsContainer;

	protected ASingleContainerRun() {
	}

	protected ASingleContainerRun(T experimentData, Container statisticsContainer) {
		// The name is passed as null and can be set later through setName.
		super(null, experimentData);
		this.statisticsContainer = statisticsContainer;
	}
}
