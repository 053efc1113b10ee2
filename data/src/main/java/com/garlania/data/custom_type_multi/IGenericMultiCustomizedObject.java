package com.garlania.data.custom_type_multi;

import java.util.List;

import com.garlania.data.custom_type.CustomType;

/**
 * Object with one custom type per custom type interface it supports.
 */
public interface IGenericMultiCustomizedObject {

	Long getId();

	/** The custom type interfaces this object has a custom type for. */
	List<Class<?>> getCTClasses();

	<T> CustomType<T> getCustomType(Class<T> ctInterface);

	@SuppressWarnings("rawtypes")
	void setCustomType(CustomType customType, Class<?> ctInterface);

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
}
