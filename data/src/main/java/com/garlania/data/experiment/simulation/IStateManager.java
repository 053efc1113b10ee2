/*
 * Declares the two callbacks through which a running model reports status changes of shipments and
 * orders; IALXManager.getStateManager hands out the instance a simulation uses.
 */
package com.garlania.data.experiment.simulation;

import com.garlania.data.simulation.model.IOrder;
import com.garlania.data.simulation.model.IShipment;
import com.garlania.data.simulation.model.OrderStatus;
import com.garlania.data.simulation.model.ShipmentStatus;

/**
 * Keeps the states of the orders and shipments of a running simulation, from which an initial state
 * can be saved.
 */
public interface IStateManager {

	void updateShipmentStatus(IShipment shipment, ShipmentStatus status);

	void updateOrderStatus(IOrder order, OrderStatus status);
}
