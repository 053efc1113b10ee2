package com.garlania.service.execution;

/**
 * PostprocessorExecutor.run returns only SUCCESS or FAIL.
 */
public enum PostprocessorExecutionResult {
    SUCCESS,  // processor fully executed
    CANCEL,  // processor was not executed at all
    FAIL  // unable to execute processor
}
