package com.garlania.service.security.license;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a request method that needs no valid license even though it carries
 * {@link LicenseAwareRequest} through another annotation, e.g. the request that picks a license.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LicenseUnawareRequest {
}
