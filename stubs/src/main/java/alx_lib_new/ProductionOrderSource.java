// Stand-in for the outside compiled simulation model: the agent of a factory that makes its production orders.
package alx_lib_new;

import com.anylogic.engine.Agent;
import com.garlania.data.simulation.production.ProductionPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the production policies a factory makes production orders by; set when the run starts.
 */
public class ProductionOrderSource extends Agent {

	private List<ProductionPolicy> policies = new ArrayList<>();

	public void configure_on_start_xjal(List<ProductionPolicy> policies) {
		this.policies = new ArrayList<>(policies);
	}

	public List<ProductionPolicy> getPolicies() {
		return Collections.unmodifiableList(policies);
	}
}
