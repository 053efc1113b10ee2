package com.garlania.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose objects are named by a message, translated when shown or searched, rather
 * than by a stored name (the "all values" groups).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DynamicName {

	/** Message code of the name. */
	String code();
}
