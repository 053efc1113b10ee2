/*
 * Runs a cost-to-serve (CTS) calculation as a CPLEX experiment limited to one time period. In
 * optimization mode, prepareCustomProblemData narrows the problem to that period and the
 * superclass solves it. addSpecificResult then reads solution values through
 * fillDataForCtsCalculate and fillFlowsDataForCalculate into a CtsDataForCalculate and turns them
 * into CTS and summary tables. In any other calculation mode, optimize skips solving and replays a
 * stored optimization run, iteration by iteration, through CostToServeIterationStatsProcessor and
 * onIterationFinished. Preparation sets allTimePeriods and ctsPeriodIndex, which periods() and
 * adjustPeriodIndex return later, so preparation has to run before either is called.
 */
package com.garlania.service.business.experiment.cplex.costtoserve;

import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.experiment.RunStatus;
import com.garlania.data.experiment.costtoserve.CalculationMode;
import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.data.experiment.no.NetworkOptimizationResult;
import com.garlania.data.experiment.no.OptResultStatus;
import com.garlania.data.experiment.no.OptimizationRun;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.util.Pair;
import com.garlania.service.business.RunStatusDetailsHelper;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.experiment.cplex.no.CPLEXOptimizationAbstract;
import com.garlania.service.business.experiment.cplex.no.CustomerVars;
import com.garlania.service.business.experiment.cplex.no.FlowVar;
import com.garlania.service.business.experiment.cplex.no.IntFlowVar;
import com.garlania.service.business.experiment.cplex.no.ProductStorageVars;
import com.garlania.service.business.experiment.cplex.no.ProductionVars;
import com.garlania.service.business.experiment.cplex.no.SinglePeriodProblem;
import com.garlania.service.business.experiment.cplex.no.SiteVars;
import com.garlania.service.business.experiment.cplex.no.SourceDestinationProductFlowVT;
import com.garlania.service.business.experiment.cplex.no.SourceDestinationVehicleFlow;
import com.garlania.service.business.project_units.ProjectUnitManager;

import ilog.concert.IloException;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CPLEXCTSOptimization extends CPLEXOptimizationAbstract<CostToServeData> {

    /**
     * Gives the stored optimization run that optimize replays when the calculation mode is not
     * OPTIMIZATION; it is called once per optimize call.
     */
    private final Supplier<OptimizationRun> optimizationRunSupplier;
    private final ScenarioManager scenarioManager;
    /**
     * Full period list, copied before the problem is narrowed to the CTS period; it stays null
     * until prepareCustomProblemData runs.
     */
    private List<TimePeriod> allTimePeriods;

    /**
     * Position of the CTS period in the full period list; it stays 0 when no start period is
     * configured, which matches the first-period fallback.
     */
    private int ctsPeriodIndex = 0;

  /**
   * Copies the solver settings (big-M use, search type, demand variation type, n-best count, time
   * limit, MIP gap, ignoring unreal routes) from the CTS data into inherited fields after the
   * superclass constructor has run.
   */
  public CPLEXCTSOptimization(CostToServeData data,
                              Scenario scenario,
                              IRouteProvider routeProvider,
                              ProjectUnitManager projectUnitManager,
                              String initializedUsername,
                              Supplier<OptimizationRun> optimizationRunSupplier, ScenarioManager scenarioManager) {
        super(data, scenario, routeProvider, projectUnitManager, initializedUsername);
        useBigM = data.getUseBigM();
        st = data.getSearchType();
        dvt = data.getDemandVariationType();
        nBest = data.getNBest();
        timeLim = data.getTimeLimit();
        mipGap = data.getMipGap();
        ignoreNotRealRoutes = data.isIgnoreNotRealRoutes();

        this.optimizationRunSupplier = optimizationRunSupplier;
        this.scenarioManager = scenarioManager;
    }

    @Override
    public double getExpectedExperimentTime() {
        // The estimate is the time limit multiplied by the number of best solutions, e.g. a limit
        // of 60 with nBest 3 gives 180; with nBest 0 the estimate is 0.
        return this.noData.getTimeLimit() * (this.noData.getNBest());
    }

    @Override
    public int getParallelThreadsNumber() {
        return this.noData.getParallelThreadsNumber();
    }

    @Override
    public void setNoResultStatus(OptResultStatus status) {
        this.noData.setOptResult(status);
    }

    @Override
    public void prepareCustomProblemData() {
        TimePeriod calculationPeriod = this.noData.getStartPeriod();
        List<TimePeriod> allPeriods = this.prob.getPeriods();

        // The copy is taken before setPeriods replaces the problem's list, so periods() can still
        // report every period after the problem is narrowed.
        allTimePeriods = new ArrayList<>(allPeriods);

        // With no start period, the first period is used and ctsPeriodIndex keeps its value of 0;
        // an empty period list would fail at get(0).
        if (calculationPeriod == null) {
            this.prob.setPeriods(List.of(allPeriods.get(0)));
            return;
        }

        TimePeriod ctsTimePeriod = null;
        for (int i = 0; i < allPeriods.size(); i++) {
            TimePeriod currentPeriod = allPeriods.get(i);
            // Periods are matched by name rather than by identity, and the first match wins.
            if (Objects.equals(currentPeriod.getName(), calculationPeriod.getName())) {
                this.ctsPeriodIndex = i;
                ctsTimePeriod = allPeriods.get(i);
                break;
            }
        }

        // A start period whose name matches no problem period stops preparation with an exception.
        if (ctsTimePeriod == null) {
            throw new IllegalArgumentException("Not fount time period: " + calculationPeriod.getName());
        }

        // Set the only periods from the Problem to calculate CTS
        this.prob.setPeriods(List.of(ctsTimePeriod));
    }

    @Override
    protected void addSpecificResult(Container result, int n, int iteration, Map<NoResultContextValue, Object> context) throws IloException {
        var settings = this.noData.getStatisticsSettings();
        // The context must carry the DATA_FOR_CTS_CALCULATE object, which fillDataForCtsCalculate
        // fills in place with the values of solution n.
        var dataForCalculate = (CostToServeIterationStatsProcessor.CtsDataForCalculate) NoResultContextValue.DATA_FOR_CTS_CALCULATE.cast(
                context.get(NoResultContextValue.DATA_FOR_CTS_CALCULATE)
        );

        // After preparation the problem holds a single period, so its first period is the CTS
        // period.
        String ctsPeriodName = this.prob.getPeriods().getFirst().getName();
        CostToServeManager ctsManager = new CostToServeManager(
                ctsPeriodName,
                iteration,
                fillDataForCtsCalculate(
                        dataForCalculate,
                        n
                ),
                settings
        );

        var tables = ctsManager.createCtsTables();

        tables.forEach(result::addCustomTable);

        // CTS summary tables
        Map<String, Map<String, Double>> namedExpressionsData = (Map<String, Map<String, Double>>) NoResultContextValue.TOTAL_COSTS.cast(
                context.get(NoResultContextValue.TOTAL_COSTS)
        );
        // Total costs are keyed by period name, so only the named expressions of the CTS period
        // are passed to the summary builder.
        var namedExpressions = namedExpressionsData.get(ctsPeriodName);

        // The two callbacks add the total-costs-sum statistic and the linear-costs statistic to
        // the result when they can be resolved.
        var summaryTables = CostToServeIterationStatsProcessor.buildCtsSummaryTables(
                iteration,
                namedExpressions,
                v -> addStatisticsIfResolved(
                        result,
                        this.noData.getStatisticsSettings().getStatistic("i18n-StatisticsNames_TotalCostsSum"),
                        v
                ),
                v -> addStatisticsIfResolved(
                        result,
                        this.noData.getStatisticsSettings().getStatistic("i18n-StatisticsNames_LinearCosts"),
                        v
                )
                );

        summaryTables.forEach(result::addCustomTable);
    }

    /**
     * Optimize CTS data based on previous NO result
     */
    @Override
    public void optimize() {
        // for standalone CTS run run regular optimization logic
        if (this.noData.getCalculationMode() == CalculationMode.OPTIMIZATION) {
            // Optimization mode builds and solves the model through the superclass, and results
            // come back through addSpecificResult.
            super.optimize();
            return;
        }

        // The status is set to success up front, and the catch block below switches it to ERROR if
        // any step fails.
        setNoResultStatus(OptResultStatus.SUCCESS);

        try {
            log.debug("Starting cts calculation on NO result...");

            String period = this.noData.getResultPeriod();

            // Without a result period the stored statistics cannot be indexed, so the run aborts
            // through the catch block and records an error.
            if (period == null) {
                // if we have not parsed period from stats - we cannot build CTS
                throw new IloException("No result period found");
            }

            OptimizationRun run = this.optimizationRunSupplier.get();
            var noDataSettings = run.getExperimentData().getStatisticsSettings();
            var currentSettings = this.noData.getStatisticsSettings();

            // keep this consistent units
            currentSettings.setDistanceUnit(noDataSettings.getDistanceUnit());
            currentSettings.setProductUnit(noDataSettings.getProductUnit());
            currentSettings.setFinancesUnit(noDataSettings.getFinancesUnit());
            currentSettings.setTimeUnit(noDataSettings.getTimeUnit());

            Scenario scenario = run.getScenario();
            List<CustomTableData> customTableData = run.getStatisticsContainer().getCustomTableData();
            // Results are sorted by index so iterations are processed in ascending order; the
            // statistics use one-based iteration numbers, hence getIndex() + 1 below.
            List<NetworkOptimizationResult> sortedResults = run.getResults().stream()
                    .sorted(Comparator.comparingInt(NetworkOptimizationResult::getIndex))
                    .toList();

            // The index over the stored custom tables is built once for the result period and then
            // queried per iteration.
            var index = NoStatsIndex.build(customTableData, period);
            // Loop over each of results entries
            for (NetworkOptimizationResult res : sortedResults) {
                // Get statistics for iteration
                var dataByIter = index.getDataByIter(res.getIndex() + 1);
                // Process result and fill up data for cts calculate
                CostToServeIterationStatsProcessor processor = new CostToServeIterationStatsProcessor(
                        this.scenarioManager,
                        dataByIter,
                        res,
                        scenario,
                        res.getIndex() + 1,
                        this.noData,
                        period
                );
                // The processor builds the site change states, the sourcing list and the result
                // for one iteration, and these are passed on as if a solve had just finished.
                CostToServeIterationStatsProcessor.IterationArtifacts stats = processor.buildStats();

                // Pass the processed iteration data on
                onIterationFinished(stats.siteChangeStates(), stats.sdSourcingList(), stats.result(), this.noData.getId());
            }

            updateStatus(Messages.CPLEXOptimization_Optimization_in_progress);
        } catch (Exception ee) {
            log.debug("Exception caught", ee);
            setNoResultStatus(OptResultStatus.ERROR);
            this.noData.setProperty(RunStatusDetailsHelper.createPropertyError(RunStatus.HAS_ERRORS, ee));

        } finally {
            // Cleanup runs whether the replay succeeded or failed.
            finalCleanup();
        }
    }

    /**
     * Maps CPLEX solution variable to Result data
     */
    private CostToServeIterationStatsProcessor.CtsDataForCalculate fillDataForCtsCalculate(
            CostToServeIterationStatsProcessor.CtsDataForCalculate dataForCalculate,
            int n
    ) throws IloException {
        // Only the single CTS period's subproblem is read, since preparation left exactly one
        // period.
        TimePeriod period = prob.getPeriods().getFirst();
        SinglePeriodProblem spp = prob.getProbByPeriods().get(period);

        dataForCalculate.startDate = period.getStartDate();
        dataForCalculate.endDate = period.getEndDate();

        // Site entries with null variables are skipped, and a site counts as open when its open
        // variable exceeds 0.5, which tolerates solver values that are slightly off integral.
        for (Map.Entry<SiteData, SiteVars> entry : spp.getSitesByPeriod().entrySet()) {
            SiteVars sv = entry.getValue();
            if (sv == null) {
                continue;
            }

            // Only open sites
            if (getValue(sv.getOpenVar(), n) > 0.5) {
                // for each product -> unit cost
                for (Map.Entry<Product, List<ProductionVars>> e : sv.getProductions().entrySet()) {
                    for (ProductionVars pv : e.getValue()) {
                        double amount = getValue(pv.getOutFlow().getFlow(), n);
                        double minFlowAmount = getValue(pv.getOutFlow().getMinFlow(), n);
                        double maxFlowAmount = getValue(pv.getOutFlow().getMaxFlow(), n);

                        // Penalties combine the min-flow and max-flow amounts with their penalty
                        // rates and are then spread per unit produced, e.g. min flow 10 at penalty
                        // 5 over an amount of 100 gives 0.5 per item.
                        double minPenalties = minFlowAmount * pv.getMinPenalty();
                        double maxPenalties = maxFlowAmount * pv.getMaxPenalty();

                        double penalties = (minPenalties + maxPenalties);

                        // When the amount is positive, totalCost / amount reduces to the
                        // production variable's unit cost; a zero amount records 0.
                        double totalCost = amount * pv.getCost();
                        dataForCalculate.productionCostsPerUnit.put(
                                sv.getData().getName(),
                                pv.getProduct().getName(),
                                amount > 0 ? (totalCost / amount) : 0.0
                        );

                        dataForCalculate.productionPenaltiesPerItems.put(
                                sv.getData().getName(),
                                pv.getProduct().getName(),
                                penalties <= 0 || amount <= 0 ? 0 : (penalties / amount)
                        );
                    }
                }

                // for each product -> carrying cost
                for (Map.Entry<Product, ProductStorageVars> e : sv.getStorages().entrySet()) {
                    Product p = e.getKey();
                    ProductStorageVars psv = e.getValue();
                    double outFlow = getValue(sv.getOutFlowsExpr().get(p), n);
                    double cost = getValue(psv.getCostExpression(), n);
                    double initial = psv.getInitStock();

                    // Min storage is weighted by the min penalty minus the safe penalty, and safe
                    // and max storage by their own penalties; missing variables count as 0. E.g.
                    // min penalty 10, safe penalty 4, min storage 3 and safe storage 5 give 6*3 +
                    // 4*5 = 38, later divided by the site's outflow.
                    double penaltyS = (psv.getMinPenalty() - psv.getSafePenalty()) * (psv.getMinStorage() != null ? getValue(psv.getMinStorage(), n) : 0.0) +
                            psv.getSafePenalty() * (psv.getSafeStorage() != null ? getValue(psv.getSafeStorage(), n) : 0.0) +
                            psv.getMaxPenalty() * (psv.getMaxStorage() != null ? (getValue(psv.getMaxStorage(), n)) : 0.0);

                    // Initial stock includes the storage level solved for the previous period,
                    // when the site has one and that period stores the same product.
                    if (sv.getPrevPeriod() != null) {
                        ProductStorageVars prevStorage = sv.getPrevPeriod().getStorage(psv.getProduct());
                        if (prevStorage != null) {
                            initial += getValue(prevStorage.getStorage(), n);
                        }
                    }

                    // Costs within 0.00001 of zero, and NaN costs, are recorded as 0.
                    dataForCalculate.carryingCosts.put(
                            sv.getData().getName(),
                            p.getName(),
                            Math.abs(cost) < 0.00001 || Double.isNaN(cost) ? 0.0 : cost
                    );
                    // Initial storage is keyed by product first and site second, the reverse of
                    // the other per-site maps.
                    dataForCalculate.initialStorage.put(
                            p.getName(),
                            sv.getData().getName(),
                            initial
                    );

                    dataForCalculate.storagePenaltiesPerItems.put(
                            sv.getData().getName(),
                            p.getName(),
                            penaltyS <= 0 || outFlow <= 0 ? 0 : (penaltyS / outFlow)
                    );
                }
            }
        }

        // computeIfAbsent keeps the flow and penalty of only the first flow per customer and
        // product pair, while revenue is put again for every flow.
        for (CustomerVars cv : spp.getCustomersByPeriod().values()) {
            for (Map.Entry<Product, List<FlowVar>> e : cv.getIntFlowsByProducts().entrySet()) {
                for (FlowVar fv : e.getValue()) {

                    // A missing min or max flow variable contributes no penalty.
                    double flowMin =  fv.getMinFlow() == null ? 0.0 : getValue(fv.getMinFlow(), n);
                    double flowMax =  fv.getMaxFlow() == null ? 0.0 : getValue(fv.getMaxFlow(), n);
                    double penaltyP = (fv.getMinPenalty() * flowMin) + (fv.getMaxPenalty() * flowMax);

                    double flowValue = getValue(fv.getFlow(), n);

                    dataForCalculate.demandPenaltiesPerItems.computeIfAbsent(CostToServeManager.k2(cv.getData().getName(), e.getKey().getName()), k -> new Pair<>(
                            flowValue,
                            penaltyP
                    ));

                    dataForCalculate.revenuePerItems.put(
                            cv.getData().getName(),
                            e.getKey().getName(),
                            fv.getCost()
                    );
                }
            }
        }
        // fill up all data which include flow information
        fillFlowsDataForCalculate(dataForCalculate, spp, n);

        return dataForCalculate;
    }

    private void fillFlowsDataForCalculate(
            CostToServeIterationStatsProcessor.CtsDataForCalculate dataForCalculate,
            SinglePeriodProblem spp,
            int n
    ) throws IloException {
        // Vehicle counts are rounded to whole numbers, e.g. a solver value of 2.9999 becomes 3,
        // and their cost is the count times the objective coefficient; zero counts are skipped.
        for (SourceDestinationVehicleFlow flow : spp.getVehicleFlows()) {
            IntFlowVar fv = flow.getFlowVar();
            int flowValue = (int) Math.round(getValue(fv.getFlow(), n));

            // skip unused vehicle flows
            if (flowValue == 0) {
                continue;
            }

            String vehicleType = flow.getVehicleType().getName();
            String source = flow.getFrom().getName();
            String dest = flow.getTo().getName();

            dataForCalculate.vehicleCostBySourceDestType.put(CostToServeManager.k3(source, dest, vehicleType),
                    flowValue * flow.getObjCoeff());
        }

        // Flows are skipped if they are not initialised, touch a closed site, or arrive in a
        // different period; sites absent from the site map are not checked and so count as open.
        for (SourceDestinationProductFlowVT flow : spp.getFlows()) {
            if (!flow.isInited()) {
                continue;
            }

            // skip flows from or to closed sites
            SiteVars sv = spp.getSitesByPeriod().get(flow.getFrom());
            if (sv != null) {
                if (!(getValue(sv.getOpenVar(), n) > 0.5)) continue;
            }

            sv = spp.getSitesByPeriod().get(flow.getTo());
            if (sv != null) {
                if (!(getValue(sv.getOpenVar(), n) > 0.5)) continue;
            }

            // Flows that carry goods into another period are left out, so only flows within the
            // CTS period are costed.
            if (!Objects.equals(flow.getPeriod().getName(), flow.getDestinationPeriod().getName())) {
                continue;
            }

            double flowValue = getValue(flow.getFlowVar().getFlow(), n);
            double penalty = getValue(flow.getFlowVar().getMinFlow(), n) * flow.getFlowVar().getMinPenalty() +
                    getValue(flow.getFlowVar().getMaxFlow(), n) * flow.getFlowVar().getMaxPenalty();

            // skip zero requirements flows
            if (flowValue > 0 || penalty > 0) {

                PathData path = flow.getPath();
                // A flow without a path is labelled N/A and gets distance -1; a path without a
                // vehicle type is labelled Default.
                String vehicle = path == null ? Messages.CPLEXOptimization_N_A : (path.getVehicleType() == null ? Messages.CPLEXOptimization_Default : path.getVehicleType().toString());
                double distance = (path == null) ? -1 : path.calculateExpectedTravelDistance(routeProvider, flow.getFrom(), flow.getTo(), outputDistanceUnit);

                boolean isFromSupplier = flow.getFrom().getFacilityType() == FacilityType.SUPPLIER;
                // For flows that start at a supplier, the supplier's product cost for this period
                // is recorded as the supply cost.
                if (isFromSupplier) {
                    // supply cost is taken from the supplier's product costs
                    dataForCalculate.supplyCosts.put(
                            flow.getFrom().getName(),
                            flow.getP().getName(),
                            spp.getSuppliersByPeriod().get(flow.getFrom()).getCosts().get(flow.getP())
                    );
                }

                // The factor converts the product's quantity into the output volume unit; e.g. a
                // factor of 0.5 with a flow of 40 adds 20 to the customer total below.
                double factor = flow.getP().convertToUnit(outputVolumeUnit);
                boolean isToCustomer = flow.getTo().getFacilityType() == FacilityType.CUSTOMER;
                var dto = new CostToServeManager.ProductFlowDto(
                        flow.getFrom().getName(),
                        flow.getTo().getName(),
                        flow.getP().getName(),
                        false,
                        flowValue,
                        distance,
                        flow.getTransportCost(),
                        flow.getOutCost(),
                        flow.getInCost(),
                        flow.getTariff(),
                        factor,
                        flow.getCo2(),
                        flowValue > 0 ? penalty / flowValue : 0.0,
                        isFromSupplier,
                        outputDistanceUnit.getName(),
                        flow.getP()
                                .getUnit()
                                .getName(),
                        vehicle
                );

                // Flows into customers go to a separate list and count toward the total delivered
                // to customers; all other flows go to the general list.
                if (isToCustomer) {
                    dataForCalculate.toCustomerTotalFlow += factor * flowValue;
                    dto.isToCustomer = true;

                    dataForCalculate.flowsToCustomer.add(dto);
                } else {
                    dataForCalculate.flows.add(dto);
                }
            }
        }
    }

    /**
     * A missing variable reads as 0 instead of being queried from the solver.
     */
    private double getValue(IloNumVar value, int n) throws IloException {
        return value != null ? cplex.getValue(value, n): 0.0;
    }

    @Override
    protected double getValue(IloNumExpr expr, int n) throws IloException {
        // n of -1 reads the current solution, and any other n reads solution n of the CPLEX
        // solution pool.
        return n == -1 ? cplex.getValue(expr) : cplex.getValue(expr, n);
    }

    @Override
    protected int adjustPeriodIndex(int index) {
        // The given index is ignored, so every period lookup maps to the CTS period's position in
        // the full period list.
        return this.ctsPeriodIndex;
    }

    @Override
    protected List<TimePeriod> periods() {
        // Returns the full period list saved before narrowing, not the single period the problem
        // now holds.
        return this.allTimePeriods;
    }
}
