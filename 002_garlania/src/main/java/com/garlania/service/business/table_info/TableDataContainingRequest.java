/*
 * Marks a method whose arguments get packed into a table request, with an optional static
 * validation method chosen by class, method name and argument names.
 */
package com.garlania.service.business.table_info;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface TableDataContainingRequest {
	String tableType() default "";
	String[] validateArgNames() default {};
	Class<?> validateClass() default Void.class;
	String validateMethodName() default "";
}
