// Stand-in for the outside compiled simulation model: the agent of a site that places its replenishment orders.
package alx_lib_new;

import com.anylogic.engine.Agent;
import com.garlania.data.simulation.model.IDestinationSim;

/**
 * Makes the orders a site places with its sources; a new order is addressed to the site.
 */
public class OrderSource extends Agent {

	/** A new order to the facility this agent belongs to, not yet started. */
	public Order newOrder() {
		Order order = new Order();
		if (Utils.facility(this) instanceof IDestinationSim<?> destination) {
			order.setDestination(destination);
		}
		return order;
	}
}
