/*
 * Enumerates fine-grained execution events and states, grouped by phase: start, stop, pause,
 * scenario lock, pre- and post-processing, validation, the experiment run, saving and removing
 * runs, login, startup checks, task creation and sending, and result filling. Each constant
 * carries two flags fixed at declaration, read through isFailed and isStopTrigger. isFinished and
 * isTerminal do not read the flags but compare against fixed constants, so no state with failed
 * set ever counts as terminal.
 */
package com.garlania.service.execution;

public enum ExecutionState_old {
    // Start
    START_STARTED(false, false),
    /**
     * Constructor arguments are read in order as failed, then stopTrigger, so (true, false) marks
     * a failure that is not a stop trigger.
     */
    START_FAILED(true, false),
    START_FINISHED(false, false),
    FINISHED(false, false),
    INTERNAL_FAIL(true, false),
    FAILED(true, false),
    INTERRUPTED(false, false),  // todo to separate enumeration
    TERMINATED(false, false),  // todo to separate enumeration

    // Stop
    STOP_STARTED(false, true),
    /**
     * STOP_STARTED above is a stop trigger while STOP_FINISHED is not; STOP_FINISHED is one of the
     * four states isTerminal accepts.
     */
    STOP_FINISHED(false, false),
    STOP_FAILED(true, false),

    // Pause (WAIT)
    PAUSE_STARTED(false, false),
    PAUSE_FINISHED(false, false),
    PAUSE_FAILED(true, false),

    // Scenario states (lock)
    SCENARIO_LOCKED(false, false),
    SCENARIO_LOCK_FAILED(true, false),
    SCENARIO_UNLOCKED(false, false),

    // PreProcessor actions
    PREPROCESSOR_STARTED(false, false),
    PREPROCESSOR_CHANGED_STATUS_TEXT(false, false),
    PREPROCESSOR_SHOW_MESSAGE(false, false),
    PREPROCESSOR_ASK_QUESTION(false, false),
    PREPROCESSOR_REQUEST_INPUT(false, false),
    PREPROCESSOR_CANCELS_EXECUTION(false, true),
    PREPROCESSOR_FAILED(true, false),
    PREPROCESSOR_FINISHED(false, false),

    // Validation
    VALIDATION_STARTED(false, false),
    /**
     * Validation errors set stopTrigger without failed, so isFailed returns false for them; the
     * same holds for the two stopping validation states below.
     */
    VALIDATION_HAS_ERRORS(false, true),
    VALIDATION_HAS_WARNINGS(false, false),
    VALIDATION_HAS_WARNINGS_AND_STOPPED(false, true),
    VALIDATION_HAS_WARNINGS_AND_CONTINUE(false, false),
    VALIDATION_OK(false, false),
    VALIDATION_STOPPED(false, true),
    VALIDATION_FINISHED(false, false),

    // Download routes
    DOWNLOAD_ROUTES_STARTED(false, false),
    DOWNLOAD_ROUTES_FINISHED(false, false),
    DOWNLOAD_ROUTES_FAILED(true, false),

    // Experiment run
    EXP_STARTED(false, false),
    EXP_ITERATION_FINISHED(false, false),
    /**
     * EXP_STOPPED sets neither flag and is not among the terminal states.
     */
    EXP_STOPPED(false, false),
    EXP_FAILED_WITH_USER_ERROR(true, false),
    EXP_FAILED_WITH_USER_ERROR_BIG(true, false),
    EXP_FAILED_WITH_INTERNAL_ERROR(true, false),
    EXP_FINISHED(false, false),

    // PostProcessor actions
    POSTPROCESSOR_STARTED(false, false),
    POSTPROCESSOR_CANCELS_EXECUTION(false, true),
    POSTPROCESSOR_FAILED(true, false),
    POSTPROCESSOR_FINISHED(false, false),

    // PreProcessor revert
    PREPROCESSOR_REVERT_STARTED(false, false),
    PREPROCESSOR_REVERT_FINISHED(false, false),

    // Add run
    ADD_RUN_STARTED(false, false),
    ADD_RUN_FAILED(true, false),
    ADD_RUN_FINISHED(false, false),

    // Save failed run
    SAVE_FAILED_RUN_STARTED(false, false),
    SAVE_FAILED_RUN_FAILED(true, false),
    SAVE_FAILED_RUN_FINISHED(false, false),

    // Save result
    SAVE_RESULT_STARTED(false, false),
    SAVE_RESULT_FAILED(true, false),
    SAVE_RESULT_FINISHED(false, false),

    // Remove run
    REMOVE_RUN_STARTED(false, false),
    REMOVE_RUN_FAILED(true, false),
    REMOVE_RUN_FINISHED(false, false),

    TEXT_STATUS_CHANGED(false, false),
    STATUS_RESULT_CHANGED(false, false),

    INFEASIBLE(false, false),

    // Login
    LOGIN_STARTED(false, false),
    LOGIN_FINISHED(false, false),
    LOGIN_FAILED(true, false),
    /**
     * Unlike LOGIN_FAILED, this state has failed unset.
     */
    LOGIN_FAILED_AND_TRY_TO_LOGIN_AGAIN(false, false),

    // CheckOnStartup
    CHECK_FAILED(true, false),
    CHECK_VERSION_FAILED(true, false),
    REFRESH_LIMITS_FAILED(true, false),
    SUBSCRIPTION_EXPIRED(true, false),
    LIMITS_EXCEED_NO_SUBSCRIPTION(true, false),
    LIMITS_EXCEED_WITH_SUBSCRIPTION(true, false),
    CHECK_LIMITS_FAILED(true, false),

    VERSION_UNSUPPORTED(true, false),

    // TaskCreation
    TASKS_CREATION_STARTED(false, false),
    TASKS_CREATION_FAILED(true, false),
    TASKS_CREATION_FINISHED(false, false),

    // TaskSending
    TASKS_SENDING_STARTED(false, false),
    TASKS_SENDING_FAILED(true, false),
    TASKS_SENDING_FINISHED(false, false),
    PROGRESS_UPDATED(false, false),
    TASK_NOT_FOUND(true, false),

    PROGRESS_UPDATE_FAILED(true, false),

    CONNECTION_LOST(false, false),
    CONNECTION_RESUME(false, false),

    TASK_FINISHED(false, false),

    // FillResult
    FILL_RESULT_STARTED(false, false),
    FILL_RESULT_FAILED(true, false),
    FILL_RESULT_FINISHED(false, false),

    INIT_ROUTING_MATRIX_STARTED(false, false),
    INIT_ROUTING_MATRIX_FAILED(true, false);

    private final boolean failed;
    /**
     * Set on exactly six constants: STOP_STARTED, both processor cancel states,
     * VALIDATION_HAS_ERRORS, VALIDATION_HAS_WARNINGS_AND_STOPPED and VALIDATION_STOPPED; none of
     * them also has failed set.
     */
    private final boolean stopTrigger;

    ExecutionState_old(boolean failed, boolean stopTrigger) {
        this.failed = failed;
        this.stopTrigger = stopTrigger;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isStopTrigger() {
        return stopTrigger;
    }

    /**
     * Only the plain FINISHED constant counts; STOP_FINISHED, EXP_FINISHED and the other
     * *_FINISHED states return false.
     */
    public boolean isFinished() {
        return this == FINISHED;
    }

    /**
     * Four constants count, all with failed unset; FAILED and every other failure state return
     * false, as do EXP_FINISHED and EXP_STOPPED.
     */
    public boolean isTerminal() {
        return this == FINISHED ||
                this == STOP_FINISHED ||
                this == INTERRUPTED ||
                this == TERMINATED;
    }
}
