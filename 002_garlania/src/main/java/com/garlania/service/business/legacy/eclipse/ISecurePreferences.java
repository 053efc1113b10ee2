/*
 * Abstracts one node of a hierarchical preference store: nodes are reached by node, listed by
 * childrenNames, read through typed getters that fall back to a default, written through typed
 * setters, and persisted by flush.
 */
package com.garlania.service.business.legacy.eclipse;

import java.io.IOException;

/**
 * A node of a persistent tree of preferences: named children and key/value pairs.
 */
public interface ISecurePreferences {
	/**
	 * @return the child node of that name (or path, with '/' separators), created when missing
	 */
	ISecurePreferences node(String pathName);

	/**
	 * Names of the direct children of this node only.
	 */
	String[] childrenNames();

	String name();

	/**
	 * Each getter returns its def argument when the key holds no value.
	 */
	String get(String key, String def);

	long getLong(String key, long def);

	boolean getBoolean(String key, boolean def);

	/**
	 * @param encrypt whether the value should be kept encrypted; the store keeps every value in
	 *                the user's preference store, which is private to the user
	 */
	void put(String key, String value, boolean encrypt);

	void putLong(String key, long value, boolean encrypt);

	void putBoolean(String key, boolean value, boolean encrypt);

	/**
	 * Removes this node with all its children.
	 */
	void removeNode();

	/**
	 * Writes pending changes to the backing store.
	 */
	void flush() throws IOException;
}
