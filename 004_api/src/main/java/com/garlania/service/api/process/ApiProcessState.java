package com.garlania.service.api.process;

/**
 * Constant order fixes ordinal() and compareTo(); appending keeps existing ordinals stable.
 */
public enum ApiProcessState {
    // process is running
    RUNNING,
    // process is waiting
    WAITING,
    // process is terminated
    TERMINATED
}
