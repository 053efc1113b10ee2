/*
 * Persists one simulation result. The statistics container comes through ASingleContainerRun, and
 * this entity adds the owned sourcing list of ISdsListRun and the seed that ISimulationResult
 * reports.
 */
package com.garlania.data.experiment.simulation;

import com.garlania.data.experiment.ASingleContainerRun;
import com.garlania.data.experiment.ISdsListRun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.simulation.SimulationData;
import com.garlania.data.statistics.Container;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of one simulation run.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class ModelRun extends ASingleContainerRun<SimulationData> implements ISdsListRun, ISimulationResult {

	/**
	 * Entries are saved and deleted with the run, and dropping one from the list deletes it.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	private List<SourceDestinationSourcing> sdsList = new ArrayList<>();

	/**
	 * Primitive, so it reads 0 until set; the Lombok getter fulfils
	 * ISimulationResult.getActualSeed.
	 */
	private long actualSeed;

	public ModelRun(SimulationData experimentData, Container statisticsContainer) {
		super(experimentData, statisticsContainer);
	}
}
