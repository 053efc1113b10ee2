/*
 * Names five coarse execution states: running, paused, and finished, stopped or failed.
 */
package com.garlania.service.execution;

public enum ExecutionStateType {
    RUNNING,
    PAUSE,
    FINISHED,
    STOPPED,
    FAILED
}
