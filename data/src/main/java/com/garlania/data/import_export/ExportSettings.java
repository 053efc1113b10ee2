package com.garlania.data.import_export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells the import/export how to treat a field. When present it alone decides whether the field is
 * an exportable column.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExportSettings {

	/** The field is never exported. */
	boolean isExcluded() default false;

	/** The field is a collection exported elsewhere, not as a column. */
	boolean isCollection() default false;

	/** The field gets its own page (table) instead of a column. */
	boolean isSeparatePage() default false;

	/** The separate page is written as a key-value table. */
	boolean isKeyValue() default false;

	/** An empty cell imports as null for this field. */
	boolean isNullable() default false;

	/** Fields of the separate page's element class to export; empty means all exportable fields. */
	String[] whiteListProperties() default {};
}
