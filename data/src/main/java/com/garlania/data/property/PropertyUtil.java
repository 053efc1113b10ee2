/*
 * Static helpers that read and write properties by name. Each step looks up the owner's
 * MetaInformation entry and calls its accessor. When there is no entry, it falls back to a field
 * of that name through ReflectionUtil.
 */
package com.garlania.data.property;

import com.garlania.data.util.ReflectionUtil;

import java.lang.reflect.Field;

/**
 * Reads and writes bean properties by name, through their getter and setter, falling back to the
 * field of that name. A dotted name ("a.b") walks nested objects; a null on the way reads as null.
 * A write to a property the object cannot take (read-only, or not there at all) is left out: the
 * run configuration update writes every field of the API object, some of which (name, projectId,
 * validation and feasibility state) are derived or belong to the API only.
 */
public final class PropertyUtil {

	private PropertyUtil() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T getPropertyValue(Object object, String propertyName) {
		Object current = object;
		// A name without a dot is a single step. For "a.b", this reads a, then reads b of that
		// result, and returns null at once if a is null.
		for (String part : propertyName.split("\\.")) {
			if (current == null) {
				return null;
			}
			current = getSimple(current, part);
		}
		return (T) current;
	}

	public static void setPropertyValue(Object object, String propertyName, Object value) {
		int dot = propertyName.lastIndexOf('.');
		Object owner = object;
		String name = propertyName;
		if (dot >= 0) {
			// Reads everything before the last dot, then writes the last part on that object.
			owner = getPropertyValue(object, propertyName.substring(0, dot));
			name = propertyName.substring(dot + 1);
			if (owner == null) {
				throw new IllegalArgumentException("Null owner on the path " + propertyName);
			}
		}
		// object must not be null when the name has no dot.
		Entry entry = MetaInformation.getMetaInformation(owner.getClass()).getAccessorMap().get(name);
		if (entry != null) {
			// A getter without a setter makes the write a silent no-op; the field is not tried in
			// that case.
			if (entry.getWriteMethod() != null) {
				ReflectionUtil.invokeMethod(entry.getWriteMethod(), owner, value);
			}
			return;
		}
		Field field = ReflectionUtil.getField(name, owner.getClass());
		if (field != null) {
			ReflectionUtil.setFieldValue(field, owner, value);
		}
	}

	private static Object getSimple(Object object, String name) {
		Entry entry = MetaInformation.getMetaInformation(object.getClass()).getAccessorMap().get(name);
		if (entry != null) {
			return ReflectionUtil.invokeMethod(entry.getMethod(), object);
		}
		// Unlike writing, reading fails with IllegalArgumentException when neither a getter nor a
		// field has the name.
		return ReflectionUtil.getFieldValue(requireField(object, name), object);
	}

	private static Field requireField(Object object, String name) {
		Field field = ReflectionUtil.getField(name, object.getClass());
		if (field == null) {
			throw new IllegalArgumentException("No property '" + name + "' in " + object.getClass().getName());
		}
		return field;
	}
}
