/*
 * Persists the cost per unit amount of handling at a facility for one time period, on top of the
 * shared ProcessingData fields.
 */
package com.garlania.data.simulation.processing;

import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Cost of handling one unit amount at a facility in a time period. */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class ProcessingDataCost extends ProcessingData {

	/** cost per unit amount, in valueUnit */
	private double value;

	/**
	 * Time period in which this cost applies.
	 */
	@ManyToOne
	private ATimePeriod timePeriod;

	public ProcessingDataCost(Scenario scenario) {
		super(scenario);
	}
}
