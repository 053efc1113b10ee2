/*
 * Holds one field-level validation: the property name, its reflected Field and the rule to apply,
 * plus the scenario and experiment type filters passed on to AValidationEntry. Entries cannot
 * change after construction.
 */
package com.garlania.service.business.validation;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.scenario.ScenarioType;

import java.lang.reflect.Field;

public class ValidationFieldEntry extends AValidationEntry {
    private final String propertyName;
    private final Field field;
    private final ValidationFieldRule<?, ?> rule;

    public ValidationFieldEntry(ScenarioType[] scenarioTypes, ExperimentType[] experimentTypes,
            ExperimentType[] excludedExperimentTypes, String propertyName, Field field, ValidationFieldRule<?, ?> rule) {
        super(scenarioTypes, experimentTypes, excludedExperimentTypes);
        this.propertyName = propertyName;
        this.field = field;
        this.rule = rule;
    }

    public Field getField() {
        return field;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * The unchecked cast lets callers choose the rule's type parameters. A wrong choice only fails
     * later, when the rule is used.
     */
    @SuppressWarnings("unchecked")
    public <T, V> ValidationFieldRule<T, V> getRule() {
        return ((ValidationFieldRule<T, V>) rule);
    }
}
