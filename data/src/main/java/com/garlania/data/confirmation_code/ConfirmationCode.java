/*
 * Persistent code with a status and three timestamps. The checks compare stored times with the
 * current UTC time, so expiry and the resend block are judged at call time rather than stored.
 */
package com.garlania.data.confirmation_code;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/**
 * A code mailed to a user to confirm the email address or a password reset.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class ConfirmationCode {

	public enum Status {
		/** Sent and waiting for the user. */
		Active,
		/** Used by the user. */
		Confirmed,
		/** Replaced by a newer code. */
		Outdated
	}

	@Id
	@GeneratedValue
	private Long id;

	private String code;

	/**
	 * Stored by constant name, so reordering the constants keeps old rows readable but renaming
	 * one does not.
	 */
	@Enumerated(EnumType.STRING)
	private Status status;

	private OffsetDateTime expireDate;

	/** Until then no new code may be sent. */
	private OffsetDateTime regenerateBlockedUntilDate;

	/** When the user used the code. */
	private OffsetDateTime confirmDate;

	public boolean isActive() {
		return status == Status.Active;
	}

	public boolean isConfirmed() {
		return status == Status.Confirmed;
	}

	public boolean isOutdated() {
		return status == Status.Outdated;
	}

	public boolean isExpired() {
		// No expiry date means never expired, and the exact expiry instant still counts as valid.
		return expireDate != null && OffsetDateTime.now(ZoneOffset.UTC).isAfter(expireDate);
	}

	public boolean isRegenerateBlockedDatePassed() {
		// No block date means resending is allowed, and the block ends at the stored instant
		// itself.
		return regenerateBlockedUntilDate == null || !OffsetDateTime.now(ZoneOffset.UTC).isBefore(regenerateBlockedUntilDate);
	}
}
