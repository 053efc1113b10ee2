/*
 * Gives start-up beans two default methods that wrap a message and optional details in an
 * InitializationProgressEvent and publish it through the Spring publisher passed in. The interface
 * holds no state, so every call needs that publisher.
 */
package com.garlania;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Implemented by beans that report a step of the server start-up: each step is published as an
 * {@link InitializationProgressEvent} that listeners (start-up progress display, logs) may follow.
 */
public interface IAlxInitializationProgressEventPublisher {

    /**
     * Publishes that the given source reached the given start-up step.
     */
    default void publishInit(ApplicationEventPublisher publisher, Object source, String message) {
        publishInit(publisher, source, message, null);
    }

    /**
     * Publishes that the given source reached the given start-up step, with details (e.g. a
     * cache name or settings); details may be null.
     */
    default void publishInit(ApplicationEventPublisher publisher, Object source, String message, String details) {
        publisher.publishEvent(new InitializationProgressEvent(source, message, details));
    }

    /**
     * One step of the start-up.
     */
    @Getter
    class InitializationProgressEvent extends ApplicationEvent {

        private final String message;
        private final String details;

        public InitializationProgressEvent(Object source, String message, String details) {
            super(source);
            this.message = message;
            this.details = details;
        }

        @Override
        public String toString() {
            // Joins message and details for display: for example, "Cache loaded" and "users" give
            // "Cache loaded: users". Without details, only the message is shown.
            return details == null ? message : message + ": " + details;
        }
    }
}
