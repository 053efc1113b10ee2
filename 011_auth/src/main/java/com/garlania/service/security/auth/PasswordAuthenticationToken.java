/*
 * Carries a password-grant request from the converter to whatever authenticates it. The PASSWORD
 * grant type and the client principal go to the Spring Authorization Server base. The username,
 * password and scopes stay in final fields of this class.
 */
package com.garlania.service.security.auth;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.lang.Nullable;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationGrantAuthenticationToken;

/**
 * The token request of the "password" grant: the authenticated client, the user's name and
 * password and the requested scopes.
 */
public class PasswordAuthenticationToken extends OAuth2AuthorizationGrantAuthenticationToken {

	public static final AuthorizationGrantType PASSWORD = new AuthorizationGrantType("password");

	private final String username;

	private final String password;

	private final Set<String> scopes;

	/**
	 * @param clientPrincipal      the client that sent the request
	 * @param username             the user's login name
	 * @param password             the user's password
	 * @param scopes               the requested scopes, empty when none were asked for
	 * @param additionalParameters the other request parameters
	 */
	public PasswordAuthenticationToken(Authentication clientPrincipal, String username, String password,
									   @Nullable Set<String> scopes, @Nullable Map<String, Object> additionalParameters) {
		super(PASSWORD, clientPrincipal, additionalParameters);
		this.username = username;
		this.password = password;
		// Copying into a new set keeps later changes to the caller's set out, and a null set
		// becomes an empty one; the result cannot be modified.
		this.scopes = Collections.unmodifiableSet(null != scopes ? new HashSet<>(scopes) : Collections.emptySet());
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public Set<String> getScopes() {
		return scopes;
	}

	public Authentication getClientPrincipal() {
		// The base holds the client principal as its principal, so this cast returns the
		// clientPrincipal given to the constructor.
		return (Authentication) getPrincipal();
	}
}
