/*
 * Persists a handling time as a distribution rather than a fixed number. It turns that
 * distribution into a sampled time, a mean, or a sampled time for a whole quantity; an empty
 * distribution counts as zero time.
 */
package com.garlania.data.simulation.processing;

import com.garlania.data.basic.product.Product;
import com.garlania.data.distribution.DistributionValueGenerator;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;

import java.util.Random;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Time of handling one unit amount at a facility, drawn from a distribution. */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class ProcessingDataTime extends ProcessingData {

	/** time per unit amount, in valueUnit */
	private DistributionValueGenerator value;

	public ProcessingDataTime(Scenario scenario) {
		super(scenario);
	}

	/** @return a time drawn for one unit amount */
	public double getSingleValue(Random random) {
		// Each call draws again from the given Random, so two calls may return different times.
		return value == null ? 0 : value.getValue(random);
	}

	/** @return the mean time for one unit amount */
	public double getExpectedValue() {
		return value == null ? 0 : value.getExpectedValue();
	}

	/**
	 * @param quantity amount of the product in its own unit
	 * @return a time drawn for handling the quantity: the time per unit amount times the quantity
	 * in this entry's unit
	 */
	public double getValue(Product product, double quantity, Random random) {
		// Example: a draw of 2 per unit, quantity 30 and a conversion factor of 1 give 60. One
		// draw serves the whole quantity rather than one draw per unit.
		return getSingleValue(random) * quantity * product.convertToUnit(getUnit());
	}
}
