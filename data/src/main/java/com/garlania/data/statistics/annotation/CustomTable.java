/*
 * Runtime field annotation used to register a table statistic by reflection. Unlike ALXStatistics,
 * it has no keys, collecting type or accumulation flag, and its value type defaults to
 * CustomTable.
 */
package com.garlania.data.statistics.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as the source of a custom statistics table. Read by reflection when the
 * statistics are registered.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CustomTable {

	/** Table name, or the name of a {@code StatisticsNames} constant holding it. */
	String name();

	ValueType valueType() default ValueType.CustomTable;

	boolean enableByDefault() default true;

	/** When set, the object owner key is not added to the table statistic. */
	boolean excludeOwnerKey() default false;
}
