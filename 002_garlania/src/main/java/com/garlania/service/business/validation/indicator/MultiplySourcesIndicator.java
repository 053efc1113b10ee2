/*
 * Base for indicators raised against several items of one class at once. It keeps the class object
 * and the list exactly as they were passed in.
 */
package com.garlania.service.business.validation.indicator;

import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.validation.Severity;

import java.util.List;
import java.util.function.Function;

public abstract class MultiplySourcesIndicator<T> extends AbstractIndicator<T> implements IMultiplySourceIndicator<T> {

    private final Class<T> clazz;
    private final List<T> list;

    public MultiplySourcesIndicator(Scenario scenario, Class<T> clazz, List<T> list, Severity severity, String messageCode, Function<Object, String> sourceDescriptionProducer, IndicatorMessageArgument... messageArguments) {
        super(scenario, severity, messageCode, sourceDescriptionProducer, messageArguments);
        this.clazz = clazz;
        this.list = list;
    }

    @Override
    public List<T> getSources() {
        return list;
    }

    @Override
    public Class<T> getSourceClazz() {
        return clazz;
    }

    @Override
    public String getSourceDescription() {
        // Describes the indicator by its first source only. The list must not be empty, because
        // get(0) on an empty list throws IndexOutOfBoundsException.
        return this.getSourceDescription(this.getSources().get(0));
    }

}
