/*
 * Plain data holder for a run's status and the message codes shown to the user. It is built either
 * with the Lombok builder or with the generated constructors.
 */
package com.garlania.data.experiment;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Status of the last run of a run configuration, with message codes for the user. */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RunStatusDetails {

	private RunStatus runStatus;
	private String title;
	private String message;
	private String description;
	/** The client view that should be shown to fix the problem. */
	private String targetView;
}
