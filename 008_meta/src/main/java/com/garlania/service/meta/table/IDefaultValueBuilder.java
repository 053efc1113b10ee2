/*
 * Supplies a default value of type V for a new entry, given its scenario.
 */
package com.garlania.service.meta.table;

import com.garlania.data.scenario.Scenario;

public interface IDefaultValueBuilder<T, V> {

    V getDefaultValue(Scenario scenario, T entry);
    
}
