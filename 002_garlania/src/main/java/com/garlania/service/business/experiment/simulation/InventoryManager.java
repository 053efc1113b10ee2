/*
 * Builds and refreshes per-product inventories inside each facility's Inventories agent from the
 * scenario's inventory policies. register finds the owning site, collects the policies that cover
 * it, schedules periodic checks, prepares supply maps and loads CO2 emission rates. update
 * switches each object to the policies active in the current period, creates inventories for newly
 * covered products and refreshes stock statistics. periodEnd records zero values for the closing
 * period and detaches all policies, so the following update reassigns them.
 */
package com.garlania.service.business.experiment.simulation;

import alx_lib_new.Inventories;
import alx_lib_new.Inventory;
import alx_lib_new.ParametrizedEvent;

import com.garlania.data.DateUtils;
import com.garlania.data.IPersistable;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.FacilityCO2;
import com.garlania.data.basic.facility.FacilityExpenseType;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.simulation.inventory.IInventoryPolicyType;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.inventory.InventoryPolicyUnlimited;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.simulation.model.IFacility;
import com.garlania.data.simulation.model.IFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InventoryManager extends AbstractManager<Inventories>
{

	private static final Logger LOGGER = LoggerFactory.getLogger(InventoryManager.class);

	/**
	 * Policies that cover each object's site, filled by register and scanned on every update.
	 */
	private final Map<Inventories, List<InventoryPolicy>> dataByObjects = new LinkedHashMap<>();


	public InventoryManager(ALXManager manager)
	{
		super(manager);
	}


	@Override
	protected void init()
	{
		// Runs the first policy assignment for every registered object, which creates the initial
		// inventories.
		update();
	}
	
	public void updateInitialStock(ISourceData data, AProduct product, double initialStock) {
		// Matches the facility by identity of its data object, not equality; the first match in
		// registration order is used, and an unknown facility leaves everything unchanged.
		Inventories object = owners.entrySet().stream().filter(e -> e.getValue().getData() == data).map(e -> e.getKey()).findFirst().orElse(null);
		if (object == null) return; //data is not present in InventoryManager
		
		// A product entry may expand into several products; each gets the same quantity, adjusted
		// into its own stock unit, and products without an inventory at this facility are skipped.
		product.list().forEach(p -> {
			double adjInitialStock = object.adjustQuantity(p, initialStock);
			
			Inventory inventory = object.inventories.get(p);
			
			if (inventory == null) return;
			
			inventory.updateStock(adjInitialStock);
			
			object.updateOnhandInventoryStats(p);
			object.updateAvailableInventoryStats(p);
			object.updateBacklogInventoryStats(p);
		});
		
		object.updateMaxCapacityStats();
	}


	@Override
	protected void update(Inventories object)
	{
		// The owner found during registration is cast to IDC, so every registered Inventories must
		// sit under a facility of that kind.
		IDC owner = (IDC) owners.get(object);

		for (InventoryPolicy policy : dataByObjects.get(object))
		{
			// Only policies whose time period includes the current period are applied; when
			// several active policies cover one product, the one visited later replaces the
			// earlier one.
			if (policy.getTimePeriod().contains(manager.currentPeriod()))
			{
				// Sorting by name, with unnamed products last, fixes the order in which
				// inventories are created.
				List<Product> possibleProducts = policy.getProducts().list()
						.stream()
						.sorted(Comparator.comparing(IPersistable::getName, Comparator.nullsLast(Comparator.naturalOrder())))
						.toList();
				for (Product product : possibleProducts)
				{
					try
					{
						// An existing inventory keeps its stock and only receives the new policy,
						// whose custom type is initialised again for this facility and product.
						if (object.inventories.containsKey(product)) // update Inventories when switching on other inventory policy
						{
							Inventory inv = object.inventories.get(product);
							inv.setPolicy(policy);
							((IInventoryPolicyType) inv.getPolicy().getCustomTypeInstance()).init(getScenario(), (IFacility) owner, product);
							continue;
						}
					}
					catch(Exception exception)
					{
						throw new RuntimeException("Errors found in input data: "+ policy);
					}

					double initialStock;
					try {
						initialStock = object.adjustQuantity(product, policy.getInitialStock());
						// Unlimited policies ignore the configured initial stock and start with
						// infinite stock.
						if (policy.getCustomTypeInstance() instanceof InventoryPolicyUnlimited) { //unlimited policies start with infinite stock
							initialStock = Double.POSITIVE_INFINITY;
						}
					}
					catch (Exception exception) {
						// A failed quantity adjustment is reported as a missing unit conversion,
						// naming the product, the capacity unit and the factories or DCs table
						// depending on the owner's type.
						String tableName = (owner instanceof IFactory) 
								? Messages.TableManager_FactoriesTableName
								: Messages.TableManager_DCsTableName;
						
						throw new RuntimeException(String.format("%s %s -> %s (%s)", Messages.ScenarioUnitConverter_UnitConversionIsMissing, product.getName(), object.capacityUnit().getName(), tableName));
					}
					
					try
					{
						Inventory inv = new Inventory((IFacility)owner, product, policy, initialStock);
						object.inventories.put(product, inv);
						((IInventoryPolicyType) inv.getPolicy().getCustomTypeInstance()).init(getScenario(), (IFacility) owner, product);
					}
					catch (Exception exception)
					{
						throw new RuntimeException("Errors found in input data: "+ policy);
					}
				}
			}
		}

		for (Product product : object.inventories.keySet())
		{
			object.updateOnhandInventoryStats(product);
			object.updateAvailableInventoryStats(product);
			object.updateBacklogInventoryStats(product);
		}
		object.updateMaxCapacityStats();

		// Restarting at 0 runs the initial inventory check right after the policies have been
		// applied.
		object.initialInventoryCheck.restart(0);
	}

	@Override
	public void register(Inventories object)
	{
		// Must run first: it resolves the owning facility that the lines below depend on; an
		// object without an owning facility fails here.
		super.register(object);

		IFacility owner = owners.get(object);
		SiteData data = (SiteData) owner.getData();

		List<InventoryPolicy> allInventoryData = new ArrayList<>();
		dataByObjects.put(object, allInventoryData);

		Set<Product> allProducts = new LinkedHashSet<>();

		for (InventoryPolicy inventoryPolicy : manager.getScenario().getPersistables(true, InventoryPolicy.class).filterExcluded())
		{
			if (PersistableUtilities.getFlatSourcesList(inventoryPolicy.getSite()).contains(data))
			{
				// The policy is kept for later updates even when, below, a zero period prevents
				// its periodic check from being scheduled.
				allInventoryData.add(inventoryPolicy);
				allProducts.addAll(inventoryPolicy.getProducts().list()
						.stream()
						.sorted(Comparator.comparing(IPersistable::getName, Comparator.nullsLast(Comparator.naturalOrder())))
						.collect(Collectors.toList()));

                if (inventoryPolicy.isPeriodic()) {
                    if (inventoryPolicy.getPeriod() < 1e-10)
                    {
                        LOGGER.debug("For periodic policy %s period is zero. inventoryPolicy = {}", inventoryPolicy);
                        continue;
                    }
                    ParametrizedEvent<InventoryPolicy> e = object.add_InventoryPeriodicCheck(inventoryPolicy);

                    double firstTime = manager.dateToTime(DateUtils.LocalDateTimeToDate(inventoryPolicy.getFirstCheck()));
                    // A first check before model start is moved forward by whole periods until it
                    // is not negative; for example, -10 with a 7-day period becomes -3 and then 4.
                    while (firstTime < 0)
                        firstTime += inventoryPolicy.getPeriodDays();

                    e.event.restart(firstTime);
                }
            }
		}

		//init inventories maps
        for (Product p : allProducts)
        {
            // Every product named by a covering policy starts with zero daily supply and an empty
            // history, whether or not it is active yet.
            object.dailySupply.put(p, 0.0);
            object.historySupply.put(p, new ArrayList<>());
        }



        //init CO2 emission stats
        for (FacilityCO2 exp : manager.getScenario().getFacilityCO2())
        {
            if (exp.isAppliable(data))
            {
                if (exp.getExpenseType() == FacilityExpenseType.CO2_FROM_FACILITY_FROM_CARRYING)
                {
                    for (Product p : allProducts)
                    {
                        double value = exp.getValue();

                        ScenarioUnitConverter converter = ((IFacility)owner).getData().getScenario().getUnitConverter();

                        // Converts a rate per time unit to a rate per day; for example, 7 per week
                        // divided by 7 days gives 1 per day.
                        if (exp.getTimeUnit() != null)
                            value /= converter.convertToDays(1, exp.getTimeUnit());

                        if (exp.getProductUnit() != null)
                            value /= converter.getUnitsConversionCoefficient(p, exp.getProductUnit(), object.storingCO2PerM3Stats_xjal.getSettings().getProductUnit());

                        for (TimePeriod t : exp.getTimePeriod().list())
                            object.storingCO2PerM3Stats_xjal.addValue(value, (MeasurementUnit)null, p.getName(), t.getName());
                    }
                }
                else if (exp.getExpenseType() == FacilityExpenseType.CO2_FROM_FACILITY_BY_FACILITY_SIZE)
                {
                	// The capacity statistic takes the expense's product unit, so the size-based
                	// rate is applied in that unit.
                	object.maxCapacityInternal2_xjal.setUnit(exp.getProductUnit());
                	
                    double value = exp.getValue();

                    ScenarioUnitConverter converter = ((IFacility)owner).getData().getScenario().getUnitConverter();

                    if (exp.getTimeUnit() != null)
                        value /= converter.convertToDays(1, exp.getTimeUnit());

                    for (TimePeriod t : exp.getTimePeriod().list())
                        object.facilityCO2Stats_xjal.addValue(value, (MeasurementUnit)null, t.getName());
                }
            }
        }
	}

	public void periodEnd(TimePeriod period)
	{
		for (Inventories o : objects)
		{
			for (Product product : o.inventories.keySet())
			{
				// Closes the period with zero values for each product's available, on-hand and
				// backlog statistics.
				o.availableInventory_xjal.addValue(0, product, product.getName(), period.getName());
				o.OnhandInventory_xjal.addValue(0, product, product.getName(), period.getName());
				o.currentBacklogProducts_xjal.addValue(0, product, product.getName(), period.getName());
			}
			for (Inventory i : o.inventories.values())
				i.setPolicy(null);
		}
	}

}
