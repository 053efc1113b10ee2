package com.garlania.service.business.validation.processcontrol;

/**
 * Lets a running validation learn that it should stop. Validation runs ask
 * {@link #isTerminated()} between steps and return early when it is true.
 */
public interface IValidationProcessControl {

	/**
	 * @return true when the validation should stop now
	 */
	boolean isTerminated();

	/**
	 * @return true when the validation was stopped before it finished, so its result is partial
	 */
	boolean wasCancelled();
}
