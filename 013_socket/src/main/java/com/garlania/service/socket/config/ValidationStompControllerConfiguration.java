/*
 * Sets up STOMP messaging over WebSocket with a SockJS fallback. Clients connect at the endpoint
 * path from WebSocketPathsProperties, send application messages under its app prefix, and receive
 * from an in-memory simple broker under its broker prefix. Each connection passes through the
 * handshake handler and the session interceptor, and a dedicated one-thread scheduler drives the
 * heartbeats.
 */
package com.garlania.service.socket.config;

import com.garlania.service.socket.handlers.UserHandshakeHandler;

import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.server.support.HttpSessionHandshakeInterceptor;

@Component
@EnableWebSocketMessageBroker
public class ValidationStompControllerConfiguration implements WebSocketMessageBrokerConfigurer {
    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint(WebSocketPathsProperties.getEndpoint())
                .setHandshakeHandler(new UserHandshakeHandler())
                .setAllowedOriginPatterns("*")
                .withSockJS()
                .setInterceptors(new HttpSessionHandshakeInterceptor());
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry config) {
        // The scheduler is created here rather than injected, so initialize() must run before it
        // is handed to the broker, or the heartbeat tasks would have no executor.
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        taskScheduler.setPoolSize(1);

        taskScheduler.setThreadNamePrefix("alx-ws-heartbeat-");
        taskScheduler.initialize();
        config.setApplicationDestinationPrefixes(WebSocketPathsProperties.getApp())
                .enableSimpleBroker(WebSocketPathsProperties.getBroker())
                .setHeartbeatValue(new long[]{60000, 60000})
                .setTaskScheduler(taskScheduler);

    }
}
