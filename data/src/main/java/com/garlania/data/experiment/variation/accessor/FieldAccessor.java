/*
 * Reads and writes the named field of the wrapped object by reflection through ReflectionUtil,
 * with an unchecked cast of the read value to the variation's type.
 */
package com.garlania.data.experiment.variation.accessor;

import com.garlania.data.IPersistable;
import com.garlania.data.util.ReflectionUtil;

import jakarta.persistence.Entity;

import lombok.NoArgsConstructor;

/**
 * Accessor of a field of a scenario object.
 *
 * @param <T> value type
 */
@Entity
@NoArgsConstructor
public class FieldAccessor<T> extends AbstractPersistableAccessor<T> {

	public FieldAccessor(IPersistable object, String fieldName) {
		super(object, fieldName);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T getValue() {
		// The cast is erased at run time, so a field of another type fails only where the caller
		// uses the value.
		return (T) ReflectionUtil.getFieldValue(getFieldName(), getObject());
	}

	@Override
	public void setValue(T value) {
		ReflectionUtil.setFieldValue(getFieldName(), getObject(), value);
	}
}
