/*
 * Narrows the multi-custom-type contract to objects with exactly one custom type of interface T,
 * stored in a property called customType. Every interface-based lookup of the parent is answered
 * from that single custom type, ignoring the interface argument, so implementers only provide the
 * getter, the setter and getSingleCustomTypeClass. The no-argument methods mirror the parent's
 * methods without an interface to pass.
 */
package com.garlania.data.custom_type_multi;

import java.util.List;

import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.ParameterEntity;

/**
 * Object with a single custom type (of interface T).
 *
 * @param <T> custom type interface
 */
public interface IGenericReducedCustomizedObject<T> extends IGenericMultiCustomizedObject {

	CustomType<T> getCustomType();

	/** The single custom type is held in the property "customType". */
	@Override
	default String[] getCTFieldNames() {
		// A new array is built on each call, so callers may change it freely.
		return new String[] { "customType" };
	}

	@Override
	default CustomType<?> getCustomTypeOfField(String fieldName) {
		return "customType".equals(fieldName) ? getCustomType() : null;
	}

	void setCustomType(CustomType<T> customType);

	/** The custom type interface. */
	Class<T> getSingleCustomTypeClass();

	@Override
	default List<Class<?>> getCTClasses() {
		// List.of rejects null, so getSingleCustomTypeClass must not return null.
		return List.of(getSingleCustomTypeClass());
	}

	@Override
	@SuppressWarnings("unchecked")
	default <X> CustomType<X> getCustomType(Class<X> ctInterface) {
		// The argument is not checked: asking for any interface returns the same custom type, cast
		// without verification.
		return (CustomType<X>) getCustomType();
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	default void setCustomType(CustomType customType, Class<?> ctInterface) {
		setCustomType((CustomType<T>) customType);
	}

	/** The instance of the custom type, typed as the caller expects (an implementation of T). */
	@SuppressWarnings("unchecked")
	default <I extends T> I getCustomTypeInstance() {
		CustomType<T> ct = getCustomType();
		return ct == null ? null : (I) ct.getInstance();
	}

	/** Replaces the custom type by one built from the instance, which must implement T. */
	default void setCustomTypeInstance(Object instance) {
		// The cast throws ClassCastException before anything is replaced when the instance does
		// not implement T.
		setCustomType(instance == null ? null : new CustomType<>(getSingleCustomTypeClass().cast(instance), this));
	}

	/** A new instance of the custom type, typed as the caller expects (an implementation of T). */
	@SuppressWarnings("unchecked")
	default <I extends T> I getCustomTypeNewInstance() {
		CustomType<T> ct = getCustomType();
		return ct == null ? null : (I) ct.getNewInstance();
	}

	default Class<? extends T> getCustomTypeClass() {
		CustomType<T> ct = getCustomType();
		return ct == null ? null : ct.getCls();
	}

	/** Replaces the custom type by a fresh one of the class (with its default parameters). */
	default void setCustomTypeClass(Class<? extends T> cls) {
		setCustomType(cls == null ? null : new CustomType<T>(cls, this));
	}

	default boolean isCustomTypeResolved() {
		CustomType<T> ct = getCustomType();
		return ct != null && ct.isResolved();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	default List<ParameterEntity<?>> getCustomTypeParameters() {
		CustomType<T> ct = getCustomType();
		return ct == null ? List.of() : (List) ct.getParameters();
	}
}
