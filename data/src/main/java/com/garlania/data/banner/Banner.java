/*
 * Persistent per-user banner record keyed by BannerId. The read flag and the state are
 * independent, so a banner can be read and still be Active.
 */
package com.garlania.data.banner;

import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A banner as seen by one user: whether it was read and whether it is still shown.
 */
@Entity
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Banner {

	public enum State {
		Active,
		/** Closed for now; shown again later. */
		Closed,
		ClosedForever
	}

	@EmbeddedId
	private BannerId id;

	private boolean read;

	/**
	 * Stored by constant name, so renaming a State constant breaks existing rows, while reordering
	 * the constants does not.
	 */
	@Enumerated(EnumType.STRING)
	private State state;

	public boolean isActive() {
		return state == State.Active;
	}
}
