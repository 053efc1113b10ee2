/*
 * Defines the read and write pair a variation uses to set values and restore the original, plus
 * the object and field name that identify the target.
 */
package com.garlania.data.experiment.variation;

/**
 * Reads and writes the value a variation changes (a field of a scenario object, a custom type
 * parameter, the scenario of a comparison).
 *
 * @param <T> value type
 */
public interface IAccessor<T> {

	T getValue();

	void setValue(T value);

	/** The object whose value is changed. */
	Object getObject();

	/** Name of the changed field or parameter. */
	String getFieldName();
}
