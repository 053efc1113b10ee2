// Stand-in for the outside compiled simulation model: shared helpers of the model library.
package alx_lib_new;

import com.anylogic.engine.Agent;
import com.garlania.data.DateUtils;
import com.garlania.data.simulation.model.IFacility;
import com.garlania.data.statistics.annotation.ALXStatistics;
import com.garlania.data.statistics.annotation.CustomTable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import alx_model.Main;

/**
 * Helpers of the model library: shipment table rows and the statistics agents of model classes.
 */
public final class Utils {

	/** What happens to a shipment in a row of the shipments schedule. */
	public enum ShipmentActions {
		LOADING,
		DEPARTURE,
		ARRIVAL,
		RETURN
	}

	/** The columns of the shipments table, in order; a shipment's row has one cell per column. */
	public enum ShipmentData {
		ID,
		Shipper,
		VehicleType,
		VehiclesAmount,
		Desinations,
		DepartureDate,
		DepartureDay,
		DeparturePeriod,
		Amount,
		AmountUnit
	}

	private Utils() {
	}

	/**
	 * A row of the shipments schedule: shipment id, shipper, vehicle type, number of vehicles,
	 * destinations, action and date.
	 */
	public static Object[] getShipmentScheduleRow(Shipment shipment, Date date, ShipmentActions action) {
		String shipper = shipment.getShipper() == null ? "-" : shipment.getShipper().getData().getName();
		String vehicleType = shipment.getVehicleType() == null ? "-" : shipment.getVehicleType().getName();
		String destinations = shipment.getAllDestinations().stream()
				.map(d -> d.getData().getName())
				.collect(Collectors.joining(", "));
		return new Object[] {shipment.id, shipper, vehicleType, shipment.getNVehicles(), destinations, action.name(),
				DateUtils.DateToLocalDateTime(date).toString()};
	}

	/**
	 * The facility the agent belongs to: the agent itself or the first facility up its owner chain; null
	 * when there is none.
	 */
	public static IFacility<?> facility(Agent agent) {
		Agent a = agent;
		while (a != null && !(a instanceof IFacility)) {
			a = a.getOwner();
		}
		return (IFacility<?>) a;
	}

	/** Value of the owner-type key: the simple class name of the facility the agent belongs to. */
	static String ownerType(Agent agent) {
		IFacility<?> facility = facility(agent);
		return facility == null ? Main.class.getSimpleName() : facility.getClass().getSimpleName();
	}

	/** Value of the owner key: the name of the facility the agent belongs to. */
	static String ownerName(Agent agent) {
		IFacility<?> facility = facility(agent);
		if (facility == null || facility.getData() == null) {
			return Main.class.getSimpleName();
		}
		return facility.getData().getName();
	}

	/**
	 * Creates the statistics agents of the owner's fields annotated with ALXStatistics or CustomTable
	 * (those still null), starts them inside the owner and registers them with the run's manager.
	 *
	 * @return the agents created
	 */
	public static List<IStatisticsAgent> createStatisticsAgents(Agent owner) {
		List<IStatisticsAgent> created = new ArrayList<>();
		for (Class<?> c = owner.getClass(); c != null && c != Agent.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				IStatisticsAgent agent = null;
				ALXStatistics statistics = field.getAnnotation(ALXStatistics.class);
				CustomTable table = field.getAnnotation(CustomTable.class);
				if (statistics != null && field.getType().isAssignableFrom(StatisticsDataAgent.class)) {
					agent = new StatisticsDataAgent(statistics);
				} else if (table != null && field.getType().isAssignableFrom(CustomStatisticsTable.class)) {
					agent = new CustomStatisticsTable(table);
				}
				if (agent == null) {
					continue;
				}
				try {
					field.setAccessible(true);
					if (field.get(owner) != null) {
						continue;
					}
					field.set(owner, agent);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("Cannot set statistics field " + field, e);
				}
				((Agent) agent).createAndStart(owner);
				Main.of(owner).manager.register(agent);
				created.add(agent);
			}
		}
		return created;
	}
}
