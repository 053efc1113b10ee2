/*
 * Persists the CO2 emitted per unit amount of handling at a facility, limited to one time period.
 * All other fields come from ProcessingData.
 */
package com.garlania.data.simulation.processing;

import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** CO2 emitted by handling one unit amount at a facility in a time period. */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class ProcessingDataCO2 extends ProcessingData {

	/** CO2 per unit amount, in valueUnit */
	private double value;

	/**
	 * Time period in which this CO2 figure applies.
	 */
	@ManyToOne
	private ATimePeriod timePeriod;

	public ProcessingDataCO2(Scenario scenario) {
		super(scenario);
	}
}
