/*
 * Ignores interrupts and cancellation: both checks always return false.
 */
package com.garlania.service.business.validation.processcontrol;

/**
 * Control of a validation that always runs to the end: it is never terminated.
 */
public class UninterruptibleValidationProcessControl implements IValidationProcessControl {

	@Override
	public boolean isTerminated() {
		return false;
	}

	@Override
	public boolean wasCancelled() {
		return false;
	}
}
