/*
 * Tries a list of converters in order and returns the first non-null authentication, so list order
 * decides which converter wins when several could match. With no match, or an empty list, it
 * returns null.
 */
package com.garlania.service.security.auth;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationConverter;

public class CompositeAuthenticationConverter implements AuthenticationConverter {

    private final List<AuthenticationConverter> delegates;

    public CompositeAuthenticationConverter(List<AuthenticationConverter> delegates) {
        this.delegates = delegates;
    }

    @Override
    public Authentication convert(HttpServletRequest request) {
        for (AuthenticationConverter delegate : delegates) {
            Authentication result = delegate.convert(request);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
