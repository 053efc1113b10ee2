/*
 * Holds several ValidationClass annotations on one class. Its retention and target match
 * ValidationClass, as Java requires of a repeatable annotation's container.
 */
package com.garlania.data.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The container of repeated {@link ValidationClass} annotations.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ValidationClasses {

	ValidationClass[] value();
}
