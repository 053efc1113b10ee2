// Stand-in for the outside compiled simulation model: the agent of a factory that runs its production lines.
package alx_lib_new;

import com.anylogic.engine.Agent;
import com.garlania.data.basic.product.Product;
import com.garlania.data.simulation.model.ProductionLineState;
import com.garlania.data.simulation.production.ProductionLine;
import com.garlania.data.simulation.production.ProductionPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Keeps a factory's production lines, the policies they produce by and the products made without a line;
 * set when the run starts. Production stops while the state is STOPPED.
 */
public class ProductionLineProcessor extends Agent {

	private List<ProductionPolicy> policies = new ArrayList<>();
	private List<ProductionLine> lines = new ArrayList<>();
	private List<Product> productsWithoutLine = new ArrayList<>();
	@Getter
	@Setter
	private ProductionLineState state = ProductionLineState.WORKING;

	public void configure_on_start_xjal(List<ProductionPolicy> policies, List<ProductionLine> lines,
			List<Product> productsWithoutLine) {
		this.policies = new ArrayList<>(policies);
		this.lines = new ArrayList<>(lines);
		this.productsWithoutLine = new ArrayList<>(productsWithoutLine);
	}

	public List<ProductionLine> getLines() {
		return Collections.unmodifiableList(lines);
	}

	/** Whether the factory can make the product now: it is working and a policy or no-line product covers it. */
	public boolean canProduce(Product product) {
		return state == ProductionLineState.WORKING
				&& (productsWithoutLine.contains(product) || policies.stream().anyMatch(p -> p.getProduct() == product));
	}
}
