/*
 * Immutable Spring Security user built through the Lombok builder. Only the enabled flag can make
 * the account unusable, since the expiry and lock checks all return true.
 */
package com.garlania.service.security.auth;

import com.garlania.data.resource.Messages;

import java.util.List;
import java.util.Objects;

import lombok.Builder;
import lombok.Getter;

import org.springframework.security.core.userdetails.UserDetails;

@Builder
@Getter
public class UserDto implements UserDetails {

    private final String username;
    private final String password;
    private final String email;
    private final UserRole role;
    private final boolean enabled;


    @Override
    public List<UserRole> getAuthorities() {
        // Always exactly one authority. A null role falls back to UNKNOWN_USER, so the list never
        // holds null.
        return List.of(Objects.nonNull(role) ? role : UserRole.UNKNOWN_USER);
    }

    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return Messages.User_User + getUsername();
    }

}
