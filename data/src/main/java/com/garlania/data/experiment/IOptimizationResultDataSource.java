/*
 * Contract for an optimization result shown on the map. It is identified by id and by index, and
 * exposes the source-to-destination sourcing flows it found together with the scenario they were
 * computed on.
 */
package com.garlania.data.experiment;

import java.util.List;

import com.garlania.data.IPresentationDataSource;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.experiment.no.SourceDestinationSourcing;

/**
 * An optimization result that can be shown on the map: identified by id and by its index, with the
 * flows it found and the scenario it was computed on.
 */
public interface IOptimizationResultDataSource extends IPresentationDataSource {

	Long getId();

	/**
	 * The position of this result among its run's results, alongside the persistent id.
	 */
	int getIndex();

	List<SourceDestinationSourcing> getSdsList();

	Scenario getScenario();
}
