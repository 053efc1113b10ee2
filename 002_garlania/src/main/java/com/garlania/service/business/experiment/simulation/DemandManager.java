/*
 * Builds each customer's list of demand entries when its demand agent registers. On each update it
 * recomputes which demand type applies to each product in the current period. The lists are filled
 * once and are read by every update and by getDemandedProducts. The per-period map is replaced
 * whole on each update, so nothing from an earlier period lingers. Agents whose owner is not a
 * customer are ignored throughout.
 */
package com.garlania.service.business.experiment.simulation;

import alx_lib_new.Demand;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.IDemandType;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.product.Product;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.simulation.model.ICustomer;
import com.garlania.data.simulation.model.IFacility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the demand entries of every simulated customer and, at each period start, the demand type
 * in force for each product the customer orders.
 */
public class DemandManager extends AbstractManager<Demand> {

	private static final Logger LOGGER = LoggerFactory.getLogger(DemandManager.class);

	/** The demand entries of each customer, in scenario order. */
	final Map<ICustomer, List<DemandData>> demandByCustomers = new LinkedHashMap<>();

	/** The demand type in force for each product of a customer in the current period. */
	private final Map<ICustomer, Map<Product, IDemandType>> currentDemand = new LinkedHashMap<>();

	public DemandManager(ALXManager manager) {
		super(manager);
	}

	@Override
	public void register(Demand demand) {
		super.register(demand);

		IFacility<?> owner = owners.get(demand);
		// An owner that isn't a customer, or no owner at all, leaves no list here; init later
		// gives customers without a list an empty one.
		if (!(owner instanceof ICustomer customer)) {
			return;
		}
		FacilityData<?> customerData = customer.getData();
		List<DemandData> demands = new ArrayList<>();
		// Every registration scans all demand entries of the scenario and keeps those whose
		// customer data, flattened to single customers, includes this one, so an entry for a group
		// reaches each of its members.
		for (DemandData demandData : getScenario().getPersistablesInclParentFilterExcluded(DemandData.class)) {
			if (PersistableUtilities.getFlatFacilitiesSet(demandData.getCustomerData(), FacilityType.CUSTOMER)
					.contains(customerData)) {
				demands.add(demandData);
			}
		}
		// A second registration for the same customer replaces its list.
		demandByCustomers.put(customer, demands);
	}

	@Override
	public void init() {
		// Customers whose type has no demand agent order nothing, but still get an entry, so
		// lookups by customer always find a list.
		for (ICustomer customer : manager.getCustomers()) {
			demandByCustomers.putIfAbsent(customer, new ArrayList<>());
		}
	}

	@Override
	protected void update(Demand demand) {
		IFacility<?> owner = owners.get(demand);
		if (!(owner instanceof ICustomer customer)) {
			return;
		}
		Map<Product, IDemandType> demandTypes = new LinkedHashMap<>();
		TimePeriod period = manager.currentPeriod();
		// With no current period the customer is given an empty map, and getCurrentDemand then
		// returns nothing for it.
		if (period != null) {
			for (DemandData demandData : demandByCustomers.getOrDefault(customer, List.of())) {
				// Only entries whose period contains the current one take part; the order of the
				// entries decides ties below.
				if (!demandData.getTimePeriod().contains(period)) {
					continue;
				}
				// A broken entry is logged and skipped; the other entries still apply.
				try {
					// A custom type that is not an IDemandType fails this cast and is caught like
					// any other broken entry.
					IDemandType demandType = (IDemandType) demandData.getCustomTypeInstance();
					for (Product product : demandData.getProduct().list()) {
						// The first entry listing a product wins, as in order creation.
						if (product.getInclusionType() != InclusionType.Exclude) {
							demandTypes.putIfAbsent(product, demandType);
						}
					}
				} catch (Exception e) {
					LOGGER.warn("Error found in the data: " + demandData, e);
				}
			}
		}
		currentDemand.put(customer, demandTypes);
	}

	/**
	 * @return the demand type of each product the customer orders in the current period; empty
	 * before the first period
	 */
	public Map<Product, IDemandType> getCurrentDemand(ICustomer customer) {
		return currentDemand.getOrDefault(customer, Map.of());
	}

	/**
	 * @return every included product the customer has a demand entry for, sorted by name
	 */
	public List<Product> getDemandedProducts(ICustomer customer) {
		Set<Product> products = new LinkedHashSet<>();
		// Unlike getCurrentDemand this ignores periods and lists products from every entry.
		for (DemandData demandData : demandByCustomers.getOrDefault(customer, List.of())) {
			for (Product product : demandData.getProduct().list()) {
				if (product.getInclusionType() != InclusionType.Exclude) {
					products.add(product);
				}
			}
		}
		List<Product> result = new ArrayList<>(products);
		// Products without a name go last instead of causing an exception.
		result.sort(Comparator.comparing(IPersistable::getName, Comparator.nullsLast(Comparator.naturalOrder())));
		return result;
	}
}
