/*
 * Maps a program path to a URL, from an OSGi bundle when one is given and otherwise from the class
 * path, and resolve checks that URLs other than file: and jar: can be opened.
 */
package com.garlania.service.business.legacy.eclipse;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.osgi.framework.Bundle;

/**
 * Finds files that ship with the program.
 */
public final class FileLocator {
	private FileLocator() {
	}

	/**
	 * Looks the path up as an entry of the bundle, or, without a bundle, as a resource of the class
	 * path.
	 *
	 * @param override substitutions of path variables; not used, paths are taken literally
	 * @return the URL of the file, or null when there is none
	 */
	public static URL find(Bundle bundle, IPath path, Map<String, String> override) {
		String p = path.toPortableString();
		if (bundle != null) {
			return bundle.getEntry(p);
		}
		// Class loaders take resource names without a leading slash, so "/a/b.txt" is looked up as
		// "a/b.txt".
		String resource = p.startsWith("/") ? p.substring(1) : p;
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// Falls back to this class's own loader when the thread has no context loader.
		return (classLoader != null ? classLoader : FileLocator.class.getClassLoader()).getResource(resource);
	}

	/**
	 * Turns a URL into one the JDK can open. file: and jar: URLs are returned as they are; any other
	 * URL is returned after a check that it can be opened.
	 *
	 * @throws IOException if the URL cannot be opened
	 */
	public static URL resolve(URL url) throws IOException {
		if (url == null) {
			return null;
		}
		String protocol = url.getProtocol();
		if ("file".equals(protocol) || "jar".equals(protocol)) {
			return url;
		}
		// Connecting only proves the URL opens; the URL itself is returned unchanged.
		url.openConnection().connect();
		return url;
	}
}
