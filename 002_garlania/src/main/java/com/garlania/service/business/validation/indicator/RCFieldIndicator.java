/*
 * An indicator for one property of an experiment-data object, whose description the supplied
 * producer can replace.
 */
package com.garlania.service.business.validation.indicator;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.Pair;
import com.garlania.service.business.validation.Severity;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.function.Function;

public class RCFieldIndicator extends FieldIndicator<IExperimentData> {

    public RCFieldIndicator(Scenario scenario, IExperimentData object, String propertyName, Severity severity, String messageCode, Function<Object, String> sourceDescriptionProducer, IndicatorMessageArgument... messageArguments) {
        super(scenario, object, propertyName, severity, messageCode, sourceDescriptionProducer, messageArguments);
    }

    @Override
    public String toString() {
        return MessageFormat.format("{0}: {1} - {2}",
                getSeverity(),
                getPropertyName(),
                getMessageCode());
    }

    @Override
    public String getSourceDescription(Pair<IExperimentData, String> source) {
        // A non-null producer is applied to the whole pair. Otherwise the property comes first:
        // property "volume" on a type with text "Assay" gives "volume of Assay". If the producer
        // returns null, map yields an empty Optional and the fallback is used.
        return Optional.ofNullable(getSourceDescriptionProducer())
                .map(f -> f.apply(source))
                .orElseGet(() -> MessageFormat.format("{1} of {0}", source.getFirst().getType().getText(), source.getSecond()));
    }

}
