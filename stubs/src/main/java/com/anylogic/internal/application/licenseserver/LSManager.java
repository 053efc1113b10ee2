// Stand-in for the outside licence library: the client of the licence server.
package com.anylogic.internal.application.licenseserver;

import com.anylogic.internal.application.AbstractLicenseContext;

import java.util.List;
import java.util.Objects;

/**
 * Licence server client of the stand-in library. It holds no licence server protocol, so every
 * request is refused: lease and drop answer with an error reply, and the queries throw. No host,
 * port, key or setting changes that.
 */
public final class LSManager {

	/** Error number of a refused request. */
	public static final String ERRNO_REFUSED = "LS-REFUSED";

	private LSManager() {
	}

	private static String refusal(AbstractLicenseContext context, String host, int port, String request) {
		Objects.requireNonNull(context, "licence context");
		return "The licence server " + host + ":" + port + " refused the " + request
				+ " request: licence server access is not available in this build";
	}

	public static Error dropLicense(AbstractLicenseContext context, String host, int port, long type, String hw,
			String user) throws Exception {
		return new Error(ERRNO_REFUSED, refusal(context, host, port, "drop"));
	}

	public static Key leaseLicense(AbstractLicenseContext context, String host, int port, long type, String hw,
			String computer, String user) throws Exception {
		return new Key(ERRNO_REFUSED, refusal(context, host, port, "lease"), null, null);
	}

	public static LSInfo getLicenseServerInfo(AbstractLicenseContext context, String host, int port) throws Exception {
		throw new Exception(refusal(context, host, port, "server information"));
	}

	public static LicenseCounts licenseCounts(AbstractLicenseContext context, String host, int port) throws Exception {
		throw new Exception(refusal(context, host, port, "licence count"));
	}

	public static List<LicenseInfo> getLicensesList(AbstractLicenseContext context, String host, int port) throws Exception {
		throw new Exception(refusal(context, host, port, "licence list"));
	}
}
