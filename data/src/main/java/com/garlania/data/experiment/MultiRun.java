/*
 * Base for stored runs that hold many results and share one multi-run statistics container. The
 * no-argument constructor leaves the container null for the persistence provider to fill on load.
 * The named constructor creates the container and copies in the configuration's statistics
 * settings. Subclasses such as the cost-to-serve run feed their iterations into this same
 * container.
 */
package com.garlania.data.experiment;

import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.ContainerMultirun;

import jakarta.persistence.CascadeType;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToOne;

import lombok.Getter;
import lombok.Setter;

/**
 * A run made of several results (replications, variations or solutions) sharing one multi-run
 * statistics container. The container starts with the configuration's statistics settings.
 *
 * @param <T> the run configuration type
 */
@Getter
@Setter
@MappedSuperclass
public abstract class MultiRun<T extends IExperimentData> extends AExperimentRun<T> {

	/**
	 * Cascades all operations, so saving or removing the run does the same to its container.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	private ContainerMultirun statisticsContainer;

	protected MultiRun() {
	}

	protected MultiRun(String name, T experimentData) {
		super(name, experimentData);
		this.statisticsContainer = new ContainerMultirun();
		// A null configuration still gets an empty container, just without settings.
		if (experimentData != null) {
			this.statisticsContainer.setSettings(experimentData.getStatisticsSettings());
		}
	}

	/**
	 * Adds the statistics of one finished replication to the run's container under the given
	 * replication index.
	 */
	public void addResult(Container replicationContainer, int index, String description, long seed) {
		// The replication is filed under the caller's index rather than a position counted here,
		// so the caller decides the numbering.
		statisticsContainer.addReplication(replicationContainer, index);
	}
}
