package com.garlania.data.simulation.model;

import com.garlania.data.basic.facility.CustomerData;

/** A customer of the simulation model; custom customer types implement it. */
public interface ICustomer extends IDestinationSim<CustomerData> {

	/** Multiplies the demand by the coefficient of the starting period. */
	void applyDemandCoefficient(double coefficient);

	/** Undoes {@link #applyDemandCoefficient(double)} at the end of the period. */
	void removeDemandCoefficient(double coefficient);
}
