/*
 * Simulated form of a PathData between two map points. getPaths with onlyEnabled true returns only
 * the paths that enable has put in use.
 */
package com.garlania.data.simulation.model;

import com.garlania.data.simulation.path.PathData;

/** A path of the simulation map, built from a {@link PathData}. */
public interface ISourcePath {

	PathData getData();

	ILocationSim getFrom();

	ILocationSim getTo();

	/** Puts the path in use. */
	void enable();

	/**
	 * @return true while the path is blocked, e.g. by a path state change event
	 */
	boolean isBlocked();
}
