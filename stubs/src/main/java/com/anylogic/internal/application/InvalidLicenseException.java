// Stand-in for the outside licence library: a licence key or licence state is not valid.
package com.anylogic.internal.application;

/**
 * Checked exception for an invalid licence. It is unrelated to BlackListLicenseException and to the
 * library's LicenseExpiredException, so callers can catch each of them on its own.
 */
public class InvalidLicenseException extends Exception {

	public InvalidLicenseException() {
		super();
	}

	public InvalidLicenseException(String message) {
		super(message);
	}

	public InvalidLicenseException(Throwable cause) {
		super(cause);
	}
}
