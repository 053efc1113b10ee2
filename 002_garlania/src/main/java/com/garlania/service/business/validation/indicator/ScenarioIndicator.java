/*
 * An indicator for the scenario as a whole. It stores no separate source field and reports the
 * scenario it was built with as its source.
 */
package com.garlania.service.business.validation.indicator;

import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.validation.Severity;

import java.text.MessageFormat;
import java.util.function.Function;

public class ScenarioIndicator extends AbstractIndicator<Scenario> implements ISingleSourceIndicator<Scenario> {

    public ScenarioIndicator(Scenario scenario, Severity severity, String message, Function<Object, String> sourceDescriptionProducer, IndicatorMessageArgument... messageArguments) {
        super(scenario, severity, message, sourceDescriptionProducer, messageArguments);
    }

    @Override
    public String toString() {
        // The literal word "scenario" fills the middle slot instead of the scenario's name.
        return MessageFormat.format("{0}: {1} - {2}",
                getSeverity(),
                "scenario",
                getMessageCode());
    }

    @Override
    public Scenario getSource() {
        return getScenario();
    }

    @Override
    public String getSourceDescription(Scenario source) {
        // Ignores the producer and reads "Scenario: " followed by the scenario's name.
        return MessageFormat.format("Scenario: {0}", source.getName());
    }

    @Override
    public String getSourceDescription() {
        return this.getSourceDescription(this.getSource());
    }

}
