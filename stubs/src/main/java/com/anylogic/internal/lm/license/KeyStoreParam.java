// Stand-in for the outside licence library: where the public key store is and how to open it.
package com.anylogic.internal.lm.license;

import java.io.IOException;
import java.io.InputStream;

/**
 * Describes the public key store a licence manager checks keys against.
 */
public interface KeyStoreParam {

	String getAlias();

	String getKeyPwd();

	String getStorePwd();

	InputStream getStream() throws IOException;
}
