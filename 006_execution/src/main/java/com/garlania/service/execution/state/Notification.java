/*
 * Pairs a notification type with its text.
 */
package com.garlania.service.execution.state;

public class Notification {

	private NotificationType type;
	private String text;

}
