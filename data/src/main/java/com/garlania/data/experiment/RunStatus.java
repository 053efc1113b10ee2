/*
 * Two outcomes only: the last run was fine, or it reported errors.
 */
package com.garlania.data.experiment;

/** Outcome reported for the last run of a run configuration. */
public enum RunStatus {
	OK, HAS_ERRORS
}
