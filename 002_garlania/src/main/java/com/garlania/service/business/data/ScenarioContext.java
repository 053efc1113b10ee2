/*
 * Holds a scenario with search text, skip and take paging bounds and a locale in final fields;
 * Lombok generates the constructor, getters, equals and hashCode.
 */
package com.garlania.service.business.data;

import com.garlania.data.scenario.Scenario;
import com.garlania.service.meta.IContext;

import java.util.Locale;

import lombok.Data;

@Data
public class ScenarioContext implements IContext {
    private final Scenario scenario;
    private final String searchText;
    private final int skip;
    private final int take;
    private final Locale locale;
}
