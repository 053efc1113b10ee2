package com.garlania.service.security.auth;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2ErrorCodes;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AccessTokenAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2RefreshTokenAuthenticationProvider;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2RefreshTokenAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator;

/**
 * Handles refresh_token grant requests by delegating to the library's refresh provider, after
 * making sure the stored authorization carries an Authentication under the Principal class name.
 * Authorizations saved without one get a principal rebuilt from the user store, and the copy is
 * saved first. The delegate's result is returned with the base class's response parameters merged
 * in.
 */
public class RefreshTokenAuthenticationProvider extends BaseTokenAuthenticationProvider {

    /**
     * The library's refresh provider, built here from the same authorization service and token
     * generator, so it reads what this class saves.
     */
    private final OAuth2RefreshTokenAuthenticationProvider delegate;
    private final OAuth2AuthorizationService authorizationService;
    /**
     * Also passed to the base class; used here to load the user when the stored principal is
     * missing.
     */
    private final ObjectProvider<UserService> userServiceProvider;

    public RefreshTokenAuthenticationProvider(OAuth2AuthorizationService authorizationService,
                                              OAuth2TokenGenerator<?> tokenGenerator,
                                              ObjectProvider<UserService> userServiceProvider) {
        super(userServiceProvider);
        this.delegate = new OAuth2RefreshTokenAuthenticationProvider(authorizationService, tokenGenerator);
        this.authorizationService = authorizationService;
        this.userServiceProvider = userServiceProvider;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The cast holds because supports admits only refresh-token authentications.
        OAuth2RefreshTokenAuthenticationToken refreshTokenAuthentication = (OAuth2RefreshTokenAuthenticationToken) authentication;
        // The authorization is looked up by the presented refresh token value; an unknown or
        // already replaced token yields null and an invalid_grant error.
        OAuth2Authorization existingAuthorization = this.authorizationService.findByToken(
                refreshTokenAuthentication.getRefreshToken(),
                OAuth2TokenType.REFRESH_TOKEN);
        if (null == existingAuthorization) {
            throw new OAuth2AuthenticationException(new OAuth2Error(OAuth2ErrorCodes.INVALID_GRANT));
        }
        // The principal name was taken when the tokens were first issued; it names the user for
        // the lookup and the response parameters.
        String username = existingAuthorization.getPrincipalName();
        Object principalAttribute = existingAuthorization.getAttribute(Principal.class.getName());
        // When the attribute is absent or not an Authentication, an authenticated principal is
        // rebuilt from the loaded user and that user's authorities.
        if (!(principalAttribute instanceof Authentication)) {
            UserDto user = userServiceProvider.getObject().loadUserByUsername(username);
            UsernamePasswordAuthenticationToken principal = new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());
            // OAuth2Authorization is immutable, so a copy with the new attribute replaces the
            // local reference.
            existingAuthorization = OAuth2Authorization.from(existingAuthorization)
                    .attribute(Principal.class.getName(), principal)
                    .build();
            // The save must come before delegating, because the delegate reloads the authorization
            // from the service by the same refresh token and would not see an unsaved copy.
            authorizationService.save(existingAuthorization);
        }
        // The delegate checks the client and the refresh token and issues the new tokens; its
        // exceptions propagate unchanged.
        OAuth2AccessTokenAuthenticationToken result = (OAuth2AccessTokenAuthenticationToken) this.delegate.authenticate(authentication);
        // The delegate's parameters are copied into a mutable map so more can be added.
        Map<String, Object> enrichedParameters = new HashMap<>(result.getAdditionalParameters());
        // putAll runs last, so on a key clash the base class's value replaces the delegate's.
        enrichedParameters.putAll(buildTokenResponseParameters(username));
        // The token is rebuilt only to attach the merged parameters; client, principal and tokens
        // come from the delegate.
        return new OAuth2AccessTokenAuthenticationToken(
                result.getRegisteredClient(),
                (Authentication) result.getPrincipal(),
                result.getAccessToken(),
                result.getRefreshToken(),
                enrichedParameters);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return OAuth2RefreshTokenAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
