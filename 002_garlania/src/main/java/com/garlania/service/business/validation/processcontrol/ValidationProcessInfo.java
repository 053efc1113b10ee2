/*
 * Mutable, builder-made description of one running scenario validation, identified by project,
 * scenario and optional run configuration.
 */
package com.garlania.service.business.validation.processcontrol;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * What is known about a running scenario validation: whose it is, where, since when, and whether
 * a stop was requested.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ValidationProcessInfo {

	private Long projectId;

	private Long scenarioId;

	/** The run configuration validated with the scenario, or null for the scenario alone */
	private Long rcId;

	private String username;

	/** True once a stop was requested and the validation has not ended yet */
	private volatile boolean stopping;

	/**
	 * Set by whoever builds the object; nothing here fills it in.
	 */
	private LocalDateTime creationDate;
}
