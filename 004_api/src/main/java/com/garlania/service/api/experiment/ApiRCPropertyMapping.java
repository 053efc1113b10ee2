package com.garlania.service.api.experiment;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a run configuration property to the name of the corresponding entity property.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiRCPropertyMapping {
    /**
     * Entity property name for the annotated field, e.g. sites maps to sitesExcluded.
     */
    String entityPropertyName() default "";
}
