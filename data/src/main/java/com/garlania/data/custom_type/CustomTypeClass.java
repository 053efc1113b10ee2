/*
 * Runtime-retained annotation placed on a type, carrying the name under which that custom type
 * class is shown.
 */
package com.garlania.data.custom_type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives a custom type class its display name (usually an i18n key).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CustomTypeClass {

	String name();
}
