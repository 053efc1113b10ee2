// Stand-in for the outside compiled simulation model: the agent of a destination that chooses its sources.
package alx_lib_new;

import com.anylogic.engine.Agent;
import com.garlania.data.basic.product.Product;
import com.garlania.data.simulation.sourcing.ISourcingType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps, per product, the sourcing policy a destination orders that product by; the sourcing manager
 * rebuilds the map at every period start.
 */
public class Sourcing extends Agent {

	/** Sourcing policy per product, in the order the products were added. */
	public final Map<Product, ISourcingType> sourcingPolicies = new LinkedHashMap<>();

	/** The policy the product is sourced by, or null when the destination has none for it. */
	public ISourcingType getPolicy(Product product) {
		return sourcingPolicies.get(product);
	}
}
