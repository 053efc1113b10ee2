/*
 * Spring AOP aspect that blocks methods annotated with EditionRestriction unless the edition from
 * BusinessConfiguration passes both lists, and lets the call proceed otherwise. The configuration
 * arrives through the constructor that Lombok generates for the final field.
 */
package com.garlania.service.business.util.annotation;

import com.garlania.service.business.BusinessConfiguration;

import lombok.AllArgsConstructor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

@Aspect
@Component
@AllArgsConstructor
public class EditionRestrictionInterceptor {

    private final BusinessConfiguration businessConfiguration;

    @Around("@annotation(editionRestriction)")
    public Object checkEdition(ProceedingJoinPoint joinPoint, EditionRestriction editionRestriction) throws Throwable {
        BusinessConfiguration.Type currentType = businessConfiguration.getType();

        // Check if current type is disallowed
        for (BusinessConfiguration.Type type : editionRestriction.disallowed()) {
            if (type == currentType) {
                throw new UnsupportedOperationException(editionRestriction.errorText());
            }
        }

        // If allowed list is not empty, check if current type is allowed
        BusinessConfiguration.Type[] allowed = editionRestriction.allowed();
        // Unlike EditionFallbackInterceptor, disallowed is checked first and wins, so a type
        // listed in both arrays is always rejected; an empty allowed array lets every type that is
        // not disallowed run.
        if (allowed.length > 0) {
            boolean isAllowed = false;
            for (BusinessConfiguration.Type type : allowed) {
                if (type == currentType) {
                    isAllowed = true;
                    break;
                }
            }
            if (!isAllowed) {
                throw new UnsupportedOperationException(editionRestriction.errorText());
            }
        }

        return joinPoint.proceed();
    }
}
