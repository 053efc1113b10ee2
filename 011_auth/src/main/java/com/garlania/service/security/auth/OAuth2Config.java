/*
 * Sets up the OAuth2 authorization server: a security filter chain for its endpoints, a single
 * in-memory registered client, token lifetimes, and JWT signing and verification with an RSA key
 * created at startup. Token requests are converted by trying the standard grant converters first
 * and then the password converter. They are handled by the password and refresh-token providers,
 * both backed by the in-memory token store. The issuer, client secret and token lifetimes come
 * from alx.* properties. In sandbox mode an extra filter runs ahead of the security context
 * filter.
 */
package com.garlania.service.security.auth;

import com.garlania.service.business.BusinessConfiguration;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.jwt.JwtTimestampValidator;
import org.springframework.security.oauth2.jwt.JwtValidators;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtEncoder;
import org.springframework.security.oauth2.server.authorization.InMemoryOAuth2AuthorizationConsentService;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationConsentService;
import org.springframework.security.oauth2.server.authorization.client.InMemoryRegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configuration.OAuth2AuthorizationServerConfiguration;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configurers.OAuth2AuthorizationServerConfigurer;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings;
import org.springframework.security.oauth2.server.authorization.settings.OAuth2TokenFormat;
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings;
import org.springframework.security.oauth2.server.authorization.token.DelegatingOAuth2TokenGenerator;
import org.springframework.security.oauth2.server.authorization.token.JwtGenerator;
import org.springframework.security.oauth2.server.authorization.token.OAuth2RefreshTokenGenerator;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator;
import org.springframework.security.oauth2.server.authorization.web.authentication.OAuth2AuthorizationCodeAuthenticationConverter;
import org.springframework.security.oauth2.server.authorization.web.authentication.OAuth2ClientCredentialsAuthenticationConverter;
import org.springframework.security.oauth2.server.authorization.web.authentication.OAuth2RefreshTokenAuthenticationConverter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.context.SecurityContextHolderFilter;

@Configuration
public class OAuth2Config {
    private final AuthenticationManager authenticationManager;
    private final String issuerUrl;
    private final String clientSecret;
    /**
     * Both lifetimes are in seconds and are read by tokenSettings.
     */
    private final Integer accessTokenExpirationTime;
    private final Integer refreshTokenExpirationTime;
    /**
     * The in-memory store that both token providers save into and read from.
     */
    private final InvalidatingInMemoryTokenStore authorizationService;
    private final BusinessConfiguration businessConfiguration;

    public OAuth2Config(@Lazy AuthenticationManager authenticationManager,
                        @Value("${alx.issuer-url}") String issuerUrl,
                        @Value("${alx.client-secret}") String clientSecret,
                        @Value("${alx.access-token-expiration-time}") Integer accessTokenExpirationTime,
                        @Value("${alx.refresh-token-expiration-time}") Integer refreshTokenExpirationTime,
                        InvalidatingInMemoryTokenStore authorizationService,
                        BusinessConfiguration businessConfiguration) {
        this.authenticationManager = authenticationManager;
        this.issuerUrl = issuerUrl;
        this.clientSecret = clientSecret;
        this.accessTokenExpirationTime = accessTokenExpirationTime;
        this.refreshTokenExpirationTime = refreshTokenExpirationTime;
        this.authorizationService = authorizationService;
        this.businessConfiguration = businessConfiguration;
    }

    /**
     * Order 1 puts this chain ahead of chains with a larger order value. Its security matcher
     * limits it to the authorization server's endpoints, so other requests fall through to the
     * next chain.
     */
    @SuppressWarnings("unchecked")
    @Bean
    @Order(1)
    public SecurityFilterChain authorizationServerSecurityFilterChain(HttpSecurity http,
                                                                      OAuth2TokenGenerator<?> oauth2TokenGenerator,
                                                                      RegisteredClientRepository registeredClientRepository,
                                                                      AuthorizationServerSettings authorizationServerSettings,
                                                                      ObjectProvider<UserService> userServiceProvider,
                                                                      SandboxTokenFilter sandboxTokenFilter)
            throws Exception {
        OAuth2AuthorizationServerConfigurer authorizationServerConfigurer = new OAuth2AuthorizationServerConfigurer();
        http.securityMatcher(authorizationServerConfigurer.getEndpointsMatcher())
                .csrf(AbstractHttpConfigurer::disable)
                .authorizeHttpRequests(authorize -> authorize.anyRequest().authenticated());
        // The sandbox filter is registered only in sandbox mode. It runs before
        // SecurityContextHolderFilter, so it sees the request before any security context is
        // loaded.
        if (businessConfiguration.isSandbox()) {
            http.addFilterBefore(sandboxTokenFilter, SecurityContextHolderFilter.class);
        }
        http.with(authorizationServerConfigurer, (authorizationServer) -> authorizationServer
                        .clientAuthentication(clientAuth -> clientAuth
                                .authenticationConverter(new ClientAuthenticationConverter()))
                        .tokenEndpoint(tokenEndpoint -> tokenEndpoint
                                .accessTokenRequestConverter(new CompositeAuthenticationConverter(List.of(
                                        new OAuth2AuthorizationCodeAuthenticationConverter(),
                                        new OAuth2RefreshTokenAuthenticationConverter(),
                                        new OAuth2ClientCredentialsAuthenticationConverter(),
                                        new PasswordAuthenticationConverter())))
                                .authenticationProvider(new PasswordAuthenticationProvider(
                                        authenticationManager,
                                        registeredClientRepository,
                                        userServiceProvider,
                                        new OAuth2TokenService(
                                                authorizationService,
                                                oauth2TokenGenerator,
                                                authorizationServerSettings)))
                                .authenticationProvider(new RefreshTokenAuthenticationProvider(
                                        authorizationService,
                                        oauth2TokenGenerator,
                                        userServiceProvider))));

        return http.build();
    }

    /**
     * The client gets a new random internal id on each start, while its client id stays fixed. It
     * may authenticate by HTTP Basic or by form post, and may use the password and refresh_token
     * grants with the scopes read, write and trust.
     */
    @Bean
    public RegisteredClientRepository registeredClientRepository() {
        RegisteredClient registeredClient = RegisteredClient
                .withId(UUID.randomUUID().toString())
                .clientId("client")
                .clientSecret(clientSecret)
                .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
                .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_POST)
                .authorizationGrantType(new AuthorizationGrantType("password"))
                .authorizationGrantType(AuthorizationGrantType.REFRESH_TOKEN)
                .scope("read")
                .scope("write")
                .scope("trust")
                .tokenSettings(tokenSettings())
                .clientSettings(ClientSettings.builder()
                        .build())
                .build();
        // This is the only client the server knows, so any other client id fails client
        // authentication.
        return new InMemoryRegisteredClientRepository(registeredClient);
    }

    @Bean
    public OAuth2AuthorizationConsentService oauth2AuthorizationConsentService() {
        return new InMemoryOAuth2AuthorizationConsentService();
    }

    /**
     * The delegating generator asks each generator in turn and keeps the first non-null token. The
     * JWT generator produces access tokens and the refresh token generator produces refresh
     * tokens.
     */
    @Bean
    public OAuth2TokenGenerator<?> oauth2TokenGenerator(JwtEncoder jwtEncoder) {
        JwtGenerator jwtGenerator = new JwtGenerator(jwtEncoder);
        OAuth2RefreshTokenGenerator refreshTokenGenerator = new OAuth2RefreshTokenGenerator();
        return new DelegatingOAuth2TokenGenerator(jwtGenerator, refreshTokenGenerator);
    }

    @Bean
    public AuthorizationServerSettings authorizationServerSettings() {
        return AuthorizationServerSettings.builder()
                .issuer(issuerUrl)
                .tokenEndpoint("/oauth/token")
                .build();
    }

    @Bean
    public TokenSettings tokenSettings() {
        // Access tokens are signed JWTs, and with an access lifetime of 3600 they last one hour.
        // Refresh tokens are not reused, so each refresh returns a new refresh token as well.
        return TokenSettings.builder()
                .accessTokenFormat(OAuth2TokenFormat.SELF_CONTAINED)
                .accessTokenTimeToLive(Duration.ofSeconds(accessTokenExpirationTime))
                .refreshTokenTimeToLive(Duration.ofSeconds(refreshTokenExpirationTime))
                .reuseRefreshTokens(false)
                .build();
    }

    @Bean
    public JWKSource<SecurityContext> jwkSource() {
        RSAKey rsaKey = generateRsa();
        JWKSet jwkSet = new JWKSet(rsaKey);
        return new ImmutableJWKSet<>(jwkSet);
    }

    @Bean
    public JwtEncoder jwtEncoder(JWKSource<SecurityContext> jwkSource) {
        // Signs with the key from jwkSource, and since the set holds a single key there is no
        // choice of key to make.
        return new NimbusJwtEncoder(jwkSource);
    }

    @Bean
    public JwtDecoder jwtDecoder(JWKSource<SecurityContext> jwkSource) {
        // The cast relies on the framework helper returning a NimbusJwtDecoder. The default
        // validators are combined with a timestamp check that allows zero clock skew, so a token
        // is rejected as soon as its expiry has passed.
        NimbusJwtDecoder decoder = (NimbusJwtDecoder) OAuth2AuthorizationServerConfiguration.jwtDecoder(jwkSource);
        decoder.setJwtValidator(JwtValidators.createDefaultWithValidators(
                new JwtTimestampValidator(Duration.ZERO)));
        return decoder;
    }

    /**
     * Makes a fresh 2048-bit RSA key pair with a random key id. Any failure is rethrown as
     * IllegalStateException, which stops creation of the jwkSource bean.
     */
    private static RSAKey generateRsa() {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            keyPairGenerator.initialize(2048);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
            RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
            return new RSAKey.Builder(publicKey)
                    .privateKey(privateKey)
                    .keyID(UUID.randomUUID().toString())
                    .build();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
