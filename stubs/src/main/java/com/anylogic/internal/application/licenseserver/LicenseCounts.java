// Stand-in for the outside licence library: seat counts of a licence server.
package com.anylogic.internal.application.licenseserver;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How many seats a licence server has and how many of them are leased.
 */
@Getter
@AllArgsConstructor
public class LicenseCounts {

	private final int total;
	private final int leased;
}
