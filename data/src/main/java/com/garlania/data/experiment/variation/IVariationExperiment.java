/*
 * Exposes what a variation run needs: the ordered variations, the replication count and its
 * switch, and the number of parallel threads.
 */
package com.garlania.data.experiment.variation;

import com.garlania.data.experiment.IExperimentData;

import java.util.List;

/**
 * A run configuration whose runs iterate over parameter variations.
 */
public interface IVariationExperiment extends IExperimentData {

	List<Variation<?>> getVariations();

	int getReplicationsNumber();

	boolean isEnableReplications();

	int getParallelThreadsNumber();
}
