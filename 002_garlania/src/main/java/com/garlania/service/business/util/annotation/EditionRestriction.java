/*
 * Marks a method as unavailable under certain editions of the business configuration;
 * EditionRestrictionInterceptor throws UnsupportedOperationException carrying errorText when the
 * current edition is not permitted.
 */
package com.garlania.service.business.util.annotation;

import com.garlania.service.business.BusinessConfiguration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EditionRestriction {
    BusinessConfiguration.Type[] allowed() default {};

    BusinessConfiguration.Type[] disallowed() default {};

    String errorText() default "This operation is not supported.";
}
