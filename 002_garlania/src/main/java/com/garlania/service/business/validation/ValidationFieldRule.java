/*
 * Checks one named field value of an object in a scenario context and returns a status.
 */
package com.garlania.service.business.validation;

import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.IStatus;

public interface ValidationFieldRule<T, V> {
    IStatus apply(Scenario scenario, T object, String field, V value, boolean validateAnyway);
}
