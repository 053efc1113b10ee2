/*
 * Reads client credentials from the client_id and client_secret request parameters and wraps them
 * as a client-secret-post authentication token.
 */
package com.garlania.service.security.auth;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.lang.Nullable;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2ClientAuthenticationToken;
import org.springframework.security.web.authentication.AuthenticationConverter;
import org.springframework.util.StringUtils;

public class ClientAuthenticationConverter implements AuthenticationConverter {

    @Override
    @Nullable
    public Authentication convert(HttpServletRequest request) {
        String clientId = request.getParameter("client_id");
        // A missing or blank client_id yields null, meaning this converter does not apply. A
        // missing secret is still passed on, as null.
        if (!StringUtils.hasText(clientId)) {
            return null;
        }

        String clientSecret = request.getParameter("client_secret");
        return new OAuth2ClientAuthenticationToken(clientId, ClientAuthenticationMethod.CLIENT_SECRET_POST, clientSecret, null);
    }
}
