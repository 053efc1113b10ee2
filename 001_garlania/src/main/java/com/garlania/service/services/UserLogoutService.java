/*
 * Ends a user's sessions and related state, either on a direct call or in reaction to OAuth token
 * events. Holding the session monitor lock, it drops the user's sessions and notifies clients with
 * the session that was current. It then clears the user's command stack and, on a server, closes
 * the open project unless the user signed in from another device.
 */
package com.garlania.service.services;

import com.garlania.data.auth.User;
import com.garlania.service.business.CommonManager;
import com.garlania.service.business.PlatformConfiguration;
import com.garlania.service.business.UserManager;
import com.garlania.service.business.UserSessionMonitor;
import com.garlania.service.business.command.OAuthTokenEvent;
import com.garlania.service.services.notifications.NotificationService;
import com.garlania.service.socket.handlers.UserSessionHolder;
import com.garlania.service.socket.messages.UserSessionCloseRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class UserLogoutService implements ApplicationListener<OAuthTokenEvent> {

    private final UserSessionMonitor userSessionMonitor;
    private final UserManager userService;
    private final UserSessionHolder userSessionHolder;
    private final CommonManager commonManager;
    private final PlatformConfiguration platformConfiguration;
    private final NotificationService notificationService;
    private final ProjectService projectService;

    public void logout(String username, UserSessionCloseRequest.Reason reason) {
        // Locking on the session monitor serializes this logout with any other code synchronized
        // on the same monitor.
        synchronized (userSessionMonitor) {
            User user = userService.findByUsername(username);

            // The current session id is read before the sessions are dropped, so that the close
            // message names the session that was active.
            String sessionId = userSessionHolder.getCurrentSession(user.getId());
            userSessionHolder.dropSessions(user.getId());

            notificationService.sendSessionClosedMessage(username, sessionId, reason);
            commonManager.clearStack(username, false);

            //unload projects only in server app
            if (reason != UserSessionCloseRequest.Reason.SIGNED_FROM_ANOTHER_DEVICE
                    && platformConfiguration.isServer()
                    && null != user.getCurrentProjectId()) {
                projectService.closeCurrentProject(user, false);
            }

            log.debug("<--- User: {} logged out, session: {} was closed", user.getId(), sessionId);
        }
    }

    @Override
    public void onApplicationEvent(OAuthTokenEvent event) {
        // An expired refresh token logs out as AUTH_TOKEN_EXPIRED. An access token about to be
        // invalidated logs out as SIGNED_FROM_ANOTHER_DEVICE, which keeps the project open. Other
        // event types are ignored.
        if(event.getType() == OAuthTokenEvent.OAuthTokenEventType.RefreshTokenExpired) {
            logout(event.getUsername(), UserSessionCloseRequest.Reason.AUTH_TOKEN_EXPIRED);
        } else if (OAuthTokenEvent.OAuthTokenEventType.WillInvalidateAccessToken == event.getType()) {
            logout(event.getUsername(), UserSessionCloseRequest.Reason.SIGNED_FROM_ANOTHER_DEVICE);
        }
    }
}
