/*
 * Issues an access token, plus a refresh token when the client allows the refresh_token grant, and
 * saves the resulting OAuth2Authorization so later requests can find it by token. generateTokens
 * fills an authorization builder and a token-context builder from the same client, principal,
 * grant and scopes. It puts a first build of the authorization into the context, asks the shared
 * token generator for each token type in turn, and adds each token to the builder. A final build
 * is then saved. The server context comes from the thread-bound holder, or else is built from the
 * injected settings.
 */
package com.garlania.service.security.auth;

import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.context.AuthorizationServerContext;
import org.springframework.security.oauth2.server.authorization.context.AuthorizationServerContextHolder;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.security.oauth2.server.authorization.token.DefaultOAuth2TokenContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator;
import org.springframework.stereotype.Component;

/**
 * Spring bean; Lombok generates a constructor that takes the three final fields.
 */
@Component
@RequiredArgsConstructor
public class OAuth2TokenService {

    private final OAuth2AuthorizationService authorizationService;
    /**
     * The generator's result is typed only as OAuth2Token, so generateTokens checks the concrete
     * class of each token it returns.
     */
    private final OAuth2TokenGenerator<?> tokenGenerator;
    /**
     * Read only when no AuthorizationServerContext is bound to the current thread.
     */
    private final AuthorizationServerSettings authorizationServerSettings;

    /**
     * Any failure throws IllegalStateException before save runs, so a failed call stores nothing.
     */
    public TokenGenerationResult generateTokens(
            RegisteredClient registeredClient,
            Authentication principal,
            AuthorizationGrantType grantType,
            Authentication authorizationGrant,
            Set<String> authorizedScopes,
            Map<String, Object> attributes) {

        // The authorization takes the principal's name, the grant type and the authorized scopes;
        // the full Authentication travels only in the token context and the attributes.
        OAuth2Authorization.Builder authorizationBuilder = OAuth2Authorization.withRegisteredClient(registeredClient)
                .principalName(principal.getName())
                .authorizationGrantType(grantType)
                .authorizedScopes(authorizedScopes);
        // Each caller attribute is copied on; PasswordAuthenticationProvider passes the
        // authenticated user under the Principal class name, and
        // RefreshTokenAuthenticationProvider later reads that key back.
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            authorizationBuilder.attribute(entry.getKey(), entry.getValue());
        }

        // Everything set here is shared by both generate calls below; only the token type differs
        // between them.
        DefaultOAuth2TokenContext.Builder tokenContextBuilder = DefaultOAuth2TokenContext.builder()
                .registeredClient(registeredClient)
                .principal(principal)
                .authorizationServerContext(resolveAuthorizationServerContext())
                .authorizationGrantType(grantType)
                .authorizationGrant(authorizationGrant)
                .authorizedScopes(authorizedScopes);

        // The authorization is built once without tokens so the generator can read it from the
        // context; the builder stays open and gets the tokens afterwards.
        OAuth2Authorization authorization = authorizationBuilder.build();
        tokenContextBuilder.authorization(authorization);

        // tokenType changes the shared context builder, so the later refresh call reuses every
        // other setting and only swaps the type.
        OAuth2Token generatedAccessToken = tokenGenerator.generate(tokenContextBuilder.tokenType(OAuth2TokenType.ACCESS_TOKEN).build());
        // A null result means the generator produced no access token, which is treated as a hard
        // failure.
        if (generatedAccessToken == null) {
            throw new IllegalStateException("Failed to generate access token");
        }
        OAuth2AccessToken accessToken;
        // A Jwt from the generator is rewrapped as a bearer OAuth2AccessToken with the JWT's
        // value, issue and expiry times, and the authorized scopes, because the authorization and
        // the response both hold OAuth2AccessToken.
        if (generatedAccessToken instanceof Jwt jwt) {
            accessToken = new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, jwt.getTokenValue(),
                    jwt.getIssuedAt(), jwt.getExpiresAt(), authorizedScopes);
        } else if (generatedAccessToken instanceof OAuth2AccessToken a) {
            accessToken = a;
        } else {
            throw new IllegalStateException("Unknown access token type: " + generatedAccessToken.getClass().getName());
        }
        // Adding the access token now lets the final build carry it alongside any refresh token.
        authorizationBuilder.token(accessToken);

        OAuth2RefreshToken refreshToken = null;
        // Clients without the refresh_token grant get a null refresh token in the result, and the
        // generator is not called for that type.
        if (registeredClient.getAuthorizationGrantTypes().contains(AuthorizationGrantType.REFRESH_TOKEN)) {
            OAuth2Token generatedRefreshToken = tokenGenerator.generate(tokenContextBuilder.tokenType(OAuth2TokenType.REFRESH_TOKEN).build());
            // A null refresh result is accepted and leaves refreshToken null; only a non-null
            // token of another class is an error.
            if (generatedRefreshToken instanceof OAuth2RefreshToken r) {
                refreshToken = r;
                authorizationBuilder.refreshToken(refreshToken);
            } else if (generatedRefreshToken != null) {
                throw new IllegalStateException("Unknown refresh token type: " + generatedRefreshToken.getClass().getName());
            }
        }

        // Second build of the same builder: the same id and attributes the generator saw, now with
        // the tokens added.
        OAuth2Authorization savedAuthorization = authorizationBuilder.build();
        authorizationService.save(savedAuthorization);

        // refreshToken may be null; the authorization returned is the one that was saved.
        return new TokenGenerationResult(accessToken, refreshToken, savedAuthorization);
    }

    /**
     * Bundles what callers need for the token response together with the stored authorization.
     */
    public record TokenGenerationResult(
            OAuth2AccessToken accessToken,
            OAuth2RefreshToken refreshToken,
            OAuth2Authorization authorization) {
    }

    /**
     * Prefers the context bound to the current thread; when none is bound, an inline context is
     * built from the configured settings.
     */
    private AuthorizationServerContext resolveAuthorizationServerContext() {
        AuthorizationServerContext authorizationServerContext = AuthorizationServerContextHolder.getContext();
        if (null != authorizationServerContext) {
            return authorizationServerContext;
        }

        // Both methods read the injected settings, so the issuer is whatever those settings
        // define.
        return new AuthorizationServerContext() {
            @Override
            public String getIssuer() {
                return OAuth2TokenService.this.authorizationServerSettings.getIssuer();
            }

            @Override
            public AuthorizationServerSettings getAuthorizationServerSettings() {
                return OAuth2TokenService.this.authorizationServerSettings;
            }
        };
    }
}
