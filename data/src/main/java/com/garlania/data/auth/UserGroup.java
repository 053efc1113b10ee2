/*
 * Enumerates user roles; because they are stored by name, constants may be reordered but not
 * renamed.
 */
package com.garlania.data.auth;

/**
 * Role of a user. Stored by name.
 */
public enum UserGroup {
	UnknownUser,
	User,
	ServerAdmin,
	Ple,
	Trial
}
