/*
 * Pairs a user with a persistence map; LoginProvider hands these out and restores a login from
 * them.
 */
package com.garlania.service.business.auth;

import com.garlania.data.auth.User;

import java.util.Map;

public class Session {
	final User user;
	final Map<String, String> persistenceMap;

	public Session(User user, Map<String, String> persistenceMap) {
		this.user = user;
		this.persistenceMap = persistenceMap;
	}
}
