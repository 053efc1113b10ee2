// Stand-in for the outside licence library: the products a licence server knows.
package com.anylogic.internal.application.licenseserver;

/**
 * Product a licence is requested for.
 */
public enum Product {
	ALX
}
