/*
 * Severity levels a notification can carry.
 */
package com.garlania.service.execution.state;

public enum NotificationType {
	ERROR, WARNING, INFO
}
