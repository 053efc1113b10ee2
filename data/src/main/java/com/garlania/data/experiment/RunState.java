/*
 * Names each stage a run can be in, from creation through execution to a result, a failure or
 * removal.
 */
package com.garlania.data.experiment;

/** Life-cycle state of a run. */
public enum RunState {
	NEW, EXECUTION, STOPPED, RESULT, FAIL, REMOVED
}
