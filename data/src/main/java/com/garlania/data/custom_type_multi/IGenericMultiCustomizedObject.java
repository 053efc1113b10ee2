/*
 * Lets a model object hold several custom types, one per custom type interface, and find them
 * either by interface or by the name of the property holding them. Implementers supply lookup by
 * interface, lookup by property name, the list of interfaces and the property names. Every default
 * method reduces to one of these lookups and returns null, false or an empty list when nothing is
 * held. Overloads that share a name differ by argument: String ones go by property or parameter
 * name, Class ones by interface.
 */
package com.garlania.data.custom_type_multi;

import java.util.List;

import com.garlania.data.IModelObject;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.ParameterEntity;

/**
 * Object with one custom type per custom type interface it supports.
 */
public interface IGenericMultiCustomizedObject extends IModelObject {

	Long getId();

	/** The custom type interfaces this object has a custom type for. */
	List<Class<?>> getCTClasses();

	<T> CustomType<T> getCustomType(Class<T> ctInterface);

	@SuppressWarnings("rawtypes")
	void setCustomType(CustomType customType, Class<?> ctInterface);

	/** Names of the properties that hold the custom types. */
	String[] getCTFieldNames();

	/** The custom type held in the named property (one of {@link #getCTFieldNames()}), or null. */
	CustomType<?> getCustomTypeOfField(String fieldName);

	default boolean isCustomTypeEmpty(String fieldName) {
		CustomType<?> ct = getCustomTypeOfField(fieldName);
		return ct == null || ct.isEmpty();
	}

	default boolean isCustomTypeResolved(String fieldName) {
		CustomType<?> ct = getCustomTypeOfField(fieldName);
		return ct != null && ct.isResolved();
	}

	/** The instance built from the custom type held in the named property, or null. */
	default Object getCustomTypeInstance(String fieldName) {
		CustomType<?> ct = getCustomTypeOfField(fieldName);
		return ct == null ? null : ct.getInstance();
	}

	/**
	 * The custom type held in the named property (one of {@link #getCTFieldNames()}); for any other
	 * name, the first of the object's custom types that has a parameter of that name; else null.
	 */
	default CustomType<?> getCustomType(String parameterFieldName) {
		// A custom type held under this property name wins over a parameter of the same name in
		// any custom type.
		CustomType<?> held = getCustomTypeOfField(parameterFieldName);
		if (held != null) {
			return held;
		}
		// Interfaces are searched in getCTClasses order; when two custom types have a parameter of
		// this name, the one for the earlier interface is returned.
		for (Class<?> ctInterface : getCTClasses()) {
			CustomType<?> ct = getCustomType(ctInterface);
			if (ct != null && ct.getParameter(parameterFieldName) != null) {
				return ct;
			}
		}
		return null;
	}

	default boolean isCustomTypeEmpty(Class<?> ctInterface) {
		CustomType<?> ct = getCustomType(ctInterface);
		return ct == null || ct.isEmpty();
	}

	default boolean isCustomTypeResolved(Class<?> ctInterface) {
		CustomType<?> ct = getCustomType(ctInterface);
		return ct != null && ct.isResolved();
	}

	/** Stored class name of the custom type, or null without one. */
	default String getCustomTypeClassName(Class<?> ctInterface) {
		CustomType<?> ct = getCustomType(ctInterface);
		return ct == null ? null : ct.getClsName();
	}

	default <T> Class<? extends T> getCustomTypeClass(Class<T> ctInterface) {
		CustomType<T> ct = getCustomType(ctInterface);
		return ct == null ? null : ct.getCls();
	}

	default <T> T getCustomTypeInstance(Class<T> ctInterface) {
		CustomType<T> ct = getCustomType(ctInterface);
		return ct == null ? null : ct.getInstance();
	}

	default <T> T getCustomTypeNewInstance(Class<T> ctInterface) {
		CustomType<T> ct = getCustomType(ctInterface);
		return ct == null ? null : ct.getNewInstance();
	}

	/** Replaces the custom type of the interface by one built from the instance (null removes it). */
	default void setCustomTypeInstance(Object instance, Class<?> ctInterface) {
		// A null instance stores null; otherwise the new custom type gets this object as its
		// second constructor argument.
		setCustomType(instance == null ? null : new CustomType<>(instance, this), ctInterface);
	}

	/** The parameters of the custom type of the interface; empty without one. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	default List<ParameterEntity<?>> getCustomTypeParameters(Class<?> ctInterface) {
		CustomType<?> ct = getCustomType(ctInterface);
		// Without a custom type the caller gets an unmodifiable empty list, so callers must not
		// add to the result.
		return ct == null ? List.of() : (List) ct.getParameters();
	}
}
