package com.garlania.service.api.scenario;

/**
 * This object is used to update basic information about scenario.
 */
public class ApiScenarioUpdate {
    public String name;
    public String description;
    /**
     * Primitive, so an omitted value reads as false rather than null.
     */
    public boolean scenarioClosed;
}
