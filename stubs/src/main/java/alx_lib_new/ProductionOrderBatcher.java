// Stand-in for the outside compiled simulation model: the agent of a factory that batches its production orders.
package alx_lib_new;

import com.anylogic.engine.Agent;
import com.garlania.data.simulation.batch.ProductionBatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the production batches a factory groups its production orders by; set when the run starts.
 */
public class ProductionOrderBatcher extends Agent {

	private List<ProductionBatch> batches = new ArrayList<>();

	public void configure_on_start_xjal(List<ProductionBatch> batches) {
		this.batches = new ArrayList<>(batches);
	}

	public List<ProductionBatch> getBatches() {
		return Collections.unmodifiableList(batches);
	}
}
