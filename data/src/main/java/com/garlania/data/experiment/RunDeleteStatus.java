/*
 * Tells whether a run removal is still under way, has finished, or has failed.
 */
package com.garlania.data.experiment;

/** State of an asynchronous run removal. */
public enum RunDeleteStatus {
	DELETING, OK, ERROR
}
