/*
 * Vehicle selection type whose only state is a table of VehicleNumber rows, each a vehicle type
 * with its priority number.
 */
package com.garlania.data.simulation.shipping.selection;

import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.simulation.shipping.IVehicleSelectionType;
import com.garlania.data.simulation.shipping.VehicleNumber;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Chooses vehicle types in the order of their priority numbers. */
@Getter
@Setter
@NoArgsConstructor
public class VehicleSelectionPriority implements IVehicleSelectionType {

	/**
	 * Edited as a vehicle-number table and checked by the SAME_VEHICLE_TYPES_WARNING rule; it
	 * starts empty.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.SAME_VEHICLE_TYPES_WARNING)
	@Parameter(name = "Priorities", type = EditorType.VehicleNumberTable)
	private List<VehicleNumber> priorities = new ArrayList<>();
}
