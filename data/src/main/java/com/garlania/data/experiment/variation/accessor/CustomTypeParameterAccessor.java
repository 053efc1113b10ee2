/*
 * Finds a parameter by name through the object's custom types; the first custom type that has a
 * parameter of that name serves both reads and writes. Writes fit numbers to the parameter's kind
 * and also go into the built instance of a resolved custom type. An object that is not
 * multi-customized has no parameter, so reads give null and writes throw.
 */
package com.garlania.data.experiment.variation.accessor;

import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.ParameterDoubleEntity;
import com.garlania.data.custom_type.ParameterEntity;
import com.garlania.data.custom_type.ParameterIntegerEntity;
import com.garlania.data.custom_type.ParameterValueGeneratorEntity;
import com.garlania.data.distribution.Value;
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

	/**
	 * Sets the parameter's value and writes it into the custom type's built instance, which the
	 * simulation reads. A number (as a number range gives) is fitted to the parameter's kind: a fixed
	 * value for a value generator, an integer for an integer parameter.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setValue(T value) {
		ParameterEntity<?> found = parameter();
		// Unlike getValue, a missing parameter is an error here, since the variation would
		// otherwise silently have no effect.
		if (found == null) {
			throw new IllegalStateException("No custom type parameter " + getFieldName() + " on " + getObject());
		}
		ParameterEntity<Object> parameter = (ParameterEntity<Object>) found;
		Object fitted = value;
		// Integer parameters get non-Integer numbers rounded, so 2.5 becomes 3 and 2.4 becomes 2;
		// an Integer passes unchanged.
		if (value instanceof Number number && !(value instanceof Integer) && found instanceof ParameterIntegerEntity) {
			fitted = (int) Math.round(number.doubleValue());
		} else if (value instanceof Number number && found instanceof ParameterDoubleEntity) {
			fitted = number.doubleValue();
		} else if (value instanceof Number number && found instanceof ParameterValueGeneratorEntity) {
			fitted = new Value(number.doubleValue());
		}
		parameter.setValue(fitted);
		// Found by the same name rule as parameter(), so it is the custom type whose parameter was
		// just set.
		CustomType<?> customType = customType();
		// Only a resolved custom type gets the value written into its instance; otherwise the
		// parameter alone holds it.
		if (customType != null && customType.isResolved()) {
			parameter.writeValue(customType.getInstance());
		}
	}

	/** The object's custom type that has the parameter. */
	private CustomType<?> customType() {
		if (!(getObject() instanceof IPersistableMultiCustomizedObject object)) {
			return null;
		}
		return object.getCustomTypes().stream()
				.filter(ct -> ct.getParameter(getFieldName()) != null)
				.findFirst()
				.orElse(null);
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
