/*
 * Single map point entity with coordinates, address parts, a code and the facilities placed at it.
 * The facility list is the inverse side of FacilityData's location field, so adding a facility to
 * this list alone does not move it. list() returns only this location, so a single point can be
 * used wherever a location group can.
 */
package com.garlania.data.basic.location;

import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import java.util.ArrayList;
import java.util.List;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A point on the map with its address.
 */
@Entity(name = "Location")
@Getter
@Setter
@NoArgsConstructor
@SuppressWarnings("rawtypes")
public class Location extends ALocation {

	/**
	 * Negative values are allowed because southern latitudes and western longitudes are negative;
	 * separate rules check the bounds.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.NEGATIVE_NUMERIC_VALUES_ALLOWED)
	@ValidationField(rule = ValidationFieldRuleEnum.LATITUDE_BOUNDS_ERROR)
	private double latitude;

	@ValidationField(rule = ValidationFieldRuleEnum.NEGATIVE_NUMERIC_VALUES_ALLOWED)
	@ValidationField(rule = ValidationFieldRuleEnum.LONGITUDE_BOUNDS_ERROR)
	private double longitude;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private String country;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private String region;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private String cityName;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private String address;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private String code;

	/** Coordinates are to be looked up from the address. */
	private boolean autoFindCoordinates;

	/** Facilities placed at this location. */
	@OneToMany(mappedBy = "location")
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private List<FacilityData> facilities = new ArrayList<>();

	public Location(Scenario scenario) {
		super(scenario);
	}

	/**
	 * The address fields stay null.
	 */
	public Location(Scenario scenario, double latitude, double longitude) {
		super(scenario);
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int getFacilitiesCount() {
		// Counts 0 when the list has been set to null.
		return facilities == null ? 0 : facilities.size();
	}

	@Override
	public List<Location> list() {
		// Immutable one-element list.
		return List.of(this);
	}
}
