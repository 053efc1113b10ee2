/*
 * Typed arguments for an indicator's message code. Each is a literal string, a property of a
 * persistable class, or a property of a custom-type class, and each is built through a static
 * factory.
 */
package com.garlania.service.business.validation.indicator;

import com.garlania.data.IPersistable;
import com.garlania.data.custom_type_multi.IGenericMultiCustomizedObject;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;

public interface IndicatorMessageArgument {

    public static StringValue ofString(String value) {
        return StringValue.of(value);
    }

    public static ClassProperty ofClassProperty(Class<? extends IPersistable> targetClass, String propertyName) {
        return ClassProperty.of(targetClass, propertyName);
    }

    public static CustomTypeClassProperty ofCustomTypeClassProperty(Class<? extends IGenericMultiCustomizedObject> targetClass, String propertyName) {
        return CustomTypeClassProperty.of(targetClass, propertyName);
    }

    @Value
    @NonFinal
    @AllArgsConstructor(staticName = "of")
    public static class StringValue implements IndicatorMessageArgument {
        String value;
    }

    @Value
    @NonFinal
    @AllArgsConstructor(staticName = "of")
    public static class ClassProperty implements IndicatorMessageArgument {
        /**
         * The class and the property name together identify the field that the message refers to.
         */
        Class<? extends IPersistable> targetClass;
        String propertyName;
    }

    @Value
    @NonFinal
    @AllArgsConstructor(staticName = "of")
    public static class CustomTypeClassProperty implements IndicatorMessageArgument {
        Class<? extends IGenericMultiCustomizedObject> targetClass;
        String propertyName;
    }

}
