/*
 * Entity for List<Schedule> parameter fields, whose schedules are rows owned by this parameter.
 * Saved rows carry the shorter discriminator value, so changing it would stop them from loading as
 * this class.
 */
package com.garlania.data.custom_type;

import java.util.List;

import com.garlania.data.simulation.shipping.Schedule;
import jakarta.persistence.CascadeType;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

/**
 * Parameter holding a shipment schedule. The entity name is one character longer than the
 * parameter table's type column (31), so the type is stored under a shorter value.
 */
@Entity(name = "ParameterShipmentScheduleEntries")
@DiscriminatorValue("ParameterShipmentSchedule")
@Access(AccessType.FIELD)
public class ParameterShipmentScheduleEntries extends ParameterEntity<List<Schedule>> {

	/**
	 * Cascade with orphan removal makes the schedules live and die with this parameter; the order
	 * column keeps their list order.
	 */
	@Override
	@Access(AccessType.PROPERTY)
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	public List<Schedule> getValue() {
		return value;
	}

	@Override
	public void setValue(List<Schedule> value) {
		this.value = value;
	}
}
