/*
 * Keeps an imported value that is set later on an object's field or setter method, and renders it
 * as text for messages through describe, which PropertyEntry shares.
 */
package com.garlania.data.import_export.metadata;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.garlania.data.import_export.dom.IValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An imported value that could not be set yet, usually a reference to an object from a later
 * table: the object, the field (or setter method) to set and the value read.
 */
@Getter
@AllArgsConstructor
public class FieldEntry {

	private final Object object;
	private final Field field;
	private final Method method;
	private final IValue value;

	/**
	 * @return e.g. "DCData 'DC 1'.icon = 7 (row 3, column 5)"
	 */
	public String toDisplayString() {
		// The field wins over the method; "?" is used when neither is present.
		String member = field != null ? field.getName() : method != null ? method.getName() : "?";
		return describe(object, member, value);
	}

	/**
	 * Text naming the object, its member and the value with the place it was read from.
	 */
	static String describe(Object object, String member, IValue value) {
		StringBuilder sb = new StringBuilder();
		if (object != null) {
			sb.append(object.getClass().getSimpleName()).append(" '").append(object).append("'.");
		}
		sb.append(member).append(" = ").append(value);
		// The place is appended only for a row above 0, so unplaced values print without it, e.g.
		// "DCData 'DC 1'.icon = 7".
		if (value != null && value.getRow() > 0) {
			sb.append(" (row ").append(value.getRow()).append(", column ").append(value.getColumn()).append(')');
		}
		return sb.toString();
	}
}
