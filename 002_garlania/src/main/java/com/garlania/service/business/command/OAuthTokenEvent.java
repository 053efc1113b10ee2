package com.garlania.service.business.command;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * Spring application event carrying the token event kind and the affected username. Both are fixed
 * at construction.
 */
@Getter
public class OAuthTokenEvent extends ApplicationEvent {

	public enum OAuthTokenEventType {
		WillInvalidateAccessToken,
		DidInvalidateAccessToken,
		RefreshTokenExpired
	}

	private OAuthTokenEventType type;

	private String username;

	public OAuthTokenEvent(Object source, OAuthTokenEventType type, String username) {
		super(source);
		this.type = type;
		this.username = username;
	}
}
