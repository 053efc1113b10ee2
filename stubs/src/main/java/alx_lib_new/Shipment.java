// Stand-in for the outside compiled simulation model: a shipment agent.
package alx_lib_new;

import com.anylogic.engine.Agent;
import com.anylogic.engine.EventTimeout;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.simulation.ALX;
import com.garlania.data.simulation.model.IDestinationSim;
import com.garlania.data.simulation.model.IFacility;
import com.garlania.data.simulation.model.IOrder;
import com.garlania.data.simulation.model.IShipment;
import com.garlania.data.simulation.model.ISourcePath;
import com.garlania.data.simulation.model.ISourceSim;
import com.garlania.data.simulation.model.OrderStatus;
import com.garlania.data.simulation.model.ShipmentStatus;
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
 * the path between the two places (no time without a path).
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

	/** Travel time of the leg in days, by the path between the two places; 0 when there is none. */
	private double travelTimeDays(IFacility<?> from, IFacility<?> to) {
		if (from == null || to == null || from.getLocation() == null || to.getLocation() == null) {
			return 0;
		}
		ISourcePath path = paths.stream()
				.filter(p -> p.getFrom() == from.getLocation() && p.getTo() == to.getLocation())
				.findFirst()
				.orElseGet(() -> from.getLocation().getPaths(to.getLocation(), false).stream()
						.filter(p -> vehicleType == null || p.getData().getVehicleType() == vehicleType)
						.findFirst()
						.orElse(null));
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
