package com.garlania.data.experiment.variation.accessor;

import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.ParameterEntity;
import com.garlania.data.custom_type_multi.IPersistableMultiCustomizedObject;

import jakarta.persistence.Entity;

import lombok.NoArgsConstructor;

import java.util.Objects;

/**
 * Accessor of a parameter of a scenario object's custom type; the field name is the parameter's
 * name.
 *
 * @param <T> value type
 */
@Entity
@NoArgsConstructor
public class CustomTypeParameterAccessor<T> extends AbstractPersistableAccessor<T> {

	public CustomTypeParameterAccessor(IPersistableMultiCustomizedObject object, String parameterName) {
		super(object, parameterName);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T getValue() {
		ParameterEntity<?> parameter = parameter();
		return parameter == null ? null : (T) parameter.getValue();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setValue(T value) {
		ParameterEntity<Object> parameter = (ParameterEntity<Object>) parameter();
		if (parameter == null) {
			throw new IllegalStateException("No custom type parameter " + getFieldName() + " on " + getObject());
		}
		parameter.setValue(value);
	}

	/** The parameter of that name among the object's custom types. */
	private ParameterEntity<?> parameter() {
		if (!(getObject() instanceof IPersistableMultiCustomizedObject object)) {
			return null;
		}
		return object.getCustomTypes().stream()
				.map((CustomType<?> ct) -> ct.getParameter(getFieldName()))
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
	}
}
