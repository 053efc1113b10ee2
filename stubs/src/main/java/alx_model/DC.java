// Stand-in for the outside compiled simulation model: the distribution center agent.
package alx_model;

import alx_lib_new.Inventories;
import alx_lib_new.Inventory;
import alx_lib_new.OrderSource;
import alx_lib_new.Shipment;
import alx_lib_new.ShipmentGenerator;
import alx_lib_new.Sourcing;
import alx_lib_new.StatisticsDataAgent;
import alx_lib_new.TimeWindowProcessing;

import com.anylogic.engine.Agent;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.StatisticsNames;
import com.garlania.data.statistics.annotation.ALXStatistics;
import com.garlania.data.statistics.annotation.ValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * A distribution center: keeps stock (Inventories), chooses its sources (Sourcing), places replenishment
 * orders (OrderSource), ships (ShipmentGenerator) and keeps its time windows.
 */
public class DC extends FacilityAgent<SiteData<?>> implements IDC {

	public Inventories inventories;
	public Sourcing sourcing;
	public OrderSource orderSource;
	public ShipmentGenerator<Shipment> shipmentGenerator;
	public TimeWindowProcessing timeWindowProcessing;

	@ALXStatistics(name = StatisticsNames.TotalCosts, valueType = ValueType.Money)
	public StatisticsDataAgent totalCosts;
	@ALXStatistics(name = StatisticsNames.Revenue, valueType = ValueType.Money)
	public StatisticsDataAgent revenue;
	@ALXStatistics(name = StatisticsNames.ProductsBullwhipEffect, keys = StatisticsKeys.PRODUCT, isAccumulative = false)
	public StatisticsDataAgent productsBullwhipEffect;
	@ALXStatistics(name = StatisticsNames.OtherCosts, valueType = ValueType.Money)
	public StatisticsDataAgent otherCosts;
	@ALXStatistics(name = StatisticsNames.FacilityCosts, valueType = ValueType.Money)
	public StatisticsDataAgent facilityCosts;
	@ALXStatistics(name = StatisticsNames.CarryingCosts, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Money)
	public StatisticsDataAgent carryingCosts;
	@ALXStatistics(name = StatisticsNames.InitialCosts, valueType = ValueType.Money)
	public StatisticsDataAgent initialCosts;
	@ALXStatistics(name = StatisticsNames.ClosureCost, valueType = ValueType.Money)
	public StatisticsDataAgent closureCost;
	@ALXStatistics(name = StatisticsNames.InboundProcessingCosts, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Money)
	public StatisticsDataAgent inboundProcessingCosts;
	@ALXStatistics(name = StatisticsNames.OutboundProcessingCosts, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Money)
	public StatisticsDataAgent outboundProcessingCosts;
	@ALXStatistics(name = StatisticsNames.TransportationCosts, valueType = ValueType.Money)
	public StatisticsDataAgent transportationCosts;
	@ALXStatistics(name = StatisticsNames.InventoryPurchases, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Money)
	public StatisticsDataAgent inventoryPurchases;
	@ALXStatistics(name = StatisticsNames.Tariffs, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Money)
	public StatisticsDataAgent tariffs;
	@ALXStatistics(name = StatisticsNames.Fleet_cost, valueType = ValueType.Money)
	public StatisticsDataAgent fleetCost;
	@ALXStatistics(name = StatisticsNames.FulfillmentReceivedOrders, keys = StatisticsKeys.PRODUCT)
	public StatisticsDataAgent receivedOrders;
	@ALXStatistics(name = StatisticsNames.FulfillmentReceivedProducts, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Products)
	public StatisticsDataAgent receivedProducts;
	@ALXStatistics(name = StatisticsNames.FulfillmentShippedOrders, keys = StatisticsKeys.PRODUCT)
	public StatisticsDataAgent shippedOrders;
	@ALXStatistics(name = StatisticsNames.FulfillmentShippedProducts, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Products)
	public StatisticsDataAgent shippedProducts;
	@ALXStatistics(name = StatisticsNames.DemandReceivedDroppedOrders, keys = StatisticsKeys.PRODUCT)
	public StatisticsDataAgent droppedOrders;
	@ALXStatistics(name = StatisticsNames.DemandReceivedDroppedProducts, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Products)
	public StatisticsDataAgent droppedProducts;
	@ALXStatistics(name = StatisticsNames.MaximumCapacityVolume, valueType = ValueType.Products, isAccumulative = false)
	public StatisticsDataAgent maximumCapacityVolume;
	@ALXStatistics(name = StatisticsNames.OnHandInventoryVolume, keys = StatisticsKeys.PRODUCT, valueType = ValueType.Products, isAccumulative = false)
	public StatisticsDataAgent onHandInventoryVolume;

	@Override
	protected List<Agent> createEmbeddedAgents() {
		inventories = new Inventories();
		sourcing = new Sourcing();
		orderSource = new OrderSource();
		shipmentGenerator = new ShipmentGenerator<>(Shipment::new);
		timeWindowProcessing = new TimeWindowProcessing();
		return new ArrayList<>(List.of(inventories, sourcing, orderSource, shipmentGenerator, timeWindowProcessing));
	}

	/** Notes an incoming quantity of the product as ordered for its stock. */
	@Override
	public void planInventory(Product product, double quantity) {
		Inventory inventory = inventories == null ? null : inventories.inventories.get(product);
		if (inventory != null) {
			inventory.plan(quantity);
		}
	}

	@Override
	public boolean isProductAvailable(Product product) {
		Inventory inventory = inventories == null ? null : inventories.inventories.get(product);
		return inventory != null && inventory.getAvailable() > 0;
	}

	@Override
	public double getOnHandInventory(Product product) {
		Inventory inventory = inventories == null ? null : inventories.inventories.get(product);
		return inventory == null ? 0 : inventory.getStock();
	}
}
