/*
 * Holds the data shared by every indicator: the scenario, the severity, a message code with its
 * arguments, and an optional function that produces a source description. Subclasses add the
 * source itself and decide how to turn it into text, and some of them consult the stored producer.
 */
package com.garlania.service.business.validation.indicator;

import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.validation.Severity;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public abstract class AbstractIndicator<T> implements IIndicator<T> {
    private final Scenario scenario;

    private final Severity severity;
    private final String messageCode;
    private final List<IndicatorMessageArgument> messageArguments;

    private final Function<Object, String> sourceDescriptionProducer;

    /**
     * The varargs arguments are wrapped in a fixed-size list view over the passed array, so
     * calling with no arguments gives an empty list.
     */
    public AbstractIndicator(Scenario scenario, Severity severity, String messageCode, Function<Object, String> sourceDescriptionProducer, IndicatorMessageArgument... messageArguments) {
        this.scenario = scenario;
        this.severity = severity;
        this.messageCode = messageCode;
        this.sourceDescriptionProducer = sourceDescriptionProducer;
        this.messageArguments = Arrays.asList(messageArguments);
    }

    @Override
    public Scenario getScenario() {
        return scenario;
    }

    @Override
    public Severity getSeverity() {
        return severity;
    }

    @Override
    public String getMessageCode() {
        return messageCode;
    }

    @Override
    public Function<Object, String> getSourceDescriptionProducer() {
        return sourceDescriptionProducer;
    }

    @Override
    public IndicatorMessageArgument[] getMessageArguments() {
        // Builds a new array on each call, so callers can change the result without touching the
        // stored list.
        return messageArguments.toArray(new IndicatorMessageArgument[0]);
    }
}
