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
import com.anylogic.engine.EventTimeout;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.simulation.model.IOrder;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.StatisticsNames;
import com.garlania.data.statistics.annotation.ALXStatistics;
import com.garlania.data.statistics.annotation.ValueType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A distribution center: keeps stock (Inventories), chooses its sources (Sourcing), places replenishment
 * orders (OrderSource), ships (ShipmentGenerator) and keeps its time windows. It books the revenue of the
 * orders it delivers to customers, and at the end of each day the bullwhip effect of each product: the
 * variance of its daily replenishment quantities over the variance of the daily quantities ordered from it.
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

	/** Daily quantities per product: ordered from this DC and ordered by it. */
	private final Map<Product, DailyFlows> flows = new LinkedHashMap<>();
	private final EventTimeout dayEnd = new EventTimeout(this, this::dayEnd);

	@Override
	public void start() {
		super.start();
		dayEnd.restart(day());
	}

	@Override
	protected List<Agent> createEmbeddedAgents() {
		inventories = new Inventories();
		sourcing = new Sourcing();
		orderSource = new OrderSource();
		shipmentGenerator = new ShipmentGenerator<>(Shipment::new);
		timeWindowProcessing = new TimeWindowProcessing();
		return new ArrayList<>(List.of(inventories, sourcing, orderSource, shipmentGenerator, timeWindowProcessing));
	}

	@Override
	public void serve(IOrder order) {
		flows(order.getProduct()).demanded += order.getQuantity();
		super.serve(order);
	}

	/** Books the price of an order delivered from here to a customer as revenue. */
	public void delivered(IOrder order) {
		if (revenue != null && order.getPricePerUnit() > 0) {
			revenue.addValue(order.getQuantity() * order.getPricePerUnit(), order.getPriceUnit());
		}
	}

	private DailyFlows flows(Product product) {
		return flows.computeIfAbsent(product, p -> new DailyFlows());
	}

	private void dayEnd() {
		flows.forEach((product, f) -> {
			f.closeDay();
			double demandVariance = f.variance(f.demandedSum, f.demandedSquares);
			if (productsBullwhipEffect != null && f.days > 1 && demandVariance > 1e-12) {
				productsBullwhipEffect.setValue(f.variance(f.orderedSum, f.orderedSquares) / demandVariance, (MeasurementUnit) null,
						product.getName());
			}
		});
		dayEnd.restart(day());
	}

	/** One product's quantities of the current day and the sums over the days closed so far. */
	private static final class DailyFlows {
		double demanded;
		double ordered;
		int days;
		double demandedSum;
		double demandedSquares;
		double orderedSum;
		double orderedSquares;

		void closeDay() {
			days++;
			demandedSum += demanded;
			demandedSquares += demanded * demanded;
			orderedSum += ordered;
			orderedSquares += ordered * ordered;
			demanded = 0;
			ordered = 0;
		}

		double variance(double sum, double squares) {
			double mean = sum / days;
			return Math.max(0, squares / days - mean * mean);
		}
	}

	/** Notes an incoming quantity of the product as ordered for its stock. */
	@Override
	public void planInventory(Product product, double quantity) {
		flows(product).ordered += quantity;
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
