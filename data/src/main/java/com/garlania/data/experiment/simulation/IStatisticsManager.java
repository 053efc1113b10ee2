/*
 * Declares the sink that model code feeds during a simulation, reached through ALX.statistics() or
 * IALXManager.getStatisticsManager. It takes keyed facility values, order status changes, custom
 * table rows and transportation costs, and getStatisticsUnit tells callers which unit a statistic
 * is kept in.
 */
package com.garlania.data.experiment.simulation;

import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.simulation.model.IFacility;
import com.garlania.data.simulation.model.IOrder;
import com.garlania.data.simulation.model.OrderStatus;
import com.garlania.data.statistics.CustomTableDataRow;

/**
 * Collects the statistics of a running simulation.
 */
public interface IStatisticsManager {

	/** Adds a value of the named statistic for the facility. */
	void addValue(IFacility<?> owner, String statisticsName, double value, String... keyValues);

	/** Records a change of an order's status. */
	void orderStatusUpdate(IOrder order, OrderStatus newStatus);

	/** Adds a row to the named custom table. */
	void addCustomTableRow(String name, Object[] row);

	/**
	 * Works like the array form but takes a prepared CustomTableDataRow.
	 */
	void addCustomTableRow(String name, CustomTableDataRow row);

	/**
	 * Books the cost of carrying goods from the facility to the other one (to the facility itself:
	 * the way back) as its transportation and total costs, given in the unit.
	 */
	void updateTransportationCosts(IFacility<?> from, IFacility<?> to, VehicleType type, double costs, MeasurementUnit unit);

	/** The unit the named statistic is collected in. */
	MeasurementUnit getStatisticsUnit(String statisticsName);
}
