/*
 * An order agent links a shipper and a destination for a quantity of one product and moves through
 * the OrderStatus steps. A split order is related to its parts through the parent and suborder
 * accessors, and its price comes from a per-unit price and unit or a sale batch.
 */
package com.garlania.data.simulation.model;

import com.garlania.data.basic.demand.BackorderBehavior;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.simulation.batch.SaleBatch;

import java.util.List;

/** An order of the simulation model: a quantity of one product from a shipper to a destination. */
public interface IOrder {

	IDestinationSim<?> getDestination();

	void setDestination(IDestinationSim<?> destination);

	ISourceSim<?> getShipper();

	void setShipper(ISourceSim<?> shipper);

	Product getProduct();

	void setProduct(Product product);

	double getQuantity();

	void setQuantity(double quantity);

	/**
	 * Statuses are ordered by OrderStatus.stepNumber; canChangeTime tells whether a restored order
	 * may be restarted at a chosen date.
	 */
	OrderStatus getStatus();

	void setStatus(OrderStatus status);

	/**
	 * @return model time of the order's creation
	 */
	double getCreationTime();

	/**
	 * @param time model time of the order's creation
	 */
	void setCreationDate(double time);

	/**
	 * @return model time the order should be delivered by, NaN if none
	 */
	double getDueTime();

	/**
	 * Takes model time, the same scale as getDueTime, where NaN means no due time.
	 */
	void setDueTime(double dueTime);

	/**
	 * @return true when the order had to wait for inventory
	 */
	boolean wasWaiting();

	/**
	 * @return true when this order is a part of a split order
	 */
	boolean isSuborder();

	/**
	 * Read together with isSuborder and getSuborders when orders are split.
	 */
	IOrder getParentOrder();

	List<IOrder> getSuborders();

	/**
	 * @return the sale batch the order was priced by, or null
	 */
	SaleBatch getBatch();

	double getPricePerUnit();

	void setPricePerUnit(double pricePerUnit);

	MeasurementUnit getPriceUnit();

	void setPriceUnit(MeasurementUnit priceUnit);

	void setBackorderBehavior(BackorderBehavior backorderBehavior);
}
