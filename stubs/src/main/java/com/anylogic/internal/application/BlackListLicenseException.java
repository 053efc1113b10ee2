// Stand-in for the outside licence library: a licence key is on the black list.
package com.anylogic.internal.application;

/**
 * Checked exception for a black-listed key; it carries the hash of that key.
 */
public class BlackListLicenseException extends Exception {

	private final String licenseHash;

	public BlackListLicenseException(String licenseHash) {
		super("The licence key " + licenseHash + " is black-listed");
		this.licenseHash = licenseHash;
	}

	public String getLicenseHash() {
		return licenseHash;
	}
}
