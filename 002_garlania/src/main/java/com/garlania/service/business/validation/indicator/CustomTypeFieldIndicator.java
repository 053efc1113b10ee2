/*
 * Flags a problem on one field of a multi-customized object. The object and the property name are
 * kept as the source pair, and a separate class property name is stored for display.
 */
package com.garlania.service.business.validation.indicator;

import com.garlania.data.custom_type_multi.IGenericMultiCustomizedObject;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.Pair;
import com.garlania.service.business.validation.Severity;

import java.text.MessageFormat;
import java.util.function.Function;

public class CustomTypeFieldIndicator extends FieldIndicator<IGenericMultiCustomizedObject> {
    private final String customTypeClassPropertyName;

    public CustomTypeFieldIndicator(Scenario scenario, IGenericMultiCustomizedObject object, String customTypePropertyName, String customTypeClassPropertyName, Severity severity, String message, Function<Object, String> sourceDescriptionProducer, IndicatorMessageArgument... messageArguments) {
        super(scenario, object, customTypePropertyName, severity, message, sourceDescriptionProducer, messageArguments);
        this.customTypeClassPropertyName = customTypeClassPropertyName;
    }

    @Override
    public String toString() {
        // Formats as "<severity>: <object>.<classProperty> - <code>", using the class property
        // name instead of the property name held in the source pair.
        return MessageFormat.format("{0}: {1}.{2} - {3}",
                getSeverity(),
                getObject().toString(),
                customTypeClassPropertyName,
                getMessageCode());
    }

    @Override
    public String getSourceDescription(Pair<IGenericMultiCustomizedObject, String> source) {
        // Describes the source by the object's own toString, ignoring both the property name and
        // the description producer.
        return source.getFirst().toString();
    }

    public String getCustomTypeClassPropertyName() {
        return customTypeClassPropertyName;
    }

}
