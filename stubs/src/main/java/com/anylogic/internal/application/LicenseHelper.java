// Stand-in for the outside licence library: names of the library's public key aliases.
package com.anylogic.internal.application;

/**
 * Aliases of the public keys for dongleless licences, which the licence server hands out with
 * their own key store.
 */
public final class LicenseHelper {

	/** Alias of the key inside a dongleless key store sent by the licence server. */
	public static final String PUBLIC_DONGLELESS_INNER_ALIAS = "dongleless-inner";

	/** Alias that selects the licence server's floating dongleless key store. */
	public static final String PUBLIC_FLOATING_DONGLELESS_LICENSE_KEY = "floating-dongleless";

	private LicenseHelper() {
	}
}
