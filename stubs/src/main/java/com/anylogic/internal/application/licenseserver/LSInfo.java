// Stand-in for the outside licence library: what a licence server tells about its licence.
package com.anylogic.internal.application.licenseserver;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Licence held by a licence server: owner, edition, company, activation and support end dates.
 */
@Getter
@AllArgsConstructor
public class LSInfo {

	private final Date supExpDate;
	private final Extended extended;
	private final String edition;
	private final boolean supportExpired;
	private final Date actExpDate;
	private final String company;

	/**
	 * Owner of the server's licence.
	 */
	@Getter
	@AllArgsConstructor
	public static class Extended {
		private final String firstName;
		private final String lastName;
	}
}
