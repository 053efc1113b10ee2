package com.garlania.service.socket.messages;

/**
 * Severity levels a custom server message can carry; ERROR is the builder default.
 */
public enum CustomServerMessageNotificationType {
    ERROR,
    SUCCESS,
    WARNING,
}
