// Stand-in for the outside compiled simulation model: a shipment agent.
package alx_lib_new;

import com.anylogic.engine.Agent;
import com.anylogic.engine.EventTimeout;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.simulation.ALX;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.simulation.model.IDestinationSim;
import com.garlania.data.simulation.model.IFacility;
import com.garlania.data.simulation.model.IOrder;
import com.garlania.data.simulation.model.IShipment;
import com.garlania.data.simulation.model.ISourcePath;
import com.garlania.data.simulation.model.ISourceSim;
import com.garlania.data.simulation.model.OrderStatus;
import com.garlania.data.simulation.model.ShipmentStatus;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.statistics.CustomTableDataRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import alx_model.FacilityAgent;
import alx_model.Main;

import lombok.Getter;
import lombok.Setter;

/**
 * Orders carried together from a shipper to one or more destinations by vehicles of one type. departure
 * sends it along the next leg; on arrival the orders for that destination are handed over, and after the
 * last destination it travels back to the shipper when it needs to return. Legs take the travel time of
 * the path between the two places (no time without a path), and the shipper pays the path's transportation
 * cost of each leg.
 */
public class Shipment extends Agent implements IShipment {

	/** Index of the next destination in getAllDestinations; equal to its size once all are visited. */
	public int destinationIndex;
	/** Id shown in the statistics tables. */
	public String id;

	@Getter
	private ISourceSim<?> shipper;
	@Setter
	private VehicleType vehicleType;
	@Getter
	@Setter
	private boolean needReturn;
	@Getter
	@Setter
	private ShipmentStatus status;
	private final List<IOrder> orders = new ArrayList<>();
	private final List<IDestinationSim<?>> destinations = new ArrayList<>();
	private final List<ISourcePath> paths = new ArrayList<>();
	@Getter
	private IFacility<?> currentLocation;
	private CustomTableDataRow data;
	private final EventTimeout arrival = new EventTimeout(this, this::arrive);

	public void setShipper(ISourceSim<?> shipper) {
		this.shipper = shipper;
		if (currentLocation == null) {
			currentLocation = shipper;
		}
	}

	/** Adds a leg the shipment may travel; its vehicle type becomes the shipment's when none is set. */
	public void addPath(ISourcePath path) {
		if (path == null) {
			return;
		}
		paths.add(path);
		if (vehicleType == null && path.getData() != null) {
			vehicleType = path.getData().getVehicleType();
		}
	}

	/** Adds the order; its destination joins the trip when it is not on it yet. */
	public void addOrder(IOrder order) {
		orders.add(order);
		if (order.getDestination() != null && !destinations.contains(order.getDestination())) {
			destinations.add(order.getDestination());
		}
	}

	@Override
	public VehicleType getVehicleType() {
		return vehicleType;
	}

	@Override
	public List<IOrder> getOrders() {
		return Collections.unmodifiableList(orders);
	}

	@Override
	public List<IDestinationSim<?>> getAllDestinations() {
		return Collections.unmodifiableList(destinations);
	}

	/** The destination of the current or next leg: the next destination, or the shipper on the way back. */
	@Override
	public IFacility<?> getNextDestination() {
		return destinationIndex < destinations.size() ? destinations.get(destinationIndex) : shipper;
	}

	/**
	 * Vehicles needed for the orders: their volume in the vehicle capacity unit over the vehicle capacity,
	 * rounded up, at least one.
	 */
	public int getNVehicles() {
		if (vehicleType == null || !(vehicleType.getCapacity() > 0) || Double.isInfinite(vehicleType.getCapacity())) {
			return 1;
		}
		double volume = 0;
		for (IOrder order : orders) {
			volume += order.getQuantity() * order.getProduct().convertToUnit(vehicleType.getCapacityUnit());
		}
		return Math.max(1, (int) Math.ceil(volume / vehicleType.getCapacity() - 1e-9));
	}

	/**
	 * Sends the shipment along the leg to getNextDestination: IN_DELIVERY towards a destination,
	 * RETURNING towards the shipper.
	 */
	public void departure() {
		IFacility<?> from = currentLocation == null ? shipper : currentLocation;
		IFacility<?> to = getNextDestination();
		status = destinationIndex < destinations.size() ? ShipmentStatus.IN_DELIVERY : ShipmentStatus.RETURNING;
		if (status == ShipmentStatus.IN_DELIVERY) {
			for (IOrder order : ordersFor(to)) {
				updateStatus(order, OrderStatus.Sent);
				updateStatus(order, OrderStatus.InDelivery);
			}
		}
		bookTransportationCost(from, to);
		arrival.restart(travelTimeDays(from, to) * day());
	}

	private void arrive() {
		IFacility<?> at = getNextDestination();
		currentLocation = at;
		if (status == ShipmentStatus.RETURNING) {
			if (shipper instanceof FacilityAgent<?> home) {
				home.releaseVehicles(vehicleType, getNVehicles());
			}
			return;
		}
		status = ShipmentStatus.UNLOADING_AT_GATES;
		List<IOrder> delivered = ordersFor(at);
		for (IOrder order : delivered) {
			updateStatus(order, OrderStatus.Unloaded);
		}
		if (at instanceof FacilityAgent<?> facility) {
			facility.receive(delivered);
		}
		destinationIndex++;
		if (destinationIndex < destinations.size() || needReturn) {
			departure();
		} else if (shipper instanceof FacilityAgent<?> home) {
			home.releaseVehicles(vehicleType, getNVehicles());
		}
	}

	private List<IOrder> ordersFor(IFacility<?> destination) {
		return orders.stream().filter(o -> o.getDestination() == destination).toList();
	}

	/**
	 * The path of the leg between the two places: one the shipment was given, else one of its vehicle type;
	 * null when there is none.
	 */
	private ISourcePath legPath(IFacility<?> from, IFacility<?> to) {
		if (from == null || to == null || from.getLocation() == null || to.getLocation() == null) {
			return null;
		}
		return paths.stream()
				.filter(p -> p.getFrom() == from.getLocation() && p.getTo() == to.getLocation())
				.findFirst()
				.orElseGet(() -> from.getLocation().getPaths(to.getLocation(), false).stream()
						.filter(p -> vehicleType == null || p.getData().getVehicleType() == vehicleType)
						.findFirst()
						.orElse(null));
	}

	/**
	 * Books the cost of the leg with the run's statistics manager, in the path's cost unit, by the path's
	 * cost calculator over the path's distance between the two facilities: on a loaded leg the flow cost of
	 * each order carried to its destination plus the vehicle cost for the quantity, per vehicle; on the way
	 * back the empty return cost per vehicle. The shipper pays (the way back is booked shipper to shipper).
	 */
	private void bookTransportationCost(IFacility<?> from, IFacility<?> to) {
		ISourcePath path = legPath(from, to);
		PathData data = path == null ? null : path.getData();
		if (data == null || data.getCustomTypeInstance() == null || shipper == null) {
			return;
		}
		IRouteProvider routes = ALX.getRouteProvider();
		IFacilityData fromData = (IFacilityData) from.getData();
		IFacilityData toData = (IFacilityData) to.getData();
		double cost;
		if (status == ShipmentStatus.IN_DELIVERY) {
			double quantity = 0;
			cost = 0;
			for (IOrder order : ordersFor(to)) {
				cost += data.calculateFlowExpectedCost(order.getProduct(), order.getQuantity(), routes, fromData, toData);
				quantity += order.getQuantity();
			}
			cost += getNVehicles() * data.calculateVehicleFlowExpectedCost(quantity, routes, fromData, toData);
		} else {
			double distance = data.calculateExpectedTravelDistance(routes, fromData, toData, data.getDistanceUnit());
			cost = getNVehicles() * data.getCustomTypeInstance().vehicleReturnFlowCost(0, distance, vehicleType, fromData, toData);
		}
		if (cost != 0 && Double.isFinite(cost)) {
			Main.of(this).manager.getStatisticsManager().updateTransportationCosts(shipper,
					status == ShipmentStatus.IN_DELIVERY ? to : shipper, vehicleType, cost, data.getCostUnit());
		}
	}

	/** Travel time of the leg in days, by the path between the two places; 0 when there is none. */
	private double travelTimeDays(IFacility<?> from, IFacility<?> to) {
		ISourcePath path = legPath(from, to);
		if (path == null) {
			return 0;
		}
		double days = path.getData().calculateExpectedTravelTimeDays(ALX.getRouteProvider(),
				(FacilityData<?>) from.getData(), (FacilityData<?>) to.getData());
		return Double.isFinite(days) && days > 0 ? days : 0;
	}

	private void updateStatus(IOrder order, OrderStatus newStatus) {
		if (order.getStatus() == null || order.getStatus().stepNumber < newStatus.stepNumber) {
			Main.of(this).manager.getStatisticsManager().orderStatusUpdate(order, newStatus);
		}
	}

	/** A new row of the shipments table, with one empty cell per ShipmentData column, filled by addData. */
	public CustomTableDataRow createData() {
		data = new CustomTableDataRow(Arrays.asList(new Object[Utils.ShipmentData.values().length]));
		return data;
	}

	/** Fills the cell of the column in the row made by createData. */
	public void addData(Utils.ShipmentData column, Object value) {
		if (data == null) {
			createData();
		}
		data.getData().set(column.ordinal(), value);
	}

	@Override
	public String toString() {
		return id != null ? id : "Shipment";
	}
}
