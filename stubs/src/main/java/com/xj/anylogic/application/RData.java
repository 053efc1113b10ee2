// Stand-in for the outside licence library: the data of an unlock key request.
package com.xj.anylogic.application;

import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * What a user's unlock key request carries. toRequestText lists the fields that were set.
 */
@Getter
@Setter
@NoArgsConstructor
public class RData {

	private String orderId;
	private String firstName;
	private String middleName;
	private String lastName;
	private String email;
	private String companyName;
	private String departmentName;
	private String os;
	private String buildId;
	private byte[] hardwareInformationHash;
	private Long modification;
	private Long requestDate;

	/**
	 * One "Name=value" line per field that was set, in a fixed order; the hardware hash as
	 * lowercase hex, the modification bits as hex, the request date in epoch milliseconds.
	 */
	public String toRequestText() {
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("OrderId", orderId);
		fields.put("FirstName", firstName);
		fields.put("MiddleName", middleName);
		fields.put("LastName", lastName);
		fields.put("Email", email);
		fields.put("CompanyName", companyName);
		fields.put("DepartmentName", departmentName);
		fields.put("Os", os);
		fields.put("BuildId", buildId);
		fields.put("HardwareInformationHash",
				hardwareInformationHash == null ? null : HexFormat.of().formatHex(hardwareInformationHash));
		fields.put("Modification", modification == null ? null : Long.toHexString(modification));
		fields.put("RequestDate", requestDate);
		StringBuilder text = new StringBuilder();
		fields.forEach((name, value) -> {
			if (value != null) {
				text.append(name).append('=').append(value).append('\n');
			}
		});
		return text.toString();
	}
}
