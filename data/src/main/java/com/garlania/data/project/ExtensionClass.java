/*
 * Holds an extension class's current and previous class and enabled flag, so the two states can be
 * compared and the outcome kept as a status.
 */
package com.garlania.data.project;

import lombok.Getter;
import lombok.Setter;

/**
 * A class of an extension: whether it is enabled, its state before the last change, and how it
 * changed.
 */
@Getter
@Setter
public class ExtensionClass {

	private final Extension extension;
	private Class<?> cls;
	private String clsName;
	private boolean enabled;
	private Class<?> oldCls;
	private boolean oldEnabled;
	private ExtensionClassStatus status;

	public ExtensionClass(Extension extension) {
		this.extension = extension;
	}
}
