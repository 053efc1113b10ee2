// Stand-in for the outside licence library: a string the calling code hides as numbers.
package com.anylogic.internal.lm.util;

import java.util.Arrays;

/**
 * Holds a hidden string as the caller's numbers. No decoder exists here: toString gives a neutral
 * token derived from the numbers, never the hidden text, so equal inputs give equal tokens.
 */
public final class ObfuscatedString {

	private final long[] obfuscated;

	public ObfuscatedString(long[] obfuscated) {
		this.obfuscated = obfuscated.clone();
	}

	@Override
	public String toString() {
		return "hidden-" + Integer.toHexString(Arrays.hashCode(obfuscated));
	}
}
