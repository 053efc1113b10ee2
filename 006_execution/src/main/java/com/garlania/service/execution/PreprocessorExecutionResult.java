package com.garlania.service.execution;

/**
 * PreprocessorExecutor.run returns only SUCCESS, even when no preprocessor is configured.
 */
public enum PreprocessorExecutionResult {
    SUCCESS,  // processor fully executed
    CANCEL,  // processor was not executed at all
    FAIL  // unable to execute processor
}
