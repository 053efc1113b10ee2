// Stand-in for the outside licence library: the content of a verified licence key.
package com.xj.anylogic.lm;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Licence content: when it was issued, when it ends, and the product's own data (extra).
 */
@Getter
@Setter
@NoArgsConstructor
public class LicenseContent {

	private Object extra;
	private Date issued;
	private Date notAfter;
}
