// Stand-in for the outside licence library: builds the request code for an unlock key.
package com.anylogic.internal.application;

import com.xj.anylogic.application.RData;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

/**
 * Turns the request data into the request code a user sends to the licence issuer: the fields
 * that were set, as text, in MIME Base64 (76-character lines).
 */
public final class UnlockKeyRequestCreator {

	private UnlockKeyRequestCreator() {
	}

	public static String createRequest(RData data) {
		Objects.requireNonNull(data, "request data");
		byte[] text = data.toRequestText().getBytes(StandardCharsets.UTF_8);
		return Base64.getMimeEncoder().encodeToString(text);
	}
}
