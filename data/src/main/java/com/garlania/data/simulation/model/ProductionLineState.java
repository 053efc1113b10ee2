/*
 * Two states; one stops production and the other resumes it.
 */
package com.garlania.data.simulation.model;

/** State a production line is switched to, e.g. by a production state change event. */
public enum ProductionLineState {
	WORKING,
	STOPPED
}
