/*
 * Handles a token request that uses the custom "password" grant. It resolves the calling client,
 * checks that the client may use that grant, and verifies the username and password through the
 * AuthenticationManager. It then narrows the scopes and lets OAuth2TokenService issue and save the
 * tokens. The client must either be authenticated already or be a registered client that allows
 * authentication method NONE and is named by a client_id parameter. Failures become OAuth2 errors:
 * unauthorized_client, invalid_grant, server_error or invalid_client.
 */
package com.garlania.service.security.auth;

import java.security.Principal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2ErrorCodes;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AccessTokenAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2ClientAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;

/**
 * Reached only for PasswordAuthenticationToken requests, as supports declares; the base class
 * supplies the extra token-response parameters.
 */
public class PasswordAuthenticationProvider extends BaseTokenAuthenticationProvider {

    /**
     * A grant type built from the plain string, checked against each client's registered grant
     * types.
     */
    private static final AuthorizationGrantType PASSWORD_GRANT = new AuthorizationGrantType("password");

    private final AuthenticationManager authenticationManager;
    private final RegisteredClientRepository registeredClientRepository;
    private final OAuth2TokenService oauth2TokenService;

    /**
     * The user-service provider goes only to the base class; this class never uses it directly.
     */
    public PasswordAuthenticationProvider(AuthenticationManager authenticationManager,
                                          RegisteredClientRepository registeredClientRepository,
                                          ObjectProvider<UserService> userServiceProvider,
                                          OAuth2TokenService oauth2TokenService) {
        super(userServiceProvider);
        this.authenticationManager = authenticationManager;
        this.registeredClientRepository = registeredClientRepository;
        this.oauth2TokenService = oauth2TokenService;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws OAuth2AuthenticationException {
        // The cast holds because supports admits only PasswordAuthenticationToken and its
        // subclasses.
        PasswordAuthenticationToken passwordAuthentication = (PasswordAuthenticationToken) authentication;
        OAuth2ClientAuthenticationToken clientPrincipal = getAuthenticatedClient(passwordAuthentication);
        RegisteredClient registeredClient = clientPrincipal.getRegisteredClient();
        // A client token may carry no RegisteredClient, so the client is looked up again by the
        // principal's string form as its client id.
        if (null == registeredClient) {
            String clientId = String.valueOf(clientPrincipal.getPrincipal());
            registeredClient = registeredClientRepository.findByClientId(clientId);
        }
        // A client that cannot be found, or that lacks the password grant, is rejected before the
        // user's credentials are checked.
        if (null == registeredClient || !registeredClient.getAuthorizationGrantTypes().contains(PASSWORD_GRANT)) {
            throw new OAuth2AuthenticationException(new OAuth2Error(OAuth2ErrorCodes.UNAUTHORIZED_CLIENT));
        }

        Authentication userAuthentication;
        try {
            // The AuthenticationManager does the actual user credential check; the Authentication
            // it returns becomes the token principal.
            userAuthentication = this.authenticationManager.authenticate(
                    new UsernamePasswordAuthenticationToken(passwordAuthentication.getUsername(), passwordAuthentication.getPassword()));
        } catch (AuthenticationException ex) {
            // Every authentication failure is reported as invalid_grant with the same "Bad
            // credentials" text, and the cause is kept.
            throw new OAuth2AuthenticationException(new OAuth2Error(OAuth2ErrorCodes.INVALID_GRANT, "Bad credentials", null), ex);
        }

        // The scopes start as a copy of all the client's scopes; requesting none grants all of
        // them. For example, client {read, write, admin} and request {read, delete} give {read},
        // and a request for delete alone gives an empty set.
        Set<String> authorizedScopes = new HashSet<>(registeredClient.getScopes());
        if (!passwordAuthentication.getScopes().isEmpty()) {
            authorizedScopes.retainAll(passwordAuthentication.getScopes());
        }
        OAuth2TokenService.TokenGenerationResult tokenResult;
        try {
            // IllegalStateException from token generation becomes server_error with its message.
            // The authenticated user is stored under the Principal class name so a later refresh
            // can rebuild the principal without a user lookup.
            tokenResult = oauth2TokenService.generateTokens(
                    registeredClient,
                    userAuthentication,
                    PASSWORD_GRANT,
                    passwordAuthentication,
                    authorizedScopes,
                    Map.of(Principal.class.getName(), userAuthentication));
        } catch (IllegalStateException ex) {
            throw new OAuth2AuthenticationException(new OAuth2Error(OAuth2ErrorCodes.SERVER_ERROR, ex.getMessage(), null), ex);
        }

        // The name comes from the authenticated result, not the submitted username, so the
        // response parameters use the user store's form of the name.
        String username = userAuthentication.getName();
        // The response token carries the client principal; the refresh token may be null.
        return new OAuth2AccessTokenAuthenticationToken(
                registeredClient,
                clientPrincipal,
                tokenResult.accessToken(),
                tokenResult.refreshToken(),
                buildTokenResponseParameters(username));
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return PasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }

    /**
     * Accepts an already authenticated OAuth2ClientAuthenticationToken. Otherwise it allows a
     * public client named by the client_id parameter. Anything else, such as no client_id, an
     * unknown id, or a client without NONE, throws invalid_client.
     */
    private OAuth2ClientAuthenticationToken getAuthenticatedClient(PasswordAuthenticationToken authentication) {
        Authentication clientPrincipal = authentication.getClientPrincipal();
        if (clientPrincipal instanceof OAuth2ClientAuthenticationToken token && clientPrincipal.isAuthenticated()) {
            return token;
        }

        Map<String, Object> additionalParameters = authentication.getAdditionalParameters();
        Object clientIdValue = additionalParameters.get(OAuth2ParameterNames.CLIENT_ID);
        // The parameter value is converted with toString, so any non-null object works as the
        // client id.
        String clientId = clientIdValue != null ? clientIdValue.toString() : null;
        if (clientId != null) {
            RegisteredClient registeredClient = registeredClientRepository.findByClientId(clientId);
            // Only clients registered with ClientAuthenticationMethod NONE may skip client
            // authentication here.
            if (null != registeredClient && registeredClient.getClientAuthenticationMethods().contains(ClientAuthenticationMethod.NONE)) {
                OAuth2ClientAuthenticationToken publicClient = new OAuth2ClientAuthenticationToken(
                        registeredClient,
                        ClientAuthenticationMethod.NONE,
                        null
                );
                // Marked authenticated with null credentials so it matches the already
                // authenticated path above.
                publicClient.setAuthenticated(true);
                return publicClient;
            }
        }

        throw new OAuth2AuthenticationException(new OAuth2Error(OAuth2ErrorCodes.INVALID_CLIENT));
    }
}
