// Stand-in for the outside licence library: the settings a licence manager is created with.
package com.anylogic.internal.lm.license;

import java.util.prefs.Preferences;

/**
 * Bundles the key store, cipher, licence subject and the preferences node a manager keeps its
 * state in.
 */
public interface LicenseParam {

	CipherParam getCipherParam();

	KeyStoreParam getKeyStoreParam();

	String getSubject();

	Preferences getPreferences();
}
