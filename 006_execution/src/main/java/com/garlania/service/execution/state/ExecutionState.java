/*
 * Mutable snapshot of executor progress: a coarse GenericState, a fine ExecutionStep, a failure
 * flag and error text. Static factories each create a fresh instance with a fixed state and step
 * pair. failed, withStep and withError change the instance and return it, so a caller can chain
 * them, as in running(SAVE_RESULT_FAILED).failed(e). The predicate methods answer from either the
 * step or the generic state alone.
 */
package com.garlania.service.execution.state;

public class ExecutionState {

	private GenericState genericState;
	/**
	 * The flag is independent of genericState, so a failed state built from running() still
	 * reports RUNNING.
	 */
	private boolean failed = false;
	private ExecutionStep step;
	private String text;

	public String getText() {
		return text;
	}

	public static ExecutionState idle() {
		ExecutionState state = new ExecutionState();
		state.genericState = GenericState.IDLE;
		state.step = ExecutionStep.IDLE;
		return state;
	}

	public ExecutionState failed() {
		this.failed = true;
		return this;
	}

	public ExecutionState failed(Exception e) {
		this.failed = true;
		return withError(e);
	}

	public static ExecutionState running(ExecutionStep id) {
		ExecutionState state = new ExecutionState();
		state.genericState = GenericState.RUNNING;
		state.step = id;
		return state;
	}

	public static ExecutionState pause() {
		ExecutionState state = new ExecutionState();
		state.genericState = GenericState.PAUSE;
		state.step = ExecutionStep.PAUSE_STARTED;
		return state;
	}
	
	public static ExecutionState continueRun() {
		ExecutionState state = new ExecutionState();
		state.genericState = GenericState.RUNNING;
		state.step = ExecutionStep.CONTINUE_RUNNING;
		return state;
	}

	public static ExecutionState stopped() {
		ExecutionState state = new ExecutionState();
		state.genericState = GenericState.STOPPED;
		state.step = ExecutionStep.STOP_FINISHED;
		return state;
	}

	public static ExecutionState finished() {
		ExecutionState state = new ExecutionState();
		state.genericState = GenericState.FINISHED;
		state.step = ExecutionStep.FINISHED;
		return state;
	}

	public ExecutionState uninterruptable() {
		boolean interruptable = false;
		return this;
	}

	public ExecutionState withStep(ExecutionStep step) {
		this.step = step;
		return this;
	}

	public ExecutionState withError(Exception e) {
		// Stores only the exception message; if it is null, toString prints "ex: null".
		this.text = e.getMessage();
		return this;
	}

	/**
	 * Only FINISHED counts as terminal; STOPPED and IDLE do not.
	 */
	public boolean isTerminal()	{
		return this.genericState == GenericState.FINISHED;
	}
	
	/**
	 * True only for the SAVE_RESULT_FINISHED step, whatever the generic state or failure flag.
	 */
	public boolean showExperimentResult() {
		return this.step == ExecutionStep.SAVE_RESULT_FINISHED;
	}

	public boolean isFailed() {
		return this.failed;
	}

	public boolean isRoutesLoading() {
		return this.step == ExecutionStep.DOWNLOAD_ROUTES_STARTED;
	}

	public boolean isStopTrigger() {
		return this.step == ExecutionStep.STOP_STARTED;
	}

	/**
	 * Unlike isTerminal, IDLE also counts as finished.
	 */
	public boolean isFinished() {
		return this.genericState == GenericState.FINISHED || this.genericState == GenericState.IDLE;
	}

	public GenericState getGenericState() {
		return this.genericState;
	}

	public ExecutionStep getStep() {
		return step;
	}

	@Override
	public String toString() {
		return String.format("State: %s, step: %s, ex: %s", this.genericState, this.step, this.text);
	}

}
