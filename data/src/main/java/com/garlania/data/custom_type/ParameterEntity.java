/*
 * Base class shared by every stored parameter value: it keeps the display name, field name, editor
 * and value kinds, plus the reflective field and the value. create builds an entity for a field,
 * lets ParameterEntities pick the subclass and reads the field's current value from an instance.
 * writeValue and the setValueToField methods later push the value back into an instance. Lists are
 * copied in both directions, and because the bound field is transient, an entity loaded from the
 * database writes by field name.
 */
package com.garlania.data.custom_type;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.reflect.FieldUtils;

import com.garlania.data.IModelObject;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.Transient;
import lombok.Getter;
import lombok.Setter;

/**
 * Stored value of one {@link Parameter} field of a custom type. Each subclass maps the value of
 * one kind (its {@code getValue()} carries the mapping); the field the value belongs to is bound
 * once the custom type is resolved.
 *
 * @param <T> value type
 */
@Entity(name = "ParameterEntity")
@Inheritance(strategy = InheritanceType.JOINED)
@Access(AccessType.FIELD)
@Getter
@Setter
public abstract class ParameterEntity<T> implements IModelObject {

	@Id
	@GeneratedValue
	private Long id;

	/** Display name (the annotation's name). */
	private String name;

	/** Name of the parameter field in the custom type class. */
	private String fieldName;

	private EditorType editorType;

	private ValueType valueType;

	/** The parameter field; null while the custom type is unresolved. */
	@Transient
	private Field field;

	@Transient
	protected T value;

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	/** Takes name, editor and value type from another entity of the same parameter. */
	public void setPropertiesFromParameterEntity(ParameterEntity<?> other) {
		this.name = other.getName();
		this.fieldName = other.getFieldName();
		this.editorType = other.getEditorType();
		this.valueType = other.getValueType();
	}

	/**
	 * Sets value as this parameter's value and writes it into the parameter field of instance.
	 */
	@SuppressWarnings("unchecked")
	public void setValueToField(Object instance, Object value) {
		// This cast is unchecked because of erasure; a value of the wrong kind fails with
		// ClassCastException in the subclass's setter bridge.
		setValue((T) value);
		writeValue(instance);
	}

	/** Writes this parameter's current value into the parameter field of instance. */
	public void setValueToField(Object instance) {
		writeValue(instance);
	}

	/** Writes this parameter's value into the parameter field of instance. */
	public void writeValue(Object instance) {
		try {
			// The bound field is used when present; otherwise, as after loading, the field is
			// looked up by fieldName on the instance's class.
			if (field != null) {
				FieldUtils.writeField(field, instance, clonedValue(), true);
			} else {
				FieldUtils.writeField(instance, fieldName, clonedValue(), true);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot set parameter " + fieldName, e);
		}
	}

	/** The value, with collections copied so that the copy can be changed independently. */
	@SuppressWarnings("unchecked")
	public T clonedValue() {
		// Example: a value holding a list of two schedules yields a new ArrayList with the same
		// two elements. The elements themselves are shared, and non-collection values are returned
		// as they are.
		if (value instanceof Collection<?> c) {
			return (T) new ArrayList<>(c);
		}
		return value;
	}

	/**
	 * Creates the entity for a {@link Parameter} field, of the subclass fitting the field type, and
	 * takes the value the field has in instance (when instance is not null).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static ParameterEntity<?> create(Field field, Object instance) {
		Parameter annotation = field.getAnnotation(Parameter.class);
		ParameterEntity entity = ParameterEntities.newEntityFor(field);
		entity.setField(field);
		entity.setFieldName(field.getName());
		if (annotation != null) {
			entity.setName(annotation.name());
			entity.setEditorType(annotation.type());
			entity.setValueType(annotation.valueType());
		} else {
			entity.setName(field.getName());
		}
		if (instance != null) {
			try {
				Object v = FieldUtils.readField(field, instance, true);
				// Lists are copied so that later edits to the entity's value leave the instance's
				// list alone; other values are kept by reference.
				entity.setValue(v instanceof List<?> l ? new ArrayList<>(l) : v);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot read parameter " + field.getName(), e);
			}
		}
		return entity;
	}

	@Override
	public String toString() {
		return fieldName + "=" + value;
	}
}
