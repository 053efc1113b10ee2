/*
 * Turns a thread interrupt into a sticky cancelled flag.
 */
package com.garlania.service.business.validation.processcontrol;

/**
 * Control of a validation running on a pool thread: cancelling its task interrupts the thread,
 * and the next {@link #isTerminated()} check sees the interrupt. The interrupt flag is left set.
 */
public class ValidationProcessControl implements IValidationProcessControl {

	private volatile boolean cancelled;

	@Override
	public boolean isTerminated() {
		if (Thread.currentThread().isInterrupted()) {
			// Once set, cancelled stays true even if the interrupt flag is later cleared; volatile
			// lets other threads read wasCancelled.
			cancelled = true;
		}
		return cancelled;
	}

	@Override
	public boolean wasCancelled() {
		return cancelled;
	}
}
