/*
 * Builds a CPLEX routing model for one site, vehicle type and time period, with optional delivery
 * time windows. createModel first aggregates demand in the vehicle capacity unit and stops if
 * there is none. It then lets the base class build the core model. generateDemandVariables moves
 * whole-vehicle loads into directShipments and fixes each remaining customer demand as a constant
 * variable. When time windows are enabled, a fixed sequence runs in order: read receiving windows,
 * read processing times, read site shipping hours, validate, build the travel-time matrix and
 * arrival variables, and add the window and precedence constraints. Each failing step fills
 * errorMessage and errorScrollMessage and returns false.
 */
package com.garlania.service.business.experiment.cplex.vrp;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.AFacilityGroup;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.transport_optimization.CapacitatedTransportOptimizationExperimentData;
import com.garlania.data.external_table.ExternalTableData;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.operating_hours.OperatingHours;
import com.garlania.data.operating_hours.OperatingType;
import com.garlania.data.resource.Messages;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.processing.ProcessingDataTime;
import com.garlania.data.simulation.processing.Type;
import com.garlania.data.util.Pair;
import com.garlania.service.business.experiment.DemandAggregation;
import com.garlania.service.domain.util.UserAwareFormatters;

import ilog.concert.IloConstraint;
import ilog.concert.IloException;
import ilog.concert.IloLinearNumExpr;
import ilog.concert.IloNumVar;
import ilog.concert.IloOr;
import ilog.concert.IloRange;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapacitatedVRPOptimizationCPLEX extends ATOOptimizationCPLEX {
    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(CapacitatedVRPOptimizationCPLEX.class);

    /**
     * createModel rebuilds this for every call, before super.createModel runs;
     * generateDemandVariables reads per-customer totals from it.
     */
    DemandAggregation demandAggregation;

    /**
     * Cast from the ATimePeriod passed to createModel; findExpectedPath matches paths against its
     * start and end dates.
     */
    protected TimePeriod timePeriod;

    /**
     * Per customer, the demand (in vehicle capacity units) carried as whole-vehicle loads instead
     * of being routed; generateDemandVariables adds to an existing entry rather than replacing it.
     */
    protected Map<CustomerData, Double> directShipments = new HashMap<>();

    /**
     * Travel time in hours from one facility to another, filled by
     * generateVariablesForTimeWindows; a site has no entry to itself, a customer maps to itself
     * with 0, and pairs without a path have no entry.
     */
    protected HashMap<IFacilityData, Map<IFacilityData, Double>> travelTimeMap;

    /**
     * Receiving windows per flattened facility; one facility may hold several windows, each coming
     * from a separate Receiving row.
     */
    private Map<AFacilityData, List<Pair<LocalTime, LocalTime>>> customersTimeWindowsMap;

    // Pair: (Shipment start time, shipment end time)
    private Map<ISourceData, Pair<LocalTime, LocalTime>> siteShipmentTimeMap;

    /**
     * Per facility, (hours, unit of the source row) pairs; for units other than Vehicle or
     * Shipment the hours are scaled so they can be multiplied by a demand or load variable in the
     * same capacity unit.
     */
    private Map<IPersistable, List<Pair<Double, MeasurementUnit>>> processingTimeMap;

    /**
     * Keyed by customer: the time the vehicle gets back to the site when that customer is the last
     * stop, bounded by the site's shipping hours.
     */
    protected Map<IFacilityData, IloNumVar> siteArrivalVars = null;

    public CapacitatedVRPOptimizationCPLEX(CapacitatedTransportOptimizationExperimentData experimentData,
	    IRouteProvider routeProvider) {

	super(experimentData, routeProvider);
    }

    /**
     * This overload builds nothing and returns false; only the overload taking a time period
     * creates a model.
     */
    @Override
    public boolean createModel(SiteData site, VehicleType vehicleType, int iterationNum, int totalIterations) {

	return false;
    }

    @Override
    public boolean createModel(SiteData site, VehicleType vehicleType, ATimePeriod aTimePeriod, int iterationNum,
	    int totalIterations) {
	// The cast requires a TimePeriod instance; any other ATimePeriod subtype throws
	// ClassCastException.
	this.timePeriod = (TimePeriod) aTimePeriod;

	// Collections are recreated on every call, so variables and maps from a previous site, vehicle
	// type or period do not reach the new model.
	customers = new ArrayList<>();
	travelTimeMap = new HashMap<>();
	customerArrivalVars = new HashMap<>();
	siteArrivalVars = new HashMap<>();
	processingTimeMap = new HashMap<>();
	siteShipmentTimeMap = new HashMap<>();

	customers.addAll(getExperimentData().initCustomers(site, vehicleType, timePeriod));

	// Demand is converted to the vehicle capacity unit so it compares directly with
	// vehicleCapacity.
	MeasurementUnit unitTo = vehicleType.getCapacityUnit();
	// The end bound is the day after the period's end date at midnight, so the whole last day
	// counts: a period from the 1st to the 7th covers the 1st 00:00 up to the 8th 00:00.
	demandAggregation = new DemandAggregation(getExperimentData().getCustomers(), getExperimentData().getScenario(),
		timePeriod.getStartDate().atStartOfDay(), timePeriod.getEndDate().plusDays(1).atStartOfDay(), unitTo);

	double totalDemandSum = demandAggregation.totalDemand();
	// Totals below 1E-9 count as no demand; the method returns before any base model is built.
	if (totalDemandSum < 1E-9) {

	    errorMessage = String.format(Messages.CapacitatedVRPOptimizationCPLEX_No_demand_found_for_Site_Vehicle_type_Time_period_Please_check_demand_and_sourcing_tables, site.getName(), vehicleType.getName(), timePeriod.toString());

	    LOGGER.debug(
		    "No demand found for \nSite: {}\nVehicle type: {}\nTime period: {}\n\nPlease check demand and sourcing tables.",
		    site.getName(), vehicleType.getName(), timePeriod.toString());
	    return false;
	}

	// The time-window steps read pathVars, allObjects and customerDemandVars, so they can only run
	// after the base model exists.
	boolean modelCreated = super.createModel(site, vehicleType, iterationNum, totalIterations);
	if (!modelCreated) {
	    return false;
	}

	if (getExperimentData().isUseTimeWindows()) {
	    modelCreated = generateTimeWindows();
	}

	return (modelCreated);
    }

    /**
     * The order matters: generateTimeWindowsConstraints reads the shipping hours and processing
     * times gathered earlier, and the travel matrix and arrival variables come from
     * generateVariablesForTimeWindows. Any false result stops the chain and leaves the messages
     * set by that step.
     */
    protected boolean generateTimeWindows() {

	generateCustomersTimeWindows();
	if (!initProcessingTimes()) {
	    return false;
	}
	if (!generateSitesShipmentTimes()) {
	    return false;
	}
	if (!validateTimeWindowsInfo()) {
	    return false;
	}

	if (!generateVariablesForTimeWindows()) {
	    return false;
	}

	generateTimeWindowsConstraints(travelTimeMap);

	return true;
    }

    /**
     * Two kinds of constraints are added. The first restricts each customer's arrival to one of
     * its windows. The second is an if-then per path: when the path is used, the origin time plus
     * travel time plus processing time must not exceed the destination time.
     */
    protected void generateTimeWindowsConstraints(Map<IFacilityData, Map<IFacilityData, Double>> travelTimeMap) {

	customerArrivalVars.entrySet().forEach(entry -> {
	    IloNumVar arrivalVar = entry.getValue();
	    IFacilityData customer = entry.getKey();

	    // A customer with no receiving window is only held to the same day, 0 to 24 hours.
	    if (customersTimeWindowsMap.get(customer) == null || customersTimeWindowsMap.get(customer).isEmpty()) {
		try {
		    cplex.addGe(arrivalVar, 0.0);
		    cplex.addLe(arrivalVar, 24.0);
		} catch (IloException e1) {
		    LOGGER.debug("Exception", e1);
		}
		return;
	    }
	    List<Pair<LocalTime, LocalTime>> timeWindowsList = customersTimeWindowsMap.get(customer).stream()
		    .sorted((p1, p2) -> {
			return p1.getFirst().compareTo(p2.getFirst());
		    }).collect(Collectors.toList());
	    try {
		IloRange[] timeWindowsArray = new IloRange[timeWindowsList.size()];
		for (int i = 0; i < timeWindowsList.size(); i++) {
		    Pair<LocalTime, LocalTime> pair = timeWindowsList.get(i);
		    // LocalTime becomes fractional hours: 08:30 gives 30600 / 3600 = 8.5.
		    double timeWindowStartHours = pair.getFirst().toSecondOfDay() / 3600.0;
		    double timeWindowEndHours = pair.getSecond().toSecondOfDay() / 3600.0;
		    timeWindowsArray[i] = cplex.range(timeWindowStartHours, arrivalVar, timeWindowEndHours);
		}
		// The OR lets the solver satisfy any one window, so disjoint windows such as 8–10 and
		// 14–16 are both allowed without admitting 11.
		IloOr orConstraint = cplex.or(timeWindowsArray);
		cplex.add(orConstraint);
	    } catch (IloException e1) {
		LOGGER.debug("Exception", e1);
	    }
	});

	// The departure variable ranges from the site's shipping start to its closing time; with
	// shipping hours 06:00–18:00 the range is [6.0, 18.0].
	double siteShipmentTimeHours = getSiteShipmentTime(getSite());

	IloNumVar dcShipmentTimeVar = null;
	try {
	    dcShipmentTimeVar = cplex.numVar(siteShipmentTimeHours, getSiteClosingTime(getSite()),
		    getSite().getName() + " " + Messages.CapacitatedVRPOptimizationCPLEX_shipment_time);
	} catch (IloException e) {
	    LOGGER.debug("Exception", e);
	}
	// Effectively final copy so the lambda below can capture it.
	IloNumVar dcShipmentTimeVarFinal = dcShipmentTimeVar;

	pathVars.forEach(pathVar ->

	{
	    IFacilityData customerFrom = pathVar.getFrom();
	    IFacilityData customerTo = pathVar.getTo();
	    // Paths that start at a customer are kept only when both ends belong to the current
	    // customer list. Paths from the site pass this test whatever their destination.
	    if ((customerFrom instanceof CustomerData) && !(getCustomers().contains(customerFrom) && getCustomers().contains(customerTo))) {
		return;
	    }
	    // Skip paths leading back to the same facility
	    if (customerFrom == customerTo) {
		return;
	    }

	    IloNumVar customerFromArrivalVar;
	    // Every departure from the site shares the one departure variable, while each return to
	    // the site uses the return variable of the customer the path comes from. This lets each
	    // tour end at its own time.
	    if (customerFrom instanceof SiteData) {
		customerFromArrivalVar = dcShipmentTimeVarFinal;
	    } else {
		customerFromArrivalVar = customerArrivalVars.get(customerFrom);
	    }
	    IloNumVar customerToArrivalVar;
	    if (customerTo instanceof SiteData) {
		customerToArrivalVar = siteArrivalVars.get(customerFrom);
	    } else {
		customerToArrivalVar = customerArrivalVars.get(customerTo);
	    }
	    // Travel time is fixed by giving the variable equal lower and upper bounds.
	    Double travelTime = travelTimeMap.get(customerFrom).get(customerTo);
	    try {
		IloNumVar travelTimeVar = cplex.numVar(travelTime, travelTime, customerFrom.getName() + "_" + customerTo.getName() + " "
			+ Messages.CapacitatedVRPOptimizationCPLEX_travel_time);

		IloLinearNumExpr finalConstr = cplex.linearNumExpr();
		finalConstr.addTerm(1, customerFromArrivalVar);
		finalConstr.addTerm(1, travelTimeVar);
		addProcessingTimeToConstraint(finalConstr, pathVar);
		finalConstr.addTerm(-1, customerToArrivalVar);

		// The precedence applies only when the path variable equals 1, so unused arcs impose
		// nothing. For example, departure 7.0, travel 1.5 and processing 0.5 force arrival at the
		// next stop to be at least 9.0.
		IloRange ifR = cplex.range(1.0, pathVar.getPathVar(), 1.0);
		IloRange thenR = cplex.range(Integer.MIN_VALUE, finalConstr, 0.0);

		IloConstraint ifThenConstr = cplex.ifThen(ifR, thenR);
		cplex.add(ifThenConstr);
	    } catch (IloException e1) {
		LOGGER.debug("Exception", e1);
	    }
	});
    }

    private boolean initProcessingTimes() {
	// One-element array so the lambdas can clear the flag.
	boolean[] isOK = new boolean[] { true };
	// Each facility is handled once. Rows match when they name the facility directly or a group
	// whose customers, DCs or factories include it. Sites take outbound shipment rows and other
	// facilities take inbound ones.
	allObjects.forEach(facility -> {
	    if (processingTimeMap.get(facility) != null) {
		return;
	    }
	    processingTimeMap.put(facility, new ArrayList<>());
	    List<ProcessingDataTime> processingTimeDataList = getExperimentData().getScenario()
		    .getPersistablesInclParentFilterExcluded(ProcessingDataTime.class).stream()
		    .filter(procTime -> {
			boolean result;
			if (procTime.getFacility().isGroup()) {
			    result = ((AFacilityGroup) procTime.getFacility())
				    .getFacilities(FacilityType.CUSTOMER, FacilityType.DC, FacilityType.FACTORY)
				    .contains(facility);
			} else {
			    result = procTime.getFacility() == facility;
			}
			Type procTimeData = facility instanceof SiteData ? Type.OutShipmProc : Type.InShipmProc;
			result = result && procTimeData == procTime.getType();
			return result;
		    }).collect(Collectors.toList());
	    processingTimeDataList.forEach(processingTimeData -> {
		MeasurementUnit processingTimeUnit = processingTimeData.getValueUnit();
		MeasurementUnit volumeUnit = processingTimeData.getUnit();
		ScenarioUnitConverter unitConverter = getExperimentData().getScenario().getUnitConverter();
		// Expected value converted to days and then to hours: 30 minutes is 1/48 day, times 24
		// gives 0.5.
		double processingTime = unitConverter.convertToDays(processingTimeData.getExpectedValue(), processingTimeUnit) * 24;
		// If Processing time is measured in Vehicle or Shipment then take it as is,
		// else scale it by the conversion coefficient from the vehicle capacity unit.
		if (processingTimeData.getUnit().getUnitType() != MeasurementUnitType.Vehicle && processingTimeData.getUnit().getUnitType() != MeasurementUnitType.Shipment) {
		    Double weightCoefficient = null;
		    try {
			weightCoefficient = unitConverter.getUnitsConversionCoefficient(getVehicleType().getCapacityUnit(), volumeUnit);
		    } catch (RuntimeException e) {
			// Only the first unit failure sets the header messages; later failures just append
			// their unit name, one per line after a leading " - ".
			if (errorScrollMessage == null || errorScrollMessage.isEmpty()) {
			    errorMessage = Messages.CapacitatedVRPOptimizationCPLEX_Cannot_process_following_units_for_the_experiment;
			    errorMessageAfterScroll = Messages.CapacitatedVRPOptimizationCPLEX_Units_of_Processing_Times_should_be_appliable_for_all_Products;
			    errorScrollMessage = "";
			}
			errorScrollMessage += (errorScrollMessage.isEmpty() ? " - " : "\n - ") + volumeUnit.getName();
			// A failing row is skipped but the loops go on, so every unconvertible unit is
			// reported together.
			isOK[0] = false;
			return;
		    }
		    processingTime *= weightCoefficient;
		    processingTimeMap.get(facility).add(new Pair<Double, MeasurementUnit>(processingTime, processingTimeData.getUnit()));
		} else {
		    processingTimeMap.get(facility).add(new Pair<Double, MeasurementUnit>(processingTime, processingTimeData.getUnit()));
		}
	    });
	});

	return isOK[0];
    }

    /**
     * Uses the processing times of the path's origin. Per-quantity times are multiplied by the
     * customer's demand variable or, from the site, by the path's load variable. Vehicle and
     * Shipment times are added as a fixed constant. A customer without a demand variable (all
     * demand shipped directly) adds nothing for per-quantity rows.
     */
    private void addProcessingTimeToConstraint(IloLinearNumExpr finalConstr, VRPPathVariable pathVar) {
	IFacilityData facility = pathVar.getFrom();
	processingTimeMap.get(facility).forEach(processingTimePair -> {
	    try {
		Double processingTime = processingTimePair.getFirst();
		MeasurementUnit unit = processingTimePair.getSecond();
		// If the processing time unit either Vehicle or Shipment then just add it as is.
		if (unit.getUnitType() != MeasurementUnitType.Vehicle && unit.getUnitType() != MeasurementUnitType.Shipment) {
		    IloNumVar var = null;
		    if (facility instanceof CustomerData) {
			var = customerDemandVars.get(facility);
		    } else if (facility instanceof SiteData) {
			IloNumVar weightVar = pathVar.getPathWeightVar();
			var = weightVar;
		    }
		    if (var != null) {
			finalConstr.addTerm(processingTime, var);
		    }
		} else {
		    IloNumVar var = cplex.numVar(processingTime, processingTime);
		    finalConstr.addTerm(1, var);
		}
	    } catch (RuntimeException | IloException e) {
		LOGGER.debug("Exception", e);
	    }
	});
    }

    @Deprecated
    private double getSiteShipmentTimeExternalTable() {
	ExternalTableData schedule = getExperimentData().getScenario().getExternalTables().stream()
		.filter(et -> et.getName().equals("CF_Departure_Schedule")).findFirst().orElse(null);
	double siteShipmentTime = 0.0;
	if (schedule != null) {
	    for (int row = 0; row < schedule.rowsNumber(); row++) {
		String from = schedule.getStringValue(row, 0);
		String to = schedule.getStringValue(row, 1);
		if (from.equals(getSite().getName()) && to.equals("ALL")) {
		    // Departure time is stored as "HH:mm"
		    String[] split = schedule.getStringValue(row, 2).split(":");
		    int hours = Integer.valueOf(split[0].trim());
		    int minutes = Integer.valueOf(split[1].trim());
		    siteShipmentTime = hours + minutes / 60.0;
		    return siteShipmentTime;
		}
	    }
	}
	return siteShipmentTime;
    }

    @Override
    public double getSiteShipmentTime(IPersistable site) {
	IPersistable group = siteShipmentTimeMap.keySet().stream()
		.filter(key -> key instanceof FacilityGroup && ((FacilityGroup) key).getFlatSources().contains(site)
			|| key == getExperimentData().getScenario().getAllSitesGroup())
		.findFirst().orElse(null);
	if (group != null) {
	    return siteShipmentTimeMap.get(group).getFirst().toSecondOfDay() / 3600.0;
	}
	return siteShipmentTimeMap.get(site) != null
		? siteShipmentTimeMap.get(site).getFirst().toSecondOfDay() / 3600.0 : 0.0;
    }

    /**
     * Same lookup as getSiteShipmentTime but returns the end of the shipping hours, defaulting to
     * 24.0 when no entry exists.
     */
    public double getSiteClosingTime(IPersistable site) {
	IPersistable group = siteShipmentTimeMap.keySet().stream()
		.filter(key -> key instanceof FacilityGroup && ((FacilityGroup) key).getFlatSources().contains(site)
			|| key == getExperimentData().getScenario().getAllSitesGroup())
		.findFirst().orElse(null);
	if (group != null) {
	    return siteShipmentTimeMap.get(group).getSecond().toSecondOfDay() / 3600.0;
	}
	return siteShipmentTimeMap.get(site) != null
		? siteShipmentTimeMap.get(site).getSecond().toSecondOfDay() / 3600.0 : 24.0;
    }

    /**
     * Each source facility (site or group) may have only one Shipping row. A second row marks it
     * as a duplicate, and all duplicates are listed one per line with the trailing newline removed
     * before failing.
     */
    private boolean generateSitesShipmentTimes() {
	Set<ISourceData> duplicates = new HashSet<>();
	getExperimentData().getScenario().getPersistablesInclParentFilterExcluded(OperatingHours.class).stream()
		.filter(row -> row.getOperatingType() == OperatingType.Shipping
			&& row.getFacility() instanceof ISourceData)
		.forEach(row -> {
		    ISourceData facility = (ISourceData) row.getFacility();
		    if (siteShipmentTimeMap.get(facility) == null) {
			siteShipmentTimeMap.put(facility, new Pair<LocalTime, LocalTime>(row.getStartTime(), row.getEndTime()));
		    } else {
			duplicates.add(facility);
		    }
		});
	if (duplicates.size() > 0) {
	    errorMessage = Messages.CapacitatedVRPOptimizationCPLEX_error_message_Duplicates_in_Time_windows_table;
	    StringBuilder sb = new StringBuilder();
	    duplicates.forEach(d -> sb.append(d.getName()).append("\n"));
	    errorScrollMessage = sb.replace(sb.length() - 1, sb.length(), "").toString();
	    return false;
	}
	return true;
    }

    /**
     * Rows on a group are expanded to the flat facilities, so a customer gets windows from both
     * its own rows and its groups' rows.
     */
    private void generateCustomersTimeWindows() {
	customersTimeWindowsMap = new HashMap<>();
	getExperimentData().getScenario().getPersistablesInclParentFilterExcluded(OperatingHours.class).stream()
		.filter(row -> row.getOperatingType() == OperatingType.Receiving)
		.forEach(row -> PersistableUtilities.getFlatFacilitiesList(row.getFacility()).forEach(facility -> {
		    LocalTime startTime = row.getStartTime();
		    LocalTime endTime = row.getEndTime();
		    if (customersTimeWindowsMap.get(facility) == null) {
			customersTimeWindowsMap.put(facility, new ArrayList<>());
		    }
		    Pair<LocalTime, LocalTime> timePair = new Pair<LocalTime, LocalTime>(startTime, endTime);
		    customersTimeWindowsMap.get(facility).add(timePair);
		}));
    }

    /**
     * Each list is sorted in place by start. Two windows are flagged when an endpoint of one lies
     * strictly inside the other, so touching windows such as 10:00–12:00 and 12:00–14:00 pass.
     * With 09:00–11:00 and 10:00–12:00, 10:00 lies inside the first, so both are reported.
     */
    private boolean validateTimeWindowsInfo() {
	Map<AFacilityData, Set<Pair<LocalTime, LocalTime>>> intersectionsMap = new HashMap<>();
	customersTimeWindowsMap.entrySet().forEach(entry -> {
	    AFacilityData facility = entry.getKey();
	    List<Pair<LocalTime, LocalTime>> pairList = entry.getValue();
	    pairList.sort((p1, p2) -> p1.getFirst().compareTo(p2.getFirst()));
	    for (int i = 0; i < pairList.size(); i++) {
		Pair<LocalTime, LocalTime> originPair = pairList.get(i);
		LocalTime originStart = originPair.getFirst();
		LocalTime originEnd = originPair.getSecond();
		for (int j = 0; j < pairList.size(); j++) {
		    if (i != j) {
			Pair<LocalTime, LocalTime> comparePair = pairList.get(j);
			LocalTime compareStart = comparePair.getFirst();
			LocalTime compareEnd = comparePair.getSecond();
			if (originStart.isAfter(compareStart) && originStart.isBefore(compareEnd)
				|| originEnd.isAfter(compareStart) && originEnd.isBefore(compareEnd)) {
			    if (intersectionsMap.get(facility) == null) {
				intersectionsMap.put(facility, new HashSet<>());
			    }
			    intersectionsMap.get(facility).add(originPair);
			    intersectionsMap.get(facility).add(comparePair);
			}
		    }
		}
	    }
	});
	if (!intersectionsMap.isEmpty()) {
	    errorMessage = Messages.CapacitatedVRPOptimizationCPLEX_error_message_Receiving_periods_for_customers_have_intersections_in_folowing_intervals;
	    StringBuilder sb = new StringBuilder();
	    intersectionsMap.entrySet().forEach(es -> {
		sb.append(es.getKey().getName()).append(": ");
		es.getValue().forEach(p -> sb.append("[").append(UserAwareFormatters.format(p.getFirst()))
			.append(" - ").append(UserAwareFormatters.format(p.getSecond())).append("], "));
		// Replaces the trailing ", " of each facility's list with a newline; the final newline is
		// removed after the loop.
		sb.replace(sb.length() - 2, sb.length(), "\n");
	    });
	    sb.replace(sb.length() - 1, sb.length(), "");
	    errorScrollMessage = sb.toString();
	    LOGGER.debug(errorMessage + "\n" + errorScrollMessage);
	    return false;
	}
	return true;
    }

    protected boolean generateVariablesForTimeWindows() {
	// Travel times in hours between every pair of objects
	allObjects.forEach(o1 -> {
	    if (travelTimeMap.get(o1) == null) {
		travelTimeMap.put((IFacilityData) o1, new HashMap<>());
	    }
	    allObjects.forEach(o2 -> {
		// The site gets no entry to itself, while a customer gets 0.0 to itself.
		if (o1 instanceof SiteData && o1 == o2) {
		    return;
		}
		if (o1 == o2) {
		    travelTimeMap.get(o1).put((IFacilityData) o2, 0.0);
		    return;
		}
		Double travelTime = 0.0;
		PathData pathData = findExpectedPath(o1, o2);
		if (pathData == null) {
		    return;
		}
		double pathTransportationTime = pathData.getTransportationTimeGenerator().getExpectedValue();
		if (pathTransportationTime > 1E-8) {
		    travelTime = pathTransportationTime;
		    travelTime = getExperimentData().getScenario().getUnitConverter()
			    .convertToDays(travelTime, pathData.getTimeUnit());
		    travelTime = travelTime * 24.0;
		} else {
		    // No transportation time on the path: derive it from distance and vehicle speed
		    Double distance = (Double) ((Map<?, ?>) getDistancesMap().get(o1)).get(o2);
		    double vehicleSpeed = getExperimentData().getScenario().getUnitConverter()
			    .convertToKMH(getVehicleType().getExpectedSpeed(), vehicleType.getSpeedUnit());
		    MeasurementUnit distanceUnit = getExperimentData().getScenario().getUnitConverter()
			    .getDefaultDistanceUnit();
		    distance = getExperimentData().getScenario().getUnitConverter().convertToKM(distance, distanceUnit);
		    travelTime = distance / vehicleSpeed;
		}
		travelTimeMap.get(o1).put((IFacilityData) o2, travelTime);
	    });
	});

	// Pre-check: a customer is too far when leaving at the site's shipping start still arrives
	// after its latest window ends. For example, shipping at 8.0 with 3.0 hours of travel reaches
	// 11.0, past a 10:00 end.
	List<IPersistable> tooFarCustomers = new ArrayList<>();
	getCustomers().forEach(c -> {
	    Double outTravelTime = travelTimeMap.get(getSite()).get(c);
	    if (customersTimeWindowsMap != null && customersTimeWindowsMap.get(c) != null) {
		double timeWindowEndHours = customersTimeWindowsMap.get(c).stream()
			.max((p1, p2) -> p1.getSecond().compareTo(p2.getSecond())).get()
			.getSecond().toSecondOfDay() / 3600.0;
		double siteShipmentTime = getSiteShipmentTime(getSite());
		if (siteShipmentTime + outTravelTime > timeWindowEndHours) {
		    tooFarCustomers.add(c);
		}
	    }
	});
	// Direct shipments also add the site's processing time. Vehicle-unit times are scaled by
	// amount / capacity, other per-quantity times by amount, and Shipment times are added once.
	// For example, 1 hour per vehicle with 2000 units and capacity 1000 adds 2 hours.
	directShipments.entrySet().forEach(entry -> {
	    CustomerData customer = entry.getKey();
	    double amount = entry.getValue();
	    if (customersTimeWindowsMap != null && customersTimeWindowsMap.get(customer) != null) {
		double outTravelTime = travelTimeMap.get(getSite()).get(customer);
		double siteShipmentTime = getSiteShipmentTime(getSite());
		double timeWindowEndHours = customersTimeWindowsMap.get(customer).stream()
			.max((p1, p2) -> p1.getSecond().compareTo(p2.getSecond())).get()
			.getSecond().toSecondOfDay() / 3600.0;
		double[] totalProcessingTime = new double[] { 0.0 };
		processingTimeMap.get(site).forEach(processingTimePair -> {
		    Double processingTime = processingTimePair.getFirst();
		    MeasurementUnit capacityUnit = processingTimePair.getSecond();
		    if (capacityUnit.getUnitType() == MeasurementUnitType.Vehicle) {
			processingTime = processingTime * (amount / getVehicleType().getCapacity());
		    }
		    if (capacityUnit.getUnitType() != MeasurementUnitType.Vehicle
			    && capacityUnit.getUnitType() != MeasurementUnitType.Shipment) {
			totalProcessingTime[0] += amount * processingTime;
		    } else {
			totalProcessingTime[0] += processingTime;
		    }
		});
		if (siteShipmentTime + outTravelTime + totalProcessingTime[0] > timeWindowEndHours) {
		    tooFarCustomers.add(customer);
		}
	    }
	});
	// Every too-far customer is listed at once, and no arrival variables are created.
	if (!tooFarCustomers.isEmpty()) {
	    StringBuilder eM = new StringBuilder(Messages.CapacitatedVRPOptimizationCPLEX_error_message_too_far_customers);
	    StringBuilder scrollEM = new StringBuilder();
	    tooFarCustomers.forEach(c -> scrollEM.append("- ").append(c.getName()).append("\n"));
	    scrollEM.replace(scrollEM.length() - 1, scrollEM.length(), "");
	    errorMessage = eM.toString();
	    errorScrollMessage = scrollEM.toString();
	    LOGGER.warn(eM.toString());
	    LOGGER.warn(scrollEM.toString());
	    return false;
	}
	// Arrival variables are unbounded above here because the window constraints added later bound
	// them; return-to-site variables are limited to the site's shipping hours.
	getCustomers().forEach(customer -> {
	    try {
		IloNumVar arrivalTimeVar = cplex.numVar(0.0, Double.MAX_VALUE,
			String.format(Messages.CapacitatedVRPOptimizationCPLEX_Customer_arrival_time, customer.getName()));
		customerArrivalVars.put(customer, arrivalTimeVar);
		IloNumVar returnToDCTimeVar = cplex.numVar(getSiteShipmentTime(getSite()), getSiteClosingTime(getSite()),
			String.format(Messages.CapacitatedVRPOptimizationCPLEX_Customer_to_site_arrival_time,
				customer.getName(), site.getName()));
		siteArrivalVars.put(customer, returnToDCTimeVar);
	    } catch (IloException e) {
		LOGGER.debug("Exception", e);
	    }
	});
	return true;
    }

    @Override
    protected PathData findExpectedPath(Product product, IPersistable o1, IPersistable o2) {
	PathData expectedPath = null;
	// Try to find path for the whole time period
	expectedPath = getExperimentData().getScenario().getPathDatas().stream().filter(path -> {
	    if (path.getInclusionType() == InclusionType.Exclude) {
		return false;
	    }
	    if (getVehicleType() != path.getVehicleType()) {
		return false;
	    }
	    boolean containsTimePeriod = path.getTimePeriod().contains(timePeriod.getStartDate().atStartOfDay())
		    && path.getTimePeriod().contains(timePeriod.getEndDate().atStartOfDay());
	    boolean fromContains = path.getFrom().contains(((FacilityData) o1).getLocation());
	    boolean toContains = path.getTo().contains(((FacilityData) o2).getLocation());
	    return containsTimePeriod && fromContains && toContains;
	}).findFirst().orElse(null);
	// Otherwise take a path valid at the end of the time period
	if (expectedPath == null) {
	    expectedPath = getExperimentData().getScenario().getPathDatas().stream().filter(path -> {
		if (path.getInclusionType() == InclusionType.Exclude) {
		    return false;
		}
		if (getVehicleType() != path.getVehicleType()) {
		    return false;
		}
		boolean containsTimePeriod = path.getTimePeriod().contains(timePeriod.getEndDate().atStartOfDay());
		boolean fromContains = path.getFrom().contains(((FacilityData) o1).getLocation());
		boolean toContains = path.getTo().contains(((FacilityData) o2).getLocation());
		return containsTimePeriod && fromContains && toContains;
	    }).findFirst().orElse(null);
	}
	return expectedPath;
    }

    @Override
    protected String checkPathsExistance() {

	List<VRPPathVariable> pathsFromSite = pathVars.stream().filter(pv -> pv.getFrom() == site)
		.collect(Collectors.toList());
	StringBuilder sb = new StringBuilder();

	if (customers.size() > 0 && pathsFromSite.size() == 0) {
	    sb.append(Messages.CapacitatedVRPOptimizationCPLEX_Could_not_find_any_path_to_any_customer_from).append(site.getName());
	}

	for (CustomerData customer : getDirectShipments().keySet()) {
	    VRPPathVariable pathToCustomerVariable = pathsFromSite.stream()
		    .filter(p -> p.getTo() == customer).findAny().orElse(null);
	    if (pathToCustomerVariable == null) {
		PathData expectedPath = findExpectedPath(site, customer);
		if (expectedPath == null) {
		    if (sb.length() > 0) {
			sb.append("\n");
		    }
		    String vehicleTypeName = vehicleType == null ? Messages.CapacitatedVRPOptimizationCPLEX_empty : vehicleType.getName();
		    String toAppend = String.format(Messages.CapacitatedVRPOptimizationCPLEX_No_paths_found_from_to_by_vehicle_type, site.getName(),
			    customer.getName(), vehicleTypeName);
		    sb.append(toAppend);
		}
	    }
	}
	if (sb.length() > 0) {
	    LOGGER.debug(sb.toString());
	}

	return sb.toString();
    }

    @Override
    protected void setVehicleCapacity() {

	if (vehicleType != null) {
	    // The capacity is truncated to an int, so 1000.7 becomes 1000.
	    vehicleCapacity = (int) vehicleType.getCapacity();
	} else {
	    super.setVehicleCapacity();
	}
    }

    @Override
    protected void generateDemandVariables() {

	if (vehicleType != null) {
	    customers.forEach(customer -> {
		try {
		    double demandByAllProducts = demandAggregation.totalDemand(customer);
		    if (demandByAllProducts < 1E-12) { // ignore customers without demand
			return;
		    }
		    while (demandByAllProducts > 1E-6
			    && demandByAllProducts >= vehicleCapacity * getExperimentData().getMinLoadRatio()) {
			int nVehicles = (int) (demandByAllProducts / vehicleCapacity);
			double fullVehiclesDemand;
			if (nVehicles == 0) {
			    fullVehiclesDemand = Math.min(vehicleCapacity, demandByAllProducts);
			} else {
			    fullVehiclesDemand = nVehicles * vehicleCapacity;
			}
			demandByAllProducts -= fullVehiclesDemand;
			if (directShipments.get(customer) != null) {
			    fullVehiclesDemand += directShipments.get(customer);
			}
			directShipments.put((CustomerData) customer, fullVehiclesDemand);
		    }
		    LOGGER.debug("Customer experiment demand: " + customer.getName() + ": " + demandByAllProducts);
		    // if nothing remains just skip it
		    if (demandByAllProducts > 1E-9) {
			IloNumVar demandVar = cplex.numVar(demandByAllProducts, demandByAllProducts,
			    customer.getName() + Messages.CapacitatedVRPOptimizationCPLEX__demand_postfix);
			customerDemandVars.put(customer, demandVar);
		    } else {
			LOGGER.debug("Skip customer with 0 demand");
		    }
		} catch (IloException e) {
		    LOGGER.debug("Exception", e);
		}
	    });
	} else {
	    LOGGER.warn("No vehicle type for Capacitated TO is set!!!");
	}
    }

    @Override
    public List<List<IPersistable>> getResults() {

	// Returns the base class results unchanged.
	List<List<IPersistable>> results = super.getResults();

	return results;
    }

    @Override
    public CapacitatedTransportOptimizationExperimentData getExperimentData() {

	return (CapacitatedTransportOptimizationExperimentData) super.getExperimentData();
    }

    @Override
    public Map<CustomerData, Double> getDirectShipments() {

	// Returns the field itself, so callers see later additions.
	return directShipments;
    }

    @Override
    public ATimePeriod getTimePeriod() {

	return timePeriod;
    }

    @Override
    public Map<AFacilityData, List<Pair<LocalTime, LocalTime>>> getCustomersTimeWindowsMap() {

	return customersTimeWindowsMap;
    }

    @Override
    public Map<IPersistable, List<Pair<Double, MeasurementUnit>>> getProcessingTimeMap() {
	return processingTimeMap;
    }

    @Override
    public HashMap<IFacilityData, Map<IFacilityData, Double>> getTravelTimeMap() {
	return travelTimeMap;
    }
}
