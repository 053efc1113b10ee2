// Stand-in for the outside licence library: a store or cipher password does not meet the policy.
package com.anylogic.internal.lm.license;

import java.security.GeneralSecurityException;

/**
 * Raised when a licence manager is created with a key store or cipher password that is missing or
 * too short.
 */
public class IllegalPasswordException extends GeneralSecurityException {

	public IllegalPasswordException(String message) {
		super(message);
	}
}
