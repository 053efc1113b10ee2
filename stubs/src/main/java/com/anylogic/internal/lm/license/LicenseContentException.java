// Stand-in for the outside licence library: a licence key or its content is not acceptable.
package com.anylogic.internal.lm.license;

import java.security.GeneralSecurityException;

/**
 * Raised when a licence key cannot be installed or verified. It is a GeneralSecurityException, which
 * the callers catch to try the next public key.
 */
public class LicenseContentException extends GeneralSecurityException {

	public LicenseContentException(String message) {
		super(message);
	}
}
