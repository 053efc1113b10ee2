/*
 * Runtime-retained class annotation holding a class rule and the scenario and experiment types it
 * applies to or excludes, readable by reflection. Because it is repeatable, several on one class
 * are stored in a ValidationClasses container, which getAnnotationsByType unwraps.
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
 * A validation rule of a whole object of the annotated class, for the scenario types and
 * experiment types given (all when empty). A class may carry several.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(ValidationClasses.class)
public @interface ValidationClass {

	ValidationClassRuleEnum rule();

	ScenarioType[] scenarioType() default {};

	ExperimentType[] experimentType() default {};

	ExperimentType[] excludedExperimentType() default {};
}
