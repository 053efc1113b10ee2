/*
 * Builds the extra parameters added to a token response for a user: the role's ordinal, the API
 * user's id and a success status. The user service is looked up through the ObjectProvider on each
 * call instead of being held directly.
 */
package com.garlania.service.security.auth;

import com.garlania.service.api.ApiStatusResponse;
import com.garlania.service.api.user.ApiUser;

import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.authentication.AuthenticationProvider;

abstract class BaseTokenAuthenticationProvider implements AuthenticationProvider {
    protected static final String RESPONSE_ROLE = "role";
    protected static final String RESPONSE_USER_ID = "user_id";
    protected static final String RESPONSE_STATUS = "status";

    private final ObjectProvider<UserService> userServiceProvider;

    protected BaseTokenAuthenticationProvider(ObjectProvider<UserService> userServiceProvider) {
        this.userServiceProvider = userServiceProvider;
    }

    protected Map<String, Object> buildTokenResponseParameters(String username) {
        UserService userService = userServiceProvider.getObject();
        ApiUser apiUser = userService.findApiUserByUserName(username);
        UserDto userDto = userService.loadUserByUsername(username);
        // Map.of rejects null values, so a user whose id is null throws here. The role is sent as
        // its enum position, so reordering that enum changes what clients receive.
        return Map.of(
                RESPONSE_ROLE, userDto.getRole().ordinal(),
                RESPONSE_USER_ID, apiUser.getId(),
                RESPONSE_STATUS, ApiStatusResponse.Success
        );
    }
}
