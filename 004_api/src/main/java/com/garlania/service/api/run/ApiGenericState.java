/*
 * Enumerates five generic states: idle, running, paused, finished, stopped.
 */
package com.garlania.service.api.run;

public enum ApiGenericState {
    IDLE,
    RUNNING,
    PAUSE,
    FINISHED,
    STOPPED
}
