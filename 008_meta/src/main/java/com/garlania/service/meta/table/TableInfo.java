/*
 * Marker annotation with no members, retained at runtime so it can be read from types by
 * reflection.
 */
package com.garlania.service.meta.table;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TableInfo {
    
}
