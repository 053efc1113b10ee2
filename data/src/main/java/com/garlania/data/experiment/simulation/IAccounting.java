package com.garlania.data.experiment.simulation;

import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.simulation.model.IOrder;

/**
 * Money accounts of the sites during a simulation.
 */
public interface IAccounting {

	/** Prepares the accounts at the start of the simulation. */
	void init();

	/** Books the revenue of a delivered order. */
	void orderDelivered(IOrder order);

	/** Books costs of a site in the given currency unit. */
	void updateAccount(IDC site, double costs, MeasurementUnit unit);

	/** Charges the interest of the sites' loans. */
	void updateLoans();
}
