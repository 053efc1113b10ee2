// Stand-in for the outside compiled simulation model: the supplier agent.
package alx_model;

import alx_lib_new.Shipment;
import alx_lib_new.ShipmentGenerator;
import alx_lib_new.StatisticsDataAgent;

import com.anylogic.engine.Agent;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.simulation.model.ISupplier;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.StatisticsNames;
import com.garlania.data.statistics.annotation.ALXStatistics;
import com.garlania.data.statistics.annotation.ValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * A supplier: it has any quantity of every product and ships orders at once (ShipmentGenerator).
 */
public class Supplier extends FacilityAgent<SupplierData> implements ISupplier {

	public ShipmentGenerator<Shipment> shipmentGenerator;

	@ALXStatistics(name = StatisticsNames.TotalCosts, valueType = ValueType.Money)
	public StatisticsDataAgent totalCosts;
	@ALXStatistics(name = StatisticsNames.OtherCosts, valueType = ValueType.Money)
	public StatisticsDataAgent otherCosts;
	@ALXStatistics(name = StatisticsNames.InitialCosts, valueType = ValueType.Money)
	public StatisticsDataAgent initialCosts;
	@ALXStatistics(name = StatisticsNames.ClosureCost, valueType = ValueType.Money)
	public StatisticsDataAgent closureCost;
	@ALXStatistics(name = StatisticsNames.OutboundProcessingCosts, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Money)
	public StatisticsDataAgent outboundProcessingCosts;
	@ALXStatistics(name = StatisticsNames.TransportationCosts, valueType = ValueType.Money)
	public StatisticsDataAgent transportationCosts;
	@ALXStatistics(name = StatisticsNames.FulfillmentShippedOrders, keys = StatisticsKeys.PRODUCT)
	public StatisticsDataAgent shippedOrders;
	@ALXStatistics(name = StatisticsNames.FulfillmentShippedProducts, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Products)
	public StatisticsDataAgent shippedProducts;

	@Override
	protected List<Agent> createEmbeddedAgents() {
		shipmentGenerator = new ShipmentGenerator<>(Shipment::new);
		return new ArrayList<>(List.of(shipmentGenerator));
	}
}
