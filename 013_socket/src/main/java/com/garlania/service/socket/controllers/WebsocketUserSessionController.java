/*
 * Handles the login message a client sends after connecting and keeps at most one stored session
 * per user. An existing session is deleted and announced as closed before a new one is created and
 * saved. After each login the session change notifier is asked to publish the session list and the
 * user's details.
 */
package com.garlania.service.socket.controllers;

import com.garlania.service.business.IUserSessionController;
import com.garlania.service.business.UserSessionMonitor;
import com.garlania.service.business.notification.IAlxSessionChangeNotifier;
import com.garlania.service.socket.config.WebSocketPathsProperties;
import com.garlania.service.socket.handlers.UserSessionHolder;
import com.garlania.service.socket.messages.UserSessionCloseRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Controller;

@Slf4j
@Controller
@RequiredArgsConstructor
public class WebsocketUserSessionController implements IUserSessionController {
    private final UserSessionHolder userSessionHolder;
    private final SimpMessagingTemplate simpMessagingTemplate;
    private final UserSessionMonitor userSessionMonitor;
    private final IAlxSessionChangeNotifier sessionChangeNotifier;

    /**
     * Together with the application prefix, the client sends to
     * "/alx-api-ws/alx-notifications-ws", and a payload such as "userId=42" becomes user 42.
     */
    @MessageMapping("/alx-notifications-ws")
    public void receiveUserIdWhenUserLoggedIn(String queryParam) throws Exception {
        var userId = extractUserId(queryParam);
        log.debug("---> User: {} try to login", userId);
        createSession(userId);
    }

    // Payload has the form "userId=<id>"
    private Long extractUserId(String queryParam) {
        // Every "userId=" occurrence is removed and the rest is parsed, so a payload holding any
        // other text throws NumberFormatException.
        return Long.valueOf(queryParam.replaceAll("userId=", ""));
    }

    public void createSession(long userId) {
        // Locking on userSessionMonitor makes the lookup, drop and create one step for all code
        // holding the same lock, so two concurrent logins of one user cannot both find no session.
        synchronized (userSessionMonitor) {
            var sessionId = userSessionHolder.getCurrentSession(userId);
            if (sessionId != null) {
                userSessionHolder.dropSessions(userId);
                log.debug("<--- User: {} already have active session: {}, session should be closed", userId, sessionId);

                simpMessagingTemplate.convertAndSend(WebSocketPathsProperties.getBroker(), UserSessionCloseRequest.sessionCloseRequest(sessionId, UserSessionCloseRequest.Reason.SIGNED_FROM_ANOTHER_DEVICE));
            }
            var newSessionId = userSessionHolder.createSession(userId);
            sessionChangeNotifier.sendAlxUserSessionNotificationMessage();
            sessionChangeNotifier.sendUserDetailNotificationMessage(userId);
            log.debug("---> Created new session: {} for user: {}", newSessionId, userId);
        }
    }

}
