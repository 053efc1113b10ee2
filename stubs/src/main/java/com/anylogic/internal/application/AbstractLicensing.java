// Stand-in for the outside licence library: builds licence managers from the product's parameters.
package com.anylogic.internal.application;

import com.anylogic.internal.lm.license.CipherParam;
import com.anylogic.internal.lm.license.IllegalPasswordException;
import com.anylogic.internal.lm.license.KeyStoreParam;
import com.anylogic.internal.lm.license.LicenseManager;
import com.anylogic.internal.lm.license.LicenseParam;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.HexFormat;

/**
 * The product supplies the key store, cipher and licence parameters; this base puts them together
 * into licence managers.
 */
public abstract class AbstractLicensing {

	protected AbstractLicensing() {
	}

	public abstract KeyStoreParam createKeyStoreParam(String alias);

	public abstract KeyStoreParam createDonglelessKeyStoreParam(String publicStore);

	public abstract CipherParam createCipherParam();

	public abstract LicenseParam createLicenseParam(KeyStoreParam publicKeyStoreParam, CipherParam cipherParam);

	/**
	 * The floating dongleless alias uses the key store given as hex text; any other alias uses the
	 * product's own key store.
	 */
	public LicenseManager createLicenseManager(String alias, String publicStore) throws IllegalPasswordException {
		KeyStoreParam keyStoreParam = LicenseHelper.PUBLIC_FLOATING_DONGLELESS_LICENSE_KEY.equals(alias)
				? createDonglelessKeyStoreParam(publicStore)
				: createKeyStoreParam(alias);
		return new LicenseManager(createLicenseParam(keyStoreParam, createCipherParam()));
	}

	/**
	 * Opens a dongleless key store given as hex text and returns the SHA-256 fingerprint (lowercase
	 * hex) of the certificate under its inner alias. Fails if the store cannot be opened with the
	 * product's password or holds no such certificate.
	 */
	public String extractDongllessCertificateFingerprint(String publicStore) throws Exception {
		KeyStoreParam param = createDonglelessKeyStoreParam(publicStore);
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = param.getStream()) {
			store.load(in, param.getStorePwd().toCharArray());
		}
		Certificate certificate = store.getCertificate(param.getAlias());
		if (certificate == null) {
			throw new InvalidLicenseException("The licence server key store holds no certificate");
		}
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
	}
}
