/*
 * Marks a method that, under certain editions of the business configuration, is not run and
 * instead returns a default value from a provider class; EditionFallbackInterceptor reads these
 * attributes on each call.
 */
package com.garlania.service.business.util.annotation;

import com.garlania.service.business.BusinessConfiguration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collections;
import java.util.Optional;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EditionFallback {

    interface DefaultValueProvider {
        Object getDefaultValue();
    }

    class EmptyListProvider implements DefaultValueProvider {
        @Override
        public Object getDefaultValue() {
            return Collections.emptyList();
        }
    }

    class EmptyOptionalProvider implements DefaultValueProvider {
        @Override
        public Object getDefaultValue() {
            return Optional.empty();
        }
    }

    /**
     * Instantiated through its no-argument constructor on every fallback, and its value must be
     * assignable to the method's declared return type.
     */
    Class<? extends DefaultValueProvider> valueProvider() default EmptyListProvider.class;

    /**
     * Empty means no restriction; when it is non-empty, every edition not listed falls back, and
     * this list overrides disallowed.
     */
    BusinessConfiguration.Type[] allowed() default {};

    BusinessConfiguration.Type[] disallowed() default {};
}
