/*
 * Runtime field annotation read by ParameterEntity.create, which copies name, type and valueType
 * into the new entity; the combobox values, defaults and editable flag are not read there.
 */
package com.garlania.data.custom_type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a custom type class (or of a scenario object) as a user-editable parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Parameter {

	/** Display name (usually an i18n key). */
	String name();

	EditorType type();

	ValueType valueType() default ValueType.String;

	String[] comboboxValues() default {};

	String defaultStringValue() default "";

	double defaultNumericValue() default 0;

	boolean editable() default true;
}
