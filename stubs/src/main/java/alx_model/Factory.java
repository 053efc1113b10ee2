// Stand-in for the outside compiled simulation model: the factory agent.
package alx_model;

import alx_lib_new.ProductionLineProcessor;
import alx_lib_new.ProductionOrderBatcher;
import alx_lib_new.ProductionOrderSource;
import alx_lib_new.StatisticsDataAgent;

import com.anylogic.engine.Agent;
import com.garlania.data.simulation.model.IFactory;
import com.garlania.data.simulation.model.ProductionLineState;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.StatisticsNames;
import com.garlania.data.statistics.annotation.ALXStatistics;
import com.garlania.data.statistics.annotation.ValueType;

import java.util.List;

import lombok.Getter;

/**
 * A distribution center that also produces: its production order source, batcher and line processor
 * belong to it and are handed to the production manager together as its production model data.
 */
public class Factory extends DC implements IFactory {

	public ProductionModelData production;

	@ALXStatistics(name = StatisticsNames.ProductionCosts, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Money)
	public StatisticsDataAgent productionCosts;

	/** The production agents of a factory, handed over together; each of them belongs to the factory. */
	@Getter
	public static class ProductionModelData extends Agent {

		private final ProductionOrderSource productionOrderSource;
		private final ProductionOrderBatcher productionOrderBatcher;
		private final ProductionLineProcessor productionLineProcessor;

		public ProductionModelData(ProductionOrderSource productionOrderSource,
				ProductionOrderBatcher productionOrderBatcher, ProductionLineProcessor productionLineProcessor) {
			this.productionOrderSource = productionOrderSource;
			this.productionOrderBatcher = productionOrderBatcher;
			this.productionLineProcessor = productionLineProcessor;
		}
	}

	@Override
	protected List<Agent> createEmbeddedAgents() {
		List<Agent> agents = super.createEmbeddedAgents();
		ProductionOrderSource source = new ProductionOrderSource();
		ProductionOrderBatcher batcher = new ProductionOrderBatcher();
		ProductionLineProcessor processor = new ProductionLineProcessor();
		source.createAndStart(this);
		batcher.createAndStart(this);
		processor.createAndStart(this);
		production = new ProductionModelData(source, batcher, processor);
		agents.add(production);
		return agents;
	}

	@Override
	public void setProductionState(ProductionLineState state) {
		production.getProductionLineProcessor().setState(state);
	}
}
