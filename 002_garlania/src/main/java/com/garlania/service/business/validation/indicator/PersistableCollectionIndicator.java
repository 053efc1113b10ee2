/*
 * An indicator over a list of persistable objects. It reports them as a group and names each item
 * with the persistable naming rule shared with PersistableIndicator.
 */
package com.garlania.service.business.validation.indicator;

import com.garlania.data.IPersistable;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.validation.Severity;

import java.text.MessageFormat;
import java.util.List;
import java.util.function.Function;

public class PersistableCollectionIndicator<T extends IPersistable> extends MultiplySourcesIndicator<T> {

    public PersistableCollectionIndicator(Scenario scenario, Class<T> clazz, List<T> list, Severity severity, String messageCode, Function<Object, String> sourceDescriptionProducer, IndicatorMessageArgument... messageArguments) {
        super(scenario, clazz, list, severity, messageCode, sourceDescriptionProducer, messageArguments);
    }

    @Override
    public String toString() {
        // The list is formatted by its own toString, so items appear in brackets by their
        // toString, not by name.
        return MessageFormat.format("{0}: {1} - {2}",
                getSeverity(),
                getSources(),
                getMessageCode());
    }

    @Override
    public String getSourceDescription(IPersistable source) {
        // Delegates to PersistableIndicator so that single indicators and collection indicators
        // name items the same way.
        return PersistableIndicator.getPersistableDescription(source);
    }
}
