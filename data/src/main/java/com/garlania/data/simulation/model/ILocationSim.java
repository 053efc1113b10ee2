/*
 * A map point shared by all facilities at one location. It holds the paths leaving it, and the
 * onlyEnabled flag separates the paths in use from all created ones.
 */
package com.garlania.data.simulation.model;

import com.garlania.data.basic.location.Location;
import com.garlania.data.simulation.path.PathData;

import java.util.List;

/**
 * A point of the simulation map shared by the facilities standing at one location; paths run
 * between such points.
 */
public interface ILocationSim {

	/** The scenario location this point stands for. */
	Location getLocation();

	/**
	 * Coordinates of this map point.
	 */
	double getLatitude();

	double getLongitude();

	/**
	 * @param to          destination point
	 * @param onlyEnabled true to get only the paths currently in use
	 * @return paths from this point to the given one
	 */
	List<ISourcePath> getPaths(ILocationSim to, boolean onlyEnabled);

	/**
	 * Creates a path described by the data from this point to the given one.
	 */
	ISourcePath addPath(PathData data, ILocationSim to);

	/**
	 * @return facilities standing at this point
	 */
	List<IFacility<?>> getFacilities();
}
