// Stand-in for the outside compiled simulation model: the customer agent.
package alx_model;

import alx_lib_new.Demand;
import alx_lib_new.Sourcing;
import alx_lib_new.StatisticsDataAgent;
import alx_lib_new.TimeWindowProcessing;

import com.anylogic.engine.Agent;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.simulation.model.ICustomer;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.StatisticsNames;
import com.garlania.data.statistics.annotation.ALXStatistics;
import com.garlania.data.statistics.annotation.ValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * A customer: places orders (Demand), chooses its sources (Sourcing) and receives deliveries within its
 * time windows.
 */
public class Customer extends FacilityAgent<CustomerData> implements ICustomer {

	public Demand demand;
	public Sourcing sourcing;
	public TimeWindowProcessing timeWindowProcessing;

	@ALXStatistics(name = StatisticsNames.DemandGeneratedOrdersByCustomer, keys = StatisticsKeys.PRODUCT)
	public StatisticsDataAgent generatedOrders;
	@ALXStatistics(name = StatisticsNames.DemandGeneratedProductsByCustomer, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Products)
	public StatisticsDataAgent generatedProducts;
	@ALXStatistics(name = StatisticsNames.CustomerDelayedOrders, keys = StatisticsKeys.PRODUCT)
	public StatisticsDataAgent delayedOrders;
	@ALXStatistics(name = StatisticsNames.CustomerDelayedProducts, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Products)
	public StatisticsDataAgent delayedProducts;
	@ALXStatistics(name = StatisticsNames.DemandGeneratedDroppedOrdersByCustomer, keys = StatisticsKeys.PRODUCT)
	public StatisticsDataAgent droppedOrders;
	@ALXStatistics(name = StatisticsNames.DemandGeneratedDroppedProductsByCustomer, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Products)
	public StatisticsDataAgent droppedProducts;
	@ALXStatistics(name = StatisticsNames.UNSUCCESSFUL_ORDERS, keys = StatisticsKeys.PRODUCT)
	public StatisticsDataAgent unsuccessfulOrders;
	@ALXStatistics(name = StatisticsNames.UNSUCCESSFUL_ORDERS_SIZE, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Products)
	public StatisticsDataAgent unsuccessfulOrdersSize;
	@ALXStatistics(name = StatisticsNames.SUCCESSFUL_ORDERS, keys = StatisticsKeys.PRODUCT)
	public StatisticsDataAgent successfulOrders;
	@ALXStatistics(name = StatisticsNames.SUCCESSFUL_ORDERS_SIZE, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Products)
	public StatisticsDataAgent successfulOrdersSize;
	@ALXStatistics(name = StatisticsNames.FulfillmentReceivedOrdersByCustomer, keys = StatisticsKeys.PRODUCT)
	public StatisticsDataAgent receivedOrders;
	@ALXStatistics(name = StatisticsNames.FulfillmentReceivedProductsByCustomer, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Products)
	public StatisticsDataAgent receivedProducts;
	@ALXStatistics(name = StatisticsNames.FulfillmentReceivedOrdersOnTime, keys = StatisticsKeys.PRODUCT)
	public StatisticsDataAgent receivedOrdersOnTime;
	@ALXStatistics(name = StatisticsNames.FulfillmentReceivedProductsOnTime, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Products)
	public StatisticsDataAgent receivedProductsOnTime;
	@ALXStatistics(name = StatisticsNames.LeadTime, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Time, collectingType = com.garlania.data.statistics.annotation.CollectingType.Detailed)
	public StatisticsDataAgent leadTime;
	@ALXStatistics(name = StatisticsNames.RevenueFromCustomer, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Money)
	public StatisticsDataAgent revenue;
	@ALXStatistics(name = StatisticsNames.Customer_Tariffs, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Money)
	public StatisticsDataAgent tariffs;

	@Override
	protected List<Agent> createEmbeddedAgents() {
		demand = new Demand();
		sourcing = new Sourcing();
		timeWindowProcessing = new TimeWindowProcessing();
		return new ArrayList<>(List.of(demand, sourcing, timeWindowProcessing));
	}

	@Override
	public void applyDemandCoefficient(double coefficient) {
		demand.applyCoefficient(coefficient);
	}

	@Override
	public void removeDemandCoefficient(double coefficient) {
		demand.removeCoefficient(coefficient);
	}
}
