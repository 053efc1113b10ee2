/*
 * Extends the status response with the issued tokens. Each JsonProperty name maps a camelCase
 * field to a snake_case key such as access_token, so renaming a field in Java keeps its JSON key
 * unchanged.
 */
package com.garlania.service.api.token;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garlania.service.api.ApiStatusResponse;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Tokens issued to a user, with the user's role and id, named as the token endpoint names them.
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@ToString
@EqualsAndHashCode(callSuper = true)
public class ApiTokenResponse extends ApiStatusResponse {

    public static final String EmailConfirmationPending = "EmailConfirmationPending";

    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("token_type")
    private String tokenType;

    @JsonProperty("refresh_token")
    private String refreshToken;

    /**
     * Token lifetime as a primitive int, 0 when unset.
     */
    @JsonProperty("expires_in")
    private int expiresIn;

    @JsonProperty("role")
    private int role;

    /**
     * Boxed, so it can be null, while role is a primitive int that defaults to 0.
     */
    @JsonProperty("user_id")
    private Long userId;
}
