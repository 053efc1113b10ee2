// Stand-in for the outside licence library: one licence leased from a licence server.
package com.anylogic.internal.application.licenseserver;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A lease: the user holding it and the hardware information (hex text) it is bound to.
 */
@Getter
@AllArgsConstructor
public class LicenseInfo {

	private final String user;
	private final String hwi;
}
