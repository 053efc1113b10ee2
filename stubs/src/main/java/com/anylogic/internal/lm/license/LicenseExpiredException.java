// Stand-in for the outside licence library: the licence is past its end date.
package com.anylogic.internal.lm.license;

import java.util.Date;

/**
 * Raised when a licence is past its end date. Checked, and unrelated to the library's other licence
 * exceptions, so callers can catch it on its own.
 */
public class LicenseExpiredException extends Exception {

	private final Date notAfter;

	public LicenseExpiredException(String message, Date notAfter) {
		super(message);
		this.notAfter = notAfter == null ? null : new Date(notAfter.getTime());
	}

	public Date getNotAfter() {
		return notAfter == null ? null : new Date(notAfter.getTime());
	}
}
