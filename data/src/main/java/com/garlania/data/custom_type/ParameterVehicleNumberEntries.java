/*
 * Chosen for List<VehicleNumber> fields; each entry is a row owned by this parameter.
 */
package com.garlania.data.custom_type;

import java.util.List;

import com.garlania.data.simulation.shipping.VehicleNumber;
import jakarta.persistence.CascadeType;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;

/**
 * Parameter holding a table of vehicle types with numbers.
 */
@Entity(name = "ParameterVehicleNumberEntries")
@Access(AccessType.FIELD)
public class ParameterVehicleNumberEntries extends ParameterEntity<List<VehicleNumber>> {

	/**
	 * Entries are persisted and removed with the parameter, entries dropped from the list are
	 * deleted, and the order column restores the list order on load.
	 */
	@Override
	@Access(AccessType.PROPERTY)
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	public List<VehicleNumber> getValue() {
		return value;
	}

	@Override
	public void setValue(List<VehicleNumber> value) {
		this.value = value;
	}
}
