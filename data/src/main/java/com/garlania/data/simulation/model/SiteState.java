/*
 * Two states; a facility is either working or shut.
 */
package com.garlania.data.simulation.model;

/** Whether a facility works during the simulation. */
public enum SiteState {
	Open,
	Closed
}
