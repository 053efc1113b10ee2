/*
 * Gives a run's list of source-destination sourcing entries one getter and setter, so code can
 * read or swap the list without knowing the run class.
 */
package com.garlania.data.experiment;

import com.garlania.data.experiment.no.SourceDestinationSourcing;

import java.util.List;

/** A run that keeps the sourcing (source-destination) list it was run with. */
public interface ISdsListRun {

	List<SourceDestinationSourcing> getSdsList();

	void setSdsList(List<SourceDestinationSourcing> sdsList);
}
