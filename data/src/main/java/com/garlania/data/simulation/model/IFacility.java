/*
 * Ties a simulated facility to its scenario data, its map point and an open or closed state. The
 * four-argument init receives, for each scenario source and destination, its simulated
 * counterpart. The order overloads take over orders restored from an initial state, and the dated
 * one can fail with NotEnoughInventoryException.
 */
package com.garlania.data.simulation.model;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.initial_state.InitialStateDateType;
import com.garlania.data.scenario.Scenario;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * A facility agent of the simulation model.
 *
 * @param <T> the scenario data the facility is built from
 */
public interface IFacility<T extends FacilityData<?>> extends IEmbeddedObjectOwner {

	/**
	 * The scenario data of type T that the facility was set up from.
	 */
	T getData();

	void setData(T data);

	/**
	 * The shared map point where this facility stands; other facilities at the same location share
	 * it.
	 */
	ILocationSim getLocation();

	/**
	 * Open or Closed, as defined by SiteState.
	 */
	SiteState getState();

	/**
	 * Changing the state is how a facility is opened or closed during a run.
	 */
	void setState(SiteState state);

	/**
	 * Sets the facility up for a run; the maps give the simulated facility of each scenario one.
	 */
	void init(T data, Scenario scenario, Map<ISourceData, ISourceSim<?>> sourcesMap,
			Map<IDestinationData, IDestinationSim<?>> destinationMap);

	/** Takes over an order restored from an initial state. */
	void init(IOrder order);

	/**
	 * Takes over an order restored from an initial state whose current step started or ends at
	 * the given date.
	 */
	void init(IOrder order, InitialStateDateType dateType, LocalDateTime dateTime) throws NotEnoughInventoryException;
}
