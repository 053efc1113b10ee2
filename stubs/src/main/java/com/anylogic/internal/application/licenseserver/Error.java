// Stand-in for the outside licence library: a licence server's reply status.
package com.anylogic.internal.application.licenseserver;

import lombok.Getter;

/**
 * Reply status of a licence server: an error number and an error text, both null when the request
 * succeeded.
 */
@Getter
public class Error {

	private final String errno;
	private final String error;

	public Error(String errno, String error) {
		this.errno = errno;
		this.error = error;
	}

	public boolean hasError() {
		return errno != null || error != null;
	}
}
