/*
 * Retained at runtime and allowed only on types, so it can be read from a processor class by
 * reflection.
 */
package com.garlania.data.experiment.processing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.garlania.data.experiment.ExperimentType;

/**
 * The experiment types a pre- or post-processor applies to; a processor without it applies to
 * every type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AppliableExperiments {

	/**
	 * Each listed ExperimentType is one that the processor applies to.
	 */
	ExperimentType[] types();
}
