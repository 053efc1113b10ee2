/*
 * Base for indicators that store one source of any type. It links the no-argument description to
 * the subclass's typed getSourceDescription.
 */
package com.garlania.service.business.validation.indicator;

import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.validation.Severity;

import java.util.function.Function;

public abstract class SingleSourceIndicator<T> extends AbstractIndicator<T> implements ISingleSourceIndicator<T> {

    private final T source;

    public SingleSourceIndicator(Scenario scenario, T source, Severity severity, String messageCode, Function<Object, String> sourceDescriptionProducer, IndicatorMessageArgument... messageArguments) {
        super(scenario, severity, messageCode, sourceDescriptionProducer, messageArguments);
        this.source = source;
    }

    @Override
    public T getSource() {
        return source;
    }

    @Override
    public String getSourceDescription() {
        // Passes the stored source to the subclass override, so each subclass only has to define
        // how to describe a given source.
        return this.getSourceDescription(this.getSource());
    }

}
