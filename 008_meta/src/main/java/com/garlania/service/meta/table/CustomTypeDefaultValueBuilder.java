/*
 * Default value builder that wraps a fixed class and the object being customized into a new
 * CustomType on each call, ignoring the scenario.
 */
package com.garlania.service.meta.table;

import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type_multi.IGenericMultiCustomizedObject;
import com.garlania.data.scenario.Scenario;

public class CustomTypeDefaultValueBuilder<T extends IGenericMultiCustomizedObject> implements IDefaultValueBuilder<T, CustomType<?>>{

    private final Class<?> cls;

    public CustomTypeDefaultValueBuilder(Class<?> cls) {
        this.cls = cls;
    }

    @Override
    public CustomType<?> getDefaultValue(Scenario scenario, T customizedObject) {
        return new CustomType<>(cls, customizedObject);
    }
}
