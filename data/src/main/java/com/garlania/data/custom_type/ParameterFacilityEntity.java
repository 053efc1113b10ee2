/*
 * Chosen for fields assignable to AFacilityData or IFacilityData; the stored value is typed
 * AFacilityData.
 */
package com.garlania.data.custom_type;

import com.garlania.data.basic.facility.AFacilityData;
import jakarta.persistence.ManyToOne;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;

/**
 * Parameter linking a facility (customer, site, supplier or group).
 */
@Entity(name = "ParameterFacilityEntity")
@Access(AccessType.FIELD)
public class ParameterFacilityEntity extends ParameterEntity<AFacilityData> {

	/**
	 * Stored as a many-to-one reference to the facility entity rather than a copy of it.
	 */
	@Override
	@Access(AccessType.PROPERTY)
	@ManyToOne
	public AFacilityData getValue() {
		return value;
	}

	@Override
	public void setValue(AFacilityData value) {
		this.value = value;
	}
}
