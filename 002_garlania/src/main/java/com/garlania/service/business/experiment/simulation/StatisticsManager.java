/*
 * Collects simulation statistics and cost figures for each facility and passes most costs on to
 * the accounting. Statistic agents and custom tables register by name, either under the facility
 * that owns them or in global maps. Every recording call looks an agent up by facility data and
 * statistic name, and does nothing when none is found. init() converts the scenario's facility
 * expenses and processing costs into statistics units and stores them as rates keyed by expense
 * type, facility and period; until it runs, every rate reads as zero. As the simulation reports
 * order status changes, inventory, capacity, shipments and cost events, the update methods read
 * these rates, keep running state such as last inventory sizes and peak capacities, and write the
 * derived values to statistics and usually to the accounting.
 */
package com.garlania.service.business.experiment.simulation;

import alx_lib_new.CustomStatisticsTable;
import alx_lib_new.IStatisticsAgent;
import alx_lib_new.StatisticsDataAgent;

import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityExpense;
import com.garlania.data.basic.facility.FacilityExpenseType;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.simulation.IStatisticsManager;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.simulation.batch.SaleBatch;
import com.garlania.data.simulation.model.ICustomer;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.simulation.model.IFacility;
import com.garlania.data.simulation.model.IFactory;
import com.garlania.data.simulation.model.IOrder;
import com.garlania.data.simulation.model.ISupplier;
import com.garlania.data.simulation.model.OrderStatus;
import com.garlania.data.simulation.model.SiteState;
import com.garlania.data.simulation.path.Tariff;
import com.garlania.data.simulation.path.TariffCalculator;
import com.garlania.data.simulation.processing.ProcessingDataCost;
import com.garlania.data.simulation.processing.Type;
import com.garlania.data.statistics.CustomTableDataRow;
import com.garlania.data.statistics.ISettings;
import com.garlania.data.statistics.IStatistics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Statistics manager: holds per-facility and global maps from a statistic or table name to its
 * agent, plus cost rates and running state that several update methods share.
 */
public class StatisticsManager extends AbstractManager<IStatisticsAgent> implements IStatisticsManager {

    /**
     * Statistic agents of each owning facility, keyed by facility data and then by statistic name;
     * a later agent with the same name replaces the earlier one.
     */
    private final Map<FacilityData, Map<String, StatisticsDataAgent>> statisticsbyObjects = new HashMap<>();

    /**
     * Statistic agents registered without an owning facility, keyed by name; only the owner-less
     * addValue overload writes to them.
     */
    private final Map<String, StatisticsDataAgent> mainStatistics = new HashMap<>();

    /**
     * Custom tables owned by a facility, keyed the same way as statisticsbyObjects.
     */
    private final Map<FacilityData, Map<String, CustomStatisticsTable>> customTablebyObjects = new HashMap<>();

    /**
     * Owner-less custom tables keyed by name; both addCustomTableRow overloads that take only a
     * name read from here.
     */
    private final Map<String, CustomStatisticsTable> mainCustomTables = new HashMap<>();

    /**
     * By expense type keySet first key and for that key expense keySet periods
     */
    private final Map<FacilityExpenseType, Map<FacilityData, Map<TimePeriod, Double>>> expenses = new HashMap<>();
    /**
     * Per-unit rates built by init, keyed by expense type, facility data and period, already
     * converted to the statistics unit; expenses sharing a key are summed, and a missing key reads
     * as zero.
     */
    private final Map<MultiKey, Double> expensesNew = new HashMap<>();

    /**
     * Keeps codes of expenses units (for product expenses: inventory, capacity expenses
     */
    private final Map<MultiKey, MeasurementUnit> expensesProductUnit;
    // Keeps information about maximum product quantities of individual products keySet facilities
    private final Map<FacilityData, Double> lastCapacity;
    /**
     * Product quantities of each DC at the largest total capacity seen so far; written by
     * updateMaxCapacity and read by updateFacilityCosts.
     */
    private final Map<FacilityData, Map<Product, Double>> lastProductQuantites;
    // Keeps information about last update time of individual products keySet facilities
    // for inventory carrying cost calculation
    private final Map<FacilityData, Map<Product, Double>> lastInventoryUpdate;
    /**
     * Inventory of each product as last passed to updateOnhandInventory, in the caller's quantity;
     * the next carrying-cost interval is charged on it.
     */
    private final Map<FacilityData, Map<Product, Double>> lastInventorySize;
    // Keeps information about processing costs quantites of individual products keySet facilities
    // for processing costs calculation
    private final Map<FacilityData, Map<Product, Map<TimePeriod, Double>>> inboundProcessingCosts, outboundProcessingCosts;

    /**
     * Tariff lists cached by getTariffs under from, to, product and period; emptied by
     * clearTariffs.
     */
    private final Map<MultiKey, List<Tariff>> tariffsMap;

    /**
     * Only creates empty maps; the rate maps are filled later by init.
     */
    public StatisticsManager(ALXManager manager) {
        super(manager);

        // Gives each expense type an empty inner map.
        for (FacilityExpenseType type : FacilityExpenseType.values()) {
            expenses.put(type, new HashMap<>());
        }

        lastProductQuantites = new HashMap<>();
        lastInventoryUpdate = new HashMap<>();
        lastInventorySize = new HashMap<>();
        inboundProcessingCosts = new HashMap<>();
        outboundProcessingCosts = new HashMap<>();
        this.expensesProductUnit = new HashMap<>();
        lastCapacity = new HashMap<>();
        tariffsMap = new HashMap<>();

    }

    /**
     * Returns processing cost per one unit (of measurement unit specified as a unit of the cost object)
     */
    public double getProcessingCost(FacilityData owner, Product product, TimePeriod period, boolean inbound) {
        // Looks the rate up by direction, facility, product and period. A missing level at any
        // step gives 0, so a facility without a processing cost is charged nothing. The shipment
        // methods multiply this rate by the order quantity.
        Map<FacilityData, Map<Product, Map<TimePeriod, Double>>> map = inbound ? inboundProcessingCosts : outboundProcessingCosts;
        Map<Product, Map<TimePeriod, Double>> byData = map.get(owner);
        if (byData == null) {
            return 0;
        }
        Map<TimePeriod, Double> byProduct = byData.get(product);
        if (byProduct == null) {
            return 0;
        }
        return byProduct.getOrDefault(period, 0.0);
    }

    /**
     * Reads a summed expense rate; a null argument or an unknown key gives 0.
     */
    private double getExpense(FacilityExpenseType type, FacilityData owner, TimePeriod period) {

        if (type == null || owner == null || period == null) {
            return 0;
        }

        MultiKey key = new MultiKey(type, owner, period);
        return expensesNew.getOrDefault(key, 0.0);

    }

    @Override
    public MeasurementUnit getStatisticsUnit(String statisticsName) {
        // Maps a statistic's value type to the unit chosen in the statistics settings. The
        // settings are read again on every call. Value types other than distance, money, cash,
        // products and time fall through to null.
        ISettings s = manager.getMain().runData.getStatisticsContainer().getSettings();
        IStatistics stat = s.getStatistic(statisticsName);

        switch (stat.getValueType()) {
            case Distance -> {
                return s.getDistanceUnit();
            }

            case Money, Cash -> {
                return s.getFinancesUnit();
            }

            case Products -> {
                return s.getProductUnit();
            }

            case Time -> {
                return s.getTimeUnit();
            }
        }

        return null;
    }

    @Override
    public void register(IStatisticsAgent agent) {
        // The base registration runs first so that owners can return the agent's facility; a null
        // owner makes the agent global.
        super.register(agent);

        IFacility<?> owner = owners.get(agent);
        // Statistic agents and custom tables go to separate lookups; an agent of any other kind is
        // only registered with the base class.
        if (agent instanceof StatisticsDataAgent) {
            StatisticsDataAgent stat = (StatisticsDataAgent) agent;
            if (owner != null) {
                Map<String, StatisticsDataAgent> statMap = statisticsbyObjects.computeIfAbsent(owner.getData(), k -> new HashMap<>());
                statMap.put(stat.getData().getName(), stat);
            } else {
                mainStatistics.put(stat.getData().getName(), stat);
            }
        } else if (agent instanceof CustomStatisticsTable) {
            CustomStatisticsTable table = (CustomStatisticsTable) agent;
            if (owner != null) {
                Map<String, CustomStatisticsTable> statMap = customTablebyObjects.get(owner.getData());
                if (statMap == null) {
                    statMap = new HashMap<>();
                    customTablebyObjects.put(owner.getData(), statMap);
                }
                statMap.put(table.getData().getName(), table);
            } else {
                mainCustomTables.put(table.getData().getName(), table);
            }
        }
    }

    @Override
    protected void init() {
        // Turns each scenario facility expense into summed rates; the chosen name selects the
        // statistic whose unit the value is converted to.
        for (FacilityExpense expense : manager.getScenario().getFacilityExpenses()) {
            String name;

            switch (expense.getExpenseType()) {
                case FACILITY_EXPENSE_OTHER_COST:
                    name = "i18n-StatisticsNames_OtherCosts";
                    break;
                case FACILITY_EXPENSE_FACILITY_COST:
                    name = "i18n-StatisticsNames_FacilityCosts";
                    break;
                case FACILITY_EXPENSE_CARRYING_COST:
                    name = "i18n-StatisticsNames_CarryingCosts";
                    break;
                case FACILITY_EXPENSE_INITIAL_COST:
                    name = "i18n-StatisticsNames_InitialCosts";
                    break;
                case FACILITY_EXPENSE_CLOSURE_COST:
                    name = "i18n-StatisticsNames_ClosureCost";
                    break;
                // Expense types without a statistic name here are skipped: continue moves on to
                // the next expense, so initExpense is not called for it.
                default:
                    continue;
            }

            initExpense(expense, name);
        }

        // Each site gets empty inventory-tracking maps; updateOnhandInventory needs them to exist
        // when it charges a carrying cost.
        for (IDC dc : manager.getSites()) {
            lastInventoryUpdate.put(dc.getData(), new HashMap<>());
            lastInventorySize.put(dc.getData(), new HashMap<>());
        }

        // Processing costs of type InShipmProc become inbound rates and all other types become
        // outbound rates. Each cost is spread over every DC, factory and supplier in its facility
        // selection, every product it lists and every period it lists.
        for (ProcessingDataCost cost : manager.getScenario().getProcessingDataCosts()) {
            boolean inbound = cost.getType() == Type.InShipmProc;
            Map<FacilityData, Map<Product, Map<TimePeriod, Double>>> map = inbound ? inboundProcessingCosts : outboundProcessingCosts;
            String statisticsName = inbound ? "i18n-StatisticsNames_InboundProcessingCosts" : "i18n-StatisticsNames_OutboundProcessingCosts";
            for (FacilityData d : PersistableUtilities.getFlatFacilitiesSet(cost.getFacility(), FacilityType.DC, FacilityType.FACTORY, FacilityType.SUPPLIER)) {
                Map<Product, Map<TimePeriod, Double>> byProduct = map.computeIfAbsent(d, k -> new HashMap<>());

                for (Product p : cost.getProduct().list()) {
                    Map<TimePeriod, Double> byPeriod = byProduct.computeIfAbsent(p, k -> new HashMap<>());

                    for (TimePeriod t : cost.getTimePeriod().list()) {
                        // Rates for the same facility, product and period add up. For example, a
                        // value of 2 that stays 2 after unit conversion, with convertToUnit
                        // returning 0.5, adds 1.0; a second matching cost of 3 with the same
                        // factor raises the entry to 2.5.
                        double currentValue = byPeriod.getOrDefault(t, 0.0);

                        // Converts the expense value and unit to the statistics unit
                        // In order to convert to product unit, we have to multiply our new value by product quantity
                        double newValue = cost.getValue();
                        // The value is first converted from the cost's value unit into the unit of
                        // the matching processing-cost statistic.
                        newValue = manager.getScenario().getUnitConverter().convertUnits(newValue, cost.getValueUnit(), getStatisticsUnit(statisticsName));
                        newValue = newValue * p.convertToUnit(cost.getUnit());

                        currentValue += newValue;

                        byPeriod.put(t, currentValue);
                    }
                }
            }
        }
    }

    private void initExpense(FacilityExpense expense, String statisticsName) {
        // Spreads one expense over every DC, factory and supplier it covers and every period it
        // lists; expenses with the same type, facility and period sum into one entry.
        for (FacilityData d : PersistableUtilities.getFlatFacilitiesSet(expense.getFacility(), FacilityType.DC, FacilityType.FACTORY, FacilityType.SUPPLIER)) {
            for (TimePeriod t : expense.getTimePeriod().list()) {
                MultiKey key = new MultiKey(expense.getExpenseType(), d, t);
                double currentValue = expensesNew.getOrDefault(key, 0.0);
                // Converts the expense value and unit to the statistics unit
                double newValue = expense.getValue();
                newValue = manager.getScenario().getUnitConverter().convertUnits(newValue, expense.getCostUnit(), getStatisticsUnit(statisticsName));

                // For example, if convertFromDays(1, unit) gives 24 for the expense's time unit, a
                // converted value of 0.5 becomes 12.
                if (expense.getExpenseType().isTimeUnit()) {
                    // In order to convert to time unit, we have to multiply our new value by shift duration
                    newValue = newValue * manager.getScenario().getUnitConverter().convertFromDays(1, expense.getTimeUnit());
                }

                if (expense.getExpenseType().isProductUnit()) {
                    // Here we don't know the quantitiy of the product - so we store the Expense Unit
                    expensesProductUnit.put(key, expense.getProductUnit());
                }

                currentValue += newValue;

                expensesNew.put(key, currentValue);
            }
        }
    }

    /**
     * Empty: this manager does no per-agent work here, and values reach the agents through the
     * recording methods below.
     */
    @Override
    protected void update(IStatisticsAgent object) {

    }

    @Override
    public void orderStatusUpdate(IOrder order, OrderStatus newStatus) {
        // A repeated status is ignored, so each transition is counted once. The order's status
        // changes only at the end of this method, so inside the switch getStatus() still returns
        // the previous status.
        if (order.getStatus() == newStatus) {
            return;
        }

        // Customer statistics are recorded only when the destination is a customer; other
        // destinations only affect shipper statistics or the accounting.
        IFacility owner = order.getDestination();
        boolean isCustomer = owner instanceof ICustomer;
        boolean fullOrderStatusUpdated = true;

        // The label lets the loop leave the whole if block as soon as a lagging suborder is found.
        // The flag stays true unless another suborder with a status has a lower step number than
        // newStatus; suborders without a status are ignored. For example, if one of three
        // suborders turns Delivered while another is at a lower step, the order counts are skipped
        // and only product quantities are recorded.
        lb:
        if (order.isSuborder()) {
            // Suborders create partial statistical data should run only once
            IOrder suborder;
            for (Iterator iterator = order.getParentOrder().getSuborders().iterator(); iterator.hasNext(); ) {
                suborder = (IOrder) iterator.next();

                if (suborder.equals(order)
                        || (suborder.getStatus() == null)
                        || (suborder.getStatus().stepNumber >= newStatus.stepNumber)
                ) {
                    continue;
                }

                // Another suborder has not yet reached 'newStatus',
                // therefore the whole order cannot be counted as "delivered", etc.

                fullOrderStatusUpdated = false;
                break lb;
            }
        }

        // A NullPointerException inside the switch, such as one from a missing shipper, is caught
        // so that the status below is still set; values recorded before it remain.
        try {
            switch (newStatus) {
                case Created: {
                    if (isCustomer) {
                        // Sums up all orders created for this customer
                        addValue(owner, "i18n-StatisticsNames_DemandGeneratedOrdersByCustomer", 1,
                                order.getProduct().getName()
                        );
                        addValue(owner, "i18n-StatisticsNames_DemandGeneratedProductsByCustomer", order.getQuantity(), order.getProduct(),
                                order.getProduct().getName()
                        );
                    }
                    break;
                }

                case Dropped: {
                    // here we have two cases, as a DC may also drop an order
                    if (isCustomer) {
                        // A dropped order may have no shipper, and "none" is then used as its key
                        // value.
                        String shipper = order.getShipper() != null ? order.getShipper().getData().getName() : "none";

                        // A dropped order whose due time has already passed is taken out of the
                        // delayed counts by adding negative values.
                        if (order.getDueTime() < time()) {
                            addValue(owner, "i18n-StatisticsNames_CustomerDelayedOrders", -1,
                                    order.getProduct().getName(),
                                    shipper
                            );
                            addValue(owner, "i18n-StatisticsNames_CustomerDelayedProducts", -order.getQuantity(), order.getProduct(),
                                    order.getProduct().getName(),
                                    shipper
                            );
                        }

                        addValue(owner, "i18n-StatisticsNames_DemandGeneratedDroppedOrdersByCustomer", 1,
                                order.getProduct().getName(),
                                shipper
                        );

                        addValue(owner, "i18n-StatisticsNames_DemandGeneratedDroppedProductsByCustomer", order.getQuantity(),
                                order.getProduct(),
                                order.getProduct().getName(),
                                shipper
                        );

                        // An order that never waited is counted as unsuccessful now; a waiting
                        // order was already counted by the Waiting case.
                        if (!order.wasWaiting()) {
                            addValue(owner, "i18n-StatisticsNames_UNSUCCESSFUL_ORDERS", 1,
                                    order.getProduct().getName(),
                                    shipper
                            );

                            addValue(owner, "i18n-StatisticsNames_UNSUCCESSFUL_ORDERS_SIZE", order.getQuantity(),
                                    order.getProduct(),
                                    order.getProduct().getName(),
                                    shipper
                            );
                        }

                        // Because the status is still the old one here, dropping a Reserved order
                        // reverses the successful counts that the Reserved case added.
                        if (order.getStatus() == OrderStatus.Reserved && !order.wasWaiting()) {
                            addValue(owner, "i18n-StatisticsNames_SUCCESSFUL_ORDERS", -1,
                                    order.getProduct().getName(),
                                    shipper
                            );

                            addValue(owner, "i18n-StatisticsNames_SUCCESSFUL_ORDERS_SIZE", -order.getQuantity(),
                                    order.getProduct(),
                                    order.getProduct().getName(),
                                    shipper
                            );
                        }
                    }

                    // When the shipper is a DC, the drop is also recorded there, keyed by the
                    // destination's name, whether or not the destination is a customer.
                    if (order.getShipper() instanceof IDC) {
                        addValue(order.getShipper(), "i18n-StatisticsNames_DemandReceivedDroppedProducts", order.getQuantity(),
                                order.getProduct(),
                                order.getProduct().getName(),
                                order.getDestination().getData().getName()
                        );

                        addValue(order.getShipper(), "i18n-StatisticsNames_DemandReceivedDroppedOrders", 1,
                                order.getProduct().getName(),
                                order.getDestination().getData().getName()
                        );
                    }

                    break;
                }

                // A waiting customer order counts as unsuccessful at once; the shipper is read
                // without a null check, so a missing shipper sends the switch to the catch.
                case Waiting: {
                    if (isCustomer) {
                        addValue(owner, "i18n-StatisticsNames_UNSUCCESSFUL_ORDERS", 1,
                                order.getProduct().getName(),
                                order.getShipper().getData().getName()
                        );

                        addValue(owner, "i18n-StatisticsNames_UNSUCCESSFUL_ORDERS_SIZE", order.getQuantity(),
                                order.getProduct(),
                                order.getProduct().getName(),
                                order.getShipper().getData().getName()
                        );
                    }

                    break;
                }

                case Reserved: {
                    if (isCustomer) {
                        // An order that waited before it was reserved is not counted as
                        // successful.
                        if (!order.wasWaiting()) {
                            addValue(owner, "i18n-StatisticsNames_SUCCESSFUL_ORDERS", 1,
                                    order.getProduct().getName(),
                                    order.getShipper().getData().getName()
                            );

                            addValue(owner, "i18n-StatisticsNames_SUCCESSFUL_ORDERS_SIZE", order.getQuantity(),
                                    order.getProduct(),
                                    order.getProduct().getName(),
                                    order.getShipper().getData().getName()
                            );
                        }
                    }
                    break;
                }

                case Delivered: {
                    if (isCustomer) {
                        // Order counts and lead time are added only once per parent order through
                        // fullOrderStatusUpdated, while every suborder adds its product quantity.
                        if (fullOrderStatusUpdated) {
                            addValue(owner, "i18n-StatisticsNames_FulfillmentReceivedOrdersByCustomer", 1,
                                    order.getProduct().getName()
                            );

                            // Lead time is the simulation time since creation, converted from days
                            // into the lead-time unit; for example, creation at 2.0 and delivery
                            // at 5.5 gives 3.5 days before conversion.
                            double leadTimeValue = manager.getScenario().getUnitConverter().convertFromDays(
                                    time() - order.getCreationTime(),
                                    getStatisticsUnit("i18n-StatisticsNames_LeadTime")
                            );
                            addValue(owner, "i18n-StatisticsNames_LeadTime", leadTimeValue,
                                    order.getProduct().getName(),
                                    order.getShipper().getData().getName()
                            );
                        }

                        addValue(owner, "i18n-StatisticsNames_FulfillmentReceivedProductsByCustomer", order.getQuantity(),
                                order.getProduct(),
                                order.getProduct().getName()
                        );

                        // An order without a due time (NaN) counts as on time
                        if (!Double.isNaN(order.getDueTime())) {
                            // Only delivery strictly before the due time counts as on time;
                            // delivery at exactly the due time does not.
                            if (time() < order.getDueTime()) {
                                if (fullOrderStatusUpdated) {
                                    addValue(owner, "i18n-StatisticsNames_FulfillmentReceivedOrdersOnTime", 1,
                                            order.getProduct().getName(),
                                            order.getShipper().getData().getName()
                                    );
                                }

                                addValue(owner, "i18n-StatisticsNames_FulfillmentReceivedProductsOnTime", order.getQuantity(),
                                        order.getProduct(),
                                        order.getProduct().getName(),
                                        order.getShipper().getData().getName()
                                );
                            }
                        } else {
                            if (fullOrderStatusUpdated) {
                                addValue(owner, "i18n-StatisticsNames_FulfillmentReceivedOrdersOnTime", 1,
                                        order.getProduct().getName(),
                                        order.getShipper().getData().getName()
                                );
                            }

                            addValue(owner, "i18n-StatisticsNames_FulfillmentReceivedProductsOnTime", order.getQuantity(),
                                    order.getProduct(),
                                    order.getProduct().getName(),
                                    order.getShipper().getData().getName()
                            );
                        }

                        double costPerUnit;
                        MeasurementUnit costUnit;
                        // Revenue uses the batch price when there is a batch and its price is not
                        // below 1e-14, otherwise the order's own price; for example, 10 units at a
                        // batch price of 4 add 40 in the batch's cost unit.
                        if (order.getBatch() != null && !(order.getBatch().getPricePerUnit() < 1e-14)) {
                            costPerUnit = order.getBatch().getPricePerUnit();
                            costUnit = order.getBatch().getCostUnit();
                        } else {
                            costPerUnit = order.getPricePerUnit();
                            costUnit = order.getPriceUnit();
                        }

                        addValue(owner, "i18n-StatisticsNames_RevenueFromCustomer", order.getQuantity() * costPerUnit,
                                costUnit, order.getProduct().getName());
                    }

                    // Accounting is notified of every delivery, including deliveries to
                    // destinations that are not customers.
                    manager.getAccounting().orderDelivered(order);

                    break;
                }
                default:
                    break;
            }

        } catch (NullPointerException e) {
        }

        // Set last, after the statistics, so that the switch above sees the previous status.
        order.setStatus(newStatus);
    }

    /**
     * Adds a value in the given unit to a facility's named statistic; a facility without
     * statistics, an unknown name or a disabled agent records nothing.
     */
    public void addValue(IFacility owner, String statisticsName, double value, MeasurementUnit unit, String... keyValues) {
        Map<String, StatisticsDataAgent> byOwner = statisticsbyObjects.get(owner.getData());

        if (byOwner == null) {
            return;
        }

        StatisticsDataAgent byName = byOwner.get(statisticsName);

        if (byName != null && byName.isEnabled()) {
            byName.addValue(value, unit, keyValues);
        }
    }

    /**
     * Unit-less overload: a call with a count and only string key values resolves here. It passes
     * a null unit, and a missing facility map or statistic raises a NullPointerException that is
     * caught, so nothing is recorded.
     */
    public void addValue(IFacility owner, String statisticsName, double value, String... keyValues) {
        try {
            statisticsbyObjects.get(owner.getData()).get(statisticsName).addValue(value, (MeasurementUnit)null, keyValues);
        } catch (NullPointerException e) {}
    }

    /**
     * Overwrites instead of adding; used for level statistics such as on-hand inventory and
     * maximum capacity.
     */
    public void setValue(IFacility owner, String statisticsName, double value, MeasurementUnit unit, String... keyValues) {
        Map<String, StatisticsDataAgent> byOwner = statisticsbyObjects.get(owner.getData());

        if (byOwner == null) {
            return;
        }

        StatisticsDataAgent byName = byOwner.get(statisticsName);

        if (byName != null && byName.isEnabled()) {
            byName.setValue(value, unit, keyValues);
        }
    }

    /**
     * Product overload: the agent receives the product itself, so converting the quantity is left
     * to the agent.
     */
    public void addValue(IFacility owner, String statisticsName, double value, Product product, String... keyValues) {
        Map<String, StatisticsDataAgent> byOwner = statisticsbyObjects.get(owner.getData());

        if (byOwner == null) {
            return;
        }

        StatisticsDataAgent byName = byOwner.get(statisticsName);

        if (byName != null && byName.isEnabled()) {
            byName.addValue(value, product, keyValues);
        }
    }

    /**
     * Writes to a global statistic that was registered without an owner.
     */
    public void addValue(String statisticsName, double value, MeasurementUnit unit, String... keyValues) {
        StatisticsDataAgent statisticsDataAgent = mainStatistics.get(statisticsName);

        if (statisticsDataAgent != null && statisticsDataAgent.isEnabled()) {
            statisticsDataAgent.addValue(value, unit, keyValues);
        }
    }

    @Override
    public void addCustomTableRow(String name, Object[] row) {
        // Appends a row to an owner-less table when it exists and is enabled.
        CustomStatisticsTable table = mainCustomTables.get(name);

        if (table != null && table.isEnabled()) {
            table.addRow(row);
        }
    }

    @Override
    public void addCustomTableRow(String name, CustomTableDataRow row) {
        CustomStatisticsTable table = mainCustomTables.get(name);

        if (table != null && table.isEnabled()) {
            table.addRow(row);
        }
    }

    /**
     * Appends a row to a facility's own table; an unknown facility, an unknown name or a disabled
     * table leaves it unchanged.
     */
    public void addCustomTableRow(IFacility owner, String name, Object[] row) {
        Map<String, CustomStatisticsTable> byOwner = customTablebyObjects.get(owner.getData());

        if (byOwner == null) {
            return;
        }

        CustomStatisticsTable byName = byOwner.get(name);

        if (byName != null && byName.isEnabled()) {
            byName.addRow(row);
        }
    }

    /**
     * Adds a given other cost to both the specific statistic and the total, and to the DC's
     * account.
     */
    public void addOtherCosts(IDC dc, double value, MeasurementUnit unit) {
        addValue(dc, "i18n-StatisticsNames_OtherCosts", value, unit);
        addValue(dc, "i18n-StatisticsNames_TotalCosts", value, unit);

        manager.getAccounting().updateAccount(dc, value, unit);
    }

    /**
     * Charges each open DC and supplier its other-cost rate for the current period. At time zero
     * the charge is scaled by one minus the time shift; for example, a shift of 0.25 charges 75
     * percent. Suppliers receive statistics but no accounting update.
     */
    void updateOtherCosts() {
        for (IDC dc : manager.getSites()) {
            if (dc.getState() != SiteState.Closed) {
                double cost = getExpense(FacilityExpenseType.FACILITY_EXPENSE_OTHER_COST, dc.getData(), manager.currentPeriod());

                // Any time below 1e-06 counts as the starting step.
                if (time() < 1e-06) {
                    cost = cost * (1 - getTimeShift());
                }

                // Both the total and the specific statistic use the other-costs unit.
                MeasurementUnit unit = getStatisticsUnit("i18n-StatisticsNames_OtherCosts");


                addValue(dc, "i18n-StatisticsNames_TotalCosts", cost, unit);
                addValue(dc, "i18n-StatisticsNames_OtherCosts", cost, unit);

                manager.getAccounting().updateAccount(dc, cost, unit);
            }
        }

        for (ISupplier supplier : manager.getSuppliers()) {
            if (supplier.getState() != SiteState.Closed) {
                double cost = getExpense(FacilityExpenseType.FACILITY_EXPENSE_OTHER_COST, supplier.getData(), manager.currentPeriod());

                if (time() < 1e-06) {
                    cost = cost * (1 - getTimeShift());
                }

                MeasurementUnit unit = getStatisticsUnit("i18n-StatisticsNames_OtherCosts");


                addValue(supplier, "i18n-StatisticsNames_TotalCosts", cost, unit);
                addValue(supplier, "i18n-StatisticsNames_OtherCosts", cost, unit);

            }
        }
    }

    /**
     * Charges a DC's fleet cost keyed by vehicle type and scales it at time zero like the other
     * costs; a closed DC is not charged.
     */
    public void updateFleetCosts(IDC dc, VehicleType vehicleType, double cost) {
        if (dc.getState() != SiteState.Closed) {
            if (time() < 1e-06) {
                cost = cost * (1 - getTimeShift());
            }

            MeasurementUnit unit = getStatisticsUnit("i18n-StatisticsNames_Fleet_cost");

            addValue(dc, "i18n-StatisticsNames_TotalCosts", cost, unit);
            addValue(dc, "i18n-StatisticsNames_Fleet_cost", cost, unit, vehicleType.getName());

            manager.getAccounting().updateAccount(dc, cost, unit);
        }

    }

    /**
     * A fraction read from the statistics container; time-zero charges are multiplied by one minus
     * this value.
     */
    private double getTimeShift() {
        return manager.getMain().runData.getStatisticsContainer().getTimeShift();
    }

    /**
     * Charges the facility-cost rate on the DC's peak capacity for the elapsed step. For example,
     * at time 0.25 dt is 0.25 and at time 3 dt is 1; a peak of 100 in the expense's product unit
     * with a rate of 0.5 charges 12.5 at time 0.25.
     */
    public void updateFacilityCosts(IDC dc) {
        double dt;
        // No facility costs at time zero; a first step shorter than one is charged proportionally
        if (time() == 0) {
            return;
        } else if (time() < 1) {
            dt = time();
        } else {
            dt = 1;
        }

        MultiKey key = new MultiKey(FacilityExpenseType.FACILITY_EXPENSE_FACILITY_COST, dc.getData(), manager.currentPeriod());
        double expense = expensesNew.getOrDefault(key, 0.0);

        // Rates at or below 1e-13 count as none, and nothing is recorded.
        if (expense > 1e-13) {
            MeasurementUnit costUnit = getStatisticsUnit("i18n-StatisticsNames_FacilityCosts");
            MeasurementUnit expenseProductUnit = expensesProductUnit.get(key);

            double lastCapacityInExpenseUnit;

            // The peak capacity is rebuilt from the stored product quantities in the expense's
            // product unit; a DC that never had a capacity recorded raises a NullPointerException
            // here and is charged 0.
            try {
                lastCapacityInExpenseUnit = lastProductQuantites.get(dc.getData()).entrySet().stream().mapToDouble(e -> e.getValue() * e.getKey().convertToUnit(expenseProductUnit)).sum();
            } catch (NullPointerException e) {
                lastCapacityInExpenseUnit = 0;
            }

            double facilityCost = lastCapacityInExpenseUnit * expense * dt;

            addValue(dc, "i18n-StatisticsNames_FacilityCosts", facilityCost, costUnit);
            addValue(dc, "i18n-StatisticsNames_TotalCosts", facilityCost, costUnit);

            manager.getAccounting().updateAccount(dc, facilityCost, costUnit);
        }
    }

    /**
     * Keeps the product mix with the largest total capacity seen for a DC and reports it. The
     * comparison uses the product unit of the current period's facility-cost expense, or the
     * capacity statistic's unit when none is stored. For example, a stored peak of 80 and a new
     * total of 100 replace the mix, while a new total of 60 keeps the old one.
     */
    public void updateMaxCapacity(IDC dc, Map<Product, Double> quantities) {
        MultiKey key = new MultiKey(FacilityExpenseType.FACILITY_EXPENSE_FACILITY_COST, dc.getData(), manager.currentPeriod());

        MeasurementUnit comparisonUnit = expensesProductUnit.getOrDefault(key, getStatisticsUnit("i18n-StatisticsNames_MaximumCapacityVolume"));

        double previousMaxCapacityInComparisonUnit = lastCapacity.getOrDefault(dc.getData(), 0.0);
        double currentCapacityInComparisonUnit = 0;

        for (Map.Entry<Product, Double> e : quantities.entrySet()) {
            currentCapacityInComparisonUnit += e.getValue() * e.getKey().convertToUnit(comparisonUnit);
        }

        if (previousMaxCapacityInComparisonUnit < currentCapacityInComparisonUnit) {
            // The caller's map goes into a new HashMap, so later changes to the caller's map do
            // not alter the stored peak.
            lastProductQuantites.put(dc.getData(), new HashMap<>(quantities));
            lastCapacity.put(dc.getData(), currentCapacityInComparisonUnit);
        }

        MeasurementUnit displayUnit = getStatisticsUnit("i18n-StatisticsNames_MaximumCapacityVolume");
        // Until a peak is stored, the current quantities are shown. The total is recomputed in the
        // display unit because the comparison unit can differ from it.
        Map<Product, Double> quantitiesForDisplay = lastProductQuantites.getOrDefault(dc.getData(), quantities);
        double maxCapacityInDisplayUnit = 0;

        for (Map.Entry<Product, Double> e : quantitiesForDisplay.entrySet()) {
            maxCapacityInDisplayUnit += e.getValue() * e.getKey().convertToUnit(displayUnit);
        }

        setValue(dc, "i18n-StatisticsNames_MaximumCapacityVolume", maxCapacityInDisplayUnit, displayUnit);

    }

    /**
     * Sets the on-hand inventory statistic and charges the carrying cost for the time since the
     * last charge, based on the inventory from the previous call. For example, a rate of 0.1, a
     * previous inventory of 50 and 2 time units give 10 before the product-unit coefficient is
     * applied.
     */
    public void updateOnhandInventory(IDC dc, Product product, double inventory) {
        // Time of the last carrying cost update for this product
        double lastUpdate;
        // A DC without an inventory map is treated as last charged at time zero.
        try {
            lastUpdate = lastInventoryUpdate.get(dc.getData()).getOrDefault(product, 0.0);
        } catch (NullPointerException e) {
            lastUpdate = 0;
        }

        MeasurementUnit inventoryStatUnit = getStatisticsUnit("i18n-StatisticsNames_OnHandInventoryVolume");

        // The quantity is converted into the statistic unit for display only; the carrying cost
        // below uses the raw quantity with its own coefficient.
        double inventoryInUnit = manager.getScenario().getUnitConverter().convertUnits(inventory, product, inventoryStatUnit);

        setValue(dc, "i18n-StatisticsNames_OnHandInventoryVolume", inventoryInUnit,
                inventoryStatUnit,
                product.getName()
        );

        double dt = time() - lastUpdate;

        // The last-charge time moves forward only when a cost is charged, so while the rate is
        // zero the interval keeps growing from the last charge; the inventory size below is
        // updated on every call.
        if (dt > 1e-13) {
            MultiKey key = new MultiKey(FacilityExpenseType.FACILITY_EXPENSE_CARRYING_COST, dc.getData(), manager.currentPeriod());
            double carryingCost = expensesNew.getOrDefault(key, 0.0);

            if (carryingCost > 1e-13) {
                MeasurementUnit costUnit = getStatisticsUnit("i18n-StatisticsNames_CarryingCosts");

                // Relies on the map that init created for the site; a product's previous inventory
                // defaults to 0.
                double lastInventory = lastInventorySize.get(dc.getData()).getOrDefault(product, 0.0);

                carryingCost = carryingCost * lastInventory * dt;

                // Converts the inventory quantity to the expense product unit
                carryingCost = carryingCost * manager.getScenario().getUnitConverter().getUnitsConversionCoefficient(product, expensesProductUnit.get(key));

                addValue(dc, "i18n-StatisticsNames_CarryingCosts", carryingCost, costUnit, product.getName());
                addValue(dc, "i18n-StatisticsNames_TotalCosts", carryingCost, costUnit);

                manager.getAccounting().updateAccount(dc, carryingCost, costUnit);

                lastInventoryUpdate.get(dc.getData()).put(product, time());
            }
        }

        // Now, update last inventory size
        Map<Product, Double> lastInventorySizeMap = lastInventorySize.get(dc.getData());

        if (lastInventorySizeMap != null) {
            lastInventorySizeMap.put(product, inventory);
        }
    }

    /**
     * Production cost goes to the product-keyed statistic, to the total and to the factory's
     * account.
     */
    public void updateProductionCosts(IFactory fac, Product product, double costs, MeasurementUnit unit) {
        addValue(fac, "i18n-StatisticsNames_ProductionCosts", costs, unit, product.getName());
        addValue(fac, "i18n-StatisticsNames_TotalCosts", costs, unit);

        manager.getAccounting().updateAccount(fac, costs, unit);
    }

    /**
     * Records transport cost at the origin. It is keyed by the destination's name, or by the
     * returns label when origin and destination are the same facility, and by the vehicle type
     * name, which is empty when there is none. The account charged is the origin's if the origin
     * is a DC or factory, otherwise the destination's if that one is.
     */
    public void updateTransportationCosts(IFacility from, IFacility to, VehicleType type, double costs, MeasurementUnit unit) {
        if (from == to) {
            addValue(from, "i18n-StatisticsNames_TransportationCosts", costs, unit, Messages.StatisticsManager_Returns, type == null ? "" : type.getName());
        } else {
            addValue(from, "i18n-StatisticsNames_TransportationCosts", costs, unit, to.getData().getName(), type == null ? "" : type.getName());
        }

        addValue(from, "i18n-StatisticsNames_TotalCosts", costs, unit);

        if (from.getData().getFacilityType() == FacilityType.DC || from.getData().getFacilityType() == FacilityType.FACTORY) {
            manager.getAccounting().updateAccount((IDC) from, costs, unit);
        } else if (to.getData().getFacilityType() == FacilityType.DC || to.getData().getFacilityType() == FacilityType.FACTORY) {
            manager.getAccounting().updateAccount((IDC) to, costs, unit);
        }
    }

    /**
     * Initial and closure costs are charged only after the manager finishes initialization; the
     * full per-period rate is charged, with no time scaling.
     */
    public void updateInitialCosts(IDC dc) {
        if (manager.isInitializationFinished()) {
            double cost = getExpense(FacilityExpenseType.FACILITY_EXPENSE_INITIAL_COST, dc.getData(), manager.currentPeriod());
            MeasurementUnit unit = getStatisticsUnit("i18n-StatisticsNames_InitialCosts");

            addValue(dc, "i18n-StatisticsNames_TotalCosts", cost, unit);
            addValue(dc, "i18n-StatisticsNames_InitialCosts", cost, unit);

            manager.getAccounting().updateAccount(dc, cost, unit);
        }
    }

    public void updateClosureCosts(IDC dc) {
        if (manager.isInitializationFinished()) {
            double cost = getExpense(FacilityExpenseType.FACILITY_EXPENSE_CLOSURE_COST, dc.getData(), manager.currentPeriod());
            MeasurementUnit unit = getStatisticsUnit("i18n-StatisticsNames_ClosureCost");

            addValue(dc, "i18n-StatisticsNames_TotalCosts", cost, unit);
            addValue(dc, "i18n-StatisticsNames_ClosureCost", cost, unit);

            manager.getAccounting().updateAccount(dc, cost, unit);
        }
    }

    /**
     * Supplier variant: statistics only, with no accounting update.
     */
    public void updateInitialCosts(ISupplier supplier) {
        if (manager.isInitializationFinished()) {
            double cost = getExpense(FacilityExpenseType.FACILITY_EXPENSE_INITIAL_COST, supplier.getData(), manager.currentPeriod());
            MeasurementUnit unit = getStatisticsUnit("i18n-StatisticsNames_InitialCosts");

            addValue(supplier, "i18n-StatisticsNames_TotalCosts", cost, unit);
            addValue(supplier, "i18n-StatisticsNames_InitialCosts", cost, unit);
        }
    }

    public void updateClosureCosts(ISupplier supplier) {
        if (manager.isInitializationFinished()) {
            double cost = getExpense(FacilityExpenseType.FACILITY_EXPENSE_CLOSURE_COST, supplier.getData(), manager.currentPeriod());
            MeasurementUnit unit = getStatisticsUnit("i18n-StatisticsNames_ClosureCost");

            addValue(supplier, "i18n-StatisticsNames_TotalCosts", cost, unit);
            addValue(supplier, "i18n-StatisticsNames_ClosureCost", cost, unit);
        }
    }

    /**
     * Purchases are recorded in statistics only; this method makes no accounting call.
     */
    public void updateInventoryPurchases(IDC dc, Product product, double costs, MeasurementUnit unit) {
        addValue(dc, "i18n-StatisticsNames_InventoryPurchases", costs, unit, product.getName());
        addValue(dc, "i18n-StatisticsNames_TotalCosts", costs, unit);
    }

    /**
     * Records a received order at f and charges inbound processing as quantity times the inbound
     * rate; for example, 20 units at 0.5 give 10. The account is updated only for DCs and
     * factories.
     */
    public void updateInboundProducts(IFacility f, IOrder order) {
        double cost = order.getQuantity() * getProcessingCost(f.getData(), order.getProduct(), manager.currentPeriod(), true);
        MeasurementUnit costUnit = getStatisticsUnit("i18n-StatisticsNames_InboundProcessingCosts");

        addValue(f, "i18n-StatisticsNames_FulfillmentReceivedOrders", 1,
                order.getProduct().getName()
        );
        addValue(f, "i18n-StatisticsNames_FulfillmentReceivedProducts", order.getQuantity(), order.getProduct(),
                order.getProduct().getName()
        );
        addValue(f, "i18n-StatisticsNames_InboundProcessingCosts", cost, costUnit, order.getProduct().getName());
        addValue(f, "i18n-StatisticsNames_TotalCosts", cost, costUnit);

        if (f.getData().getFacilityType() == FacilityType.DC || f.getData().getFacilityType() == FacilityType.FACTORY) {
            manager.getAccounting().updateAccount((IDC) f, cost, costUnit);
        }
    }

    /**
     * Records a shipment from f, charges outbound processing as updateInboundProducts does for
     * inbound, and then applies every tariff on the route from the shipper's location to the
     * destination's location.
     */
    public void updateOutboundProducts(IFacility f, IOrder order, VehicleType type) {
        double cost = order.getQuantity() * getProcessingCost(f.getData(), order.getProduct(), manager.currentPeriod(), false);
        MeasurementUnit costUnit = getStatisticsUnit("i18n-StatisticsNames_OutboundProcessingCosts");

        String vehicleType = type != null ? type.getName() : "";

        boolean fullOrderStatusUpdated = true;

        // The same once-per-parent check as in orderStatusUpdate, but it compares enum ordinals
        // against this order's current status; the order itself has an equal ordinal and is
        // skipped.
        lb:
        if (order.isSuborder()) {
            // Suborders create partial statistical data should run only once
            IOrder suborder;
            for (Iterator iterator = order.getParentOrder().getSuborders().iterator(); iterator.hasNext(); ) {
                suborder = (IOrder) iterator.next();

                if (suborder.getStatus() == null || (suborder.getStatus()).ordinal() >= (order.getStatus()).ordinal()) {
                    continue;
                }

                // Another suborder is behind this order's status,
                // therefore the whole order cannot be counted as "shipped", etc.

                fullOrderStatusUpdated = false;
                break lb;
            }
        }

        // The shipped-order count is added once per parent order, while every suborder adds its
        // shipped quantity, processing cost and total.
        if (fullOrderStatusUpdated) {
            addValue(f, "i18n-StatisticsNames_FulfillmentShippedOrders", 1, order.getProduct().getName(), order.getDestination().getData().getName(), vehicleType);
        }

        addValue(f, "i18n-StatisticsNames_FulfillmentShippedProducts", order.getQuantity(), order.getProduct(), order.getProduct().getName(), order.getDestination().getData().getName(), vehicleType);
        addValue(f, "i18n-StatisticsNames_OutboundProcessingCosts", cost, costUnit, order.getProduct().getName());
        addValue(f, "i18n-StatisticsNames_TotalCosts", cost, costUnit);

        // The origin's account is charged if the origin is a DC or factory, otherwise the
        // destination's account if the destination is one.
        if (f.getData().getFacilityType() == FacilityType.DC || f.getData().getFacilityType() == FacilityType.FACTORY) {
            manager.getAccounting().updateAccount((IDC) f, cost, costUnit);
        } else if (order.getDestination().getData().getFacilityType() == FacilityType.DC || order.getDestination().getData().getFacilityType() == FacilityType.FACTORY) {
            manager.getAccounting().updateAccount((IDC) order.getDestination(), cost, costUnit);
        }

        // Tariffs are looked up between the shipper's location and the destination's location, not
        // by f.
        List<Tariff> tariffs = getTariffs(order.getShipper().getLocation().getLocation(), order.getDestination().getLocation().getLocation(), order.getProduct());

        for (Tariff t : tariffs) {
            double productPrice;
            MeasurementUnit priceUnit;

            // The goods value passed to the tariff calculation: for customers it is the batch
            // price when that is at least 1e-08, otherwise the order price; for other destinations
            // it is the batch price when that is above 1e-19, otherwise the product's
            // manufacturing price.
            if (order.getDestination().getData().getFacilityType() == FacilityType.CUSTOMER) {
                if (order.getBatch() != null && !(order.getBatch().getPricePerUnit() < 1e-08)) {
                    productPrice = order.getBatch().getPricePerUnit();
                    priceUnit = order.getBatch().getCostUnit();
                } else {
                    productPrice = order.getPricePerUnit();
                    priceUnit = order.getPriceUnit();
                }
            } else {
                SaleBatch batch = order.getBatch();
                if (batch != null && batch.getPricePerUnit() > 1e-19) {
                    productPrice = batch.getPricePerUnit();
                    priceUnit = batch.getCostUnit();
                } else {
                    productPrice = order.getProduct().getMfgPrice();
                    priceUnit = order.getProduct().getCostUnit();
                }
            }

            MeasurementUnit tariffUnit = t.getCostUnit();
            double tariffValue = TariffCalculator.getTariffRate(t, order.getProduct(), order.getQuantity(), productPrice, priceUnit, manager.getScenario().getUnitConverter());

            // Tariff results of 1e-18 or less are not recorded.
            if (tariffValue > 1e-18) {

                updateTariffStats(order, tariffUnit, tariffValue);
            }
        }
    }

    /**
     * A customer destination gets only the customer tariff statistic. Any other destination also
     * gets the total costs and a charge to its account, with the destination cast to IDC.
     */
    protected void updateTariffStats(IOrder order, MeasurementUnit tariffCostUnit1, double tariffValue1) {
        if (order.getDestination() instanceof ICustomer) {
            addValue(order.getDestination(), "i18n-StatisticsNames_Customer_Tariffs", tariffValue1, tariffCostUnit1,
                    order.getProduct().getName(),
                    order.getShipper().getData().getName()
            );

        } else {
            addValue(order.getDestination(), "i18n-StatisticsNames_Tariffs", tariffValue1, tariffCostUnit1,
                    order.getProduct().getName(),
                    order.getShipper().getData().getName()
            );
            addValue(order.getDestination(), "i18n-StatisticsNames_TotalCosts", tariffValue1, tariffCostUnit1);
            manager.getAccounting().updateAccount((IDC) order.getDestination(), tariffValue1, tariffCostUnit1);
        }
    }

    /**
     * Returns the non-excluded tariffs whose from, to, product and period selections contain the
     * given route, product and current period; the list is computed once per key and then reused.
     */
    public List<Tariff> getTariffs(Location from, Location to, Product product) {
        // Tariffs are cached per route, product and current period
        MultiKey key = new MultiKey(from, to, product, manager.currentPeriod());

        List<Tariff> tariffs = tariffsMap.get(key);

        if (tariffs == null) {
             tariffs = manager.getScenario().getPersistables(true, Tariff.class)
                    .filterExcluded()
                    .stream()
                    .filter(t -> t.getFrom().contains(from) && t.getTo().contains(to))
                    .filter(t ->  t.getProduct().contains(product))
                    .filter(t -> t.getTimePeriod().contains(manager.currentPeriod()))
                    .collect(Collectors.toList());

            tariffsMap.put(key, tariffs);
        }

        return tariffs;
    }

    /**
     * Composite map key over an ordered list of objects. The hash combines the element hashes,
     * while equals compares elements by reference, so two keys match only when they hold the same
     * objects in the same positions.
     */
    private class MultiKey {
        final Object[] keys;

        public MultiKey(Object... keys) {
            // The argument array is stored as is, not copied.
            this.keys = keys;
        }

        @Override
        public int hashCode() {
            // Follows the scheme of Arrays.hashCode, except that a null element leaves the result
            // unchanged instead of multiplying it by 31.
            int result = 1;
            for (Object element : keys)
                if (element != null) {
                    result = 31 * result + element.hashCode();
                } else {
                    // Null elements are left out of the hash and reported
                    System.err.println("Empty key in keySet: " + Arrays.toString(keys));
                }
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            MultiKey other = (MultiKey) obj;
            for (int i = 0; i < keys.length; i++) {
                Object o1 = keys[i];
                Object o2 = other.keys[i];
                if (o1 != o2) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Empties the tariff cache so that the next lookup reads the scenario's tariffs again.
     */
    public void clearTariffs() {
        tariffsMap.clear();
    }
}
