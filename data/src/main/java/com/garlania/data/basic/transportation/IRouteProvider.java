package com.garlania.data.basic.transportation;

import java.util.function.Consumer;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.util.Pair;

/**
 * Distances between coordinates, along roads or straight, and loading of the road data an
 * experiment needs.
 */
public interface IRouteProvider {

	/** Distance between the points, straight or along roads. */
	double getDistance(double startLat, double startLon, double endLat, double endLon, boolean straight);

	/** Distance along roads between the points. */
	double getRealDistance(double startLat, double startLon, double endLat, double endLon);

	/**
	 * Loads the routes the experiment needs (only distances when distanceOnly), reporting progress
	 * as (done, total) to the listener when it is not null.
	 */
	void initGISData(IExperimentData experimentData, boolean distanceOnly, Consumer<Pair<Long, Long>> progressListener);

	/** Stops loading the routes of the experiment. */
	void cancelLoad(IExperimentData experimentData);
}
