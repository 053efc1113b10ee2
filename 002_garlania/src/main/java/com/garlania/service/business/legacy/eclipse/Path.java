/*
 * Holds one path string normalized to '/' separators and compares and hashes paths by that string.
 */
package com.garlania.service.business.legacy.eclipse;

import java.io.File;
import java.util.Objects;

/**
 * {@link IPath} over a path string; '\' separators are turned into '/'.
 */
public class Path implements IPath {
	private final String path;

	public Path(String path) {
		// A null path throws NullPointerException here; "a\b" is stored as "a/b".
		this.path = path.replace('\\', '/');
	}

	@Override
	public File toFile() {
		return new File(path);
	}

	@Override
	public String toPortableString() {
		return path;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Path other && Objects.equals(path, other.path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path;
	}
}
