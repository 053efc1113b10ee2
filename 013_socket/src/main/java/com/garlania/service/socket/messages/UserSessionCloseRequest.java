/*
 * Message that names a closed session and one of three reasons; Lombok generates the getters and
 * the two-argument constructor.
 */
package com.garlania.service.socket.messages;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Tells a client that its session was closed, and why.
 */
@Getter
@AllArgsConstructor
public class UserSessionCloseRequest {

    public enum Reason {
        SIGNED_FROM_ANOTHER_DEVICE,
        AUTH_TOKEN_EXPIRED,
        BY_ADMIN
    }

    private String sessionId;

    private Reason reason;

    /**
     * Factory that only forwards both values to the constructor.
     */
    public static UserSessionCloseRequest sessionCloseRequest(String sessionId, Reason reason) {
        return new UserSessionCloseRequest(sessionId, reason);
    }
}
