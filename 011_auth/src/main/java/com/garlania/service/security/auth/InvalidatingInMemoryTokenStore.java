/*
 * Keeps OAuth2 authorizations in memory, keyed by id. Saving a new authorization for a user first
 * drops that user's earlier one and publishes events around the removal. Each saved authorization
 * with an expiring refresh token gets a task on a shared daemon timer, which publishes a
 * refresh-token-expired event once the token has lapsed. Tasks are tracked per principal name in a
 * map guarded by its own lock, so scheduling, cancelling and shutdown all go through that lock. A
 * lookup by token scans every stored authorization.
 */
package com.garlania.service.security.auth;

import com.garlania.service.business.command.OAuthTokenEvent;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class InvalidatingInMemoryTokenStore implements OAuth2AuthorizationService, DisposableBean {

    private final ApplicationEventPublisher applicationEventPublisher;
    /**
     * A concurrent map, so removing an entry while iterating over values in
     * invalidateExistingTokensForPrincipal does not throw.
     */
    private final Map<String, OAuth2Authorization> authorizations = new ConcurrentHashMap<>();
    /**
     * Maps a principal name to at most one pending expiry task. It is a plain HashMap, so every
     * access must hold its monitor.
     */
    private final Map<String, TimerTask> timerTasks = new HashMap<>();
    /**
     * Runs on a daemon thread, so it does not keep the JVM alive. That one thread runs all expiry
     * tasks in turn.
     */
    private final Timer timer = new Timer(true);

    @Override
    public void save(OAuth2Authorization authorization) {
        if (authorization == null) {
            return;
        }
        OAuth2Authorization existingById = authorizations.get(authorization.getId());
        // The same id with the same principal means the authorization is being updated in place,
        // for example after a refresh, so it is simply overwritten. Any other save first evicts
        // the principal's existing authorization.
        boolean isTokenRotation = existingById != null
                && existingById.getPrincipalName().equals(authorization.getPrincipalName());
        if (!isTokenRotation) {
            invalidateExistingTokensForPrincipal(authorization.getPrincipalName());
        }
        authorizations.put(authorization.getId(), authorization);
        scheduleRefreshTokenExpiry(authorization);
    }

    public void remove(OAuth2Authorization authorization) {
        if (authorization == null) {
            return;
        }
        authorizations.remove(authorization.getId());
        // The task is cancelled by principal name, so this also cancels a task that was scheduled
        // for a different authorization of the same user.
        cancelRefreshTokenTask(authorization.getPrincipalName());
    }

    public OAuth2Authorization findById(String id) {
        return authorizations.get(id);
    }

    @Override
    public OAuth2Authorization findByToken(String token, OAuth2TokenType tokenType) {
        if (token == null) {
            return null;
        }
        for (OAuth2Authorization authorization : authorizations.values()) {
            if (matchesToken(authorization, token, tokenType)) {
                return authorization;
            }
        }
        return null;
    }

    private boolean matchesToken(OAuth2Authorization authorization, String token, OAuth2TokenType tokenType) {
        // A null token type checks both the access token and the refresh token. Any other type,
        // such as an authorization code, never matches.
        if (tokenType == null || OAuth2TokenType.ACCESS_TOKEN.equals(tokenType)) {
            OAuth2Authorization.Token<OAuth2AccessToken> accessToken = authorization.getAccessToken();
            if (accessToken != null && token.equals(accessToken.getToken().getTokenValue())) {
                return true;
            }
        }
        if (tokenType == null || OAuth2TokenType.REFRESH_TOKEN.equals(tokenType)) {
            OAuth2Authorization.Token<OAuth2RefreshToken> refreshToken = authorization.getRefreshToken();
            return refreshToken != null && token.equals(refreshToken.getToken().getTokenValue());
        }
        return false;
    }

    /**
     * Removes only the first matching authorization and then returns. The Will and Did events
     * bracket the removal, so listeners can see the state both before and after it.
     */
    private void invalidateExistingTokensForPrincipal(String principalName) {
        for (OAuth2Authorization authorization : authorizations.values()) {
            if (authorization.getPrincipalName().equals(principalName)) {
                applicationEventPublisher.publishEvent(new OAuthTokenEvent(
                        this,
                        OAuthTokenEvent.OAuthTokenEventType.WillInvalidateAccessToken,
                        principalName
                ));
                authorizations.remove(authorization.getId());
                applicationEventPublisher.publishEvent(new OAuthTokenEvent(
                        this,
                        OAuthTokenEvent.OAuthTokenEventType.DidInvalidateAccessToken,
                        principalName
                ));
                cancelRefreshTokenTask(principalName);
                return;
            }
        }
    }

    /**
     * With no refresh token or no expiry time, nothing is scheduled and the principal's old task
     * is kept.
     */
    private void scheduleRefreshTokenExpiry(OAuth2Authorization authorization) {
        OAuth2Authorization.Token<OAuth2RefreshToken> refreshToken = authorization.getRefreshToken();
        if (refreshToken == null) {
            return;
        }
        Instant expiresAt = refreshToken.getToken().getExpiresAt();
        if (expiresAt == null) {
            return;
        }

        String username = authorization.getPrincipalName();
        cancelRefreshTokenTask(username);

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The task re-checks the clock, and it publishes only while it is still the task
                // registered for its user, so a task that has been replaced stays silent.
                boolean didExpired = Instant.now().isAfter(expiresAt);
                if (didExpired) {
                    boolean shouldHandle = false;
                    synchronized (timerTasks) {
                        if (timerTasks.get(username) == this) {
                            timerTasks.remove(username);
                            shouldHandle = true;
                        }
                    }
                    if (shouldHandle) {
                        // Here "this" is the TimerTask, so the event source is the task, not the
                        // store. A failing listener must not end the shared timer's thread, or
                        // every later save could not schedule its expiry.
                        try {
                            applicationEventPublisher.publishEvent(new OAuthTokenEvent(
                                    this,
                                    OAuthTokenEvent.OAuthTokenEventType.RefreshTokenExpired,
                                    username
                            ));
                        } catch (RuntimeException e) {
                            log.error("Handling the expired refresh token of {} failed", username, e);
                        }
                    }
                }
            }
        };

        // Runs ten seconds after expiry and never takes a negative delay. A token expiring 60 s
        // from now gets a delay of 70,000 ms. A token already 20 s past expiry gives -10,000,
        // which is clamped to 0 so the task runs at once.
        timer.schedule(timerTask, Math.max(0,
                expiresAt.toEpochMilli() - System.currentTimeMillis() + 10 * 1000));
        synchronized (timerTasks) {
            timerTasks.put(username, timerTask);
        }
    }

    private void cancelRefreshTokenTask(String username) {
        synchronized (timerTasks) {
            TimerTask task = timerTasks.remove(username);
            if (task != null) {
                task.cancel();
            }
        }
    }

    @Override
    public void destroy() throws Exception {
        // Cancels every pending task and then the timer, whose thread then stops. The timer cannot
        // schedule anything after this.
        synchronized (timerTasks) {
            timerTasks.values().forEach(TimerTask::cancel);
            timerTasks.clear();
        }
        timer.cancel();
    }
}
