/*
 * Configures the JWT resource-server side of the security setup and shares the authentication
 * beans. The filter chain accepts bearer JWTs and converts each one into an Authentication for the
 * user named by the token's subject. It permits every request at the URL level, so with method
 * security enabled, access control rests on method annotations. The AuthenticationManager bean is
 * the one PasswordAuthenticationProvider uses to check credentials, and the BCrypt encoder is the
 * one SandboxTokenFilter uses.
 */
package com.garlania.service.security.auth;

import com.garlania.data.auth.User;
import com.garlania.service.business.BusinessConfiguration;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
@EnableMethodSecurity
@RequiredArgsConstructor
public class ResourceServerConfig {

    /**
     * Stands in for a missing JWT subject so resolveUserDto rejects both cases with one check.
     */
    private static final String EMPTY_STRING = "";

    private final BusinessConfiguration businessConfiguration;
    /**
     * Both providers are resolved on each conversion, not at construction.
     */
    private final ObjectProvider<UserService> userServiceProvider;
    private final ObjectProvider<UserMapper> userMapperProvider;

    /**
     * The order sets this chain's precedence among the application's SecurityFilterChain beans;
     * lower values are tried first.
     */
    @Bean
    @Order(2)
    public SecurityFilterChain resourceServerSecurityFilterChain(HttpSecurity http,
                                                                 Converter<Jwt, ? extends AbstractAuthenticationToken> jwtAuthenticationConverter) throws Exception {
        // CSRF is off and every request is permitted; a valid bearer JWT still yields an
        // authenticated user for method-level checks.
        http
                .csrf(csrf -> csrf.disable())
                .oauth2ResourceServer(oauth2 -> oauth2
                        .jwt(jwt -> jwt.jwtAuthenticationConverter(jwtAuthenticationConverter)))
                .authorizeHttpRequests(auth -> auth
                        .anyRequest().permitAll());
        return http.build();
    }

    @Bean
    public Converter<Jwt, ? extends AbstractAuthenticationToken> jwtAuthenticationConverter() {
        // Runs once per request that carries a JWT; a subject that is missing or unknown to the
        // user store fails the conversion.
        return jwt -> {
            String username = resolveUsername(jwt);
            UserDto userDto = resolveUserDto(username);
            // The user DTO is the principal and the JWT is kept as the credentials; authorities
            // come from the user record, not from JWT claims.
            return new UsernamePasswordAuthenticationToken(userDto, jwt, userDto.getAuthorities());
        };
    }

    private UserDto resolveUserDto(String username) {
        // An empty subject, including a missing one mapped to the empty string, is rejected before
        // any lookup.
        if (username.isEmpty()) {
            throw new IllegalArgumentException("JWT subject is empty");
        }
        UserService userService = userServiceProvider.getObject();
        UserMapper userMapper = userMapperProvider.getObject();
        // The entity is mapped to the DTO; how a missing user is handled depends on findByUsername
        // and the mapper.
        User user = userService.findByUsername(username);
        return userMapper.mapFromEntity(user);
    }

    private static String resolveUsername(Jwt jwt) {
        String subject = jwt.getSubject();
        return subject != null ? subject : EMPTY_STRING;
    }

    /**
     * Exposes the AuthenticationManager that Spring Security builds, so it can be injected, for
     * example into PasswordAuthenticationProvider.
     */
    @Bean
    public AuthenticationManager authenticationManager(AuthenticationConfiguration configuration) throws Exception {
        return configuration.getAuthenticationManager();
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }
}
