/*
 * Runtime-retained field annotation holding a field rule, the scenario and experiment types it
 * applies to, the experiment types it excludes, and a property name for messages. Several uses on
 * one field are grouped into a ValidationFields container, and getAnnotationsByType reads them
 * back one by one.
 */
package com.garlania.data.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.scenario.ScenarioType;

/**
 * A validation rule of a field, for the scenario types and experiment types given (all when
 * empty). A field may carry several.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Repeatable(ValidationFields.class)
public @interface ValidationField {

	ValidationFieldRuleEnum rule();

	ScenarioType[] scenarioType() default {};

	ExperimentType[] experimentType() default {};

	ExperimentType[] excludedExperimentType() default {};

	/**
	 * The property name the messages use; the field name when empty.
	 */
	String overriddenPropertyName() default "";
}
