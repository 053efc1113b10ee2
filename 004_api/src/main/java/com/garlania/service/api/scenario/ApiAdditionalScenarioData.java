/*
 * Holds scenario inputs in public fields with no logic: name, description, dates, counts of
 * customers, locations, products and sites, cost and demand figures, selected countries and
 * scenario type.
 */
package com.garlania.service.api.scenario;

import com.garlania.data.scenario.ScenarioType;

import java.time.LocalDate;
import java.util.List;

public class ApiAdditionalScenarioData {
    public String name;
    public boolean createCountryGroups;
    public LocalDate creationDate;
    public int demandGenerationMode;
    public String description;
    public double demandQuantity;
    public double demandPeriod;
    public LocalDate endDate;
    public boolean isAdvancedScenarioCreation;
    public int numberOfCustomers;
    public int numberOfLocations;
    public int numberOfProducts;
    public int numberOfSites;
    public List<String> selectedCountryList;
    public ScenarioType selectedScenarioType;
    public double siteCarryingCost;
    public double siteOpeningCost;
    public LocalDate startDate;
    /**
     * Boxed, so it may be null, unlike the primitive fields, which default to zero or false.
     */
    public Long projectId;
}
