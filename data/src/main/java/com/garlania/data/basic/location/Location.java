package com.garlania.data.basic.location;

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

	private double latitude;

	private double longitude;

	private String country;

	private String region;

	private String cityName;

	private String address;

	private String code;

	/** Coordinates are to be looked up from the address. */
	private boolean autoFindCoordinates;

	/** Facilities placed at this location. */
	@OneToMany(mappedBy = "location")
	private List<FacilityData> facilities = new ArrayList<>();

	public Location(Scenario scenario) {
		super(scenario);
	}

	public Location(Scenario scenario, double latitude, double longitude) {
		super(scenario);
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int getFacilitiesCount() {
		return facilities == null ? 0 : facilities.size();
	}

	@Override
	public List<Location> list() {
		return List.of(this);
	}
}
