// Stand-in for the outside licence library: a licence server's reply to a lease request.
package com.anylogic.internal.application.licenseserver;

import lombok.Getter;

/**
 * A leased licence key (hex text) with the server's public key store (hex text), or the error the
 * server answered instead.
 */
@Getter
public class Key extends Error {

	private final String publicStore;
	private final String key;

	public Key(String errno, String error, String publicStore, String key) {
		super(errno, error);
		this.publicStore = publicStore;
		this.key = key;
	}
}
