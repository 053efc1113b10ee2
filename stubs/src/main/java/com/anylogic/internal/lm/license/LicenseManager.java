// Stand-in for the outside licence library: installs and verifies licence keys.
package com.anylogic.internal.lm.license;

import com.xj.anylogic.lm.LicenseContent;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HexFormat;
import java.util.Objects;

/**
 * Licence manager of the stand-in library. It carries no key verifier, so no key is ever accepted:
 * install and verify always fail with LicenseContentException, whatever key, setting or date is
 * given. The checks of the calling code therefore stay in force.
 */
public class LicenseManager {

	/** Shortest store or cipher password the manager accepts. */
	private static final int MIN_PASSWORD_LENGTH = 6;

	private final LicenseParam param;

	/** SHA-256 of the key last offered to install, as lowercase hex; null before any install. */
	private String hashKey;

	public LicenseManager(LicenseParam param) throws NullPointerException, IllegalPasswordException {
		this.param = Objects.requireNonNull(param, "licence parameters");
		Objects.requireNonNull(param.getKeyStoreParam(), "key store parameters");
		Objects.requireNonNull(param.getCipherParam(), "cipher parameters");
		checkPassword("key store", param.getKeyStoreParam().getStorePwd());
		checkPassword("cipher", param.getCipherParam().getKeyPwd());
	}

	private static void checkPassword(String what, String password) throws IllegalPasswordException {
		if (password == null || password.isBlank() || password.length() < MIN_PASSWORD_LENGTH) {
			throw new IllegalPasswordException("The " + what + " password must have at least "
					+ MIN_PASSWORD_LENGTH + " characters");
		}
	}

	protected LicenseParam getLicenseParam() {
		return param;
	}

	/**
	 * Records the hash of the offered key, then refuses it: this library has no verifier, so no key
	 * can be decoded into licence content.
	 */
	public synchronized LicenseContent install(byte[] key) throws Exception {
		Objects.requireNonNull(key, "licence key");
		hashKey = sha256(key);
		throw new LicenseContentException("The licence key for " + param.getSubject()
				+ " cannot be verified: no licence key verifier is present");
	}

	/**
	 * Refuses: no licence is ever installed.
	 */
	public synchronized LicenseContent verify() throws Exception {
		throw new LicenseContentException("No licence is installed for " + param.getSubject());
	}

	/**
	 * Checks decoded content: it must carry its extra data and must not be past its end date.
	 */
	protected synchronized void validate(LicenseContent content) throws LicenseContentException, LicenseExpiredException {
		if (content == null || content.getExtra() == null) {
			throw new LicenseContentException("The licence content is incomplete");
		}
		Date notAfter = content.getNotAfter();
		if (notAfter != null && notAfter.before(new Date())) {
			throw new LicenseExpiredException("The licence has expired", notAfter);
		}
	}

	public synchronized String getHashKey() {
		return hashKey;
	}

	private static String sha256(byte[] key) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
