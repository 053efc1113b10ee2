package com.garlania.service.security.license;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a request method that only a user with a valid license may call, directly or through an
 * annotation that carries this one. {@link LicenseAwareRequestInterceptor} refuses the call
 * otherwise; {@link LicenseUnawareRequest} on the method lifts the check.
 */
@Documented
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface LicenseAwareRequest {
}
