/*
 * Builds and runs a supply-chain simulation from a Scenario. init takes the engine root as Main
 * and registers this manager for the current thread. It turns the scenario's customers, suppliers
 * and sites into agents placed on shared map points, and fills source and destination maps keyed
 * by their data. It then starts a fixed sequence of sub-managers that read those maps. Time
 * periods become engine start and end events, and periodStart and periodEnd apply each period to
 * customers and managers. An optional InitialState replays stocks, orders, shipments and dated
 * events so a run can begin mid-flow, while other methods pass registrations, path lookups, ids
 * and named properties to sub-managers or the engine.
 */
package com.garlania.service.business.experiment.simulation;

import alx_lib_new.CustomStatisticsTable;
import alx_lib_new.Demand;
import alx_lib_new.Inventories;
import alx_lib_new.Order;
import alx_lib_new.OrderSource;
import alx_lib_new.Shipment;
import alx_lib_new.ShipmentGenerator;
import alx_lib_new.SourcePath;
import alx_lib_new.Sourcing;
import alx_lib_new.StatisticsDataAgent;
import alx_lib_new.TimeWindowProcessing;
import alx_lib_new.Utils;

import alx_model.Factory;
import alx_model.Main;
import alx_model.PointOnMap;

import com.garlania.data.DateUtils;
import com.garlania.data.IPersistable;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.demand.BackorderBehavior;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.RunStatus;
import com.garlania.data.experiment.simulation.ALX;
import com.garlania.data.experiment.simulation.IALXManager;
import com.garlania.data.experiment.simulation.ModelRun;
import com.garlania.data.external_table.ExternalTableData;
import com.garlania.data.initial_state.AInitialObject;
import com.garlania.data.initial_state.InitialEvent;
import com.garlania.data.initial_state.InitialState;
import com.garlania.data.initial_state.ProductQuantityDate;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.event.Event;
import com.garlania.data.simulation.event.IEventType;
import com.garlania.data.simulation.event.Occurrence;
import com.garlania.data.simulation.model.ICustomer;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.simulation.model.IDestinationSim;
import com.garlania.data.simulation.model.IFacility;
import com.garlania.data.simulation.model.IFactory;
import com.garlania.data.simulation.model.IInspectManager;
import com.garlania.data.simulation.model.IOrder;
import com.garlania.data.simulation.model.IProductionOrder;
import com.garlania.data.simulation.model.IShipment;
import com.garlania.data.simulation.model.ISourcePath;
import com.garlania.data.simulation.model.ISourceSim;
import com.garlania.data.simulation.model.ISupplier;
import com.garlania.data.simulation.model.NotEnoughInventoryException;
import com.garlania.data.simulation.model.OrderStatus;
import com.garlania.data.simulation.model.SiteState;
import com.garlania.data.simulation.path.MilkRunData;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.shipping.IVehicleSelectionType;
import com.garlania.data.statistics.Container;
import com.garlania.service.business.RunStatusDetailsHelper;
import com.garlania.service.domain.util.UserAwareFormatters;
import com.garlania.service.localization.LocalizedMessages;
import com.anylogic.engine.Agent;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Slf4j
public class ALXManager implements IALXManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ALXManager.class);
    /**
     * Engine root agent. init sets it once, and once it is non-null any later init call returns
     * before rebuilding anything.
     */
    private Main main;

    /**
     * Map width and height held from setMapSize until ready passes them to the engine; index 0 is
     * given first.
     */
    private int[] size;

    /**
     * Shipment id counter, pre-incremented in getShipmentId so the first id ends in #1; the order
     * and production order counters below work the same way.
     */
    private int shipmentCounter;

    private int orderCounter;
    private int productionOrderCounter;
    private final Scenario scenario;

    private Container statisticsContainer;

    private IExperimentData experimentData;

    /**
     * Filled by createSuppliers; a supplier whose custom type cannot be instantiated is left out,
     * so this list can be shorter than the scenario's supplier data.
     */
    private List<ISupplier> suppliers;

    private List<ICustomer> customers;

    private List<IDC> sites;


    /**
     * One PointOnMap per Location, created on first use in initAgent so that facilities sharing a
     * location share a point.
     */
    private Map<Location, PointOnMap> locationMap;

    /**
     * Suppliers and sites keyed by their data. Sites are in both this map and destinationMap, so a
     * site can ship and receive.
     */
    private Map<ISourceData, ISourceSim<?>> sourcesMap;

    /**
     * Customers and sites keyed by their data; createOrder and applyInitialState resolve scenario
     * references through it.
     */
    private Map<IDestinationData, IDestinationSim<?>> destinationMap;

    /**
     * Subset of the sites whose agent also implements IFactory, filled in createDCs.
     */
    private Map<FacilityData, IFactory> factoriesMap;

    /**
     * Latest-starting period that contains the current date, or null outside every period.
     * periodStart compares its argument with this to detect the first period.
     */
    private TimePeriod currentPeriod;

    private final SourcingManager sourcingManager = new SourcingManager(this);

    private final DemandManager demandManager = new DemandManager(this);

    /**
     * Not final because setSiteManager can replace it; init and periodStart use whatever instance
     * is set at that moment.
     */
    private SiteManager siteManager = new SiteManager(this);

    private SupplierManager supplierManager;

    private final InventoryManager inventoryManager = new InventoryManager(this);

    private final PathManager pathManager = new PathManager(this);

    private final StatisticsManager statisticsManager = new StatisticsManager(this);

    private final StateManager stateManager;

    private final TimeWindowManager timeWindowManager;

    private final ProductionManager productionManager;

    private final Accounting accounting = new Accounting(this);

    private final ShippingManager shippingManager;

    /**
     * Named numeric values; a name never set reads back as 0 from getDoublePropertyValue.
     */
    private final Map<String, Double> doubleProperties;

    private final Map<String, Object> objectProperties;

    /**
     * Null until initRandom runs. planEvent draws from it for probabilities between the
     * thresholds, and calculateEventDt draws from it for date-range occurrences.
     */
    private Random random;

    private final boolean withAnimation;

    /**
     * Set by init just before the first periodStart, after every manager has been initialized.
     */
    private boolean initializationFinished;

    /**
     * Initial state passed to init, kept for getState even when it is null.
     */
    private InitialState state;

    private final IRouteProvider routeProvider;

    private final LocalizedMessages localizedMessages;


    /**
     * These managers take this instance before init runs; the field-initialized managers already
     * exist by then. No engine access happens here, since main is still null.
     */
    public ALXManager(Scenario scenario, boolean withAnimation, IRouteProvider routeProvider, LocalizedMessages localizedMessages) {
        this.stateManager = new StateManager(this);
        this.supplierManager = new SupplierManager(this);
        this.shippingManager = new ShippingManager(this);
        this.timeWindowManager = new TimeWindowManager(this);
        this.productionManager = new ProductionManager(this);
        this.doubleProperties = new LinkedHashMap<>();
        this.objectProperties = new LinkedHashMap<>();
        this.shipmentCounter = 0;
        this.routeProvider = routeProvider;
        this.scenario = scenario;
        this.withAnimation = withAnimation;
        this.localizedMessages = localizedMessages;
    }

    /**
     * The default and per-thread registration happen before the main guard, so a repeated call
     * still re-registers this instance for the calling thread but rebuilds nothing.
     */
    public void init(Object object, InitialState initialState) {
        Main main = (Main) object;

        IALXManager.setDefault(this);
        LOGGER.debug("Init ALXManager instance in thread {}", Thread.currentThread().getName());
        IALXManager.INSTANCES_PER_THREAD.put(Thread.currentThread().getId(), this);

        if (this.main != null)
            return;

        this.main = main;
        this.state = initialState;

        // Statistics and experiment data come from the run data before any manager starts, because
        // accounting, statistics and onError read them.
        statisticsContainer = main.runData.getStatisticsContainer();
        experimentData = main.runData.getExperimentData();

        this.locationMap = new LinkedHashMap<>();
        this.sourcesMap = new LinkedHashMap<>();
        this.destinationMap = new LinkedHashMap<>();

        // Periods come first so currentPeriod is known; the create methods must then finish before
        // the manager init calls, because those read the filled lists and maps.
        initTimePeriods();
        createCustomers();
        createSuppliers();
        createDCs();

        accounting.init();
        statisticsManager.init();

        // Customers receive both maps only after all three create methods ran, so every supplier
        // and site they may refer to is already present.
        for (IFacility f : customers) {
            f.init(f.getData(), scenario, sourcesMap, destinationMap);
        }

        siteManager.init();
        supplierManager.init();

        demandManager.init();
        LOGGER.debug("inventoryManager.init()");
        inventoryManager.init();
        LOGGER.debug("pathManager.init()");
        pathManager.init();
        LOGGER.debug("shippingManager.init()");
        shippingManager.init();
        LOGGER.debug("sourcingManager.init()");
        sourcingManager.init();
        LOGGER.debug("timeWindowManager.init()");
        timeWindowManager.init();
        LOGGER.debug("productionManager.init()");
        productionManager.init();

        LOGGER.debug("initStatistics()");
        initStatistics();
        initEvents();
        initializationFinished = true;
        // The initial period starts only after every manager is ready. periodStart sees
        // currentPeriod equal to its argument and takes its first-period branch.
        if (currentPeriod != null) {
            periodStart(currentPeriod);
        }
        // The initial state is applied after the first period, so the stocks, orders and shipments
        // it creates land on already configured sites and paths.
        if (initialState != null)
            applyInitialState(initialState);

        if (withAnimation) {
            LOGGER.debug("GIS update started");
            main.updateGIS();
            LOGGER.debug("GIS update ended");
        }
        LOGGER.debug("Init ALXManager instance in thread ended");
    }

    /**
     * Creates an order from an initial-state record. The destination's default Demand (for
     * customers) or OrderSource (otherwise) supplies the order. Any exception there falls back to
     * destination.createOrder(), and a null result falls back to a plain Order.
     */
    private IOrder createOrder(AInitialObject initialOrder, Product product, double quantity, LocalDateTime orderCreationDate) {

        IDestinationSim<?> destination = destinationMap.get(initialOrder.getDestination());
        ISourceSim<?> source = sourcesMap.get(initialOrder.getSource());
        // Decides both the order factory and the pricing branch below; any destination that is not
        // a customer is later cast to IDC.
        boolean toCustomer = destination instanceof ICustomer;
        IOrder o;
        try {
            if (toCustomer) {
                o = (IOrder) ((Demand) destination.getDefaultObject(Demand.class)).newOrder();
            } else {
                o = (IOrder) ((OrderSource) destination.getDefaultObject(OrderSource.class)).newOrder();
            }
        } catch (Exception e) {
            o = (IOrder) destination.createOrder();
        }
        if (o == null) {
            o = new Order();
        }
        o.setDestination(destination);
        o.setShipper(source);
        o.setProduct(product);
        o.setQuantity(quantity);

        ((Agent) o).createAndStart((Agent) destination);
        // The creation date is converted to model time, so orders dated before the model start get
        // a creation time below the current time.
        o.setCreationDate(main.dateToTime(DateUtils.LocalDateTimeToDate(orderCreationDate)));

        if (toCustomer) {
            // Takes the first demand record of this customer whose product set contains the
            // product; with none, the order keeps no due time and is priced from the product.
            DemandData data = demandManager.demandByCustomers.get(destination).stream()
                    .filter(d -> d.getProduct().contains(product))
                    .findFirst().orElse(null);
            if (data != null) {
                o.setBackorderBehavior(
                        data.getBackorderBehavior());
                // Due time is creation time plus lead days in engine days; for example creation at
                // 10 with a 3-day lead gives 10 + 3 * main.day().
                o.setDueTime(main.dateToTime(DateUtils.LocalDateTimeToDate(orderCreationDate))
                        + data.getExpectedLeadTimeDays() * main.day());
                // A demand revenue at or below 1e-11 counts as unset, so the product's own price
                // and cost unit are used.
                if (data.getRevenue() > 1e-11) {
                    o.setPricePerUnit(data.getRevenue());
                    o.setPriceUnit(data.getCostUnit());
                } else {
                    o.setPricePerUnit(product.getPrice());
                    o.setPriceUnit(product.getCostUnit());
                }
            } else {
                o.setPricePerUnit(product.getPrice());
                o.setPriceUnit(product.getCostUnit());
            }
        } else {
            // Orders between facilities allow full backorders and reserve the quantity in the
            // receiving site's inventory plan.
            o.setBackorderBehavior(BackorderBehavior.AllowedTotal);
            ((IDC) destination).planInventory(o.getProduct(), o.getQuantity());
        }
        return o;
    }

    /**
     * Looks up paths from the destination's location back to the source, so the result is the
     * return leg for the given vehicle type. The first matching path wins, and null means there is
     * none.
     */
    private ISourcePath getPath(ISourceSim from, IDestinationSim to, IShipment shipment, VehicleType vehicleType) {
        return to.getLocation().getPaths(from.getLocation(), true).stream()
                .filter(p -> p.getData().getVehicleType() == vehicleType)
                .findFirst()
                .orElse(null);
    }

    /**
     * Rebuilds a mid-run state in this order: site periods, stocks, orders, shipments, then dated
     * events that have already fired. Later steps rely on the paths enabled and the orders created
     * by earlier ones.
     */
    private void applyInitialState(InitialState initialState) {
        if (currentPeriod() != null) {
            // Every period that began before the current one is replayed on the sites in sorted
            // order, so the sites carry forward configuration from those past periods.
            scenario.getPeriods().stream()
                    .filter(tp -> tp.getStartDate().isBefore(currentPeriod().getStartDate()))
                    .sorted()
                    .forEach(tp -> {
                        siteManager.periodStart(tp);
                    });
        }


        // A stock record naming a grouped site is spread to every DC and factory facility inside
        // it, each receiving the full quantity.
        scenario.getInitialStocks().stream()
                .filter(o -> o.getInitialState() == initialState)
                .forEach(initialStock
                        -> PersistableUtilities.getFlatFacilitiesSet(initialStock.getSite(),
                        FacilityType.DC, FacilityType.FACTORY).forEach(f
                        -> inventoryManager.updateInitialStock((ISourceData) f, initialStock.getProduct(), initialStock.getInitialStock())));


        scenario.getInitialOrders().stream()
                .filter(o -> o.getInitialState() == initialState)
                .forEach(initialOrder -> {
                    IOrder order = createOrder(initialOrder, initialOrder.getProduct(), initialOrder.getQuantity(), initialOrder.getOrderCreationDate());
                    statisticsManager.orderStatusUpdate(order, initialOrder.getStatus());
                    IDestinationSim<?> destination = destinationMap.get(initialOrder.getDestination());
                    ISourceSim<?> source = sourcesMap.get(initialOrder.getSource());
                    IFacility<?> facility;
                    // Only orders already being processed at the destination are handed to the
                    // destination; every other status is resumed by the source.
                    if (initialOrder.getStatus() == OrderStatus.ProcessingAtDestination) {
                        facility = destination;
                    } else {
                        facility = source;
                    }
                    // Statuses that allow a time are restored at the recorded date. A
                    // NotEnoughInventoryException is logged and the order stays created.
                    if (initialOrder.getStatus().canChangeTime()) {
                        try {
                            facility.init(order, initialOrder.getDateType(), initialOrder.getDateTime());
                        } catch (NotEnoughInventoryException ex) {
                            LOGGER.warn("Exception", ex);
                        }
                    } else {
                        facility.init(order);
                    }
                    // Each forward path is enabled. When the source uses its own fleet, the return
                    // paths are enabled too, so vehicles can come back.
                    List<ISourcePath> pathsFromSource = source.getLocation().getPaths(destination.getLocation(), false);
                    for (ISourcePath p : pathsFromSource) {
                        this.getPathManager().enablePath(p);
                        if (!sourcingManager.getOwnFleet().contains(source.getData())) {
                            continue;
                        }
                        List<ISourcePath> pathsToSource = destination.getLocation().getPaths(source.getLocation(), false);
                        pathsToSource.forEach(pts -> this.getPathManager().enablePath(pts));
                    }
                });
        scenario.getInitialShipments().stream()
                .filter(o -> o.getInitialState() == initialState)
                .forEach(o -> {
                    List<IOrder> orders = new ArrayList<>();
                    for (ProductQuantityDate orderString : o.getProducts()) {
                        IOrder order = createOrder(o, orderString.getProduct(), orderString.getQuantity(),
                                orderString.getDateTime());
                        // Replays the status history up to InDelivery so statistics count the
                        // order as shipped before the shipment exists.
                        statisticsManager.orderStatusUpdate(order, OrderStatus.Created);
                        statisticsManager.orderStatusUpdate(order, OrderStatus.Sent);
                        statisticsManager.orderStatusUpdate(order, OrderStatus.Reserved);
                        statisticsManager.orderStatusUpdate(order, OrderStatus.Unloaded);
                        ALX.statistics().orderStatusUpdate(order, OrderStatus.InDelivery);
                        orders.add(order);
                    }
                    IDestinationSim<?> destination = destinationMap.get(o.getDestination());
                    ISourceSim<?> source = sourcesMap.get(o.getSource());
                    Shipment shipment;
                    // Same factory fallback as createOrder: the source's default
                    // ShipmentGenerator, then createShipment(), then a plain Shipment.
                    try {
                        shipment = (Shipment) ((ShipmentGenerator) source.getDefaultObject(ShipmentGenerator.class)).newShipment();
                    } catch (Exception e) {
                        shipment = (Shipment) source.createShipment();
                    }
                    if (shipment == null) {
                        shipment = new Shipment();
                    }
                    shipment.setShipper(source);
                    // outbound path chosen by the vehicle type and the first order's product
                    if (!orders.isEmpty()) {
                        ISourcePath path = getPath(source, destination, o.getVehicleType(), orders.get(0).getProduct());
                        this.getPathManager().enablePath(path);
                        shipment.addPath(path);
                    }

                    for (IOrder order : orders) {
                        shipment.addOrder(order);
                    }
                    shipment.createAndStart((Agent) source);
                    shipment.setSpace(main);
                    // A source with its own fleet of this vehicle type must bring vehicles back,
                    // so the return leg from the destination is added as well.
                    if (source.hasFleet(o.getVehicleType())) {
                        shipment.setNeedReturn(true);
                        ISourcePath path = getPath(source, destination, shipment, o.getVehicleType());
                        this.getPathManager().enablePath(path);
                        shipment.addPath(path);
                    }

                    // A negative available count skips this check. Otherwise a shipment needing
                    // more vehicles than are available is reported, and its setup ends here, so no
                    // vehicles are reserved and no statistics rows are written.
                    if (source.availableVehicles(o.getVehicleType()) >= 0 &&
                            shipment.getNVehicles() > source.availableVehicles(o.getVehicleType())) {
                        main.error(String.format(Messages.ALXManager_Not_enough_vehicles_at_site,
                                source.getData().getName()));
                        return;
                    }
                    source.reserveVehicles(o.getVehicleType(), shipment.getNVehicles());
                    shipment.setStatus(o.getStatus());
                    // Each status resumes the shipment at its stage: RETURNING steps past the
                    // current destination before departing, and the processing states hand it to
                    // the source or destination with or without a recorded time.
                    switch (shipment.getStatus()) {
                        case RETURNING:
                            shipment.destinationIndex++;
                            // falls through to departure
                        case IN_DELIVERY:
                            shipment.departure();
                            break;
                        case PROCESSING_AT_SOURCE:
                            source.init(shipment, o.getDateType(), o.getDateTime());
                            break;
                        case LOADING_AT_GATES:
                            source.init(shipment);
                            break;
                        case PROCESSING_AT_DESTINATION:
                            destination.init(shipment, o.getDateType(), o.getDateTime());
                            break;
                        case UNLOADING_AT_GATES:
                            destination.init(shipment);
                            break;
                    }
                    shipment.id = ALX.getShipmentId(shipment);
                    ALX.statistics().addCustomTableRow(
                            "i18n-StatisticsNames_ShipmentsSchedule",
                            Utils.getShipmentScheduleRow(shipment, date(), Utils.ShipmentActions.LOADING));
                    ALX.statistics().addCustomTableRow("i18n-StatisticsNames_Shipments",
                            shipment.createData());
                    shipment.addData(Utils.ShipmentData.ID, shipment.id);
                    shipment.addData(Utils.ShipmentData.Shipper, shipment.getShipper().getData().getName());
                    shipment.addData(Utils.ShipmentData.VehicleType,
                            shipment.getVehicleType() == null ? "-" : shipment.getVehicleType().getName());
                    shipment.addData(Utils.ShipmentData.VehiclesAmount, shipment.getNVehicles());
                    // Joins destination names with ", " and drops the trailing separator, so A and
                    // B give "A, B".
                    String destinations = "";
                    for (int i = 0; i < shipment.getAllDestinations().size(); i++) {
                        destinations += shipment.getAllDestinations().get(i).getData().getName();
                        destinations += ", ";
                    }
                    destinations = destinations.substring(0, destinations.length() - 2);
                    shipment.addData(Utils.ShipmentData.Desinations, destinations);
                    shipment.addData(Utils.ShipmentData.DepartureDate,
                            DateUtils.DateToLocalDateTime(date()));
                    // Day numbers start at 1 and a whole-number time counts as the next day: time
                    // 2.5 gives 3 and time 3.0 gives 4.
                    shipment.addData(Utils.ShipmentData.DepartureDay, Math.ceil(time() + 1e-9));
                    shipment.addData(Utils.ShipmentData.DeparturePeriod,
                            ALX.currentPeriod() == null ? "-" : ALX.currentPeriod().getName());
                    // Volume is measured in the vehicle's capacity unit, or in the
                    // shipped-products statistics unit when there is no vehicle type.
                    MeasurementUnit volumeUnit = shipment.getVehicleType() != null
                            ? shipment.getVehicleType().getCapacityUnit()
                            : ALX.statistics().getStatisticsUnit("i18n-StatisticsNames_FulfillmentShippedProducts");
                    double volume = 0;
                    // Each order adds quantity times the product's factor for that unit; 10 units
                    // at factor 0.5 add 5.
                    for (int i = 0; i < shipment.getOrders().size(); i++) {
                        IOrder ord = shipment.getOrders().get(i);
                        volume += ord.getQuantity() * ord.getProduct().convertToUnit(volumeUnit);
                    }
                    shipment.addData(Utils.ShipmentData.Amount, volume);
                    shipment.addData(Utils.ShipmentData.AmountUnit, volumeUnit.getName());
                });
        // Starts with the recorded events that have no trigger, earliest first. The loop below
        // handles them as a queue, adding events they trigger and re-sorting.
        List<InitialEvent> events = scenario.getInitialEvents().stream()
                .filter(ie -> ie.getInitialState() == initialState && ie.getEvent().getTrigger() == null)
                .sorted((ie1, ie2) -> ie1.getDateTime().compareTo(ie2.getDateTime()))
                .collect(Collectors.toList());
        while (!events.isEmpty()) {
            InitialEvent ie = events.remove(0);
            Event event = ie.getEvent();
            // Model time of the recorded occurrence, used both for the events table row and as the
            // base for delays of events it triggers.
            double time = main.dateToTime(DateUtils.LocalDateTimeToDate(ie.getDateTime()));
            main.eventsTable.addRow(new Object[]{
                    event.getName(), UserAwareFormatters.format(date()), time
            });
            LOGGER.debug(event.getName() + ": " + time);
            ((IEventType) event.getCustomTypeInstance()).action();
            // Each event definition triggered by this one is planned in the simulation the same
            // way planEvent does. A random delay is measured from the recorded occurrence rather
            // than from now, so that time is added.
            scenario.getPersistables(true, Event.class).filterExcluded()
                    .stream()
                    .filter(e -> e.getTrigger() == event)
                    .forEach(e -> {
                        if (e.getProbability() < 1 - 1e-16
                                && (e.getProbability() < 1e-17 || getRandom().nextDouble() > e.getProbability())) {
                            LOGGER.debug(event.getName() + " wasn't triggered due probability");
                            return;
                        }
                        double dt = calculateEventDt(e);
                        if (e.getOccurrence() instanceof Occurrence.RandomDelayInDays) {
                            dt += time;
                        }
                        if (Double.isFinite(dt) && dt >= 0)
                            main.create_ALXEvent(dt, e);
                        else LOGGER.debug("Cannot plan event " + e);
                    });
            // Recorded occurrences of triggered events are replayed only if they come strictly
            // after the triggering one; the full re-sort keeps the queue in date order.
            events.addAll(scenario.getInitialEvents().stream()
                    .filter(triggeredEe -> triggeredEe.getInitialState() == initialState &&
                            triggeredEe.getEvent().getTrigger() == event
                            && time < main.dateToTime(DateUtils.LocalDateTimeToDate(triggeredEe.getDateTime())))
                    .sorted((ie1, ie2) -> ie1.getDateTime().compareTo(ie2.getDateTime()))
                    .collect(Collectors.toList()));
            Collections.sort(events, (ie1, ie2) -> ie1.getDateTime().compareTo(ie2.getDateTime()));
        }
    }

    /**
     * Registers one volume of 1.0 per product plus its manufacturing cost and price, and each
     * vehicle type's capacity with no unit.
     */
    private void initStatistics() {
        scenario.getPersistables(true, Product.class).forEach(product -> {
            main.productVolumes_xjal.addValue(1.0, product, product.getName());
            main.productCosts_xjal.addValue(product.getMfgPrice(), product.getCostUnit(), product.getName());
            main.productPrices_xjal.addValue(product.getPrice(), product.getCostUnit(), product.getName());
        });

        scenario.getPersistables(true, VehicleType.class)
                .forEach(v -> main.vehicleVolumes_xjal.addValue(v.getCapacity(), (MeasurementUnit) null,
                        v.getName()));
    }

    /**
     * Only untriggered events are planned at start; triggered ones are planned later by
     * triggerEvent when their trigger fires.
     */
    private void initEvents() {
        for (Event event : scenario.getPersistables(true, Event.class)) {
            if (event.getTrigger() != null) {
                continue;
            }
            planEvent(event);
        }
    }

    /**
     * A probability of at least 1 - 1e-16 always fires and one below 1e-17 never does. Otherwise a
     * draw above the probability cancels it; with p = 0.3 a draw of 0.5 skips the event.
     */
    private void planEvent(Event event) {
        if (event.getProbability() < 1 - 1e-16
                && (event.getProbability() < 1e-17 || getRandom().nextDouble() > event.getProbability())) {
            LOGGER.debug(event.getName() + " wasn't triggered due probability");
            return;
        }
        double dt = calculateEventDt(event);
        // Negative or non-finite delays are logged and dropped, which covers past dates and the -1
        // returned for unknown occurrence kinds.
        if (Double.isFinite(dt) && dt >= 0)
            main.create_ALXEvent(dt, event);
        else LOGGER.debug("Cannot plan event " + event);
    }

    /**
     * Returns the delay from the current model time to the next occurrence, or -1 when the
     * occurrence kind is not handled.
     */
    private double calculateEventDt(Event event) {
        Occurrence occurrence = event.getOccurrence();
        if (occurrence instanceof Occurrence.RandomDelayInDays) {
            return ((Occurrence.RandomDelayInDays) occurrence).getDistribution().getValue();
        } else if (occurrence instanceof Occurrence.BetweenDates) {
            LocalDate start = ((Occurrence.BetweenDates) occurrence).getStart();
            LocalDate end = ((Occurrence.BetweenDates) occurrence).getEnd();
            // The range runs from the start date, clamped to now, to the end of the end date. With
            // now at 0, start at 2 and end date ending at 5, the delay is 2 + r * 3.
            double fromTime = dateToTime(DateUtils.LocalDateToDate(start)) - time();
            double toTime = dateToTime(DateUtils.LocalDateToDate(end.plusDays(1))) - time();
            if (fromTime < 0) {
                fromTime = 0;
            }
            return getRandom().nextDouble() * (toTime - fromTime) + fromTime;
        } else if (occurrence instanceof Occurrence.Date) {
            LocalDateTime time = ((Occurrence.Date) occurrence).getDateTime();
            return dateToTime(DateUtils.LocalDateTimeToDate(time)) - time();
        } else
            return -1;
    }

    /**
     * Schedules engine events for every complete, non-excluded period and picks the active one.
     * Periods missing either date are skipped in both passes.
     */
    private void initTimePeriods() {
        TimePeriod lastActive = null;
        for (TimePeriod period : scenario.getPersistables(true, TimePeriod.class).filterExcluded()) {
            if (period.getStartDate() == null || period.getEndDate() == null) {
                LOGGER.debug("Period is not full: {}", period);
                continue;
            }
            // Ends are scheduled only for periods whose day after the end date is still ahead; a
            // period that ended earlier gets no event.
            double dtEnd = period.getNextToEndDay().toEpochDay() - PersistableUtilities.DateToLocalDate(main.date()).toEpochDay();

            if (dtEnd > 0) {
                main.create_PeriodEnd(dtEnd, period);
            }
        }
        for (TimePeriod period : scenario.getPersistables(true, TimePeriod.class).filterExcluded()) {
            if (period.getStartDate() == null || period.getEndDate() == null) {
                LOGGER.debug("Period is not full: {}", period);
                continue;
            }
            double dtStart = period.getStartDate().toEpochDay() - DateUtils.DateToLocalDate(main.date()).toEpochDay();
            double dtEnd = period.getNextToEndDay().toEpochDay() - DateUtils.DateToLocalDate(main.date()).toEpochDay();
            // Active means it started today or earlier and has not yet ended. For example, at day
            // 10 a period from day 5 through day 20 qualifies, and among overlapping ones the
            // latest start wins.
            if (dtStart <= 0 && dtEnd > 0) {
                if (lastActive == null || lastActive.getStartDate().isBefore(period.getStartDate()))
                    lastActive = period;
            }
            // A period starting today or earlier gets no start event; the active one is started by
            // init instead.
            if (dtStart > 0) {
                main.create_PeriodStart(dtStart, period);
            }
        }
        currentPeriod = lastActive;
    }

    /**
     * Instantiates each site's custom type, skipping any that fail, places it on the map and
     * registers it as both source and destination.
     */
    private void createDCs() {
        sites = new ArrayList<>();
        factoriesMap = new LinkedHashMap<>();
        for (SiteData siteData : scenario.getPersistables(true, SiteData.class).filterExcluded()) {
            IDC site;
            try {
                site = (IDC) siteData.getCustomTypeNewInstance();
            } catch (Exception e) {
                LOGGER.debug("Exception", e);
                continue;
            }
            sites.add(site);
            site.setData(siteData);
            initAgent(siteData, site);

            siteManager.register(site);
            sourcesMap.put(siteData, site);
            destinationMap.put(siteData, site);
            if (site instanceof IFactory) {
                factoriesMap.put(siteData, (IFactory) site);
            }
        }
    }

    /**
     * Places an agent on the shared point for its location. Defaults are set before the custom
     * parameters so those parameters override them, and the agent is started inside the point
     * before the point becomes its space.
     */
    private void initAgent(FacilityData<?> data, IFacility<?> agent) {
        PointOnMap p = locationMap.get(data.getLocation());
        if (p == null) {
            p = (PointOnMap) main.add_locations(data.getLocation());
            locationMap.put(data.getLocation(), p);
        }
        p.add(agent, data);
        ((Agent) agent).setParametersToDefaultValues();
        data.getCustomTypeParameters().forEach(entity -> entity.setValueToField(agent));
        ((Agent) agent).createAndStart(p);
        ((Agent) agent).setSpace(p);
    }


    private void createCustomers() {
        customers = new ArrayList<>();
        for (CustomerData customerData : scenario.getPersistables(true, CustomerData.class).filterExcluded()) {
            ICustomer customer;
            try {
                customer = (ICustomer) customerData.getCustomTypeNewInstance();
            } catch (Exception e) {
                LOGGER.debug("Exception", e);
                continue;
            }
            customers.add(customer);
            customer.setData(customerData);

            initAgent(customerData, customer);
            // Customers are opened at creation and registered only as destinations.
            customer.setState(SiteState.Open);

            destinationMap.put(customerData, customer);
        }
    }

    private void createSuppliers() {
        suppliers = new ArrayList<>();
        for (SupplierData supplierData : scenario.getPersistables(true, SupplierData.class).filterExcluded()) {
            ISupplier supplier;
            try {
                supplier = (ISupplier) supplierData.getCustomTypeNewInstance();
            } catch (Exception e) {
                LOGGER.debug("Exception", e);
                continue;
            }
            suppliers.add(supplier);
            supplier.setData(supplierData);
            initAgent(supplierData, supplier);

            // Suppliers are registered only as sources, so they can ship but never appear as order
            // destinations.
            supplierManager.register(supplier);
            sourcesMap.put(supplierData, supplier);
        }
    }

    public void setMapSize(int[] size) {
        this.size = size;
    }

    /**
     * Applies the map size only if setMapSize was called, then shows the root agent in the
     * experiment presentation.
     */
    public void ready() {
        if (size != null) {
            main.setMapSize(size[0], size[1]);
        }
        main.getExperiment().getPresentation().setPresentable(main);
    }

    /**
     * Applies a period to all managers. The first period, the one already current during init,
     * skips inventory and shipping updates. Any later period arriving at or after the stop date is
     * ignored.
     */
    public void periodStart(TimePeriod period) {
        boolean firstPeriod = currentPeriod == period;
        if (!firstPeriod
                && main.getEngine().getStopDate().compareTo(main.date()) <= 0) {
           return;
        }
        LOGGER.debug("Date " + main.date());

        currentPeriod = period;
        // Demand coefficients are applied per period and removed again in periodEnd, so
        // overlapping periods can stack on customers.
        for (ICustomer customer : customers) {
            customer.applyDemandCoefficient(period.getDemandCoefficient());
        }
        pathManager.update();

        if (!firstPeriod) {
            inventoryManager.update();
        }
        siteManager.periodStart(period);
        supplierManager.periodStart(period);

        if (!firstPeriod) {
            shippingManager.update();
        }
        sourcingManager.update();
        demandManager.update();

        timeWindowManager.update();
        productionManager.update();
        statisticsManager.clearTariffs();
    }

    /**
     * Ignored exactly at the stop date. currentPeriod is cleared only when the ending period is
     * still current, so a later period that already started stays current.
     */
    public void periodEnd(TimePeriod period) {
        if (main.getEngine().getStopDate().equals(main.date())) {
            return;
        }
        if (currentPeriod == period) {
            currentPeriod = null;
        }
        for (ICustomer customer : customers) {
            customer.removeDemandCoefficient(period.getDemandCoefficient());
        }
        inventoryManager.periodEnd(period);
    }

    /**
     * Runs the event's action, then plans every event definition triggered by this one, including
     * excluded ones, each with its own probability and delay.
     */
    public void triggerEvent(Event event) {
        LOGGER.debug(event.getName() + ": " + time());
        ((IEventType) event.getCustomTypeInstance()).action();

        for (Event e : scenario.getPersistables(true, Event.class)) {
            if (event.equals(e.getTrigger())) {
                planEvent(e);
            }
        }
    }

    public TimePeriod currentPeriod() {
        return currentPeriod;
    }

    /**
     * Routes an agent to the manager for its runtime type. Checks run in a fixed order so the
     * first match wins, and objects of other types are ignored.
     */
    public void register(Object object) {
        if (object instanceof Sourcing) {
            sourcingManager.register((Sourcing) object);
        } else if (object instanceof Demand) {
            demandManager.register((Demand) object);
        } else if (object instanceof Factory.ProductionModelData) {
            productionManager.register((Factory.ProductionModelData) object);
        } else if (object instanceof IDC) {
            siteManager.register((IDC) object);
        } else if (object instanceof Inventories) {
            inventoryManager.register((Inventories) object);
        } else if (object instanceof SourcePath) {
            pathManager.register((SourcePath) object);
        } else if (object instanceof StatisticsDataAgent) {
            statisticsManager.register((StatisticsDataAgent) object);
        } else if (object instanceof CustomStatisticsTable) {
            statisticsManager.register((CustomStatisticsTable) object);
        } else if (object instanceof ShipmentGenerator) {
            shippingManager.register((ShipmentGenerator) object);
        } else if (object instanceof TimeWindowProcessing) {
            timeWindowManager.register((TimeWindowProcessing) object);
        }
    }

    public Map<IDestinationData, IDestinationSim<?>> getDestinationMap() {
        return destinationMap;
    }

    public Map<ISourceData, ISourceSim<?>> getSourcesMap() {
        return sourcesMap;
    }

    public Scenario getScenario() {
        return scenario;
    }

    public Date date() {
        return main.date();
    }

    public double time() {
        return main.time();
    }

    public double dateToTime(Date date) {
        return main.dateToTime(date);
    }

    @Override
    public void finish() {
        // Removes every per-thread entry pointing at this manager and clears the default only if
        // it is this one, leaving other runs' registrations in place.
        IALXManager.INSTANCES_PER_THREAD.values().removeIf(m -> this == m);
        if (IALXManager.DEFAULT.get() == this) {
            IALXManager.setDefault(null);
        }
    }

    /**
     * Looks up the manager by run id; a run with no registered manager is a no-op.
     */
    public static void finish(ModelRun run) {
        IALXManager m = IALXManager.INSTANCES_PER_RUN.get(run.getId());
        if (m != null) {
            m.finish();
        }
    }


    /**
     * Customers get an empty list, suppliers every product sorted by name with null names last,
     * sites their own products, and any other facility null.
     */
    public List<Product> getAvailableProducts(IFacility facility) {
        if (facility instanceof ICustomer) {
            return new ArrayList<>();
        } else if (facility instanceof ISupplier) {
            return scenario.getPersistables(true, Product.class, Comparator.comparing(IPersistable::getName,
                        Comparator.nullsLast(Comparator.naturalOrder())));
        } else if (facility instanceof IDC) {
            return siteManager.getAvailableProducts((IDC) facility);
        }
        return null;
    }

    public List<Product> getDemandedProducts(ICustomer customer) {
            return demandManager.getDemandedProducts(customer);
    }

    public List<Product> getManufacturedProducts(IFacility facility) {
        if (facility instanceof IFactory) {
            return siteManager.getManufacturedProducts((IFactory) facility);
        }
        return null;
    }

    public ExternalTableData getExternalTable(String name) {
        return scenario.getExternalTables().stream()
                .filter(t -> t.getTableName().equals(name))
                .findFirst().orElse(null);
    }

    public ISourcePath getPath(ISourceSim<?> source, IDestinationSim<?> destination, Product product,
                               Function<ISourcePath, Boolean> filter) {
        return pathManager.getPath(source, destination, product, filter);
    }

    /**
     * Takes the first forward path from source to destination whose vehicle type matches, or null
     * when none matches.
     */
    public ISourcePath getPath(IFacility<?> source, IFacility<?> destination, VehicleType vehicleType, Product product) {
        return source.getLocation().getPaths(destination.getLocation(), true).stream()
                .filter(p -> p.getData().getVehicleType() == vehicleType)
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds the next leg of a shipment: from where it currently is to its next destination, using
     * its own vehicle type.
     */
    public ISourcePath getPath(IShipment shipment) {
        IFacility<?> destination = shipment.getNextDestination();
        IFacility<?> source = shipment.getCurrentLocation();
        return source.getLocation().getPaths(destination.getLocation(), true).stream()
                .filter(p -> p.getData().getVehicleType() == shipment.getVehicleType())
                .findFirst()
                .orElse(null);
    }
    /**
     * Counts canDeliver calls across all managers and threads because the field is static.
     */
    public static final LongAdder canDeliverCounter = new LongAdder();

    /**
     * True when any shipping policy for this product and pair has a forward path for its vehicle
     * type.
     */
    public boolean canDeliver(ISourceSim source, IDestinationSim destination, Product product) {
        canDeliverCounter.increment();
        return shippingManager.getShippingPolicies(source, destination, product)
                .anyMatch(policy -> getPath(source, destination, policy.getVehicleType(), product) != null);
    }

    public IInspectManager inspectManager() {
        return main.inspect;
    }

    public String getLocalizedMessage(String code, Object... args) {
        return localizedMessages.getMessage(code, args);
    }

    public IVehicleSelectionType getVehicleSelectionMode(ISourceSim<?> shipper, IDestinationSim<?> destination) {
        return siteManager.getVehicleSelectionMode(shipper, destination);
    }

    public Map<Location, PointOnMap> getLocationMap() {
        return locationMap;
    }

    public Main getMain() {
        return main;
    }

    public MilkRunData getMilkRun(ISourceSim source, Collection<IDestinationSim> destinations, VehicleType vehicleType,
                                  boolean checkReturn) {
        return pathManager.getMilkRun(source, destinations, vehicleType, checkReturn);
    }

    public Set<MilkRunData> getMilkRuns(ISourceSim source, VehicleType vehicleType, boolean checkReturn) {
        return pathManager.getMilkRuns(source, vehicleType, checkReturn);
    }

    @Override
    public StatisticsManager getStatisticsManager() {
        return statisticsManager;
    }

    public Random getRandom() {
        return random;
    }

    public void initRandom(long seed) {
        this.random = new Random(seed);
    }

    public PathManager getPathManager() {
        return pathManager;
    }

    public double getDoublePropertyValue(String name) {
        // Unset names read as 0, so callers cannot tell an unset value from a stored 0.
        Double d = doubleProperties.get(name);
        return d == null ? 0 : d;
    }

    public void setDoublePropertyValue(String name, double value) {
        doubleProperties.put(name, value);
    }

    public Object getObjectPropertyValue(String name) {
        return objectProperties.get(name);
    }

    public void setObjectPropertyValue(String name, Object value) {
        objectProperties.put(name, value);
    }

    /**
     * Ids are numbered per manager and in call order, so the same shipment asked twice gets two
     * numbers.
     */
    public String getShipmentId(IShipment shipment) {
        return Messages.ALXManager_Shipment_with_counter + " #" + (++shipmentCounter);
    }

    public String getOrderId(IOrder order) {
        return Messages.ALXManager_Order_with_counter + " #" + (++orderCounter);
    }

    public String getProductionOrderId(IProductionOrder productionOrder) {
        return Messages.ALXManager_ProductionOrder_with_counter + " #" + (++productionOrderCounter);
    }

    public IDC getSite(SiteData object) {
        return siteManager.getSite(object);
    }

    public ICustomer getCustomer(CustomerData object) {
        return (ICustomer) destinationMap.get(object);
    }

    public ISupplier getSupplier(SupplierData object) {
        return (ISupplier) sourcesMap.get(object);
    }

    public List<ISourcePath> getPaths(PathData path) {
        return pathManager.getPaths(path);
    }

    /**
     * Sourcing is recomputed right after the change so sourcing reflects the new blocked state.
     */
    public void setPathBlocked(ISourcePath p, boolean newState) {
        pathManager.setPathBlocked(p, newState);
        sourcingManager.update();
    }

    /**
     * Only sites have a limited fleet; every other source reports Integer.MAX_VALUE.
     */
    public int fleetSize(ISourceSim<?> dc, VehicleType vehicleType) {
        if (dc instanceof IDC) {
            return siteManager.fleetSize(dc, vehicleType);
        }
        return Integer.MAX_VALUE;
    }

    @Override
    public Accounting getAccounting() {
        return accounting;
    }

    /**
     * Advances the statistics container first, then updates loans and other costs for the step.
     */
    public void timeStep() {
        main.runData.getStatisticsContainer().timeStep();
        accounting.updateLoans();
        statisticsManager.updateOtherCosts();
    }

    public List<ISupplier> getSuppliers() {
        return suppliers;
    }

    public List<ICustomer> getCustomers() {
        return customers;
    }

    public List<IDC> getSites() {
        return sites;
    }

    public boolean isInitializationFinished() {
        return initializationFinished;
    }

    public boolean isWithAnimation() {
        return withAnimation;
    }

    @Override
    public StateManager getStateManager() {
        return stateManager;
    }

    public SiteManager getSiteManager() {
        return siteManager;
    }

    public void setSiteManager(SiteManager siteManager) {
        this.siteManager = siteManager;
    }

    public Date timeToDate(double time) {
        return main.timeToDate(time);
    }

    public InitialState getState() {
        return state;
    }

    public Container getStatisticsContainer() {
        return this.statisticsContainer;
    }

    public IExperimentData getExperimentData() {
        return this.experimentData;
    }

    public IRouteProvider getRouteProvider() {
        return routeProvider;
    }

    /**
     * Non-Exception throwables are wrapped so the error can be stored. Before init, experimentData
     * is null and the error is only logged.
     */
    public void onError(Throwable e) {
        log.error(e.getMessage(), e);
        Exception ex = e instanceof Exception ? (Exception) e : new Exception(e.getMessage(), e);
        Optional.ofNullable(experimentData).ifPresent(data -> data.setProperty(RunStatusDetailsHelper.createPropertyError(RunStatus.HAS_ERRORS, ex)));
    }
}
