/*
 * Severity levels for a build's warning message, from lowest to highest.
 */
package com.garlania.service.services.util;

public enum WarningMessageType {
	Low, Medium, High
}
