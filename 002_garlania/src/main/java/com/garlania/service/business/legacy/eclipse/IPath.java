package com.garlania.service.business.legacy.eclipse;

import java.io.File;

/**
 * A file system path.
 */
public interface IPath {
	/**
	 * @return the file this path denotes
	 */
	File toFile();

	/**
	 * @return the path as a string with '/' separators
	 */
	String toPortableString();
}
