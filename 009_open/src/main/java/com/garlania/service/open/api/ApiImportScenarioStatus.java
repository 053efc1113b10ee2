/*
 * Reports one import job and is built through the Lombok builder: its job id, the scenario id once
 * one exists, and an IMPORTING, DONE or UNKNOWN status.
 */
package com.garlania.service.open.api;

import lombok.Builder;
import lombok.Data;

/**
 * State of an asynchronous scenario import job.
 */
@Data
@Builder
public class ApiImportScenarioStatus {

	private Long jobId;

	/**
	 * Id of the imported scenario; null while it has none yet.
	 */
	private Long scenarioId;

	private Status status;

	public enum Status {
		/**
		 * The file is being read or the scenario saved.
		 */
		IMPORTING,
		/**
		 * The scenario is ready.
		 */
		DONE,
		/**
		 * Any other state, e.g. a failed import.
		 */
		UNKNOWN
	}
}
