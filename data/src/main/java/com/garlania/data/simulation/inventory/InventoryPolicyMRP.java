/*
 * Holds the one setting of the planned-demand ordering policy: the number of days of coming demand
 * to cover, edited as an integer.
 */
package com.garlania.data.simulation.inventory;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Orders what the planned demand of the coming periods needs, net of the stock. */
@Getter
@Setter
@NoArgsConstructor
public class InventoryPolicyMRP extends AInventoryPolicyType {

	/**
	 * The field default and the editor default are both 7, so a new policy shows and keeps the
	 * same horizon.
	 */
	@Parameter(name = "Planning horizon, days", type = EditorType.IntEditor, defaultNumericValue = 7)
	private int horizonDays = 7;
}
