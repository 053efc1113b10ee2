/*
 * Runtime-visible field annotation whose linkType array lists the persistable classes a linked
 * value may belong to; readers get it through reflection.
 */
package com.garlania.data.custom_type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.garlania.data.IPersistable;

/**
 * Marks a field that links to scenario objects of the given classes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Link {

	Class<? extends IPersistable>[] linkType();
}
