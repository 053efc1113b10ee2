/*
 * XORs a message's UTF-8 bytes with the key's bytes, repeating the key as often as needed, and
 * returns the result Base64-encoded.
 */
package com.garlania.service.business.gis;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HashingUtils {

    public static String encode(String secretKey, String msg) {

        byte[] key = secretKey.getBytes(StandardCharsets.UTF_8);
        byte[] m = msg.getBytes(StandardCharsets.UTF_8);

        byte[] s = new byte[m.length];
        // An empty msg gives an empty string; an empty key with a non-empty msg makes i %
        // key.length throw ArithmeticException.
        for (int i = 0; i < m.length; i++)
            s[i] = (byte) (m[i] ^ key[i % key.length]);

        return Base64.getEncoder().encodeToString(s);
    }

}
