/*
 * Tells whether a stored date marks an activity's start or its end.
 */
package com.garlania.data.initial_state;

/**
 * Whether an initial-state object's date lies at the start or the end of its activity.
 */
public enum InitialStateDateType {
	START, END;
}
