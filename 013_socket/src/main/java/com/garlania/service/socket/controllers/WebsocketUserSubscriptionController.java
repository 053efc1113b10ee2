/*
 * Records which principal subscribed under which username. A client message to
 * "/alx-api-ws/subscribe" carries a username, and the principal of the sending session is stored
 * against it in the notification topic holder.
 */
package com.garlania.service.socket.controllers;

import com.garlania.service.socket.holders.WebsocketNotificationTopicUsersHolder;
import com.garlania.service.socket.messages.SubscriptionMessage;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.stereotype.Controller;

@Controller
@Slf4j
@RequiredArgsConstructor
public class WebsocketUserSubscriptionController {
    private final WebsocketNotificationTopicUsersHolder websocketNotificationTopicUsersHolder;

    @MessageMapping("/subscribe")
    public void registerSubscription(@Payload SubscriptionMessage message, SimpMessageHeaderAccessor headerAccessor) {
        String username = message.getUsername();
        // A message without a principal fails here with NullPointerException and nothing is
        // stored; the value stored is the principal's toString().
        String userId = Objects.requireNonNull(headerAccessor.getUser()).toString();
        websocketNotificationTopicUsersHolder.appendWsUsername(username, userId);
    }
}
