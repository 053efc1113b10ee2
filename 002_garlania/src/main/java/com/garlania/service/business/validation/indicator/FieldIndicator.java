/*
 * Base for indicators that point at one property of one object. The object and the property name
 * are packed into a single Pair source, and the getters return its first and second halves.
 */
package com.garlania.service.business.validation.indicator;

import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.Pair;
import com.garlania.service.business.validation.Severity;

import java.util.function.Function;

public abstract class FieldIndicator<T> extends SingleSourceIndicator<Pair<T, String>> {

    public FieldIndicator(Scenario scenario, T object, String propertyName, Severity severity, String messageCode, Function<Object, String> sourceDescriptionProducer, IndicatorMessageArgument... messageArguments) {
        super(scenario, new Pair<>(object, propertyName), severity, messageCode, sourceDescriptionProducer, messageArguments);
    }

    public String getPropertyName() {
        return getSource().getSecond();
    }

    public T getObject() {
        return getSource().getFirst();
    }

}
