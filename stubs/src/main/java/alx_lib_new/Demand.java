// Stand-in for the outside compiled simulation model: the agent of a customer that places its orders.
package alx_lib_new;

import com.anylogic.engine.Agent;
import com.anylogic.engine.EventTimeout;
import com.garlania.data.DateUtils;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.IDemandType;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.product.Product;
import com.garlania.data.experiment.simulation.ALX;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.simulation.model.ICustomer;
import com.garlania.data.simulation.model.IDestinationSim;
import com.garlania.data.simulation.model.ISourceSim;
import com.garlania.data.simulation.model.OrderStatus;
import com.garlania.data.simulation.sourcing.ISourcingType;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleSplitRatio;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Random;

import alx_model.FacilityAgent;
import alx_model.Main;
import lombok.Getter;

/**
 * Makes the orders of a customer. At the start it plans, for each demand entry of the customer and each
 * product the entry lists, the orders its demand type gives (dates and quantities, drawn with a random
 * generator seeded by the customer's id). At each order date within the entry's periods an order is made
 * (quantity scaled by the demand coefficient of the current periods, price and due time from the entry),
 * reported as created and handed to the first available source of the customer's sourcing policy for the
 * product (a split-ratio policy splits it among its sources by their ratios); without a source it is
 * dropped.
 */
public class Demand extends Agent {

	/** Product of the coefficients of the periods in force. */
	@Getter
	private double coefficient = 1;

	private final EventTimeout plan = new EventTimeout(this, this::planOrders);

	@Override
	public void start() {
		super.start();
		plan.restart(0);
	}

	/** A new order of the customer this agent belongs to, not yet started. */
	public Order newOrder() {
		Order order = new Order();
		if (Utils.facility(this) instanceof IDestinationSim<?> destination) {
			order.setDestination(destination);
		}
		return order;
	}

	/** Multiplies the demand by the coefficient of a starting period. */
	public void applyCoefficient(double periodCoefficient) {
		coefficient *= periodCoefficient;
	}

	/** Undoes applyCoefficient at the end of the period; a zero coefficient cannot be undone. */
	public void removeCoefficient(double periodCoefficient) {
		if (periodCoefficient != 0) {
			coefficient /= periodCoefficient;
		}
	}

	private void planOrders() {
		if (!(Utils.facility(this) instanceof ICustomer customer) || customer.getData() == null) {
			return;
		}
		Long id = customer.getData().getId();
		Random random = new Random(id == null ? 0 : id);
		LocalDateTime start = DateUtils.DateToLocalDateTime(date());
		for (DemandData data : Main.of(this).scenario().getPersistablesInclParentFilterExcluded(DemandData.class)) {
			if (data.getProduct() == null || !(data.getCustomTypeInstance() instanceof IDemandType type)
					|| !PersistableUtilities.getFlatFacilitiesSet(data.getCustomerData(), FacilityType.CUSTOMER).contains(customer.getData())) {
				continue;
			}
			for (Product product : data.getProduct().list()) {
				planOrder(customer, data, type, product, 0, start, random);
			}
		}
	}

	/** Plans order number index after the previous order date; none when the demand type has no more. */
	private void planOrder(ICustomer customer, DemandData data, IDemandType type, Product product, int index,
			LocalDateTime previous, Random random) {
		LocalDateTime date = type.getOrderDate(index, previous, random);
		if (date == null) {
			return;
		}
		double delay = dateToTime(DateUtils.LocalDateTimeToDate(date)) - time();
		new EventTimeout(this, () -> {
			TimePeriod period = ALX.currentPeriod();
			if (data.getTimePeriod() == null || period == null || data.getTimePeriod().contains(period)) {
				placeOrder(customer, data, product, type.getOrderQuantity(index, random) * coefficient);
			}
			planOrder(customer, data, type, product, index + 1, date, random);
		}).restart(Math.max(0, delay));
	}

	/**
	 * Orders the quantity from the first available source of the customer's sourcing policy for the
	 * product; a split-ratio policy splits it into one order per available source, each source's part
	 * being its share of the ratios (1:3 orders a quarter from the first and three quarters from the
	 * second). Without a source the order is dropped.
	 */
	private void placeOrder(ICustomer customer, DemandData data, Product product, double quantity) {
		if (quantity <= 0) {
			return;
		}
		Object sourcing = customer.getDefaultObject(Sourcing.class);
		ISourcingType policy = sourcing instanceof Sourcing s ? s.getPolicy(product) : null;
		List<ISourceSim<?>> sources = policy == null ? List.of() : policy.getAvailableSources();
		if (policy instanceof SourcingTypeMultipleSplitRatio split && sources.size() > 1) {
			for (ISourceSim<?> source : sources) {
				double part = quantity * split.getShare(source);
				if (part > 0) {
					placeOrder(customer, data, product, part, source);
				}
			}
		} else {
			placeOrder(customer, data, product, quantity, sources.isEmpty() ? null : sources.get(0));
		}
	}

	private void placeOrder(ICustomer customer, DemandData data, Product product, double quantity, ISourceSim<?> shipper) {
		Order order = newOrder();
		order.setProduct(product);
		order.setQuantity(quantity);
		order.createAndStart((Agent) customer);
		order.setCreationDate(time());
		order.setDueTime(time() + data.getExpectedLeadTimeDays() * day());
		order.setBackorderBehavior(data.getBackorderBehavior());
		boolean ownPrice = data.getRevenue() > 1e-11;
		order.setPricePerUnit(ownPrice ? data.getRevenue() : product.getPrice());
		order.setPriceUnit(ownPrice ? data.getCostUnit() : product.getCostUnit());
		Main.of(this).manager.getStatisticsManager().orderStatusUpdate(order, OrderStatus.Created);

		if (shipper instanceof FacilityAgent<?> source) {
			order.setShipper(shipper);
			source.serve(order);
		} else {
			Main.of(this).manager.getStatisticsManager().orderStatusUpdate(order, OrderStatus.Dropped);
		}
	}
}
