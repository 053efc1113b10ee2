/*
 * One downloadable build: edition, version, target OS, download URL and an optional warning with
 * its severity; Lombok generates accessors and a builder.
 */
package com.garlania.service.services.util;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ProductBuild {

	private String edition;
	private ALXVersion version;
	private String os;
	private String url;
	private String warningMessage;
	private WarningMessageType warningMessageType;

	@Override
	public String toString() {
		return "ProductBuild [edition=" + edition + ", version=" + version + ", os=" + os + ", url=" + url + "]";
	}
}
