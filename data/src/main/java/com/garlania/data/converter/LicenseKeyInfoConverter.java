/*
 * Stores LicenseKeyInfo as JSON through the shared mapper of JsonAttributeConverter.
 */
package com.garlania.data.converter;

import com.garlania.data.auth.LicenseKeyInfo;
import jakarta.persistence.Converter;

@Converter
public class LicenseKeyInfoConverter extends JsonAttributeConverter<LicenseKeyInfo>
		implements jakarta.persistence.AttributeConverter<LicenseKeyInfo, String> {

	public LicenseKeyInfoConverter() {
		super(LicenseKeyInfo.class);
	}
}
