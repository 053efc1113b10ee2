/*
 * An indicator for a whole experiment-data object, with an optional producer that replaces the
 * default description.
 */
package com.garlania.service.business.validation.indicator;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.validation.Severity;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.function.Function;

public class RCIndicator extends SingleSourceIndicator<IExperimentData> {

    /**
     * Unlike its sibling classes, this constructor takes the description producer before the
     * severity and the message code.
     */
    public RCIndicator(Scenario scenario, IExperimentData object, Function<Object, String> sourceDescriptionProducer, Severity severity, String messageCode, IndicatorMessageArgument... messageArguments) {
        super(scenario, object, severity, messageCode, sourceDescriptionProducer, messageArguments);
    }

    @Override
    public String toString() {
        return MessageFormat.format("{0}: {1}",
                getSeverity(),
                getMessageCode());
    }

    @Override
    public String getSourceDescription(IExperimentData source) {
        // The producer's output is used when the producer is set and returns non-null. Otherwise
        // the object's type text is used.
        return Optional.ofNullable(getSourceDescriptionProducer())
                .map(f -> f.apply(source))
                .orElseGet(() -> source.getType().getText());
    }

}
