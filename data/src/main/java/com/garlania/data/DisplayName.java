/*
 * Runtime-visible annotation on a class that gives, as an array of property names, the path to the
 * value shown as the name of its objects.
 */
package com.garlania.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the property path whose value is shown as the name of objects of the class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DisplayName {

	String[] path();
}
