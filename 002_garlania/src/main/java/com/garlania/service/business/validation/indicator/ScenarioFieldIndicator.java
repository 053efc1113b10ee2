/*
 * An indicator for one property of the scenario itself. The same scenario is both the owning
 * scenario and the object in the source pair.
 */
package com.garlania.service.business.validation.indicator;

import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.Pair;
import com.garlania.service.business.validation.Severity;

import java.text.MessageFormat;
import java.util.function.Function;

public class ScenarioFieldIndicator extends FieldIndicator<Scenario> {

    public ScenarioFieldIndicator(Scenario scenario, String propertyName, Severity severity, String messageCode, Function<Object, String> sourceDescriptionProducer, IndicatorMessageArgument... messageArguments) {
        super(scenario, scenario, propertyName, severity, messageCode, sourceDescriptionProducer, messageArguments);
    }

    @Override
    public String toString() {
        return MessageFormat.format("{0}: {1} - {2}",
                getSeverity(),
                getPropertyName(),
                getMessageCode());
    }

    @Override
    public String getSourceDescription(Pair<Scenario, String> source) {
        // Puts the property first: property "duration" in a scenario named "Base" gives "duration
        // of Scenario: Base". The producer is not consulted.
        return MessageFormat.format("{0} of Scenario: {1}", source.getSecond(), source.getFirst().getName());
    }

}
