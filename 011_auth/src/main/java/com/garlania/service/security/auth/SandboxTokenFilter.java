/*
 * In sandbox mode, intercepts POSTs to /oauth/token for an inactive user who has an active email
 * confirmation code and gives the right password. It writes a 200 JSON "email confirmation
 * pending" reply, built with the localized message and the code's regeneration block date, instead
 * of running the rest of the chain. Every other request, and every request outside sandbox mode,
 * passes through unchanged. OncePerRequestFilter makes sure the check runs at most once per
 * request.
 */
package com.garlania.service.security.auth;

import com.garlania.data.auth.User;
import com.garlania.data.auth.UserStatus;
import com.garlania.data.confirmation_code.ConfirmationCode;
import com.garlania.data.resource.Messages;
import com.garlania.service.api.token.ApiExtraDataEmailConfirmationInfo;
import com.garlania.service.api.token.ApiTokenResponse;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.UserManager;
import com.garlania.service.business.util.JSONUtils;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@RequiredArgsConstructor
@Component
@Slf4j
public class SandboxTokenFilter extends OncePerRequestFilter {

    private final UserManager userManager;
    private final IAlxMessageSource messageSource;
    /**
     * Not final, so Lombok's constructor leaves it out; the setter below fills it.
     */
    private PasswordEncoder passwordEncoder;
    private final BusinessConfiguration businessConfiguration;

    @Autowired
    public void setPasswordEncoder(@Lazy PasswordEncoder passwordEncoder) {
        this.passwordEncoder = passwordEncoder;
    }

    /**
     * The sandbox flag is read on every request, so the filter has an effect only while isSandbox
     * is true.
     */
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        if (!businessConfiguration.isSandbox()) {
            filterChain.doFilter(request, response);
            return;
        }

        // The servlet path and method must match exactly; a GET or any other path goes straight to
        // the chain.
        if ("/oauth/token".equals(request.getServletPath()) && "POST".equals(request.getMethod())) {
            String username = request.getParameter("username");
            User user = userManager.findByUsernameOrNull(username);
            // Only a found user whose status is Inactive is considered; active users fall through
            // to normal token handling.
            if(null != user && user.getStatus() == UserStatus.Inactive) {
                // A user with no active email confirmation code falls through, so the request
                // reaches the token endpoint.
                ConfirmationCode confirmationCode = user.getActiveEmailConfirmationCode();
                if(null != confirmationCode) {
                    String password = request.getParameter("password");
                    // The raw password parameter is checked against the stored hash; on a mismatch
                    // the request continues down the chain.
                    if(passwordEncoder.matches(password, user.getPassword())) {
                        // Status and content type are set before anything is written to the body.
                        response.setStatus(HttpStatus.OK.value());
                        response.setContentType("application/json");
                        // The message uses the current request's locale, with the user's email as
                        // its single argument.
                        LocalizedMessages localizedMessages = new LocalizedMessages(LocaleContextHolder.getLocale(), messageSource);
                        // The body reports the pending-confirmation status with the user's id, the
                        // code's regeneration block date and the localized message.
                        ApiTokenResponse responsePOJO = ApiTokenResponse.builder().status(ApiTokenResponse.EmailConfirmationPending).extra(
                                ApiExtraDataEmailConfirmationInfo.builder()
                                        .regenerateBlockedUntilDate(confirmationCode.getRegenerateBlockedUntilDate())
                                        .userId(user.getId())
                                        .message(
                                                localizedMessages.getMessage(Messages.Sandbox_EmailConfirmationConfirmationLinkSent, new Object[]{user.getEmail()})
                                        ).build()).build();
                        // The JSON is written and flushed, and the method returns without calling
                        // the chain, so no token is issued for this request.
                        response.getWriter().write(JSONUtils.toJson(responsePOJO));
                        response.getWriter().flush();
                        return;
                    }
                }
            }
        }

        // Reached on every path that did not write the sandbox reply.
        filterChain.doFilter(request, response);
    }
}
