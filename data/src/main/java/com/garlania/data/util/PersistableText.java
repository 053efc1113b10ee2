/*
 * Builds a display text for a persistable object. It uses the object's own name when set.
 * Otherwise it joins the names of the persistable objects its fields refer to, found by reflection
 * through ReflectionUtil.getFields. As a last resort it gives the simple class name followed by
 * the id.
 */
package com.garlania.data.util;

import com.garlania.data.IPersistable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The text that shows a scenario object to the user (result cells, variation objects, messages):
 * its name, or for an object without a name the names of the objects it refers to, such as
 * "Customer 1, Product A" for a demand.
 */
public final class PersistableText {

	private PersistableText() {
	}

	/**
	 * @param base the common base class; its own fields (such as the scenario) are not described
	 */
	public static String of(IPersistable object, Class<?> base) {
		String name = object.getName();
		if (null != name && !name.isEmpty()) {
			return name;
		}
		List<String> names = new ArrayList<>();
		for (Field field : ReflectionUtil.getFields(object.getClass())) {
			// Skips fields declared in base or one of its superclasses, and fields whose declared
			// type is not persistable; fields of subclasses of base are kept.
			if (field.getDeclaringClass().isAssignableFrom(base) || !IPersistable.class.isAssignableFrom(field.getType())) {
				continue;
			}
			try {
				// A null field fails the instanceof test, and a referred object with a null or
				// empty name adds nothing.
				if (field.get(object) instanceof IPersistable referred && null != referred.getName()
						&& !referred.getName().isEmpty()) {
					names.add(referred.getName());
				}
			} catch (IllegalAccessException e) {
				// a field that cannot be read is left out of the text
			}
		}
		// Names follow field order, superclass fields first, e.g. "Customer 1, Product A"; when no
		// name was found, an object of class X with id 42 gives "X 42".
		return names.isEmpty() ? object.getClass().getSimpleName() + " " + object.getId() : String.join(", ", names);
	}
}
