/*
 * Builds and solves a CPLEX mixed-integer routing model that sends one vehicle type from one site
 * to a set of customers, then turns the solution into ordered customer routes. createModel runs a
 * fixed sequence: it creates the solver, gathers the site and customers, drops customers without
 * usable paths, builds per-pair path variables with costs and distances, adds a cost-minimising
 * objective, and then adds the routing constraints. Each usable ordered pair of facilities gets a
 * 0/1 use variable and a continuous load variable. Each customer has a demand of exactly one unit,
 * and the load falls by one at every visited customer. solve, stop, getResults and getStatus all
 * act on the solver created during the last createModel call, and the collections filled while
 * building are later read back through the getters.
 */
package com.garlania.service.business.experiment.cplex.vrp;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.location.ALocation;
import com.garlania.data.basic.location.AllLocationsGroup;
import com.garlania.data.basic.location.GroupLocation;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.transport_optimization.ATransportOptimizationExperimentData;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.simulation.fleet.VehicleRestriction;
import com.garlania.data.simulation.path.ITransportationCostCalculator;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.util.ScenarioUtilities;
import com.garlania.service.domain.util.UserAwareFormatters;

import ilog.concert.IloException;
import ilog.concert.IloLinearNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ATOOptimizationCPLEX
        extends AVRPOptimization {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(ATOOptimizationCPLEX.class);

    /**
     * Largest load a single route may carry, counted in customers because each customer's demand
     * is one; set by setVehicleCapacity and used as the big-M factor in
     * generatePathWeightConstraints.
     */
    protected int vehicleCapacity = 0;

    protected IloCplex cplex;

    /**
     * Shared between solve and stop, so a call to stop can interrupt a running solve; getStatus
     * also reads it to tell a user abort apart from a time limit.
     */
    protected IloCplex.Aborter aborter = new IloCplex.Aborter();

    /**
     * Outer key is the origin and inner key the destination; holds only the pairs that got a
     * variable, so a missing entry means the arc is not in the model.
     */
    protected HashMap<IPersistable, HashMap<IPersistable, VRPPathVariable>> pathsMap;

    /**
     * Cache for findExpectedPath, keyed by origin, destination and product; only successful
     * lookups are stored in it.
     */
    protected HashMap<IPersistable, HashMap<IPersistable, HashMap<Product, PathData>>> expectedPathsMap;

    /**
     * Flat list of every arc variable in the model; the constraint, objective and result methods
     * all scan this list, filtering by identity on its from and to facilities.
     */
    protected ArrayList<VRPPathVariable> pathVars;

    protected Map<IFacilityData, IloNumVar> customerArrivalVars = null;

    /**
     * Distances in the experiment's statistics distance unit, filled in initPathsVariables for
     * every pair with a known path, including pairs later left out of the model by the distance
     * limits.
     */
    protected HashMap<IFacilityData, Map<IFacilityData, Double>> distancesMap;

    /**
     * Arc costs converted to the experiment's finance unit, filled alongside distancesMap.
     */
    protected HashMap<IFacilityData, Map<IFacilityData, Double>> costsMap;

    /**
     * Solved load on each used arc, filled only by getResults.
     */
    protected HashMap<IFacilityData, Map<IFacilityData, Double>> weightMap;

    protected HashMap<IFacilityData, Double> customerArrivalsMap = new HashMap<IFacilityData, Double>();


    /**
     * Site first, then the customers that remain; initPathsVariables pairs every element with
     * every other element, so its size sets the number of candidate arcs.
     */
    protected List<IPersistable> allObjects;

    protected SiteData site;
    protected VehicleType vehicleType;
    protected List<IDestinationData> customers;
    protected Set<IPersistable> skippedCustomers;

    /**
     * One variable per customer fixed at one unit; a customer missing from this map is dropped
     * from customers and excluded from all arcs.
     */
    protected Map<IPersistable, IloNumVar> customerDemandVars;

    protected String errorMessage = "";
    protected String errorScrollMessage;

    protected String errorMessageAfterScroll;


    protected int resultGap = -1;


    /**
     * Product with unit weight and volume, used to look up paths and price the movement of one
     * unit along an arc.
     */
    private Product fakeProduct;
    IRouteProvider routeProvider;


    /**
     * Only stores references; the solver and all model collections are created later, in
     * createModel.
     */
    public ATOOptimizationCPLEX(ATransportOptimizationExperimentData experimentData, IRouteProvider routeProvider) {
        super(experimentData);

        this.progressListeners = new ArrayList<>();
        this.routeProvider = routeProvider;
    }

    @Override
    public boolean createModel(SiteData site, VehicleType vehicleType, int iterationNum, int totalIterations) {
        try {
            initCplex(site, vehicleType, iterationNum, totalIterations);

            // Lets the experiment data compute its customers for this site before
            // initGeneralVariables copies them.
            getExperimentData()
                    .initCustomers(site);

            boolean result = initGeneralVariables(site, vehicleType);
            if (!result) {
                return false;
            }


            LOGGER.debug("generating variables");
            this.updateProgressState(Messages.ATOOptimizationCPLEX_Generating_variables);

            String message = generateVariables();

            // A non-empty message from generateVariables means the model has no arc out of the
            // site; the text is split between a headline naming the site, vehicle type and period
            // and the detail kept in errorScrollMessage.
            if (!message.isEmpty()) {
                errorMessage = String.format(Messages.ATOOptimizationCPLEX_Errors_occured_while_processing_the_following_combination, site.getName(),
                        vehicleType == null ? Messages.ATOOptimizationCPLEX_no_vehicle_type : vehicleType.getName(), getTimePeriod().toString());
                errorScrollMessage = message;
            }


            // Tested on the field rather than on the local message, so an errorMessage left
            // non-empty by an earlier call on this object also stops the build here.
            if (!errorMessage.isEmpty()) {
                return false;
            }
            LOGGER.debug("generating objective:");
            this.updateProgressState(Messages.ATOOptimizationCPLEX_Generating_objective);

            generateObjective();


            LOGGER.debug("generating constraints:");
            this.updateProgressState(Messages.ATOOptimizationCPLEX_Generating_constraints);

            generateConstraints();


            return true;
        } catch (IloException e) {
            errorMessage = e.getLocalizedMessage();
            LOGGER.debug("Exception" , e);
            return false;
        }
    }

    /**
     * Must run after customers and allObjects are filled and before any arc is created, so that no
     * variable is built for a customer that cannot be reached or left.
     */
    protected void processSkippedCustomersByPaths() {
        findSkippedCustomersByPaths();
        skippedCustomers.forEach(sc -> {
            LOGGER.debug(String.format("Customer %s was skipped because no paths found for him", sc.getName()));
        });
        allObjects.removeAll(skippedCustomers);
        customers.removeAll(skippedCustomers);
    }

    /**
     * Creates a new solver on each call, so every model starts empty; the aborter is attached
     * first so stop can reach this solver.
     */
    private void initCplex(SiteData site, VehicleType vehicleType, int iterationNum, int totalIterations)
            throws IloException {
        cplex = new IloCplex();
        cplex.use(aborter);

        // CPLEX calls this during the MIP search; each call reports the current relative gap to
        // the listeners together with this site and vehicle type's position in the overall run.
        IloCplex.MIPInfoCallback callback = new IloCplex.MIPInfoCallback() {
            @Override
            protected void main() throws IloException {
                double mipRelativeGap = getMIPRelativeGap();
                progressListeners
                        .forEach(l -> l.updateProgress(generateProgressMessage(mipRelativeGap, iterationNum, totalIterations)));
            }
        };

        cplex.use(callback);
    }

    /**
     * Builds a multi-line status text with the site, the vehicle type if there is one, the
     * shipment dates when the period is a single TimePeriod, the gap as a percentage, and
     * iteration progress.
     */
    public String generateProgressMessage(double mipRelativeGap, int iterationNum, int totalIterations) {
        StringBuilder message = new StringBuilder();
        message.append(Messages.ATOOptimizationCPLEX_Facility).append(getSite().getName());
        if (getVehicleType() != null) {
            message.append("\n").append(Messages.ATOOptimizationCPLEX_Vehicle_type).append(getVehicleType().getName());
        }
        if ((getTimePeriod() != null) && getTimePeriod() instanceof TimePeriod) {
            message.append("\n").append(Messages.ATOOptimizationCPLEX_Shipment).append(((TimePeriod) getTimePeriod())
                    .getStartDate()
                    .toString())
                    .append(" - ")
                    .append(((TimePeriod) getTimePeriod()).getEndDate()
                            .toString());
        }

        // The gap arrives as a fraction and is capped at 100 %, for example 0.035 shows as 3.5 and
        // 1.7 shows as 100.
        double percentageGap = Math.min(mipRelativeGap * 100, 100);
        message.append("\n").append(Messages.ATOOptimizationCPLEX_Current_gap)
                .append(UserAwareFormatters
                        .format(percentageGap))
                .append(" %");
        message.append("\n").append(Messages.ATOOptimizationCPLEX_Total_progress)
                .append(UserAwareFormatters.format(iterationNum))
                .append(" / ")
                .append(totalIterations);

        return message.toString();
    }

    private void updateProgressState(String message) {
        this.progressListeners
                .forEach(l -> {
                    l.updateProgress(message);
                });
    }

    /**
     * Replaces every model collection so that the maps do not keep pairs from a previous call,
     * then applies solver limits, records the site and vehicle type, and collects the site and its
     * customers.
     */
    protected boolean initGeneralVariables(SiteData site, VehicleType vehicleType) throws IloException {
        this.pathVars = new ArrayList<>();


        this.pathsMap = new HashMap<>();
        this.expectedPathsMap = new HashMap<>();
        this.distancesMap = new HashMap<>();
        this.costsMap = new HashMap<>();
        this.weightMap = new HashMap<>();

        this.allObjects = new ArrayList<>();
        this.customers = new ArrayList<>();
        this.skippedCustomers = new HashSet<>();

        this.customerDemandVars = new HashMap<>();

        // A time limit of zero or less means no limit, so TiLim keeps CPLEX's own default.
        if (getExperimentData().getTimeLimitSec() > 0) {
            cplex.setParam(IloCplex.DoubleParam.TiLim, getExperimentData().getTimeLimitSec());
        }
        // Gaps at or below 1e-11 count as unset; otherwise the relative MIP gap is applied,
        // together with a tighter integrality tolerance for binary values.
        if (getExperimentData().getMipGap() > 0.00000000001) {
            cplex.setParam(IloCplex.DoubleParam.EpInt, 0.0000001);
            cplex.setParam(IloCplex.DoubleParam.EpGap, getExperimentData().getMipGap());
        }

        // solve later replaces this thread count with one derived from the machine's processors.
        int nCPU = getExperimentData().getParallelThreadsNumber();
        cplex.setParam(IloCplex.IntParam.Threads, nCPU);

        this.site = site;
        this.vehicleType = vehicleType;

        // The site goes in first so that initPathsVariables and findSkippedCustomersByPaths treat
        // it as a normal pair member.
        allObjects.add(site);


        experimentData.getCustomers()
                .forEach(c -> {
                    allObjects.add(c);
                    customers.add(c);
                });


        processSkippedCustomersByPaths();

        setVehicleCapacity();

        return true;
    }

    /**
     * When the number of customers per route is limited, the maximum becomes the load bound, for
     * example 5; otherwise it is the full customer count, for example 12, which lets one route
     * visit everyone.
     */
    protected void setVehicleCapacity() {
        vehicleCapacity = experimentData.isRouteCustomersLimited() ? experimentData.getMaxRouteCustomers()
                : experimentData.getCustomers()
                .size();
    }

    /**
     * A customer is skipped when there is no path leaving its location or no non-excluded path
     * reaching it, counting only paths that match the vehicle type (any type when vehicleType is
     * null) and the time period.
     */
    protected void findSkippedCustomersByPaths() {
        List<PathData> pathsByVehicleType = getExperimentData().getScenario()
                .getPathDatas()
                .stream()
                .filter(pd -> {
                    // Vehicle types are compared by identity, not by equals.
                    boolean vehicleTypeOK = vehicleType == null || pd.getVehicleType() == vehicleType;
                    // When the period is the scenario's all-periods group, every path qualifies;
                    // otherwise the period must be a TimePeriod and the path's period must contain
                    // the start of its end date.
                    boolean timePeriodOK = getTimePeriod() == getExperimentData().getScenario()
                            .getAllPeriodsGroup()
                            || pd.getTimePeriod()
                            .contains(
                                    ((TimePeriod) getTimePeriod()).getEndDate()
                                            .atStartOfDay());
                    return vehicleTypeOK && timePeriodOK;
                })
                .collect(Collectors.toList());

        customers.forEach(customer -> {
            long pathsFrom = pathsByVehicleType.stream()
                    .filter(pd -> {
                        // A path's end point can be a single location, a group of locations, or
                        // the all-locations group; a group matches when the customer's location is
                        // among its members, and the all-locations group matches any customer.
                        ALocation from = pd.getFrom();
                        if (from instanceof Location) {
                            return from == customer.getLocation();
                        } else if (from instanceof GroupLocation) {
                            return ((GroupLocation) from).list()
                                    .contains(customer.getLocation());
                        } else if (from instanceof AllLocationsGroup) {
                            return true;
                        }
                        return false;
                    })
                    .count();
            long pathsTo = pathsByVehicleType.stream()
                    .filter(pd -> {
                        // Excluded paths cannot serve as a way in, but the outgoing count above
                        // does not check the inclusion type.
                        if (pd.getInclusionType() == InclusionType.Exclude) {
                            return false;
                        }

                        ALocation to = pd.getTo();
                        boolean result = false;
                        if (to instanceof Location) {
                            result = to == customer.getLocation();
                        } else if (to instanceof GroupLocation) {
                            result = ((GroupLocation) to).list()
                                    .contains(customer.getLocation());
                        } else if (to instanceof AllLocationsGroup) {
                            result = true;
                        }
                        return result;
                    })
                    .count();

            // One direction is enough to skip, for example a customer with three outgoing paths
            // and no incoming path is still skipped.
            if ((pathsFrom == 0) || (pathsTo == 0)) {
                skippedCustomers.add(customer);
            }
        });
    }

    /**
     * The self-loop constraints come first; the remaining methods each add one family of rows and
     * none of them depends on the rows added by the others.
     */
    protected void generateConstraints() throws IloException {
        /**
         * We are forbidden to route from a customer to the same customer.
         */
        this.pathVars
                .stream()
                .filter(pv -> pv.getFrom() == pv.getTo())
                .forEach(pv -> {
                    try {
                        // Fixes the self-loop use variable at zero; these arcs exist because
                        // initPathsVariables only skips the site-to-site pair.
                        this.cplex.addEq(0, pv.getPathVar());
                    } catch (Exception e) {
                        LOGGER.debug("Exception" , e);
                    }
                });
        generateCustomersConstraintsOnePathInOut();
        generateSiteConstraintsEqualInOut();
        generateCustomerIncomingOutgoingConstraints();
        generateCustomerToItselfConstraints();
        generateSiteOutgoingWeightConstraints();
        generatePathWeightConstraints();
        generateFleetSizeConstraints();
    }

    /**
     * Returns an empty string when at least one arc leaves the site and a non-empty error text
     * otherwise; missing pairs are only written to the debug log.
     */
    protected String generateVariables() {
        List<String> notExistingPaths = new ArrayList<>();

        LOGGER.debug("\n" + String.format("Create customers demand variables: %s for %s:", this.site.getName(), getTimePeriod().toString()));
        generateDemandVariables();

        // Drops customers whose demand variable could not be created, so that later loops over
        // customers only meet modelled ones; allObjects still holds them, and initPathsVariables
        // filters them out instead.
        this.customers.removeIf(c -> customerDemandVars.get(c) == null);

        initPathsVariables(notExistingPaths);


        // With no customers left, the missing-path log is skipped and the site check is returned
        // directly.
        if (this.customers.isEmpty()) {
            return checkPathsExistance();
        }

        if (!notExistingPaths.isEmpty()) {
            StringBuilder sb = new StringBuilder("Paths not found for objects:");
            sb.append("\n");
            notExistingPaths.forEach(p -> {
                sb.append(p)
                        .append(",\n");
            });
            LOGGER.debug(sb.toString());
        }


        return checkPathsExistance();
    }

    /**
     * The only feasibility check done before solving: it looks only for at least one arc whose
     * origin is the site.
     */
    protected String checkPathsExistance() {
        List<VRPPathVariable> pathsFromSite = this.pathVars.stream()
                .filter(pv -> pv.getFrom() == this.site)
                .collect(Collectors.toList());

        String message = "";

        if (pathsFromSite.size() == 0) {
            message = String.format(Messages.ATOOptimizationCPLEX_Could_not_find_any_path_to_any_customer_from_by_vehicle_type, this.site.getName(), vehicleType == null
                    ? Messages.ATOOptimizationCPLEX_empty
                    : vehicleType.getName());
            LOGGER.debug(message);
        }

        return message;
    }


    /**
     * Lower and upper bounds are both one, so every demand is fixed at one unit; this matches
     * getCustomerDemand and the capacity counted in customers.
     */
    protected void generateDemandVariables() {
        this.customers
            .forEach(c -> {
                try {
                    IloNumVar demandVar = cplex.numVar(1, 1, c.getName() + Messages.ATOOptimizationCPLEX__demand);
                    customerDemandVars.put(c, demandVar);
                } catch (IloException e) {
                    LOGGER.debug("Exception" , e);
                }
            });
    }

    /**
     * Uses the first vehicle restriction that matches this site and vehicle type by identity; its
     * amount caps the number of arcs leaving the site, that is, the number of routes.
     */
    protected void generateFleetSizeConstraints() throws IloException {
        LOGGER.debug("\nNumber of outgoing paths should be not greater than fleet");
        VehicleRestriction fleetSizeEntry = getExperimentData().getScenario()
                .getVehicleRestrictions()
                .stream()
                .filter(vr -> (vr.getSite() == this.getSite()) && (vr.getVehicleType() == this.getVehicleType()))
                .findFirst()
                .orElse(null);
        // A missing entry becomes -1, so a missing fleet and a zero amount both leave the number
        // of routes unbounded.
        double fleetSize = fleetSizeEntry == null ? -1 : fleetSizeEntry.getAmount();
        if (fleetSize > 0) {
            IloLinearNumExpr fleetSizeConstraint = cplex.linearNumExpr();
            this.pathVars.stream()
                    .filter(pv -> pv.getFrom() == this.site)
                    .forEach(pv -> {
                        try {
                            fleetSizeConstraint.addTerm(1, pv.getPathVar());
                        } catch (Exception e) {
                            LOGGER.debug("Exception" , e);
                        }
                    });
            cplex.addLe(fleetSizeConstraint, fleetSize);
        } else {
            LOGGER.debug(String.format("No fleet defined for site: %s and vehicle type: %s", this.getSite()
                    .getName(), this.getVehicleType() != null ? this.getVehicleType()
                            .getName()
                            : Messages.ATOOptimizationCPLEX_no_vehicle_type));
        }
    }

    /**
     * Links load to use with a big-M bound: load is at most capacity times the 0/1 use value, for
     * example at most 5 when the arc is used and 0 when it is not.
     */
    protected void generatePathWeightConstraints() throws IloException {

        LOGGER.debug("\nweight should not be greater than vehicle capacity (number of points), but greater than zero");
        this.pathVars.forEach(pv -> {
            try {

                IloLinearNumExpr pathCapacityDemand = cplex.linearNumExpr();
                pathCapacityDemand.addTerm(this.vehicleCapacity, pv.getPathVar());
                cplex.addLe(pv.getPathWeightVar(), pathCapacityDemand);
                cplex.addGe(pv.getPathWeightVar(), 0);
            } catch (Exception e) {
                LOGGER.debug("Exception" , e);
            }
        });
    }


    /**
     * Forces the loads leaving the site to add up to the total demand; with four customers at one
     * unit each, the loads on the first arcs of all routes sum to 4.
     */
    private void generateSiteOutgoingWeightConstraints() throws IloException {
        LOGGER.debug("\ntotal Site outgoing weight should be equal to total demand");
        IloLinearNumExpr siteOutgoingPathWeight = cplex.linearNumExpr();
        this.pathVars.stream()
                .filter(pv -> pv.getFrom() == this.site)
                .forEach(pv -> {
                    try {
                        siteOutgoingPathWeight.addTerm(1, pv.getPathWeightVar());
                    } catch (Exception e) {
                        LOGGER.debug("Exception" , e);
                    }
                });
        IloLinearNumExpr customersTotalDemand = cplex.linearNumExpr();
        customers.forEach(c -> {
            try {
                if (customerDemandVars.get(c) != null) {
                    customersTotalDemand.addTerm(1, customerDemandVars.get(c));
                }
            } catch (Exception e) {
                LOGGER.debug("Exception" , e);
            }
        });
        cplex.addEq(siteOutgoingPathWeight,customersTotalDemand);
    }


    /**
     * Also keeps self-loops from carrying load, alongside the zero use value already fixed in
     * generateConstraints.
     */
    private void generateCustomerToItselfConstraints() {
        /**
         * Since we don't use the path from the customer to the same customer, it's
         * path weight should be zero
         */
        this.pathVars
                .stream()
                .filter(pv -> pv.getFrom() == pv.getTo())
                .forEach(pv -> {
                    try {
                        this.cplex.addEq(pv.getPathWeightVar(), 0);
                    } catch (Exception e) {
                        LOGGER.debug("Exception" , e);
                    }
                });
    }

    /**
     * For every customer with a positive demand that has both incoming and
     * outgoing paths: sum of incoming path weights == sum of outgoing path
     * weights + demand of customer.
     */
    private void generateCustomerIncomingOutgoingConstraints() throws IloException {
        // Every demand variable has a lower bound of one, so the lower-bound test skips only
        // customers without a demand variable.
        for (IPersistable currentCustomer : this.customers) {
            IloNumVar customerDemand = customerDemandVars.get(currentCustomer);
            if ((customerDemand == null) || (customerDemand.getLB() < 0.000000001)) {
                continue;
            }
            IloLinearNumExpr incomingWeight = cplex.linearNumExpr();

            List<VRPPathVariable> objectsFromList = this.pathVars.stream()
                    .filter(v -> v.getTo() == currentCustomer)
                    .collect(Collectors.toList());

            for (VRPPathVariable objectFromVar : objectsFromList) {
                incomingWeight.addTerm(1, objectFromVar.getPathWeightVar());
            }

            IloLinearNumExpr outgoingWeight = cplex.linearNumExpr();

            List<VRPPathVariable> objectsToList = this.pathVars.stream()
                    .filter(v -> v.getFrom() == currentCustomer)
                    .collect(Collectors.toList());

            for (VRPPathVariable objectToVar : objectsToList) {
                outgoingWeight.addTerm(1, objectToVar.getPathWeightVar());
            }
            // Skipped when the customer has no arc in or no arc out. For site to A to B to site,
            // the load is 2 on site to A, 1 on A to B and 0 on B to site, so 2 = 1 + 1 and 1 = 0 +
            // 1.
            if (!(objectsFromList.isEmpty() || objectsToList.isEmpty())) {
                outgoingWeight.addTerm(1, customerDemand);
                cplex.addEq(incomingWeight, outgoingWeight);
            }
        }
    }

    @Override
    protected double getCustomerDemand(IPersistable currentCustomer) {
        return 1;
    }

    /**
     * Number of paths going into the site should be equal to the number of paths
     * going out of site.
     */
    protected void generateSiteConstraintsEqualInOut() throws IloException {
        // Makes every route that leaves the site come back to it, since the number of used arcs
        // into the site must equal the number of used arcs out of it.
        IloLinearNumExpr pathEntersSiteConstraint = cplex.linearNumExpr();

        this.pathVars
                .stream()
                .filter(pv -> pv.getTo() == this.site)
                .forEach(pv -> {
                    try {
                        pathEntersSiteConstraint.addTerm(1, pv.getPathVar());
                    } catch (Exception e) {
                        LOGGER.debug("Exception" , e);
                    }
                });

        IloLinearNumExpr pathExitsSiteConstraint = cplex.linearNumExpr();

        this.pathVars
                .stream()
                .filter(pv -> pv.getFrom() == this.site)
                .forEach(pv -> {
                    try {
                        pathExitsSiteConstraint.addTerm(1, pv.getPathVar());
                    } catch (Exception e) {
                        LOGGER.debug("Exception" , e);
                    }
                });

        this.cplex.addEq(pathEntersSiteConstraint, pathExitsSiteConstraint);
    }

    /**
     * Iterates over origins in pathsMap, which covers every member of allObjects, including
     * customers that ended up with no arcs. It skips the site and any customer without demand, and
     * adds an equation only for a direction that has at least one arc.
     */
    protected void generateCustomersConstraintsOnePathInOut() throws IloException {
        for (IPersistable fd : this.pathsMap.keySet()) {
            if ((fd instanceof SiteData) || (customerDemandVars.get(fd) == null)) {
                continue;
            }

            IloLinearNumExpr onePathEntersConstraint = cplex.linearNumExpr();

            List<VRPPathVariable> pathsToTheCustomer = this.pathVars
                    .stream()
                    .filter(pv -> pv.getTo() == fd)
                    .collect(Collectors.toList());

            if (!pathsToTheCustomer.isEmpty()) {
                pathsToTheCustomer.forEach(pv -> {
                    try {
                        onePathEntersConstraint.addTerm(1, pv.getPathVar());
                    } catch (Exception e) {
                        LOGGER.debug("Exception" , e);
                    }
                });

                // Exactly one used arc must enter the customer, so each customer is visited once
                // and is not split between routes.
                this.cplex.addEq(onePathEntersConstraint, 1);
            }

            IloLinearNumExpr onePathExitsConstraint = cplex.linearNumExpr();

            List<VRPPathVariable> pathsFromTheCustomer = this.pathVars
                    .stream()
                    .filter(pv -> pv.getFrom() == fd)
                    .collect(Collectors.toList());
            if (!pathsFromTheCustomer.isEmpty()) {
                pathsFromTheCustomer.forEach(pv -> {
                    try {
                        onePathExitsConstraint.addTerm(1, pv.getPathVar());
                    } catch (Exception e) {
                        LOGGER.debug("Exception" , e);
                    }
                });

                this.cplex.addEq(onePathExitsConstraint, 1);
            }
        }
    }

    /**
     * Minimises the total converted cost of the used arcs; load does not affect the cost.
     */
    protected void generateObjective() throws IloException {
        IloLinearNumExpr objective = cplex.linearNumExpr();

        this.pathVars.forEach(vrpPathVariable -> {
            try {
                objective.addTerm((vrpPathVariable.getCost()), vrpPathVariable.getPathVar());
            } catch (Exception e) {
                LOGGER.debug("Exception" , e);
            }
        });

        cplex.addMinimize(objective);
    }

    /**
     * For every ordered pair in allObjects, looks up or reuses the distance and cost and, when the
     * pair passes the limits, creates a 0/1 use variable and a load variable for it. Failures
     * inside a pair are logged and only that pair is lost.
     */
    protected void initPathsVariables(List<String> notExistingPaths) {
        fakeProduct = new Product(getExperimentData().getScenario());
        fakeProduct.setWeight(1);
        fakeProduct.setVolume(1);
        fakeProduct.setCostUnit(getExperimentData().getCurrencyUnit());
        if (vehicleType != null) {
            fakeProduct.setUnit(vehicleType.getCapacityUnit());
        }


        // capacity of one customer is one.

        LOGGER.debug("init path variables:");
        for (IPersistable o1 : this.allObjects) {
            if (pathsMap.get(o1) == null) {
                pathsMap.put(o1, new HashMap<>());
            }
            if (distancesMap.get(o1) == null) {
                distancesMap.put((IFacilityData) o1, new HashMap<>());
            }
            if (costsMap.get(o1) == null) {
                costsMap.put((IFacilityData) o1, new HashMap<>());
            }
            for (IPersistable o2 : this.allObjects) {

                // Only the site's own loop is skipped; customer self-loops are created and then
                // zeroed by constraints.
                if (((o1 instanceof SiteData) && (o1 == o2))) {
                    continue;
                }

                try {
                    double cost = -1;
                    double distanceInExperimentUnits = -1;
                    // Distance and cost are computed once per pair and read back from the maps
                    // afterwards, so repeated calls reuse the earlier path lookup.
                    if (distancesMap.get(o1)
                            .get(o2) == null) {
                        PathData expectedPath = findExpectedPath(fakeProduct, o1, o2);

                        if (expectedPath == null) {
                            notExistingPaths.add(o1.getName() + " -> " + o2.getName());
                            continue;
                        }

                        // The distance is computed twice: in the path's own unit for the cost
                        // calculators, and in the experiment's unit for the distance limits and
                        // the stored maps.
                        double distanceInPathUnit = expectedPath.calculateExpectedTravelDistance(routeProvider, (IFacilityData) o1, (IFacilityData) o2,
                                expectedPath.getDistanceUnit());

                        distanceInExperimentUnits = expectedPath.calculateExpectedTravelDistance(routeProvider, (IFacilityData) o1, (IFacilityData) o2,
                                getExperimentData().getStatisticsSettings()
                                        .getDistanceUnit());


                        ITransportationCostCalculator costCalculator = expectedPath.getCustomType()
                                .getInstance();

                        // Arcs that end at the site are priced as a vehicle return only; all other
                        // arcs cost moving one unit of the product plus the vehicle's travel.
                        if (o2 == getSite()) {
                            cost = costCalculator.vehicleReturnFlowCost(1, distanceInPathUnit, vehicleType, (IFacilityData) o1, (IFacilityData) o2);
                        } else {
                            cost = costCalculator.flowCost(fakeProduct, 1, distanceInPathUnit, vehicleType, (IFacilityData) o1, (IFacilityData) o2)
                                    + costCalculator.vehicleFlowCost(1, distanceInPathUnit, vehicleType, (IFacilityData) o1, (IFacilityData) o2);
                        }

                        // Converts the cost from the path's cost unit into the finance unit, so
                        // that arcs priced by different paths can be added together in one
                        // objective.
                        cost = getExperimentData().getScenario()
                                .getUnitConverter()
                                .convertUnits(cost, expectedPath.getCostUnit(),
                                        getExperimentData().getStatisticsSettings()
                                                .getFinancesUnit());

                        distancesMap.get(o1)
                                .put((IFacilityData) o2, distanceInExperimentUnits);
                        costsMap.get(o1)
                                .put((IFacilityData) o2, cost);
                    } else {
                        distanceInExperimentUnits = distancesMap.get(o1)
                                .get(o2);
                        cost = costsMap.get(o1)
                                .get(o2);
                    }

                    // Arcs into the site are checked only against the returning-distance limit.
                    // Other arcs are checked against the segment limit when it is on, and are
                    // dropped when either end is a customer without a demand variable.
                    if (o2 instanceof SiteData) {
                        if (!experimentData.isUnlimitedReturningDistance()) {
                            if (distanceInExperimentUnits > this.experimentData.getMaxReturningDistance()) {
                                LOGGER.debug(String.format("returning distance: %s exceeds limit. will be skipped.", distanceInExperimentUnits));
                                continue;
                            }
                        }
                    } else if ((experimentData.isUseLimitedDistances()
                            && (distanceInExperimentUnits > this.experimentData.getMaxSegmentDistance()))
                            || (((o1 instanceof CustomerData) && (customerDemandVars.get(o1) == null))
                            || ((o2 instanceof CustomerData) && (customerDemandVars.get(o2) == null)))) {
                        continue;
                    }

                    VRPPathVariable vrpPathVariable = new VRPPathVariable((IFacilityData) o1, (IFacilityData) o2);
                    vrpPathVariable.setPathVar(cplex.boolVar(vrpPathVariable.getName()));
                    // Load has no upper bound of its own; the capacity bound comes from
                    // generatePathWeightConstraints.
                    vrpPathVariable.setPathWeightVar(cplex.numVar(0, Double.MAX_VALUE, vrpPathVariable.getPathWeightName()));
                    vrpPathVariable.setCost(cost);
                    vrpPathVariable.setDistance(distanceInExperimentUnits);
                    this.pathVars.add(vrpPathVariable);
                    this.pathsMap.get(o1)
                            .put(o2, vrpPathVariable);
                } catch (Exception e) {
                    LOGGER.debug("Exception" , e);
                }
            }
        }
    }

    @Override
    public void solve() {
        try {
            int nCPU = Math.max(1, Runtime.getRuntime()
                    .availableProcessors() - 1);
            cplex.setParam(IloCplex.IntParam.Threads, nCPU);
            cplex.setParam(IloCplex.IntParam.ParallelMode, IloCplex.ParallelMode.Deterministic);

            this.updateProgressState(Messages.ATOOptimizationCPLEX_Model_created_Initializing_solver);
            if (cplex.solve()) {
                LOGGER.debug("Solution found");
            } else {
                LOGGER.debug("Solution not found");
                LOGGER.debug("Model not solved");
            }
        } catch (IloException e) {
            LOGGER.debug("Solution not found with errors");
            LOGGER.debug("Exception" , e);
        }
    }

    @Override
    public void stop() {
        LOGGER.debug("CPLEX stopped");
        // Only signals CPLEX; the running solve returns with its best solution so far, which
        // getStatus then reports as terminated by the user.
        aborter.abort();
    }

    @Override
    public List<List<IPersistable>> getResults() {

        List<List<IPersistable>> result = new ArrayList<>();

        try {
            if ((cplex.getStatus() != IloCplex.Status.Optimal) && (cplex.getStatus() != IloCplex.Status.Feasible)) {
                return result;
            }
        } catch (IloException e1) {
            return result;
        }


        try {
            LOGGER.debug("Status: " + cplex.getStatus());
            LOGGER.debug("Result: " + cplex.getObjValue());

            LOGGER.debug("Variables values:  ");
            List<List<VRPPathVariable>> paths = new ArrayList<>();
            List<VRPPathVariable> existingPathVars = new ArrayList<>();

            this.pathVars
                    .forEach(new Consumer<VRPPathVariable>() {
                        @Override
                        public void accept(VRPPathVariable pv) {
                            try {
                                // Rounding absorbs integrality tolerance, so a value such as
                                // 0.9999999 still counts as a used arc.
                                long variableValue = Math.round(cplex.getValue(pv.getPathVar()));
                                double pathWeightValue = cplex.getValue(pv.getPathWeightVar());
                                if (variableValue >= 1) {

                                    LOGGER.debug(String.format("%s[ path: %d, path weight: %s]", pv.getName(), variableValue, pathWeightValue));
                                    existingPathVars.add(pv);
                                    // Each used arc leaving the site starts a new route.
                                    if (pv.getFrom() == site) {
                                        List<VRPPathVariable> newRow = new ArrayList<>();
                                        newRow.add(pv);
                                        paths.add(newRow);
                                    }
                                    if (weightMap.get(pv.getFrom()) == null) {
                                        weightMap.put(pv.getFrom(), new HashMap<>());
                                    }
                                    weightMap.get(pv.getFrom())
                                            .put(pv.getTo(), pathWeightValue);
                                }
                            } catch (IloException e) {
                                LOGGER.debug("Exception" , e);
                            }
                        }
                    });

            // Follows each route by subtracting one demand unit per visited customer from the
            // starting load. For a load of 2 at site to A, the route goes to A then B, 2 becomes 1
            // then 0, and the walk stops at the arc back to the site.
            for (List<VRPPathVariable> path : paths) {
                try {
                    VRPPathVariable var;
                    var = path.get(0);
                    double i = cplex.getValue(var.getPathWeightVar());
                    while (i > 0.0000000000001) {
                        IPersistable lastObject = var.getTo();

                        if ((lastObject instanceof SiteData)) {
                            // Zeroes the remaining load so the loop stops once the route has
                            // reached the site again.
                            i -= i;
                            continue;
                        }

                        // Any used arc leaving the current customer is taken; the one-path-out
                        // constraint allows only one such arc in a solution.
                        VRPPathVariable nextVar = existingPathVars.stream()
                                .filter(pv -> pv.getFrom() == lastObject)
                                .findAny()
                                .orElse(null);

                        path.add(nextVar);
                        var = nextVar;
                        double demandValue = cplex.getValue(customerDemandVars.get(lastObject));
                        i -= demandValue;
                    }
                } catch (IloException e) {
                }
            }

            // Only filled when an arrival-time variable map has been set; the model built in this
            // class creates none.
            if (customerArrivalVars != null) {
                customerArrivalVars.entrySet()
                        .forEach(es -> {
                            IFacilityData customer = es.getKey();
                            IloNumVar variable = es.getValue();

                            try {
                                double arrivalTime = cplex.getValue(variable);
                                customerArrivalsMap.put(customer, arrivalTime);
                            } catch (IloException e) {
                                LOGGER.debug("Exception" , e);
                            }
                        });
            }

            LOGGER.debug("Generated paths:");
            paths.forEach(path -> {
                List<IPersistable> resultRow = new ArrayList<>();

                LOGGER.debug("Path: " + this.site.getName());
                path.forEach(v -> {
                    Double arrivalTime = customerArrivalsMap != null ? (customerArrivalsMap.get(v.getTo()) != null
                            ? customerArrivalsMap.get(v.getTo())
                            : null) : null;
                    LOGGER.debug(" -> " + v.getTo()
                            .getName() + ": " + (arrivalTime != null ? arrivalTime : ""));

                    // The site is left out of the row, so the final return arc adds nothing and
                    // each row lists only customers.
                    if (v.getTo() != this.site) {
                        resultRow.add(v.getTo());
                    }
                });
                result.add(resultRow);
            });
        } catch (IloException e1) {
            LOGGER.debug("Exception" , e1);
            return result;
        }

        return result;
    }

    @Override
    public HashMap<IFacilityData, Map<IFacilityData, Double>> getDistancesMap() {
        // Each of these getters returns the live collection, not a copy, so changes made by the
        // caller affect this object.
        return this.distancesMap;
    }

    @Override
    public HashMap<IFacilityData, Map<IFacilityData, Double>> getCostsMap() {
        return costsMap;
    }

    @Override
    public Set<IPersistable> getSkippedCustomers() {
        return skippedCustomers;
    }

    @Override
    public HashMap<IFacilityData, Map<IFacilityData, Double>> getWeightMap() {
        return weightMap;
    }

    /**
     * provides arrival times for each customer in case when time windows needs to be considered.
     *
     * @return set of customers arrival times.
     */
    @Override
    public HashMap<IFacilityData, Double> getCustomerArrivalsMap() {
        return customerArrivalsMap;
    }

    @Override
    public String getStatus() {
        try {
            if (cplex.getStatus() == IloCplex.Status.Feasible) {
                if (aborter.isAborted()) {
                    return String.format(Messages.ATOOptimizationCPLEX_Terminated_by_User_Result_gap, UserAwareFormatters.format(getMIPRelativeGap()));
                } else {
                    return String.format(Messages.ATOOptimizationCPLEX_Time_Limited_Result_gap, UserAwareFormatters.format(getMIPRelativeGap()));
                }
            } else {
                return String.format(Messages.ATOOptimizationCPLEX_Status_Result_gap, cplex.getStatus()
                        .toString(), UserAwareFormatters.format(getMIPRelativeGap()));
            }
        } catch (IloException e) {
            LOGGER.debug("Exception" , e);
            return IloCplex.Status.Error.toString();
        }
    }


    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getErrorScrollMessage() {
        return errorScrollMessage;
    }

    @Override
    public String getErrorMessageAfterScroll() {
        return errorMessageAfterScroll;
    }


    public SiteData getSite() {
        return site;
    }

    public VehicleType getVehicleType() {
        return vehicleType;
    }

    @Override
    public List<IDestinationData> getCustomers() {
        return customers;
    }

    /**
     * Always returns the scenario's all-periods group, so the TimePeriod branches elsewhere take
     * effect only when this method is overridden.
     */
    public ATimePeriod getTimePeriod() {
        return getExperimentData().getScenario()
                .getAllPeriodsGroup();
    }

    /**
     * Returns the cached path for the pair and product, or searches the scenario's periods in
     * order and caches the first path found. A null result is not stored, so a later call for the
     * same pair searches again.
     */
    protected PathData findExpectedPath(Product product, IPersistable o1, IPersistable o2) {
        PathData expectedPath = null;

        HashMap<IPersistable, HashMap<Product, PathData>> mapFrom = expectedPathsMap.get(o1);
        if (mapFrom == null) {
            expectedPathsMap.put(o1, new HashMap<>());
        }
        HashMap<Product, PathData> mapTo = expectedPathsMap.get(o1)
                .get(o2);
        if (mapTo == null) {
            expectedPathsMap.get(o1)
                    .put(o2, new HashMap<>());
        }

        expectedPath = expectedPathsMap.get(o1)
                .get(o2)
                .get(product);

        if (expectedPath == null) {
            for (ATimePeriod tempTimePeriod : getExperimentData().getScenario()
                    .getPeriods()) {
                expectedPath = ScenarioUtilities.getExpectedPath(experimentData.getScenario(), routeProvider, (IFacilityData) o1, (IFacilityData) o2, vehicleType, product,
                        tempTimePeriod);
                if (expectedPath != null) {
                    expectedPathsMap.get(o1)
                            .get(o2)
                            .put(product, expectedPath);
                    break;
                }
            }
        }
        return expectedPath;
    }

    /**
     * Uses the unit product, which initPathsVariables creates; before that, the product is null.
     */
    protected PathData findExpectedPath(IPersistable o1, IPersistable o2) {
        return findExpectedPath(getFakeProduct(), o1, o2);
    }

    public Product getFakeProduct() {
        return fakeProduct;
    }


    /**
     * Reports a gap of zero when the model is infeasible or when CPLEX cannot return one.
     */
    public double getMIPRelativeGap() {
        try {
            return cplex.getStatus() == IloCplex.Status.Infeasible ? 0
                    : cplex.getMIPRelativeGap();
        } catch (IloException e) {
            LOGGER.debug("Exception" , e);
            return 0;
        }
    }

}
