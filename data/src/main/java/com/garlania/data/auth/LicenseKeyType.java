package com.garlania.data.auth;

/**
 * Where a licence key came from.
 */
public enum LicenseKeyType {
	/** Unlocked locally with an activation key. */
	ACTIVATION_KEY,
	/** Leased from a licence server. */
	SERVER
}
