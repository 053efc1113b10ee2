/*
 * Chosen for fields assignable to VehicleType; the value references a vehicle type entity.
 */
package com.garlania.data.custom_type;

import com.garlania.data.basic.transportation.VehicleType;
import jakarta.persistence.ManyToOne;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;

/**
 * Parameter linking a vehicle type.
 */
@Entity(name = "ParameterVehicleTypeEntity")
@Access(AccessType.FIELD)
public class ParameterVehicleTypeEntity extends ParameterEntity<VehicleType> {

	/**
	 * Many-to-one reference read and written through this property; several parameters can share
	 * one vehicle type.
	 */
	@Override
	@Access(AccessType.PROPERTY)
	@ManyToOne
	public VehicleType getValue() {
		return value;
	}

	@Override
	public void setValue(VehicleType value) {
		this.value = value;
	}
}
