/*
 * Maps an open session id to the user who holds it.
 */
package com.garlania.data.session;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The open session of a user; its id is the session id.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class AlxUserSession {

	/**
	 * A plain id value, not a relation; the generated all-args constructor takes it first, then
	 * the session id.
	 */
	private Long userId;

	@Id
	private String sessionId;
}
