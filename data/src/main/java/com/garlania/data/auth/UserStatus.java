/*
 * Login state of a user, stored and compared as one of two constants.
 */
package com.garlania.data.auth;

/**
 * Whether a user may log in.
 */
public enum UserStatus {
	Active,
	Inactive
}
