/*
 * An indicator for one property of a persistable object, with the object and the property name
 * stored as its source pair.
 */
package com.garlania.service.business.validation.indicator;

import com.garlania.data.IPersistable;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.Pair;
import com.garlania.service.business.validation.Severity;

import java.text.MessageFormat;
import java.util.function.Function;

public class PersistableFieldIndicator extends FieldIndicator<IPersistable> {

    public PersistableFieldIndicator(Scenario scenario, IPersistable object, String propertyName, Severity severity, String message, Function<Object, String> sourceDescriptionProducer, IndicatorMessageArgument... messageArguments) {
        super(scenario, object, propertyName, severity, message, sourceDescriptionProducer, messageArguments);
    }

    @Override
    public String toString() {
        // Uses getName() directly, unlike getSourceDescription, so an object with no name shows as
        // null or blank here instead of falling back to toString.
        return MessageFormat.format("{0}: {1}.{2} - {3}",
                getSeverity(),
                getObject().getName(),
                getPropertyName(),
                getMessageCode());
    }

    @Override
    public String getSourceDescription(Pair<IPersistable, String> source) {
        // Only the object half of the pair is described; the property name is dropped.
        return PersistableIndicator.getPersistableDescription(source.getFirst());
    }

}
