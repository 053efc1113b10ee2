/*
 * Mutable report of a run removal: it is created with a status and the requesting user, and later
 * changed through setStatusAndDetails.
 */
package com.garlania.data.experiment;

import lombok.Getter;
import lombok.Setter;

/** Result of removing a run: its status, the requesting user and error details. */
@Getter
@Setter
public class RunDeleteResult {

	private RunDeleteStatus status;
	private String username;
	private String details;

	public RunDeleteResult(RunDeleteStatus status, String username) {
		this.status = status;
		this.username = username;
	}

	/**
	 * Sets status and details in one call; the username stays as given at construction.
	 */
	public void setStatusAndDetails(RunDeleteStatus status, String details) {
		this.status = status;
		this.details = details;
	}
}
