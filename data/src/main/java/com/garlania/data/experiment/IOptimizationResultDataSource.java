package com.garlania.data.experiment;

/** An optimization result that can be shown on the map: identified by id and by its index. */
public interface IOptimizationResultDataSource {

	Long getId();

	int getIndex();
}
