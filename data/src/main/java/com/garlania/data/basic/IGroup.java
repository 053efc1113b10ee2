/*
 * Naming contract for groups of scenario objects, with a bracketed form for display.
 */
package com.garlania.data.basic;

/**
 * A group of scenario objects.
 */
public interface IGroup {

	String getName();

	/** The name marked as a group name, e.g. "[North]". */
	default String getDecoratedName() {
		return "[" + getName() + "]";
	}
}
