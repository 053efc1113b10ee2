/*
 * Persists a vehicle type paired with an integer; VehicleSelectionPriority keeps a list of these
 * as its priority table.
 */
package com.garlania.data.simulation.shipping;

import com.garlania.data.IModelObject;
import com.garlania.data.basic.transportation.VehicleType;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A vehicle type with a number, e.g. a priority or a count in a vehicle selection. */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class VehicleNumber implements IModelObject {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private VehicleType vehicleType;

	private int number;

	/**
	 * Copies type and number but not id, so the copy is saved as a new row; the vehicle type is
	 * shared.
	 */
	public VehicleNumber(VehicleNumber other) {
		this.vehicleType = other.vehicleType;
		this.number = other.number;
	}
}
