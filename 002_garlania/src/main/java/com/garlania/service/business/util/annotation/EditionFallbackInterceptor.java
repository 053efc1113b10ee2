/*
 * Spring AOP aspect that wraps each method annotated with EditionFallback and, based on the
 * current edition from BusinessConfiguration, either runs the method or returns a provider's
 * default value without running it. The edition is read again on every call.
 */
package com.garlania.service.business.util.annotation;

import com.garlania.service.business.BusinessConfiguration;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class EditionFallbackInterceptor {

    @Autowired
    private BusinessConfiguration businessConfiguration;

    /**
     * The pointcut binds the annotation instance to the parameter, so its attributes are read
     * directly from it.
     */
    @Around("@annotation(editionFallback)")
    public Object aroundEditionFallback(ProceedingJoinPoint joinPoint, EditionFallback editionFallback) throws Throwable {
        boolean shouldFallback = false;

        BusinessConfiguration.Type currentType = businessConfiguration.getType();

        // Check if current type is disallowed
        for (BusinessConfiguration.Type type : editionFallback.disallowed()) {
            if (type == currentType) {
                shouldFallback = true;
                break;
            }
        }

        // If allowed list is not empty, check if current type is allowed
        BusinessConfiguration.Type[] allowed = editionFallback.allowed();
        // A non-empty allowed list replaces the disallowed result: with allowed {A} and disallowed
        // {A}, type A gives no fallback, while type B falls back even though B is not disallowed.
        if (allowed.length > 0) {
            shouldFallback = true; // default to fallback if allowed list is specified
            for (BusinessConfiguration.Type type : allowed) {
                if (type == currentType) {
                    shouldFallback = false;
                    break;
                }
            }
        }

        if (shouldFallback) {
            MethodSignature signature = (MethodSignature) joinPoint.getSignature();
            Class<?> returnType = signature.getReturnType();
            // Void methods skip the body and return null without creating a provider.
            if (returnType.equals(void.class)) {
                return null;
            }

            // Instantiate the value provider
            EditionFallback.DefaultValueProvider provider = editionFallback.valueProvider().getDeclaredConstructor().newInstance();
            Object defaultValue = provider.getDefaultValue();

            if (null == defaultValue) {
                return null;
            }

            // Ensure compatibility
            if (!returnType.isAssignableFrom(defaultValue.getClass())) {
                // The check uses the declared return class, so a method returning Optional that
                // keeps the default EmptyListProvider throws here and needs valueProvider set to
                // EmptyOptionalProvider.
                throw new IllegalStateException("Edition fallback default value type " + defaultValue.getClass().getName() +
                        " is not compatible with method return type " + returnType.getName());
            }
            return defaultValue;
        }

        return joinPoint.proceed();
    }
}
