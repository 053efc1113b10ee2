/*
 * Lets initial objects of every kind be linked to and read from their InitialState in the same
 * way.
 */
package com.garlania.data.initial_state;

import com.garlania.data.IPersistable;

/**
 * A scenario object that belongs to a saved {@link InitialState} of a simulation (a running order,
 * shipment, production, a stock level or an event that occurred).
 */
public interface IInitialObject extends IPersistable {

	InitialState getInitialState();

	void setInitialState(InitialState initialState);
}
