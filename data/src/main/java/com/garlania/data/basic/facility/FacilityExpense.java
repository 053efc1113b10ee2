/*
 * Persistable facility expense entity whose only behavior is a constructor that passes its
 * scenario up to AFacilityExpense.
 */
package com.garlania.data.basic.facility;

import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import lombok.NoArgsConstructor;

/**
 * A cost of a facility.
 */
@Entity(name = "FacilityExpense")
@NoArgsConstructor
public class FacilityExpense extends AFacilityExpense {

	public FacilityExpense(Scenario scenario) {
		super(scenario);
	}
}
