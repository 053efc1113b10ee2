// Stand-in for the outside licence library: the password that protects licence keys.
package com.anylogic.internal.lm.license;

/**
 * Supplies the password licence keys are encrypted with. Implemented by the callers as a lambda.
 */
@FunctionalInterface
public interface CipherParam {

	String getKeyPwd();
}
