/*
 * Spring Security authorities of the program's users: one constant per role, and getAuthority
 * gives the constant's name, so USER yields "USER".
 */
package com.garlania.service.security.auth;

import org.springframework.security.core.GrantedAuthority;

/**
 * The role of a signed-in user, one per user group; it is the user's only authority.
 */
public enum UserRole implements GrantedAuthority {
    UNKNOWN_USER,
    USER,
    SERVER_ADMIN,
    PLE,
    TRIAL;

    @Override
    public String getAuthority() {
        return name();
    }
}
