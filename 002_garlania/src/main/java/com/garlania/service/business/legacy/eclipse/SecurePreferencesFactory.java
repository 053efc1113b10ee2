/*
 * Adapts java.util.prefs to ISecurePreferences: getDefault wraps the user-root node at ROOT_NODE
 * in a PreferencesNode, child nodes are wrapped the same way, and each call passes straight
 * through to the wrapped Preferences node, with checked store exceptions turned into ones the
 * interface allows.
 */
package com.garlania.service.business.legacy.eclipse;

import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Gives the default preference tree, kept in the JDK user preferences
 * ({@link Preferences#userRoot()}) under "com/garlania/secure".
 */
public final class SecurePreferencesFactory {
	private static final String ROOT_NODE = "com/garlania/secure";

	private SecurePreferencesFactory() {
	}

	/**
	 * @return the root node, or null when the preference store cannot be used
	 */
	public static ISecurePreferences getDefault() {
		try {
			// node creates any missing nodes along the path.
			return new PreferencesNode(Preferences.userRoot().node(ROOT_NODE));
		} catch (RuntimeException | Error e) {
			return null;
		}
	}

	private record PreferencesNode(Preferences preferences) implements ISecurePreferences {

		@Override
		public ISecurePreferences node(String pathName) {
			return new PreferencesNode(preferences.node(pathName));
		}

		@Override
		public String[] childrenNames() {
			try {
				return preferences.childrenNames();
			} catch (BackingStoreException e) {
				// The checked BackingStoreException becomes unchecked because the interface method
				// declares none.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String name() {
			return preferences.name();
		}

		@Override
		public String get(String key, String def) {
			// Preferences.get also returns def when the store cannot be read.
			return preferences.get(key, def);
		}

		@Override
		public long getLong(String key, long def) {
			// A stored string that is not a valid long reads as def.
			return preferences.getLong(key, def);
		}

		@Override
		public boolean getBoolean(String key, boolean def) {
			return preferences.getBoolean(key, def);
		}

		@Override
		public void put(String key, String value, boolean encrypt) {
			preferences.put(key, value);
		}

		@Override
		public void putLong(String key, long value, boolean encrypt) {
			preferences.putLong(key, value);
		}

		@Override
		public void putBoolean(String key, boolean value, boolean encrypt) {
			preferences.putBoolean(key, value);
		}

		@Override
		public void removeNode() {
			try {
				preferences.removeNode();
			} catch (BackingStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void flush() throws IOException {
			try {
				preferences.flush();
			} catch (BackingStoreException e) {
				// flush declares IOException, so the store failure is wrapped in one.
				throw new IOException(e);
			}
		}
	}
}
