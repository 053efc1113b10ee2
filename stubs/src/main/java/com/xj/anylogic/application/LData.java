// Stand-in for the outside licence library: the product's data inside a licence.
package com.xj.anylogic.application;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Licence data of the product: licence kind bits (modification), support end (epoch ms, 0 for
 * none), the hardware hash the licence is bound to, and its holder.
 */
@Getter
@Setter
@NoArgsConstructor
public class LData {

	private long modification;
	private long supportEndDate;
	private byte[] hardwareInformationHash;
	private String firstName;
	private String lastName;
	private String orderId;
	private String companyName;
}
