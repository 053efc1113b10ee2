/*
 * Data holder of four public fields with Lombok-generated empty and all-fields constructors.
 */
package com.garlania.service.api.import_export;

import com.garlania.data.scenario.ScenarioType;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * The all-fields constructor takes i18nName, scenarioType, link and id in declaration order, so
 * reordering the fields changes its signature.
 */
@AllArgsConstructor
@NoArgsConstructor
public class ApiExample {
    public String i18nName;
    public ScenarioType scenarioType;
    public String link;
    public String id;
}
