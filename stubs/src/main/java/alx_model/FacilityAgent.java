// Stand-in for the outside compiled simulation model: what the facility agents of the model share.
package alx_model;

import alx_lib_new.Inventories;
import alx_lib_new.Inventory;
import alx_lib_new.OrderSource;
import alx_lib_new.Demand;
import alx_lib_new.Shipment;
import alx_lib_new.ShipmentGenerator;
import alx_lib_new.Utils;

import com.anylogic.engine.Agent;
import com.anylogic.engine.EventTimeout;
import com.garlania.data.DateUtils;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.simulation.ALX;
import com.garlania.data.initial_state.InitialStateDateType;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.model.IDestinationSim;
import com.garlania.data.simulation.model.IFacility;
import com.garlania.data.simulation.model.ILocationSim;
import com.garlania.data.simulation.model.IOrder;
import com.garlania.data.simulation.model.IShipment;
import com.garlania.data.simulation.model.ISourcePath;
import com.garlania.data.simulation.model.ISourceSim;
import com.garlania.data.simulation.model.NotEnoughInventoryException;
import com.garlania.data.simulation.model.OrderStatus;
import com.garlania.data.simulation.model.SiteState;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A facility of the model standing at a point of the map (its owner). When it starts it creates its
 * statistics agents and its embedded agents and registers them with the run's manager. As a source it
 * reserves stock for orders (when it keeps stock), ships them and keeps count of its own vehicles; as a
 * destination it takes delivered orders in.
 *
 * @param <T> the scenario data the facility is built from
 */
public abstract class FacilityAgent<T extends FacilityData<?>> extends Agent implements IFacility<T> {

	@Getter
	@Setter
	private T data;
	@Getter
	@Setter
	private SiteState state;
	@Getter
	private Scenario scenario;
	private Map<ISourceData, ISourceSim<?>> sourcesMap = Map.of();
	private Map<IDestinationData, IDestinationSim<?>> destinationMap = Map.of();
	/** Own vehicles per type. */
	private final Map<VehicleType, Integer> fleet = new LinkedHashMap<>();
	/** Own vehicles per type that are on the road. */
	private final Map<VehicleType, Integer> vehiclesInUse = new LinkedHashMap<>();
	private final List<Agent> embedded = new ArrayList<>();

	/** The agents embedded in this facility, in creation order; created when it starts. */
	protected abstract List<Agent> createEmbeddedAgents();

	@Override
	public void start() {
		super.start();
		Utils.createStatisticsAgents(this);
		for (Agent agent : createEmbeddedAgents()) {
			embedded.add(agent);
			if (!agent.isStarted()) {
				agent.createAndStart(this);
			}
			Main.of(this).manager.register(agent);
		}
	}

	@Override
	public ILocationSim getLocation() {
		return getOwner() instanceof ILocationSim point ? point : null;
	}

	@Override
	public void init(T data, Scenario scenario, Map<ISourceData, ISourceSim<?>> sourcesMap,
			Map<IDestinationData, IDestinationSim<?>> destinationMap) {
		this.data = data;
		this.scenario = scenario;
		this.sourcesMap = sourcesMap;
		this.destinationMap = destinationMap;
	}

	/** The simulated source of the scenario source, or null. */
	public ISourceSim<?> getSource(ISourceData source) {
		return sourcesMap.get(source);
	}

	/** The simulated destination of the scenario destination, or null. */
	public IDestinationSim<?> getDestination(IDestinationData destination) {
		return destinationMap.get(destination);
	}

	/** The first embedded agent of the class, or null. */
	@Override
	public <O> O getDefaultObject(Class<O> cls) {
		return embedded.stream().filter(cls::isInstance).map(cls::cast).findFirst().orElse(null);
	}

	/** Takes over a restored order: delivered here when this is its destination, else served as its shipper. */
	@Override
	public void init(IOrder order) {
		if (order.getDestination() == this && order.getShipper() != this) {
			receive(List.of(order));
		} else {
			serve(order);
		}
	}

	/**
	 * Takes over a restored order whose current step started (START) or ends (END) at the date; an
	 * ending step is finished at that date, a started one now.
	 */
	@Override
	public void init(IOrder order, InitialStateDateType dateType, LocalDateTime dateTime) throws NotEnoughInventoryException {
		double delay = delayUntil(dateType, dateTime);
		if (delay <= 0) {
			init(order);
		} else {
			new EventTimeout(this, () -> init(order)).restart(delay);
		}
	}

	/** Sends a restored shipment that is loading here on its way now. */
	public void init(IShipment shipment) {
		Shipment s = (Shipment) shipment;
		if (s.getShipper() == this && s.destinationIndex == 0) {
			s.departure();
		} else {
			receive(s.getOrders().stream().filter(o -> o.getDestination() == this).toList());
		}
	}

	/** Like init(IShipment), at the end of the current step when it ends at a later date. */
	public void init(IShipment shipment, InitialStateDateType dateType, LocalDateTime dateTime) {
		double delay = delayUntil(dateType, dateTime);
		if (delay <= 0) {
			init(shipment);
		} else {
			new EventTimeout(this, () -> init(shipment)).restart(delay);
		}
	}

	private double delayUntil(InitialStateDateType dateType, LocalDateTime dateTime) {
		if (dateType != InitialStateDateType.END || dateTime == null) {
			return 0;
		}
		return dateToTime(DateUtils.LocalDateTimeToDate(dateTime)) - time();
	}

	/** A new order of this facility, from its order source or demand agent; null without one. */
	public Object createOrder() {
		Object source = getDefaultObject(Demand.class);
		if (source instanceof Demand demand) {
			return demand.newOrder();
		}
		source = getDefaultObject(OrderSource.class);
		return source instanceof OrderSource orders ? orders.newOrder() : null;
	}

	/** A new shipment of this facility, from its shipment generator; null without one. */
	public Object createShipment() {
		Object generator = getDefaultObject(ShipmentGenerator.class);
		return generator instanceof ShipmentGenerator<?> g ? g.newShipment() : null;
	}

	// ----- vehicles

	public boolean hasFleet(VehicleType vehicleType) {
		return fleet.containsKey(vehicleType);
	}

	/** Own vehicles of the type not on the road; -1 (unlimited) for a type the facility does not own. */
	public int availableVehicles(VehicleType vehicleType) {
		Integer size = fleet.get(vehicleType);
		return size == null ? -1 : Math.max(0, size - vehiclesInUse.getOrDefault(vehicleType, 0));
	}

	public void reserveVehicles(VehicleType vehicleType, int count) {
		if (hasFleet(vehicleType)) {
			vehiclesInUse.merge(vehicleType, count, Integer::sum);
		}
	}

	/** Gives vehicles back when their shipment is over. */
	public void releaseVehicles(VehicleType vehicleType, int count) {
		if (hasFleet(vehicleType)) {
			vehiclesInUse.merge(vehicleType, -count, (a, b) -> Math.max(0, a + b));
		}
	}

	public void setFleetSize(VehicleType vehicleType, int size) {
		fleet.put(vehicleType, size);
	}

	// ----- orders

	/** The facility's stock, or null when it keeps none. */
	protected Inventories inventories() {
		Object inventories = getDefaultObject(Inventories.class);
		return inventories instanceof Inventories i ? i : null;
	}

	/**
	 * Serves an order as its shipper: with stock, the quantity is reserved and shipped, or the order waits
	 * for stock; without stock it is shipped at once.
	 */
	public void serve(IOrder order) {
		Inventories inventories = inventories();
		if (inventories == null) {
			updateStatus(order, OrderStatus.Reserved);
			ship(order);
			return;
		}
		Inventory inventory = inventories.inventories.get(order.getProduct());
		if (inventory != null && inventory.reserve(order.getQuantity())) {
			updateStatus(order, OrderStatus.Reserved);
			ship(order);
		} else {
			if (order instanceof alx_lib_new.Order o) {
				o.markWaiting();
			}
			updateStatus(order, OrderStatus.Waiting);
			inventories.addToBacklog(order);
		}
	}

	/**
	 * Ships a served order to its destination along the first path in use towards it, preferring the
	 * vehicle types of the shipping policies in force. Stock reserved for the order leaves the inventory.
	 */
	public void ship(IOrder order) {
		Inventories inventories = inventories();
		if (inventories != null) {
			Inventory inventory = inventories.inventories.get(order.getProduct());
			if (inventory != null) {
				if (inventory.getReserved() + 1e-9 < order.getQuantity()) {
					inventory.reserve(order.getQuantity());
				}
				inventory.release(order.getQuantity());
			}
		}
		Shipment shipment = (Shipment) createShipment();
		if (shipment == null) {
			shipment = new Shipment();
		}
		shipment.setShipper((ISourceSim<?>) this);
		ISourcePath path = pathTo(order.getDestination());
		if (path != null) {
			shipment.addPath(path);
		}
		shipment.addOrder(order);
		shipment.createAndStart(this);
		shipment.setSpace(Main.of(this));
		VehicleType vehicleType = shipment.getVehicleType();
		if (hasFleet(vehicleType)) {
			shipment.setNeedReturn(true);
			reserveVehicles(vehicleType, shipment.getNVehicles());
		}
		shipment.id = ALX.getShipmentId(shipment);
		Main.of(this).manager.getStatisticsManager().addCustomTableRow("i18n-StatisticsNames_ShipmentsSchedule",
				Utils.getShipmentScheduleRow(shipment, date(), Utils.ShipmentActions.DEPARTURE));
		shipment.departure();
	}

	private ISourcePath pathTo(IDestinationSim<?> destination) {
		if (getLocation() == null || destination == null || destination.getLocation() == null) {
			return null;
		}
		List<ISourcePath> paths = getLocation().getPaths(destination.getLocation(), true);
		Object generator = getDefaultObject(ShipmentGenerator.class);
		if (generator instanceof ShipmentGenerator<?> g) {
			for (ISourcePath path : paths) {
				if (g.getAllShippingPolicies().stream().anyMatch(p -> g.getVehicleType(p) == path.getData().getVehicleType())) {
					return path;
				}
			}
		}
		return paths.isEmpty() ? null : paths.get(0);
	}

	/** Takes delivered orders in: they are delivered, and their products go into stock where it is kept. */
	public void receive(List<IOrder> orders) {
		Inventories inventories = inventories();
		for (IOrder order : orders) {
			updateStatus(order, OrderStatus.Delivered);
			if (this instanceof Customer && order.getShipper() instanceof DC dc) {
				dc.delivered(order);
			}
			if (inventories != null) {
				inventories.receive(order.getProduct(), order.getQuantity());
			}
		}
	}

	protected void updateStatus(IOrder order, OrderStatus status) {
		Main.of(this).manager.getStatisticsManager().orderStatusUpdate(order, status);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + (data == null ? "" : " " + data.getName());
	}
}
