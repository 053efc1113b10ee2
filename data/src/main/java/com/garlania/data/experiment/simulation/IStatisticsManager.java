package com.garlania.data.experiment.simulation;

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

	void addCustomTableRow(String name, CustomTableDataRow row);

	/** The unit the named statistic is collected in. */
	MeasurementUnit getStatisticsUnit(String statisticsName);
}
