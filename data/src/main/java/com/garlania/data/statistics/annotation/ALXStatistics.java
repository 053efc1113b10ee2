/*
 * Runtime field annotation carrying what is needed to register a numeric statistic from a model
 * field: its name, its detail keys, its collecting and value types, and flags for accumulation,
 * visibility and default enablement. Runtime retention is required so that reflection can read it.
 */
package com.garlania.data.statistics.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.garlania.data.statistics.StatisticsKeys;

/**
 * Marks a model field as the source of a numeric statistic. Read by reflection when the
 * statistics are registered.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ALXStatistics {

	/** Statistic name, or the name of a {@code StatisticsNames} constant holding it. */
	String name();

	/**
	 * With the default empty array, the statistic has no detail keys of its own.
	 */
	StatisticsKeys[] keys() default {};

	CollectingType collectingType() default CollectingType.Simple;

	ValueType valueType() default ValueType.Number;

	boolean isAccumulative() default true;

	boolean isVisible() default true;

	boolean enableByDefault() default true;

	/** When set, the owner keys (object type and object) are not put in front of {@link #keys()}. */
	boolean excludeOwnerKey() default false;
}
