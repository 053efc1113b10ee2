/*
 * Websocket handshake handler that gives every session a new principal named by a random UUID
 * string, so two sessions of one user never share a name.
 */
package com.garlania.service.socket.handlers;

import java.security.Principal;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;

/**
 * Gives every websocket session its own principal, named by a random id. A client then subscribes
 * with its username, which maps that username to this id, and messages for the user are sent to
 * the id's user destinations.
 */
public class UserHandshakeHandler extends DefaultHandshakeHandler {

	@Override
	protected Principal determineUser(ServerHttpRequest request, WebSocketHandler wsHandler, Map<String, Object> attributes) {
		// Each handshake draws a fresh UUID; the request, the handler and the attributes are not
		// read.
		return new WebsocketSessionPrincipal(UUID.randomUUID().toString());
	}

	/**
	 * The principal of one websocket session; its string form is its name, as the session's
	 * listeners and controllers read it.
	 */
	private record WebsocketSessionPrincipal(String name) implements Principal {

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
