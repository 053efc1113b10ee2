// Stand-in for the outside licence library: what identifies this product to the licence server.
package com.anylogic.internal.application;

import com.anylogic.internal.application.licenseserver.Product;

import lombok.Getter;

/**
 * The client key and trust stores, the product and its version, as sent to a licence server.
 */
@Getter
public abstract class AbstractLicenseContext {

	private final String keyStorePath;
	private final String keyStorePassword;
	private final String trustStorePath;
	private final String trustStorePassword;
	private final Product product;
	private final int productType;
	private final String applicationVersion;

	protected AbstractLicenseContext(String keyStorePath, String keyStorePassword, String trustStorePath,
			String trustStorePassword, Product product, int productType, String applicationVersion) {
		this.keyStorePath = keyStorePath;
		this.keyStorePassword = keyStorePassword;
		this.trustStorePath = trustStorePath;
		this.trustStorePassword = trustStorePassword;
		this.product = product;
		this.productType = productType;
		this.applicationVersion = applicationVersion;
	}
}
