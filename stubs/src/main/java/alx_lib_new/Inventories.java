// Stand-in for the outside compiled simulation model: the inventories agent of a site.
package alx_lib_new;

import com.anylogic.engine.Agent;
import com.anylogic.engine.EventTimeout;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.simulation.ALX;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.model.IFacility;
import com.garlania.data.simulation.model.IOrder;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.annotation.ALXStatistics;
import com.garlania.data.statistics.annotation.ValueType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import alx_model.FacilityAgent;

/**
 * The stock of a site, one Inventory per product, within the site's capacity. Orders that cannot be
 * served from stock wait in the backlog until stock arrives or a check finds enough of it. Every day the
 * supply received that day goes to the supply history and the inventory statistics are updated.
 */
public class Inventories extends Agent {

	/** Stock per product. */
	public final Map<Product, Inventory> inventories = new LinkedHashMap<>();
	/** Orders waiting for stock, per product, in arrival order. */
	public final Map<Product, List<IOrder>> backlog = new LinkedHashMap<>();
	/** Quantity received today, per product. */
	public final Map<Product, Double> dailySupply = new LinkedHashMap<>();
	/** Quantity received on each past day, per product. */
	public final Map<Product, List<Double>> historySupply = new LinkedHashMap<>();

	/** Serves waiting orders from the stock of every product and updates the statistics. */
	public final EventTimeout initialInventoryCheck = new EventTimeout(this, this::checkAll);
	private final EventTimeout dailyUpdate = new EventTimeout(this, this::endOfDay);
	/** Largest stock held at once, in the capacity statistics unit. */
	private double maxCapacity;

	@ALXStatistics(name = "i18n-StatisticsNames_AvailableInventoryItems", keys = {StatisticsKeys.PRODUCT, StatisticsKeys.PERIOD}, valueType = ValueType.Products, isAccumulative = false)
	public StatisticsDataAgent availableInventory_xjal;
	@ALXStatistics(name = "i18n-StatisticsNames_OnHandInventoryItems", keys = {StatisticsKeys.PRODUCT, StatisticsKeys.PERIOD}, valueType = ValueType.Products, isAccumulative = false)
	public StatisticsDataAgent OnhandInventory_xjal;
	@ALXStatistics(name = "i18n-StatisticsNames_BacklogProducts", keys = {StatisticsKeys.PRODUCT, StatisticsKeys.PERIOD}, valueType = ValueType.Products, isAccumulative = false)
	public StatisticsDataAgent currentBacklogProducts_xjal;
	/** CO2 of storing one product unit for a day, per product and period (an input rate). */
	@ALXStatistics(name = "i18n-StatisticsNames_StoringCO2PerUnit", keys = {StatisticsKeys.PRODUCT, StatisticsKeys.PERIOD}, isVisible = false, isAccumulative = false)
	public StatisticsDataAgent storingCO2PerM3Stats_xjal;
	/** CO2 of the facility for a day, per period (an input rate). */
	@ALXStatistics(name = "i18n-StatisticsNames_FacilityCO2PerDay", keys = {StatisticsKeys.PERIOD}, isVisible = false, isAccumulative = false)
	public StatisticsDataAgent facilityCO2Stats_xjal;
	/** Largest stock held at once. */
	@ALXStatistics(name = "i18n-StatisticsNames_MaxCapacityInternal", valueType = ValueType.Products, isVisible = false, isAccumulative = false)
	public StatisticsDataAgent maxCapacityInternal2_xjal;

	@Override
	public void start() {
		super.start();
		Utils.createStatisticsAgents(this);
		dailyUpdate.restart(day());
	}

	private SiteData<?> site() {
		IFacility<?> facility = Utils.facility(this);
		return facility != null && facility.getData() instanceof SiteData<?> s ? s : null;
	}

	/** The unit the site's capacity is given in; null when it has none. */
	public MeasurementUnit capacityUnit() {
		SiteData<?> site = site();
		return site == null ? null : site.getUnit();
	}

	/**
	 * The part of the quantity of the product that fits into the site's capacity next to the stock of the
	 * other products.
	 *
	 * @throws RuntimeException when the product cannot be converted to the capacity unit
	 */
	public double adjustQuantity(Product product, double quantity) {
		SiteData<?> site = site();
		double perItem = inCapacityUnit(product);
		// A capacity of 1E-5 or less is unset, as the safety stock checks read it (its run clears every capacity).
		if (site == null || Double.isInfinite(site.getCapacity()) || site.getCapacity() <= 1E-5) {
			return quantity;
		}
		double used = 0;
		for (Inventory inventory : inventories.values()) {
			if (inventory.getProduct() != product && Double.isFinite(inventory.getStock())) {
				used += inventory.getStock() * inCapacityUnit(inventory.getProduct());
			}
		}
		double free = Math.max(0, site.getCapacity() - used);
		return perItem > 0 ? Math.min(quantity, free / perItem) : quantity;
	}

	private double inCapacityUnit(Product product) {
		MeasurementUnit unit = capacityUnit();
		return unit == null ? 1 : product.convertToUnit(unit);
	}

	public void updateOnhandInventoryStats(Product product) {
		Inventory inventory = inventories.get(product);
		if (inventory != null && Double.isFinite(inventory.getStock())) {
			OnhandInventory_xjal.setValue(inventory.getStock(), product, product.getName(), periodName());
		}
	}

	public void updateAvailableInventoryStats(Product product) {
		Inventory inventory = inventories.get(product);
		if (inventory != null && Double.isFinite(inventory.getAvailable())) {
			availableInventory_xjal.setValue(inventory.getAvailable(), product, product.getName(), periodName());
		}
	}

	public void updateBacklogInventoryStats(Product product) {
		double waiting = backlog.getOrDefault(product, List.of()).stream().mapToDouble(IOrder::getQuantity).sum();
		currentBacklogProducts_xjal.setValue(waiting, product, product.getName(), periodName());
	}

	/** Records the largest stock held at once, in the unit of the capacity statistic. */
	public void updateMaxCapacityStats() {
		MeasurementUnit unit = maxCapacityInternal2_xjal.getUnit();
		double total = 0;
		for (Inventory inventory : inventories.values()) {
			if (Double.isFinite(inventory.getStock())) {
				total += inventory.getStock() * (unit == null ? 1 : inventory.getProduct().convertToUnit(unit));
			}
		}
		maxCapacity = Math.max(maxCapacity, total);
		maxCapacityInternal2_xjal.setValue(maxCapacity, (MeasurementUnit) null);
	}

	/**
	 * A periodic check of the policy's products: the event serves waiting orders of those products, updates
	 * their statistics and comes back after the policy's period.
	 */
	public ParametrizedEvent<InventoryPolicy> add_InventoryPeriodicCheck(InventoryPolicy policy) {
		ParametrizedEvent<InventoryPolicy>[] holder = new ParametrizedEvent[1];
		holder[0] = new ParametrizedEvent<>(this, policy, p -> {
			for (Product product : p.getProducts().list()) {
				check(product);
			}
			if (p.getPeriodDays() > 0) {
				holder[0].event.restart(p.getPeriodDays() * day());
			}
		});
		return holder[0];
	}

	/** Adds received stock and serves the orders waiting for it. */
	public void receive(Product product, double quantity) {
		Inventory inventory = inventories.get(product);
		if (inventory == null) {
			return;
		}
		inventory.receive(quantity);
		dailySupply.merge(product, quantity, Double::sum);
		check(product);
	}

	/** Puts the order into the backlog of its product. */
	public void addToBacklog(IOrder order) {
		backlog.computeIfAbsent(order.getProduct(), p -> new ArrayList<>()).add(order);
		updateBacklogInventoryStats(order.getProduct());
	}

	private void checkAll() {
		for (Product product : new ArrayList<>(inventories.keySet())) {
			check(product);
		}
		updateMaxCapacityStats();
	}

	/** Serves waiting orders of the product in arrival order while the stock lasts. */
	private void check(Product product) {
		List<IOrder> waiting = backlog.get(product);
		Inventory inventory = inventories.get(product);
		if (waiting != null && inventory != null && getOwner() instanceof FacilityAgent<?> facility) {
			while (!waiting.isEmpty() && inventory.getAvailable() >= waiting.get(0).getQuantity() - 1e-9) {
				facility.ship(waiting.remove(0));
			}
		}
		updateOnhandInventoryStats(product);
		updateAvailableInventoryStats(product);
		updateBacklogInventoryStats(product);
	}

	private void endOfDay() {
		for (Map.Entry<Product, Double> supply : dailySupply.entrySet()) {
			historySupply.computeIfAbsent(supply.getKey(), p -> new ArrayList<>()).add(supply.getValue());
			supply.setValue(0.0);
		}
		for (Product product : inventories.keySet()) {
			updateOnhandInventoryStats(product);
			updateAvailableInventoryStats(product);
		}
		updateMaxCapacityStats();
		dailyUpdate.restart(day());
	}

	private static String periodName() {
		TimePeriod period = ALX.currentPeriod();
		return period == null ? "" : period.getName();
	}
}
