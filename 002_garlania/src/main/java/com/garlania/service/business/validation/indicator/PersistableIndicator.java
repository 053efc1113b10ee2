/*
 * An indicator for a whole persistable object. It also holds the naming rule that the other
 * persistable indicators call.
 */
package com.garlania.service.business.validation.indicator;

import com.garlania.data.IPersistable;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.validation.Severity;

import java.text.MessageFormat;
import java.util.function.Function;

public class PersistableIndicator extends SingleSourceIndicator<IPersistable> {

    public PersistableIndicator(Scenario scenario, IPersistable object, Severity severity, String messageCode, Function<Object, String> sourceDescriptionProducer, IndicatorMessageArgument... messageArguments) {
        super(scenario, object, severity, messageCode, sourceDescriptionProducer, messageArguments);
    }

    /**
     * Returns the name when it is non-null and non-empty, and toString otherwise. For example, a
     * name of "" gives toString() and a name of "Pump" gives "Pump". A null source throws
     * NullPointerException.
     */
    public static String getPersistableDescription(IPersistable source) {
        return (source.getName() != null && !source.getName().isEmpty()) ? source.getName() : source.toString();
    }

    @Override
    public String toString() {
        // Shows getName() directly, so a missing name appears as null in this text.
        return MessageFormat.format("{0}: {1} - {2}",
                getSeverity(),
                getSource().getName(),
                getMessageCode());
    }

    @Override
    public String getSourceDescription(IPersistable source) {
        return getPersistableDescription(source);
    }
}
