/*
 * Enum of the four outcomes of comparing a class's old and new state.
 */
package com.garlania.data.project;

/**
 * How a class of an extension changed since the extensions were last applied.
 */
public enum ExtensionClassStatus {
	ADDED,
	CHANGED,
	REMOVED,
	SAME
}
