package com.garlania.data.custom_type_multi;

/**
 * Scenario object with a single custom type.
 *
 * @param <T> custom type interface
 */
public interface IPersistableReducedCustomizedObject<T>
		extends IPersistableMultiCustomizedObject, IGenericReducedCustomizedObject<T> {
}
