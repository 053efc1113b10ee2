/*
 * Travels both ways for the facility generator: the server fills it with defaults, and the client
 * returns it with its choices. Every setting is a boxed type, so any of them can arrive as null,
 * and the class checks none of them itself.
 */
package com.garlania.service.api.generator;

import com.garlania.service.api.icon.ApiIcon;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Facility generator dialog: sent to the client with defaults, and back as the generation request.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ApiFacilityGeneratorDialog {

    /**
     * Scenario in which the facilities are created; null until set.
     */
    public Long scenarioId;

    /**
     * Kind of facilities to create
     */
    public ApiFacilityGeneratorType type;

    /**
     * Number of facilities to create (in the dialog: how many may still be added)
     */
    public Integer objectsAmount;

    /**
     * Icon given to the created facilities
     */
    public ApiIcon icon;

    /**
     * ISO codes of the countries whose cities are used; null or empty for all
     */
    public List<String> selectedCountriesCodes;

    /**
     * Smallest population of a city to place a facility in
     */
    public Integer minPopulation;

    /**
     * Whether a facility group is created per country
     */
    public Boolean createCountryGroups;
}
