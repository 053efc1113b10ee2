/*
 * Marks a class as a REST client; the @Component meta-annotation lets component scanning register
 * marked classes as Spring beans.
 */
package com.garlania.service.business.restclients.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface RestClient {

}
