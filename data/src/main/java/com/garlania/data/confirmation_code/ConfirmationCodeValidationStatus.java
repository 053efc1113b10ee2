/*
 * Plain outcome values with no data of their own.
 */
package com.garlania.data.confirmation_code;

/**
 * Result of checking a code a user sent back.
 */
public enum ConfirmationCodeValidationStatus {
	Valid,
	Invalid,
	AlreadyUsed,
	Expired
}
