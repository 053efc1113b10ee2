/*
 * Builds the statistics for one cost-to-serve iteration from an existing network optimization
 * result. buildStats first scans every source-destination sourcing, collecting supplier names and
 * products from all periods but keeping sourcing records only for the configured period name. It
 * then copies each listed statistic table out of the data map; while copying,
 * fillDataForCalculateAndCommonTables harvests per-unit costs into the shared CtsDataForCalculate
 * and running totals into the named-expression map. The totals become an aggregated values table
 * that also feeds two KPI statistics, and CostToServeManager builds its tables from the harvested
 * data last, so it sees every copied table.
 */
package com.garlania.service.business.experiment.cplex.costtoserve;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.data.experiment.no.NetworkOptimizationResult;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.CustomTableColumnMeta;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.CustomTableDataRow;
import com.garlania.data.statistics.CustomTableDataRowEntity;
import com.garlania.data.statistics.CustomTableDataRowEntityTimePeriod;
import com.garlania.data.statistics.CustomTableDsl;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.util.Pair;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.experiment.cplex.no.CPLEXOptimizationAbstract;
import com.garlania.service.business.util.CollectionUtil;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import ilog.concert.IloException;

import jakarta.annotation.Nullable;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.DoubleConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

/**
 * Lombok's constructor takes the final fields without initializers in declaration order:
 * scenarioManager, data, noResult, scenario, iteration, costToServeData, periodName. result and
 * dataForCtsCalculate are created per instance and never reset, so a second buildStats call on the
 * same instance would add every table and flow a second time.
 */
@RequiredArgsConstructor
public class CostToServeIterationStatsProcessor {

    /**
     * Used only to initialise the scenario's unit converter before prices are converted.
     */
    private final ScenarioManager scenarioManager;

    // Statistics copied over from the network optimization result
    private static final List<String> NO_STATISTICS_FOR_DUPLICATE =
            List.of(
                    "i18n-StatisticsNames_Demand",
                    "i18n-StatisticsNames_FlowsDetails",
                    "i18n-StatisticsNames_AllSites",
                    "i18n-StatisticsNames_SitesInitial",
                    "i18n-StatisticsNames_WorkingSites",
                    "i18n-StatisticsNames_SitesFix",
                    "i18n-StatisticsNames_StorageByProduct",
                    "i18n-StatisticsNames_NetOpt_ProductionCost",
                    "i18n-StatisticsNames_NetOpt_ProductionFlows",
                    "i18n-StatisticsNames_MultipleFlowsConstraints",
                    "i18n-StatisticsNames_MultipleStoragesConstraints",
                    "i18n-StatisticsNames_VehicleFlows",
                    "i18n-StatisticsNames_NamedExpressions",
                    "i18n-StatisticsNames_NetOpt_DistanceByDemand",
                    "i18n-StatisticsNames_NetOpt_DemandByDistance",
                    "i18n-StatisticsNames_NetOpt_TotalDemandByDistance");

    /**
     * Keyed by statistic name; a name absent from this map yields an empty named table instead of
     * a copy.
     */
    private final Map<String, NoStatsIndex.CustomTableDataDTO> data;
    private final NetworkOptimizationResult noResult;
    private final Scenario scenario;
    /**
     * Written into the Iteration column of every row of the aggregated values table.
     */
    private final int iteration;
    private final CostToServeData costToServeData;
    /**
     * Sourcings and site change states are kept only when their period name equals this value
     * exactly.
     */
    private final String periodName;

    /**
     * Shared output: copied tables, summary tables, CTS tables and resolved KPI values are all
     * added here, including from inside fillDataForCalculateAndCommonTables.
     */
    private final Container result = new Container();
    /**
     * Built with the no-argument constructor, so its cost-putting methods stay enabled; filled
     * while tables are copied and then handed to CostToServeManager.
     */
    private final CtsDataForCalculate dataForCtsCalculate = new CtsDataForCalculate();

    /**
     * Groups the finished container with the period-filtered site change states and sourcings.
     */
    public record IterationArtifacts(
            Container result, List<SiteChangeState> siteChangeStates, List<SourceDestinationSourcing> sdSourcingList) {
    }

    /**
     * Must run its steps in this order: products and suppliers are needed for prices, prices for
     * copying tables, copied tables for the totals, and all harvested data for CostToServeManager.
     */
    public IterationArtifacts buildStats() {
        // Has to happen before convertedMfgPriceByProductName, which reads
        // scenario.getUnitConverter().
        scenarioManager.initUnitConverter(scenario);
        var settings = costToServeData.getStatisticsSettings();

        result.setSettings(costToServeData.getStatisticsSettings());
        List<SiteChangeState> siteChangeStates = new ArrayList<>();
        List<SourceDestinationSourcing> sdSourcingList = new ArrayList<>();
        // A TreeMap, so the aggregated values table lists expression names in sorted order.
        Map<String, Double> namedExpressionsData = new TreeMap<>();
        Map<String, Double> producedByProductData = new HashMap<>();
        Set<String> customerNames = new HashSet<>();
        Set<String> supplierNames = new HashSet<>();
        // Ordered and deduplicated by name, so two product objects with the same name count once
        // and the price map built from them gets one key per name.
        Set<Product> products = new TreeSet<>(Comparator.comparing(AProduct::getName));

        // Suppliers and products are gathered from every period, so prices and supplier names
        // cover the whole horizon even though only one period's sourcings are returned.
        noResult.getSdsList().forEach(sds -> {
            var period = sds.getPeriodWrapper();
            var source = sds.getSourceWrapper();
            var destination = sds.getDestinationWrapper();
            var product = sds.getProductWrapper();
            var pathData = sds.getPathDataWrapper();
            var amount = sds.getSourcingAmount();
            var vehicle = sds.getVehicleTypeWrapper();

            if (source.getFacilityType() == FacilityType.SUPPLIER) {
                supplierNames.add(source.getName());
            }
            products.add(product);

            if (period.getName().equals(periodName)) {
                sdSourcingList.add(SourceDestinationSourcing.fromWrappers(
                        scenario, period, source, destination, product, pathData, vehicle, amount));
            }
        });
        // Computed after the scan because it depends on the products collected there.
        var mfgPriceByProductName = convertedMfgPriceByProductName(products);
        var normalizedSupplierNames = resolveSupplierNames(supplierNames);

        // List order matters: Demand comes before FlowsDetails so customerNames is complete when
        // flows are split into customer and non-customer flows, and SitesInitial comes after
        // AllSites so its initial costs overwrite those from open sites.
        for (var statisticName : NO_STATISTICS_FOR_DUPLICATE) {
            result.addCustomTable(duplicateTableFromNoResult(
                    statisticName,
                    dataForCtsCalculate,
                    namedExpressionsData,
                    producedByProductData,
                    customerNames,
                    mfgPriceByProductName,
                    normalizedSupplierNames));
        }
        // Fallback when no FlowsDetails row carried a supply cost above the threshold: sums
        // produced flow times converted price, e.g. 10 units of a product priced 2.5 give 25. If
        // the supply column existed but every value was tiny, producedByProductData is empty and
        // 0.0 is stored.
        if (!namedExpressionsData.containsKey(Messages.CostType_Total_Supply_Cost)) {
            namedExpressionsData.put(
                    Messages.CostType_Total_Supply_Cost, calcTotalSupplyCost(producedByProductData, mfgPriceByProductName));
        }

        // The two sinks receive the summed costs and revenue minus costs, and record them only if
        // those statistics exist and are resolved.
        var summaryTables = buildCtsSummaryTables(
                iteration,
                namedExpressionsData,
                v -> addStatisticsIfResolved(
                        result, costToServeData.getStatisticsSettings().getStatistic("i18n-StatisticsNames_TotalCostsSum"), v),
                v -> addStatisticsIfResolved(
                        result, costToServeData.getStatisticsSettings().getStatistic("i18n-StatisticsNames_LinearCosts"), v));
        summaryTables.forEach(result::addCustomTable);

        // Site change states are filtered by the same period name as the sourcings.
        noResult.getSiteChangeStateList().forEach((sc) -> {
            var period = sc.getPeriodOrWrapper();
            var facilityData = sc.getFacilityDataOrWrapper();
            if (period.getName().equals(periodName)) {
                siteChangeStates.add(new SiteChangeState(facilityData, period, sc.isOpen()));
            }
        });

        // Runs after every copied table has filled dataForCtsCalculate, including the dates taken
        // from FlowsDetails.
        try {
            CostToServeManager ctsManager =
                    new CostToServeManager(periodName, iteration, dataForCtsCalculate, settings);
            List<CustomTableData> ctsTables = ctsManager.createCtsTables();
            ctsTables.forEach(result::addCustomTable);
        } catch (IloException e) {
            // The checked CPLEX exception is rethrown unchecked, so buildStats returns nothing
            // when table creation fails.
            throw new RuntimeException(e);
        }
        return new IterationArtifacts(result, siteChangeStates, sdSourcingList);
    }

    /**
     * Converts each product's manufacturing price from its cost unit into the finances unit: a
     * factor of 0.001 and a price of 2000 give 2.0. Uses the scenario's full product list only
     * when the sourcings yielded no products.
     */
    private Map<String, Double> convertedMfgPriceByProductName(Set<Product> products) {
        var converter = scenario.getUnitConverter();
        var productList = products.isEmpty() ? scenario.getProducts() : new ArrayList<>(products);
        return productList.stream().collect(Collectors.toMap(
                AProduct::getName,
                p -> {
                    double factor = converter.getUnitsConversionCoefficient(
                            p.getCostUnit(),
                            costToServeData.getStatisticsSettings().getFinancesUnit());
                    return factor * p.getMfgPrice();
                }));
    }

    /**
     * Falls back to every supplier in the scenario when no sourcing started at a supplier.
     */
    private Set<String> resolveSupplierNames(Set<String> names) {
        return names.isEmpty()
                ? scenario.getSuppliers().stream().map(AFacilityData::getName).collect(Collectors.toSet())
                : names;
    }

    /**
     * Copies one statistic table's headers, rows, conversion factors, product ids and periods into
     * a new table under the same name, after first harvesting its values for the cost calculation.
     */
    private CustomTableData duplicateTableFromNoResult(
            String statisticName,
            CtsDataForCalculate dataForCalculate,
            Map<String, Double> namedExpressionsData,
            Map<String, Double> producedByProductData,
            Set<String> customerNames,
            Map<String, Double> mfgPriceByProduct,
            Set<String> supplierNames) {

        // Same as get: an absent name gives null.
        NoStatsIndex.CustomTableDataDTO statisticFromNo = data.getOrDefault(statisticName, null);
        if (statisticFromNo == null) {
            // An empty table still carries the statistic name, so every listed statistic appears
            // in the result.
            return (CustomTableDsl.headers().rows().name(statisticName).showName().create());
        }

        var builder = CustomTableDsl.headers();
        // Headers keep the source column order, which matches the index positions used on each row
        // array.
        statisticFromNo.columns().forEach((column) -> builder.header(column.getColumnName(), column.getColumnType()));

        List<CustomTableDataRowEntity> rowsEntities = statisticFromNo.rows();
        // Called only for its side effects on the harvested data, totals, customer names and the
        // result container.
        fillDataForCalculateAndCommonTables(
                rowsEntities,
                dataForCalculate,
                statisticName,
                namedExpressionsData,
                producedByProductData,
                customerNames,
                mfgPriceByProduct,
                supplierNames);

        List<Object[]> rows = new ArrayList<>();
        List<Double> factors = new ArrayList<>();
        List<Long> productIds = new ArrayList<>();
        List<CustomTableDataRowEntityTimePeriod> timePeriods = new ArrayList<>();

        // Falls back to column 0 when there is no Iteration column; with no rows the map is empty
        // and the loop below does nothing.
        int iterationIndex = columnIndexMap(rowsEntities).getOrDefault(Messages.Text_Iteration, 0);
        rowsEntities.forEach(row -> {
            var rowArray = getRowArray(row);
            // Turns a numeric iteration such as 2.0 into the integer 2; the value in that column
            // must be a Number.
            rowArray[iterationIndex] = ((Number) rowArray[iterationIndex]).intValue();
            rows.add(rowArray);
            // factors, productIds and timePeriods stay index-aligned with rows, one entry per
            // source row.
            factors.add(row.getProductUnitConversionFactor());
            productIds.add(row.getProductId());
            var period = row.getTimePeriod();
            timePeriods.add(new CustomTableDataRowEntityTimePeriod(period.getStartDate(), period.getEndDate()));
        });
        return builder
                .rows()
                .rowsList(rows)
                .factorsList(factors)
                .productIdsList(productIds)
                .timePeriods(timePeriods)
                .name(statisticName)
                .showName()
                .create();

    }

    /**
     * Each known statistic name selects exactly one branch below; any other name leaves every
     * argument untouched. Each branch reads its columns by name, so every column it asks for must
     * exist in the table.
     */
    private void fillDataForCalculateAndCommonTables(
            List<CustomTableDataRowEntity> dataEntities,
            CtsDataForCalculate dataForCalculate,
            String statisticName,
            Map<String, Double> namedExpressionsData,
            Map<String, Double> producedByProductData,
            Set<String> customerNames,
            Map<String, Double> mfgPriceByProduct,
            Set<String> supplierNames) {

        // Column positions come from the first row's table metadata; an empty table gives an empty
        // map and its loops never run.
        var columnI = columnIndexMap(dataEntities);

        // Per-unit cost excludes the penalty: total 120, penalty 20 and amount 50 give 2.0 per
        // unit and 0.4 penalty per unit, and add 100 to production cost and 20 to penalties.
        if ("i18n-StatisticsNames_NetOpt_ProductionCost".equals(statisticName)) {
            double productionCost = 0;
            double penalties = 0;
            for (CustomTableDataRowEntity rowEntity : dataEntities) {
                var row = getRowArray(rowEntity);
                double totalCost = ((Number) row[columnI.get(Messages.CPLEXOptimization_Total_Cost)]).doubleValue();
                var facility = (String) row[columnI.get(Messages.CPLEXOptimization_Facility)];
                var product = (String) row[columnI.get(Messages.CPLEXOptimization_End_Product)];
                var amount = ((Number) row[columnI.get(Messages.CPLEXOptimization_Amount)]).doubleValue();
                var penalty = ((Number) row[columnI.get(Messages.CPLEXOptimization_Production_Penalty)]).doubleValue();

                // Keyed by facility then product; a later row for the same pair replaces the
                // earlier value.
                dataForCalculate.productionCostsPerUnit.put(facility, product, (totalCost - penalty) / amount);
                dataForCalculate.productionPenaltiesPerItems.put(facility, product, (penalty / amount));
                productionCost += totalCost;
                penalties += penalty;
            }
            // Merged rather than put, because penalties and other totals collect contributions
            // from several tables.
            namedExpressionsData.merge(Messages.CostType_Total_Production_Cost, productionCost - penalties, Double::sum);
            namedExpressionsData.merge(Messages.CostType_Total_Penalties, penalties, Double::sum);
        }
        if ("i18n-StatisticsNames_StorageByProduct".equals(statisticName)) {
            double carryingCostTotal = 0;
            double penalties = 0.0;
            for (var rowEntity : dataEntities) {
                var row = getRowArray(rowEntity);
                String facilityName = (String) row[columnI.get(Messages.CPLEXOptimization_Facility)];
                String product = (String) row[columnI.get(Messages.CPLEXOptimization_Product)];
                var penalty = ((Number) row[columnI.get(Messages.CPLEXOptimization_Storage_Penalty)]).doubleValue();
                var outFlow = ((Number) row[columnI.get(Messages.CPLEXOptimization_Out_Flow)]).doubleValue();

                // Carrying costs are keyed facility then product, while initialStorage below is
                // keyed product then facility.
                dataForCalculate.carryingCosts.put(
                        facilityName,
                        product,
                        ((Number) row[columnI.get(Messages.CPLEXOptimization_Total_Carrying_Cost)]).doubleValue());
                dataForCalculate.initialStorage.put(
                        product,
                        facilityName,
                        ((Number) row[columnI.get(Messages.CPLEXOptimization_Initial_Storage)]).doubleValue());
                // Penalty is spread over outgoing flow, so a penalty of 6 on an out flow of 3
                // stores 2.0 per item.
                dataForCalculate.storagePenaltiesPerItems.put(facilityName, product, (penalty / outFlow));
                carryingCostTotal += ((Number) row[columnI.get(Messages.CPLEXOptimization_Total_Carrying_Cost)]).doubleValue();
                penalties += penalty;
            }
            namedExpressionsData.merge(Messages.CostType_Total_Carrying_Cost, carryingCostTotal, Double::sum);
            namedExpressionsData.merge(Messages.CostType_Total_Penalties, penalties, Double::sum);
        }
        // Also fills customerNames, which the FlowsDetails branch later uses to tell customer
        // flows from internal ones.
        if ("i18n-StatisticsNames_Demand".equals(statisticName)) {
            double revenueTotal = 0;
            double penaltyTotal = 0.0;
            for (var rowEntity : dataEntities) {
                var row = getRowArray(rowEntity);
                var customer = (String) row[columnI.get(Messages.CPLEXOptimization_Customer)];
                var product = (String) row[columnI.get(Messages.CPLEXOptimization_Product)];
                var penalty = ((Number) row[columnI.get(Messages.CPLEXOptimization_Penalty)]).doubleValue();
                var flow = ((Number) row[columnI.get(Messages.CPLEXOptimization_Satisfied)]).doubleValue();

                dataForCalculate.revenuePerItems.put(
                        customer,
                        product,
                        ((Number) row[columnI.get(Messages.CPLEXOptimization_Revenue_per_item)]).doubleValue());
                // Stores the satisfied flow together with the total penalty for that customer and
                // product, not a per-item ratio.
                dataForCalculate.demandPenaltiesPerItems.put(
                        CostToServeManager.k2(customer, product), new Pair(flow, penalty));
                revenueTotal += ((Number) row[columnI.get(Messages.CPLEXOptimization_Revenue_Total)]).doubleValue();
                penaltyTotal += penalty;
                customerNames.add(customer);
            }
            namedExpressionsData.merge(Messages.CostType_Total_Revenue, revenueTotal, Double::sum);
            namedExpressionsData.merge(Messages.CostType_Total_Penalties, penaltyTotal, Double::sum);
        }
        // Only rows whose status equals the Open text contribute; other rows are skipped.
        if ("i18n-StatisticsNames_AllSites".equals(statisticName)) {
            for (var rowEntity : dataEntities) {
                var row = getRowArray(rowEntity);
                if (!Messages.CPLEXOptimization_Open.equals(row[columnI.get(Messages.CPLEXOptimization_Status)])) {
                    continue;
                }
                // Writes the maps directly rather than through putOtherCost or putInitialCost, so
                // the isCts switch does not apply here.
                dataForCalculate.otherCosts.put(
                        (String) row[columnI.get(Messages.CPLEXOptimization_Site)],
                        ((Number) row[columnI.get(Messages.CPLEXOptimization_Other_Cost_per_period)]).doubleValue());
                dataForCalculate.initialCosts.put(
                        (String) row[columnI.get(Messages.CPLEXOptimization_Site)],
                        ((Number) row[columnI.get(Messages.CPLEXOptimization_Initial_Cost)]).doubleValue());
            }
        }
        if ("i18n-StatisticsNames_FlowsDetails".equals(statisticName)) {
            double inCostTotal = 0.0;
            double outCostTotal = 0.0;
            double co2emissionTotal = 0.0;
            double tariffTotal = 0.0;
            double transportCostTotal = 0.0;
            double totalFlowKpi = 0.0;
            double totalPenalties = 0.0;
            // The period of the first row stands for the whole table, so a FlowsDetails table with
            // no rows leaves the dates unset. In buildStats the parameter
            // dataForCalculate and this field are the same object.
            if (!dataEntities.isEmpty()) {
                var currentPeriod = dataEntities.get(0).getTimePeriod();
                dataForCtsCalculate.startDate = currentPeriod.getStartDate();
                dataForCtsCalculate.endDate = currentPeriod.getEndDate();
            }
            // Flows are buffered because customer classification and tariff totals are done after
            // all rows have been read.
            List<CostToServeManager.ProductFlowDto> productFlowDtos = new ArrayList<>();
            for (var rowEntity : dataEntities) {
                var row = getRowArray(rowEntity);
                var from = (String) row[columnI.get(Messages.TableManager_From)];
                var flow = ((Number) row[columnI.get(Messages.CPLEXOptimization_Flow)]).doubleValue();
                var productName = (String) row[columnI.get(Messages.Text_Product)];
                var factor = rowEntity.getProductUnitConversionFactor();
                var period = (String) row[columnI.get(Messages.Text_Period)];
                var destinationPeriod = (String) row[columnI.get(Messages.CPLEXOptimization_Arrival_Period)];
                // Rows that arrive in a different period are dropped entirely, from totals and
                // from the flow lists; Objects.equals also treats two null periods as equal.
                if (!Objects.equals(period, destinationPeriod)) {
                    continue;
                }
                boolean isSupplier = false;
                // The supply cost column is optional; -1 marks its absence and selects the
                // supplier-name fallback.
                int supplyColumnI =  columnI.getOrDefault(Messages.CPLEXOptimization_Flow_Supply_cost, -1);
                if (supplyColumnI >= 0) {
                    var supplyCost = ((Number) row[supplyColumnI]).doubleValue();
                    // Values at or below 1e-5 count as no supply; a supply cost of 30 on a flow of
                    // 10 stores 3.0 per unit and adds 30 to the supply total.
                    if (supplyCost > 1e-5) {
                        dataForCalculate.supplyCosts.put(from, productName, (supplyCost / flow));
                        namedExpressionsData.merge(Messages.CostType_Total_Supply_Cost, supplyCost, Double::sum);
                        isSupplier = true;
                    }
                } else if (supplierNames.contains(from)) {
                    dataForCalculate.supplyCosts.put(from, productName, mfgPriceByProduct.getOrDefault(productName, 0.0));
                    producedByProductData.merge(productName, flow, Double::sum);
                    isSupplier = true;
                }
                // The customer flag starts false and is set in the split loop below; the penalty
                // is divided by flow to give a per-item value.
                productFlowDtos.add(new CostToServeManager.ProductFlowDto(
                        (String) row[columnI.get(Messages.TableManager_From)],
                        (String) row[columnI.get(Messages.TableManager_To)],
                        (String) row[columnI.get(Messages.Text_Product)],
                        false,
                        flow,
                        ((Number) row[columnI.get(Messages.CPLEXOptimization_Distance)]).doubleValue(),
                        ((Number) row[columnI.get(Messages.CPLEXOptimization_Transportation_Cost_per_item)])
                                .doubleValue(),
                        ((Number) row[columnI.get(Messages.CPLEXOptimization_Out_Processing_Cost_per_item)])
                                .doubleValue(),
                        ((Number) row[columnI.get(Messages.CPLEXOptimization_In_Processing_Cost_per_item)])
                                .doubleValue(),
                        ((Number) row[columnI.get(Messages.CPLEXOptimization_Tariff_per_item)]).doubleValue(),
                        factor,
                        ((Number) row[columnI.get(Messages.CPLEXOptimization_Flow_CO2_per_item)]).doubleValue(),
                        ((Number) row[columnI.get(Messages.CPLEXOptimization_Penalty)]).doubleValue() / flow,
                        isSupplier,
                        noResult.getExperimentData().getStatisticsSettings().getDistanceUnit().getName(),
                        (String) row[columnI.get(Messages.CPLEXOptimization_Unit)],
                        (String) row[columnI.get(Messages.CPLEXOptimization_Vehicle_Type)]));

                outCostTotal +=
                        ((Number) row[columnI.get(Messages.CPLEXOptimization_Out_Processing_Cost_total)]).doubleValue();
                inCostTotal +=
                        ((Number) row[columnI.get(Messages.CPLEXOptimization_In_Processing_Cost_total)]).doubleValue();
                co2emissionTotal += ((Number) row[columnI.get(Messages.CPLEXOptimization_Flow_CO2_total)]).doubleValue();
                transportCostTotal +=
                        ((Number) row[columnI.get(Messages.CPLEXOptimization_Transportation_Cost_total)]).doubleValue();
                totalPenalties += ((Number) row[columnI.get(Messages.CPLEXOptimization_Penalty)]).doubleValue();
                // Flow is converted before summing: 100 units at factor 0.5 add 50 to the flow
                // KPI.
                totalFlowKpi += flow * rowEntity.getProductUnitConversionFactor();
            }
            // The flow amount KPI is written straight into the result during copying, not through
            // the summary tables.
            addStatisticsIfResolved(
                    result,
                    costToServeData.getStatisticsSettings().getStatistic("i18n-StatisticsNames_FlowsAmount"),
                    totalFlowKpi);
            namedExpressionsData.merge(Messages.CostType_Total_Outbound_Cost, outCostTotal, Double::sum);
            namedExpressionsData.merge(Messages.CostType_Total_Inbound_Cost, inCostTotal, Double::sum);
            namedExpressionsData.merge(Messages.CostType_Total_CO2_Emission, co2emissionTotal, Double::sum);
            namedExpressionsData.merge(Messages.CostType_Total_Transportation_Cost, transportCostTotal, Double::sum);
            namedExpressionsData.merge(Messages.CostType_Total_Penalties, totalPenalties, Double::sum);
            // Flows ending at a customer from the Demand table go to flowsToCustomer and the
            // customer tariff total; all others go to flows and the general tariff total.
            double customerTariffTotal = 0;
            for (var flow : productFlowDtos) {
                if (!customerNames.contains(flow.getTo())) {
                    dataForCalculate.flows.add(flow);
                    tariffTotal += flow.getTariff() * flow.getAmount();
                } else {
                    flow.isToCustomer = true;
                    customerTariffTotal += flow.getTariff() * flow.getAmount();
                    // Accumulated in converted units, matching totalFlowKpi.
                    dataForCalculate.toCustomerTotalFlow = dataForCalculate.toCustomerTotalFlow + flow.getAmount() * flow.getFactor();
                    dataForCalculate.flowsToCustomer.add(flow);
                }
            }
            namedExpressionsData.merge(Messages.CostType_Total_Customer_Tariffs, customerTariffTotal, Double::sum);
            namedExpressionsData.merge(Messages.CostType_Total_Tariffs, tariffTotal, Double::sum);
        }
        // Sums the other cost of every row into one named total.
        if ("i18n-StatisticsNames_SitesFix".equals(statisticName)) {
            double otherCostTotal = 0;
            for (var rowEntity : dataEntities) {
                var row = getRowArray(rowEntity);
                otherCostTotal += ((Number) row[columnI.get(Messages.CPLEXOptimization_Other_Cost_per_period)]).doubleValue();
            }
            namedExpressionsData.merge(Messages.CostType_Total_Other_Cost, otherCostTotal, Double::sum);
        }
        // Vehicle costs add to the same transportation and CO2 totals as FlowsDetails, and are
        // also stored per source, destination and vehicle type; the CO2 column is looked up by the
        // literal name CO2.
        if ("i18n-StatisticsNames_VehicleFlows".equals(statisticName)) {
            double vehicleCostTotal = 0;
            double co2Total = 0;
            for (var rowEntity : dataEntities) {
                var row = getRowArray(rowEntity);
                double cost = ((Number) row[columnI.get(Messages.CPLEXOptimization_Cost)]).doubleValue();
                vehicleCostTotal += cost;
                co2Total += ((Number) row[columnI.get("CO2")]).doubleValue();
                dataForCalculate.vehicleCostBySourceDestType.put(
                        CostToServeManager.k3(
                                (String) row[columnI.get(Messages.CPLEXOptimization_Source)],
                                (String) row[columnI.get(Messages.CPLEXOptimization_Destination)],
                                (String) row[columnI.get(Messages.CPLEXOptimization_Vehicle_Type)]),
                        cost);
            }
            namedExpressionsData.merge(Messages.CostType_Total_Transportation_Cost, vehicleCostTotal, Double::sum);
            namedExpressionsData.merge(Messages.CostType_Total_CO2_Emission, co2Total, Double::sum);
        }
        // Only the penalty column is read; its sum joins the shared penalty total.
        if ("i18n-StatisticsNames_MultipleFlowsConstraints".equals(statisticName)) {
            double penalties = 0.0;
            for (var rowEntity : dataEntities) {
                var row = getRowArray(rowEntity);
                penalties += ((Number) row[columnI.get(Messages.CPLEXOptimization_Penalty)]).doubleValue();
            }
            namedExpressionsData.merge(Messages.CostType_Total_Penalties, penalties, Double::sum);
        }
        if ("i18n-StatisticsNames_MultipleStoragesConstraints".equals(statisticName)) {
            double penalties = 0.0;
            for (var rowEntity : dataEntities) {
                var row = getRowArray(rowEntity);
                penalties += ((Number) row[columnI.get(Messages.CPLEXOptimization_Penalty)]).doubleValue();
            }
            namedExpressionsData.merge(Messages.CostType_Total_Penalties, penalties, Double::sum);
        }
        // Unlike AllSites, every row counts here regardless of status, and its initial cost
        // replaces any value already stored for that site.
        if ("i18n-StatisticsNames_SitesInitial".equals(statisticName)) {
            double closingCost = 0.0;
            double initialCostTotal = 0.0;
            for (var rowEntity : dataEntities) {
                var row = getRowArray(rowEntity);
                closingCost += ((Number) row[columnI.get(Messages.CPLEXOptimization_Closing_Cost)]).doubleValue();
                double initialCost = ((Number) row[columnI.get(Messages.CPLEXOptimization_Initial_Cost)]).doubleValue();
                initialCostTotal += initialCost;
                dataForCalculate.initialCosts.put(
                        (String) row[columnI.get(Messages.CPLEXOptimization_Site)], initialCost);
            }
            namedExpressionsData.merge(Messages.CostType_Total_Closing_Cost, closingCost, Double::sum);
            namedExpressionsData.merge(Messages.CostType_Total_Initial_Cost, initialCostTotal, Double::sum);
        }
    }

    /**
     * Reads the entity's row data as a CustomTableDataRow and turns it into an array whose
     * positions match the indices from columnIndexMap.
     */
    private Object[] getRowArray(CustomTableDataRowEntity entity) {
        return ((CustomTableDataRow) entity.getData()).getData().toArray();
    }

    /**
     * Public entry that returns a list holding just the aggregated values table, reporting the
     * cost sum and revenue-minus-costs to the two sinks.
     */
    public static List<CustomTableData> buildCtsSummaryTables(
            int iteration,
            Map<String, Double> namedExpressionsData,
            DoubleConsumer totalCostsSink,
            DoubleConsumer linearCostsSink) {
        return List.of(createNamedAggregatedValuesTable(namedExpressionsData, iteration, totalCostsSink, linearCostsSink));
    }

    /**
     * Skips a null or unresolved statistic; otherwise adds the value to the container with 0.0 as
     * its second argument.
     */
    private static void addStatisticsIfResolved(Container result, @Nullable IStatistics statistics, double value) {
        if (null != statistics && statistics.isResolved()) {
            result.addValue(statistics, 0.0, value);
        }
    }

    /**
     * Every entry other than total revenue counts as a cost, including penalties and the CO2
     * emission total: revenue 1000 with production 300 and transport 200 gives costs 500 and a
     * linear value of 500.
     */
    private static CustomTableData createNamedAggregatedValuesTable(
            Map<String, Double> data,
            int iteration,
            DoubleConsumer totalCostsSink,
            DoubleConsumer linearCostsSink) {
        double revenue = 0d;
        double totalCosts = 0d;
        List<Object[]> rows = new ArrayList<>();
        for (var entry : data.entrySet()) {
            if (Messages.CostType_Total_Revenue.equals(entry.getKey())) {
                revenue += entry.getValue();
            } else {
                totalCosts += entry.getValue();
            }
            // One row per entry, in the map's iteration order, each tagged with the iteration
            // number.
            rows.add(new Object[] {iteration, entry.getKey(), entry.getValue()});
        }
        // The sinks are called before the table is built, once per call.
        totalCostsSink.accept(totalCosts);
        linearCostsSink.accept(revenue - totalCosts);
        return (CustomTableDsl.headers()
                .header(Messages.Text_Iteration, CustomTableColumnMeta.ColumnType.NUMBER)
                .header(Messages.CPLEXOptimization_Expression_Name, CustomTableColumnMeta.ColumnType.STRING)
                .header(Messages.CPLEXOptimization_Value, CustomTableColumnMeta.ColumnType.NUMBER)
                .rows()
                .rowsList(rows)
                .name("i18n-StatisticsNames_CostToServeAggregatedValues")
                .showName()
                .create());
    }

    /**
     * Multiplies each product's produced amount by its converted price, treating a product with no
     * price as 0.
     */
    private double calcTotalSupplyCost(
            Map<String, Double> data, Map<String, Double> mfgPriceByProductName) {
        return data.entrySet().stream()
                .mapToDouble(
                        entry -> entry.getValue() * mfgPriceByProductName.getOrDefault(entry.getKey(), 0.0))
                .sum();
    }

    /**
     * Maps column names to positions from the first row's table; column names must be distinct,
     * because Collectors.toMap throws on a duplicate key.
     */
    private Map<String, Integer> columnIndexMap(List<CustomTableDataRowEntity> dataEntities) {
        List<CustomTableColumnMeta> meta = CollectionUtil.isEmpty(dataEntities)
                ? Collections.emptyList()
                : dataEntities.get(0).getTable().getColumnMeta();
        return IntStream.range(0, meta.size())
                .boxed()
                .collect(Collectors.toMap(i -> meta.get(i).getColumnName(), i -> i));
    }

    /**
     * Mutable holder passed between the stats processor and CostToServeManager; fields are public
     * and written directly by the processor.
     */
    public static class CtsDataForCalculate {
        public final List<CostToServeManager.ProductFlowDto> flows = new ArrayList<>();
        public final List<CostToServeManager.ProductFlowDto> flowsToCustomer = new ArrayList<>();

        /**
         * Each Table is keyed by a row key and a column key, usually facility then product;
         * initialStorage reverses that to product then facility.
         */
        public final Table<String, String, Double> productionCostsPerUnit = HashBasedTable.create();
        public final Table<String, String, Double> carryingCosts = HashBasedTable.create();
        public final Table<String, String, Double> revenuePerItems = HashBasedTable.create();
        public final Table<String, String, Double> initialStorage = HashBasedTable.create();
        public final Table<String, String, Double> supplyCosts = HashBasedTable.create();
        public final Table<String, String, Double> storagePenaltiesPerItems = HashBasedTable.create();
        public final Table<String, String, Double> productionPenaltiesPerItems = HashBasedTable.create();
        public final Map<String, Double> otherCosts = new HashMap<>();
        public final Map<String, Double> initialCosts = new HashMap<>();
        /**
         * Keyed by CostToServeManager.k2 of customer and product; the pair holds satisfied flow
         * and total penalty.
         */
        public final Map<String, Pair<Double, Double>> demandPenaltiesPerItems = new HashMap<>();
        public final Map<String, Double> vehicleCostBySourceDestType = new HashMap<>();
        /**
         * Sum of customer-bound flow times its unit conversion factor.
         */
        public Double toCustomerTotalFlow = 0.0;

        /**
         * Taken from the first FlowsDetails row; stay null when that table is absent or empty.
         */
        public LocalDate startDate;
        public LocalDate endDate;
        /**
         * Gates only putInitialCost and putOtherCost; the public maps can still be written
         * directly.
         */
        private boolean isCts = true;

        /**
         * Disables the put methods unless the optimization is a CPLEXCTSOptimization; a null
         * optimization also fails the instanceof test.
         */
        public CtsDataForCalculate(CPLEXOptimizationAbstract<?> optimization) {
            if (!(optimization instanceof CPLEXCTSOptimization)) {
                this.isCts = false;
            }
        }

        /**
         * Leaves isCts true, so both put methods store their values.
         */
        public CtsDataForCalculate() {
        }

        /**
         * Stores the cost only when isCts is true; otherwise the call has no effect.
         */
        public void putInitialCost(String facilityName, double cost) {
            if (isCts) {
                this.initialCosts.put(facilityName, cost);
            }
        }

        /**
         * Same rule as putInitialCost, applied to the other-cost map.
         */
        public void putOtherCost(String facilityName, double cost) {
            if (isCts) {
                this.otherCosts.put(facilityName, cost);
            }
        }
    }
}
