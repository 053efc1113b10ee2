/*
 * Builds OAuth2 tokens for an already loaded user. It looks up the registered client "client",
 * maps the user to a UserDto, wraps it in an authentication with null credentials, and asks
 * OAuth2TokenService for tokens under a "password" grant. The access token and the optional
 * refresh token are flattened into TokenData, with the lifetime in whole seconds.
 */
package com.garlania.service.security.auth;

import com.garlania.data.auth.User;

import java.security.Principal;
import java.time.Instant;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class TokenGenerator {

    /**
     * refreshToken is null when none was issued, and expiresIn is 0 when either timestamp is
     * missing.
     */
    public record TokenData(
            String accessToken,
            String tokenType,
            String refreshToken,
            long   expiresIn
    ) {}

    private static final AuthorizationGrantType PASSWORD_GRANT =
            new AuthorizationGrantType("password");

    private final UserMapper              userMapper;
    private final RegisteredClientRepository registeredClientRepository;
    private final OAuth2TokenService      oauth2TokenService;

    public TokenData generateAccessToken(User springUser) {
        // A missing client fails fast with IllegalStateException, before any mapping or token
        // work.
        RegisteredClient client = registeredClientRepository.findByClientId("client");
        if (client == null) {
            throw new IllegalStateException("Registered client 'client' not found");
        }

        UserDto user = userMapper.mapFromEntity(springUser);

        // The three-argument constructor yields an authenticated token whose authorities are the
        // user's single role.
        UsernamePasswordAuthenticationToken auth =
                new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());

        // The same authentication is passed twice and is also stored under the Principal class
        // name. Every scope of the client is requested.
        OAuth2TokenService.TokenGenerationResult result =
                oauth2TokenService.generateTokens(
                        client,
                        auth,
                        PASSWORD_GRANT,
                        auth,
                        client.getScopes(),
                        Map.of(Principal.class.getName(), auth)
                );

        OAuth2AccessToken  at = result.accessToken();
        OAuth2RefreshToken rt = result.refreshToken();

        return new TokenData(
                at.getTokenValue(),
                at.getTokenType().getValue(),
                rt != null ? rt.getTokenValue() : null,
                calculateExpiresIn(at.getIssuedAt(), at.getExpiresAt())
        );
    }

    private long calculateExpiresIn(Instant issuedAt, Instant expiresAt) {
        if (issuedAt == null || expiresAt == null) return 0L;
        // For example, issued at 1000 s and expiring at 4600 s gives 3600. An expiry before the
        // issue time is clamped to 0.
        return Math.max(0L, expiresAt.getEpochSecond() - issuedAt.getEpochSecond());
    }
}
