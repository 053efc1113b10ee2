/*
 * CO2 kind of facility expense with no fields of its own; its defaults come from the
 * AFacilityExpense constructor.
 */
package com.garlania.data.basic.facility;

import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import lombok.NoArgsConstructor;

/**
 * A CO2 emission of a facility.
 */
@Entity(name = "FacilityCO2")
@NoArgsConstructor
public class FacilityCO2 extends AFacilityExpense {

	public FacilityCO2(Scenario scenario) {
		super(scenario);
	}
}
