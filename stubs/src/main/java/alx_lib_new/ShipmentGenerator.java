// Stand-in for the outside compiled simulation model: the agent of a facility that makes its shipments.
package alx_lib_new;

import com.anylogic.engine.Agent;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.simulation.shipping.IShippingPolicyType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Makes the shipments of its facility and keeps the shipping policies in force there, each with the
 * vehicle type it ships with.
 *
 * @param <T> type of the shipments made
 */
public class ShipmentGenerator<T extends Shipment> extends Agent {

	private final Supplier<T> shipmentFactory;
	private final List<IShippingPolicyType> policies = new ArrayList<>();
	private final Map<IShippingPolicyType, VehicleType> vehicleTypes = new LinkedHashMap<>();

	public ShipmentGenerator(Supplier<T> shipmentFactory) {
		this.shipmentFactory = shipmentFactory;
	}

	/** A new shipment of this facility, not yet started. */
	public T newShipment() {
		return shipmentFactory.get();
	}

	/** The policies in force, in the order added; callers may cancel and clear them. */
	public List<IShippingPolicyType> getAllShippingPolicies() {
		return policies;
	}

	public void addPolicy(IShippingPolicyType policy, VehicleType vehicleType) {
		policies.add(policy);
		vehicleTypes.put(policy, vehicleType);
	}

	/** The vehicle type the policy was added with; null for a policy not (or no longer) in force. */
	public VehicleType getVehicleType(IShippingPolicyType policy) {
		return policies.contains(policy) ? vehicleTypes.get(policy) : null;
	}
}
