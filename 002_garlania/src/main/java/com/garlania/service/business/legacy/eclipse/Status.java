/*
 * Immutable IStatus value whose Lombok getters supply getSeverity and getMessage.
 */
package com.garlania.service.business.legacy.eclipse;

import lombok.Getter;

/**
 * Plain, immutable {@link IStatus}.
 */
@Getter
public class Status implements IStatus {
	/** Shared status that reports nothing wrong */
	public static final IStatus OK_STATUS = new Status(OK, "ok");

	/** Shared status of an operation that was cancelled */
	public static final IStatus CANCEL_STATUS = new Status(CANCEL, "");

	private final int severity;

	private final String message;

	/**
	 * Severity is not checked against the IStatus constants.
	 */
	public Status(int severity, String message) {
		this.severity = severity;
		this.message = message;
	}

	@Override
	public String toString() {
		// An error with message x prints as Status[severity=4, message=x].
		return "Status[severity=" + severity + ", message=" + message + "]";
	}
}
