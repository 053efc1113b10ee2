/*
 * Lombok data class for a client's subscription message, with getters, setters and constructors
 * for its single username.
 */
package com.garlania.service.socket.messages;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Sent by a client after connecting: the login name of the user whose notifications this
 * websocket session receives.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubscriptionMessage {

	private String username;
}
