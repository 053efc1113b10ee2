/*
 * Names the import job to stop and its project; @NotNull makes bean validation refuse a request
 * that lacks either, and jobId is a String here while ApiImportScenarioStatus reports a Long.
 */
package com.garlania.service.open.api;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to stop a running import job of a project.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiImportScenarioCancelRequest {

	@NotNull
	@Schema(description = "Id of the import job.")
	private String jobId;

	@NotNull
	@Schema(description = "Id of the project.")
	private Long projectId;
}
