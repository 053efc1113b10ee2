/*
 * Contract for a production policy's custom type: a sampled production time together with the unit
 * it is measured in.
 */
package com.garlania.data.simulation.production;

import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.distribution.DistributionValueGenerator;

/** Custom type of a {@link ProductionPolicy}: how an order for the product is made. */
public interface IProductionType {

	/** @return time to make one production run, in {@link #getTimeUnit()} */
	DistributionValueGenerator getProductionTime();

	/**
	 * Unit in which getProductionTime is expressed.
	 */
	MeasurementUnit getTimeUnit();
}
