/*
 * Tracks STOMP session lifecycle events and keeps two websocket user holders in step with them. A
 * subscription whose destination contains the administration topic path is recorded in the
 * administration holder under its session and subscription ids, and an unsubscribe removes that
 * pair again. A disconnect clears the user from the notification holder by name and the session
 * from the administration holder. Connects are only logged. After construction the component
 * reports its start through the initialization progress publisher.
 */
package com.garlania.service.socket.listeners;

import com.garlania.IAlxInitializationProgressEventPublisher;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.socket.config.WebSocketPathsProperties;
import com.garlania.service.socket.holders.WebsocketAdministrationTopicUsersHolder;
import com.garlania.service.socket.holders.WebsocketNotificationTopicUsersHolder;

import jakarta.annotation.PostConstruct;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.messaging.SessionConnectedEvent;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;
import org.springframework.web.socket.messaging.SessionSubscribeEvent;
import org.springframework.web.socket.messaging.SessionUnsubscribeEvent;

@Slf4j
@Component
public class WebSocketEventListener implements IAlxInitializationProgressEventPublisher {

    private final WebsocketAdministrationTopicUsersHolder websocketAdministrationTopicUsersHolder;

    private final WebsocketNotificationTopicUsersHolder websocketNotificationTopicUsersHolder;

    private final ApplicationEventPublisher eventPublisher;

    public WebSocketEventListener(WebsocketNotificationTopicUsersHolder websocketNotificationTopicUsersHolder,
                                  WebsocketAdministrationTopicUsersHolder websocketAdministrationTopicUsersHolder,
                                  ApplicationEventPublisher eventPublisher) {
        this.websocketNotificationTopicUsersHolder = websocketNotificationTopicUsersHolder;
        this.websocketAdministrationTopicUsersHolder = websocketAdministrationTopicUsersHolder;
        this.eventPublisher = eventPublisher;
    }

    @EventListener
    public void handleWebSocketConnectListener(SessionConnectedEvent event) {
        StompHeaderAccessor headerAccessor = StompHeaderAccessor.wrap(event.getMessage());
        // requireNonNull throws a NullPointerException when the connect message carries no
        // principal, so the name logged is always the principal's toString.
        String username = Objects.requireNonNull(headerAccessor.getUser()).toString();

        log.info("New websocket connection {}", username);
    }

    @EventListener
    public void handleWebSocketDisconnectListener(SessionDisconnectEvent event) {
        StompHeaderAccessor headerAccessor = StompHeaderAccessor.wrap(event.getMessage());
        // A disconnect without a principal throws here, before either holder is touched.
        String username = Objects.requireNonNull(headerAccessor.getUser()).toString();

        if (username != null) {
            // Notification entries are removed by user name, but administration entries are
            // removed by session id.
            websocketNotificationTopicUsersHolder.removeByWsUsername(username);
            websocketAdministrationTopicUsersHolder.removeSession(headerAccessor.getSessionId());
            log.info("Disconnected {}", username);
        }
    }

    @EventListener
    private void handleSessionSubscribeEvent(SessionSubscribeEvent event) {
        StompHeaderAccessor headerAccessor = StompHeaderAccessor.wrap(event.getMessage());

        String destination = headerAccessor.getDestination();

        // A null or empty destination skips both registration and logging.
        if (!StringUtilities.isEmpty(destination)) {
            // This is a substring match, not equality, so a destination that adds further path
            // segments after the administration topic also registers.
            if (destination.contains(WebSocketPathsProperties.getAdministrationTopic())) {
                websocketAdministrationTopicUsersHolder.addTopicConsumer(headerAccessor.getSessionId(), headerAccessor.getSubscriptionId());
            }

            log.info("Client subscribed to topic {}", destination);
        }
    }

    @EventListener
    private void handleSessionUnsubscribeEvent(SessionUnsubscribeEvent event) {
        StompHeaderAccessor headerAccessor = StompHeaderAccessor.wrap(event.getMessage());

        String subscriptionId = headerAccessor.getSubscriptionId();

        if (!StringUtilities.isEmpty(subscriptionId)) {
            // A STOMP unsubscribe frame names only the subscription id, not the destination. The
            // holder is therefore asked to remove the pair even for subscriptions it never
            // recorded.
            websocketAdministrationTopicUsersHolder.removeTopicConsumer(headerAccessor.getSessionId(), subscriptionId);

            log.info("Client unsubscribed from subscription {}", subscriptionId);
        }
    }

    /**
     * This runs once after dependency injection and passes the publisher, this bean and the
     * progress text to the interface's three-argument publishInit.
     */
    @PostConstruct
    public void publishInit() {
        publishInit(this.eventPublisher, this, "Initializing connections");
    }

}
