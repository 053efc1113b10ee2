/*
 * Wraps SimpMessagingTemplate so other services can push payloads to everyone on the broker
 * destination, to the administration topic, or to the broker destination of a single user.
 */
package com.garlania.service.socket.controllers;

import com.garlania.service.socket.config.WebSocketPathsProperties;
import com.garlania.service.socket.messages.ChangeModelMessage;
import com.garlania.service.socket.messages.CustomServerMessageModel;
import com.garlania.service.socket.messages.UserSessionCloseRequest;

import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Controller;

@Slf4j
@Controller
@RequiredArgsConstructor
public class ValidationStompController {

    private final SimpMessagingTemplate simpMessagingTemplate;


    public void sendMessage(List<ChangeModelMessage> message) {
        this.simpMessagingTemplate.convertAndSend(WebSocketPathsProperties.getBroker(), message);
    }

    public void sendMessageToUser(List<ChangeModelMessage> message, @NonNull String username) {
        // convertAndSendToUser prefixes the destination with the user destination prefix and the
        // username, so only that user's sessions subscribed to the user form of the broker
        // destination receive the payload.
        this.simpMessagingTemplate.convertAndSendToUser(username, WebSocketPathsProperties.getBroker(), message);
    }

    public void sendObjectToUser(Object message, @NonNull String username) {
        this.simpMessagingTemplate.convertAndSendToUser(username, WebSocketPathsProperties.getBroker(), message);
    }

    public void sendSessionClosedToUser(@NonNull String username, String sessionId, UserSessionCloseRequest.Reason reason) {
        // Unlike the other methods, which forward the caller's object as it is, this one builds
        // the payload from the session id and the reason.
        this.simpMessagingTemplate.convertAndSendToUser(username, WebSocketPathsProperties.getBroker(), UserSessionCloseRequest.sessionCloseRequest(sessionId, reason));
    }

    public void sendBroadcastAdministrationTopicMessage(List<ChangeModelMessage> message) {
        this.simpMessagingTemplate.convertAndSend(WebSocketPathsProperties.getAdministrationTopic(), message);
    }

    public void sendNotificationToUser(List<CustomServerMessageModel> message, @NonNull String username) {
        this.simpMessagingTemplate.convertAndSendToUser(username, WebSocketPathsProperties.getBroker(), message);
    }
}
