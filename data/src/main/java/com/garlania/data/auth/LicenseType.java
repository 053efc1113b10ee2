/*
 * Enumerates the licence kinds a user can hold.
 */
package com.garlania.data.auth;

/**
 * Kind of licence.
 */
public enum LicenseType {
	PROFESSIONAL,
	ACADEMIC,
	EVALUATION,
	PLE
}
