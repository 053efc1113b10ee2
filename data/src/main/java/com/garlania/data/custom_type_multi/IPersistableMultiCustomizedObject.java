/*
 * Collects the object's custom types by mapping each class from getCTClasses through getCustomType
 * and dropping null results, so the list keeps that order, is never null and cannot be modified.
 */
package com.garlania.data.custom_type_multi;

import java.util.List;
import java.util.Objects;

import com.garlania.data.IPersistable;
import com.garlania.data.custom_type.CustomType;

/**
 * Scenario object with custom types.
 */
public interface IPersistableMultiCustomizedObject extends IPersistable, IGenericMultiCustomizedObject {

	/** The object's custom types, one per supported interface, without missing ones. */
	default List<CustomType<?>> getCustomTypes() {
		return getCTClasses().stream().<CustomType<?>>map(c -> getCustomType(c)).filter(Objects::nonNull).toList();
	}
}
