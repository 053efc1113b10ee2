/*
 * Wires a factory's production components to the scenario data when the factory is registered. The
 * order source, batcher and line processor each receive the persistables whose site, source or
 * factory resolves to this factory. All work happens at registration, and init and update do
 * nothing.
 */
package com.garlania.service.business.experiment.simulation;

import alx_lib_new.ProductionLineProcessor;
import alx_lib_new.ProductionOrderBatcher;
import alx_lib_new.ProductionOrderSource;

import alx_model.Factory;

import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.product.Product;
import com.garlania.data.simulation.batch.ProductionBatch;
import com.garlania.data.simulation.model.IFactory;
import com.garlania.data.simulation.production.ProductionLine;
import com.garlania.data.simulation.production.ProductionPolicy;

import java.util.List;

public class ProductionManager extends AbstractManager<Factory.ProductionModelData> {

    public ProductionManager(final ALXManager alxManager) {
        super(alxManager);
    }

    @Override
    protected void init() {
    }

    @Override
    protected void update(Factory.ProductionModelData sourceSim) {
    }

    /**
     * Reads the three components from the model data and configures each one once. If the order
     * source's owner is not an IFactory, none of them is configured.
     */
    @Override
    public void register(Factory.ProductionModelData data) {
        ProductionOrderSource productionOrderSource = data.getProductionOrderSource();
        ProductionOrderBatcher productionOrderBatcher = data.getProductionOrderBatcher();
        ProductionLineProcessor productionLineProcessor = data.getProductionLineProcessor();
        if (productionOrderSource.getOwner() instanceof IFactory factory) {
            // A policy matches when its site, flattened into individual facilities, includes this
            // factory's data; the same test on source and on factory selects the batches and lines
            // below.
            List<ProductionPolicy> policies = getScenario().getPersistables(true, ProductionPolicy.class).filterExcluded()
                    .stream().filter(p -> PersistableUtilities.getFlatSourcesList(p.getSite()).contains(factory.getData())).toList();
            productionOrderSource.configure_on_start_xjal(policies);

            List<ProductionBatch> batches = getScenario().getPersistables(true, ProductionBatch.class).filterExcluded()
                    .stream().filter(p -> PersistableUtilities.getFlatSourcesList(p.getSource()).contains(factory.getData())).toList();
            productionOrderBatcher.configure_on_start_xjal(batches);

            List<ProductionLine> lines = getScenario().getPersistables(true, ProductionLine.class).filterExcluded()
                    .stream().filter(p -> PersistableUtilities.getFlatSourcesList(p.getFactory()).contains(factory.getData())).toList();

            // Products of policies that are not tied to a specific line, without duplicates:
            // policies for A with no line, A with no line and B on a line give [A].
            List<Product> producibleProduct = policies.stream().filter(p -> p.getProductionLine() == null)
                    .map(ProductionPolicy::getProduct).distinct().toList();

            productionLineProcessor.configure_on_start_xjal(policies, lines, producibleProduct);
        }
    }
}
