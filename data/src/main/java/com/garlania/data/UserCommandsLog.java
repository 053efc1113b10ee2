/*
 * Entity row that records one executed command with its request, scenario, parameter, and old and
 * new values as text.
 */
package com.garlania.data;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Archive entry of a command a user executed on a scenario.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class UserCommandsLog {

	@Id
	@GeneratedValue
	private Long id;

	private String requestUUID;
	private String commandName;
	/**
	 * Lob columns hold descriptions and values that can be longer than an ordinary string column
	 * allows.
	 */
	@Lob
	private String commandDescription;
	private long scenarioID;
	private String parameterName;
	/** Whether the command is the head of the command stack. */
	private boolean inStack;
	@Lob
	private String oldValue;
	@Lob
	private String newValue;
}
