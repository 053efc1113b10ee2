/*
 * Turns a token-endpoint request of the password grant into a PasswordAuthenticationToken. convert
 * checks the grant type and takes the client already authenticated in the security context. It
 * reads username and password as required single parameters, splits scope into a set and keeps the
 * remaining parameters. Missing, blank or repeated values raise an OAuth2 invalid_request error
 * through requiredParameter, singleParameter and invalidRequest.
 */
package com.garlania.service.security.auth;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.lang.Nullable;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2ErrorCodes;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.web.authentication.AuthenticationConverter;
import org.springframework.util.StringUtils;

/**
 * Reads a token request of the "password" grant (grant_type=password, username, password and an
 * optional space-separated scope) into a {@link PasswordAuthenticationToken}. Requests of any
 * other grant give null, so the next converter can try.
 */
public class PasswordAuthenticationConverter implements AuthenticationConverter {

	@Override
	@Nullable
	public Authentication convert(HttpServletRequest request) {
		String grantType = request.getParameter(OAuth2ParameterNames.GRANT_TYPE);
		// An absent grant_type is null and fails equals, so it also returns null.
		if (!PasswordAuthenticationToken.PASSWORD.getValue().equals(grantType)) {
			return null;
		}

		// The client was authenticated by the client authentication filter before this runs.
		Authentication clientPrincipal = SecurityContextHolder.getContext().getAuthentication();

		String username = requiredParameter(request, OAuth2ParameterNames.USERNAME);
		String password = requiredParameter(request, OAuth2ParameterNames.PASSWORD);

		// scope is optional but may appear only once, while username and password above must be
		// present and not blank.
		String scope = singleParameter(request, OAuth2ParameterNames.SCOPE);
		Set<String> requestedScopes = new HashSet<>();
		if (StringUtils.hasText(scope)) {
			// Example: "read  write read" splits into read, an empty string, write and read. The
			// set drops the repeat and remove("") drops the empty entry, leaving read and write.
			requestedScopes.addAll(Arrays.asList(StringUtils.delimitedListToStringArray(scope, " ")));
			requestedScopes.remove("");
		}

		// Everything else is passed on; the credentials stay out of it.
		Map<String, Object> additionalParameters = new HashMap<>();
		request.getParameterMap().forEach((key, values) -> {
			if (!key.equals(OAuth2ParameterNames.GRANT_TYPE) && !key.equals(OAuth2ParameterNames.SCOPE)
					&& !key.equals(OAuth2ParameterNames.USERNAME) && !key.equals(OAuth2ParameterNames.PASSWORD)
					&& !key.equals(OAuth2ParameterNames.CLIENT_SECRET)) {
				// A single value is stored as a String and a repeated one as the whole String[];
				// for example, client_id=abc gives "abc".
				additionalParameters.put(key, values.length == 1 ? values[0] : values);
			}
		});

		return new PasswordAuthenticationToken(clientPrincipal, username, password, requestedScopes, additionalParameters);
	}

	/**
	 * The parameter's value; it must be given once and not be blank.
	 */
	private static String requiredParameter(HttpServletRequest request, String name) {
		String value = singleParameter(request, name);
		if (!StringUtils.hasText(value)) {
			throw invalidRequest(name);
		}
		return value;
	}

	/**
	 * The parameter's value, or null when absent; given more than once it is refused.
	 */
	@Nullable
	private static String singleParameter(HttpServletRequest request, String name) {
		String[] values = request.getParameterValues(name);
		// An absent parameter gives null, which requiredParameter then refuses.
		if (null == values || values.length == 0) {
			return null;
		}
		if (values.length > 1) {
			throw invalidRequest(name);
		}
		return values[0];
	}

	private static OAuth2AuthenticationException invalidRequest(String name) {
		// The description names the offending parameter, e.g. "OAuth 2.0 Parameter: username"; no
		// error URI is given.
		return new OAuth2AuthenticationException(
				new OAuth2Error(OAuth2ErrorCodes.INVALID_REQUEST, "OAuth 2.0 Parameter: " + name, null));
	}
}
