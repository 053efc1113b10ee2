// Stand-in for the outside compiled simulation model: the agent of a customer that places its orders.
package alx_lib_new;

import com.anylogic.engine.Agent;
import com.garlania.data.simulation.model.IDestinationSim;

import lombok.Getter;

/**
 * Makes the orders of a customer. The demand coefficient of the current periods scales the quantities
 * the customer orders.
 */
public class Demand extends Agent {

	/** Product of the coefficients of the periods in force. */
	@Getter
	private double coefficient = 1;

	/** A new order of the customer this agent belongs to, not yet started. */
	public Order newOrder() {
		Order order = new Order();
		if (Utils.facility(this) instanceof IDestinationSim<?> destination) {
			order.setDestination(destination);
		}
		return order;
	}

	/** Multiplies the demand by the coefficient of a starting period. */
	public void applyCoefficient(double periodCoefficient) {
		coefficient *= periodCoefficient;
	}

	/** Undoes applyCoefficient at the end of the period; a zero coefficient cannot be undone. */
	public void removeCoefficient(double periodCoefficient) {
		if (periodCoefficient != 0) {
			coefficient /= periodCoefficient;
		}
	}
}
