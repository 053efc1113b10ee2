/*
 * Immutable record of a property name with its getter and optional setter, built by
 * MetaInformation and read by PropertyUtil.
 */
package com.garlania.data.property;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.lang.reflect.Method;

/**
 * Accessors of one bean property: its getter and, when it has one, its setter.
 */
@Getter
@AllArgsConstructor
public class Entry {

	private final String name;

	/** The getter. */
	private final Method method;

	/** The setter, or null. */
	private final Method writeMethod;
}
