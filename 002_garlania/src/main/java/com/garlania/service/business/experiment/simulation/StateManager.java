/*
 * Keeps the latest status and simulation time of each open order and shipment as the model reports
 * them. saveState then turns that snapshot into a new initial state. The state is created, named
 * and registered first, and its orders, shipments and on-hand stocks are then added to the current
 * scenario. Finally the scenario is copied as a SIM scenario, renamed and added to the scenario
 * manager. Both maps keep insertion order, so saved records follow the order in which items were
 * first tracked. A later update for the same item keeps its position.
 */
package com.garlania.service.business.experiment.simulation;

import com.garlania.data.DateUtils;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.experiment.simulation.IStateManager;
import com.garlania.data.initial_state.InitialOrder;
import com.garlania.data.initial_state.InitialShipment;
import com.garlania.data.initial_state.InitialState;
import com.garlania.data.initial_state.InitialStateDateType;
import com.garlania.data.initial_state.InitialStock;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.simulation.model.IDestinationSim;
import com.garlania.data.simulation.model.IOrder;
import com.garlania.data.simulation.model.IShipment;
import com.garlania.data.simulation.model.OrderStatus;
import com.garlania.data.simulation.model.ShipmentStatus;
import com.garlania.service.business.ALXWorkspace;
import com.garlania.service.business.util.NameGenerator;
import com.garlania.service.localization.LocalizedMessages;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

public class StateManager implements IStateManager{
	
	private final ALXManager manager;
	
	/**
	 * Latest status update per tracked shipment. An entry exists only while the shipment has a
	 * non-null status.
	 */
	private final Map<IShipment,ShipmentStatusUpdate> shipments;
	private final Map<IOrder,OrderStatusUpdate> orders;
	
	public StateManager(ALXManager manager) {
		this.manager=manager;
		shipments=new LinkedHashMap<>();
		orders=new LinkedHashMap<>();
	}
	
	public void updateShipmentStatus(IShipment shipment, ShipmentStatus status) {
		
		// A null status stops tracking the shipment, so it is not saved.
		if(status==null) {
			shipments.remove(shipment);
		} else {
			LocalDateTime time=localDateTime();
			ShipmentStatusUpdate shipmentStatusUpdate=new ShipmentStatusUpdate(status, time);
			shipments.put(shipment, shipmentStatusUpdate);
			
		}
	}

	public void updateOrderStatus(IOrder order, OrderStatus status) {
		
		// Orders in delivery, delivered, dropped or with a null status are removed. Only orders in
		// other statuses are written as initial orders.
		if(status==OrderStatus.InDelivery || status==OrderStatus.Delivered || status==OrderStatus.Dropped || status==null) {
			orders.remove(order);
		} else {
			LocalDateTime time = localDateTime();
			OrderStatusUpdate orderStatusUpdate=new OrderStatusUpdate(status, time);
			orders.put(order, orderStatusUpdate);
		}
	}

	/**
	 * Current model date converted to LocalDateTime, used as the time stamp for both status
	 * updates and the saved state.
	 */
	protected LocalDateTime localDateTime() {
		return DateUtils.DateToLocalDateTime(manager.date());
	}
	
	public void saveState(LocalizedMessages localizedMessages) {
		InitialState state=new InitialState(manager.getScenario());	
		
		state.setDateTime(localDateTime());
		
		// The name is found from the base "State" and the scenario's existing initial state names.
		state.setName(NameGenerator.findName("State", ALXWorkspace.getInstance().getInitialStateManager().geInitialStateNames(manager.getScenario())));
		
		ALXWorkspace.getInstance().getInitialStateManager().addInternal(state, false);
		
		for(Map.Entry<IOrder,OrderStatusUpdate> entry:orders.entrySet()) {
			IOrder order = entry.getKey();
			OrderStatusUpdate statusUpdate = entry.getValue();
			
			InitialOrder initialOrder=new InitialOrder(manager.getScenario());
			initialOrder.setInitialState(state);
			// The order's date is when its last status was reported. Its creation date comes
			// separately from its creation time.
			initialOrder.setDateTime(statusUpdate.getTime());
			initialOrder.setDateType(InitialStateDateType.START);
			initialOrder.setStatus(statusUpdate.getStatus());
			initialOrder.setProduct(order.getProduct());
			initialOrder.setQuantity(order.getQuantity());
			initialOrder.setDestination(order.getDestination().getData());
			initialOrder.setSource(order.getShipper().getData());
			initialOrder.setOrderCreationDate(DateUtils.DateToLocalDateTime(manager.timeToDate(order.getCreationTime())));
			
			manager.getScenario().getInitialOrders().add(initialOrder);
		}
		
		for(Map.Entry<IShipment,ShipmentStatusUpdate> entry:shipments.entrySet()) {
			IShipment shipment = entry.getKey();
			
			// Shipments that carry no orders are left out of the saved state.
			if(shipment.getOrders().isEmpty())
				continue;
			
			ShipmentStatusUpdate statusUpdate = entry.getValue();
			
			InitialShipment initialShipment=new InitialShipment(manager.getScenario());
			initialShipment.setInitialState(state);
			initialShipment.setDateTime(statusUpdate.getTime());
			initialShipment.setDateType(InitialStateDateType.START);
			initialShipment.setStatus(statusUpdate.getStatus());
			// Only the first destination of a shipment is recorded.
			initialShipment.setDestination(((IDestinationSim)shipment.getAllDestinations().get(0)).getData());
			initialShipment.setSource(shipment.getShipper().getData());
			initialShipment.setVehicleType(shipment.getVehicleType());
			
			manager.getScenario().getInitialShipments().add(initialShipment);
			
			// Each order on the shipment becomes a product line with its quantity and creation
			// date.
			for(IOrder order:shipment.getOrders())
				initialShipment.addProduct(order.getProduct(), order.getQuantity(), DateUtils.DateToLocalDateTime(manager.timeToDate(order.getCreationTime())));
		}
		
		for(IDC dc:manager.getSites()) {
			for(Product product:manager.getScenario().getProducts()) {
				// One stock record per site and product available there. A zero on-hand quantity
				// is still written.
				if(dc.isProductAvailable(product)) {
					double stock=dc.getOnHandInventory(product);
					InitialStock initialStock=new InitialStock(manager.getScenario());
					initialStock.setInitialState(state);
					initialStock.setInitialStock(stock);
					initialStock.setSite((ISourceData)dc.getData());
					initialStock.setProduct(product);
					manager.getScenario().getInitialStocks().add(initialStock);
				}
			}
		}
		
		// The copy is made after all initial orders, shipments and stocks were added to the
		// current scenario.
		Scenario newScenario=ALXWorkspace.getInstance().getScenarioManager().copyScenario(manager.getScenario(), ScenarioType.SIM, localizedMessages);
		
		newScenario.setName(NameGenerator.getNameForCopy(manager.getScenario(), localizedMessages));
		
		ALXWorkspace.getInstance().getScenarioManager().add(newScenario);
		
	}
	
	/**
	 * Immutable pair of a status and the model time it was reported.
	 */
	private class ShipmentStatusUpdate{
		private final ShipmentStatus status;
		private final LocalDateTime time;
		
		public ShipmentStatusUpdate(ShipmentStatus status, LocalDateTime time) {
			this.status=status;
			this.time=time;
		}

		public ShipmentStatus getStatus() {
			return status;
		}

		public LocalDateTime getTime() {
			return time;
		}
	}
	
	private class OrderStatusUpdate{
		private final OrderStatus status;
		private final LocalDateTime time;
		
		public OrderStatusUpdate(OrderStatus status, LocalDateTime time) {
			this.status=status;
			this.time=time;
		}

		public OrderStatus getStatus() {
			return status;
		}

		public LocalDateTime getTime() {
			return time;
		}
	}

}
