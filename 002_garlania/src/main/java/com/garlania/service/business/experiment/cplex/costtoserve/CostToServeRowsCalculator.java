/*
 * Turns product flow chains, each a list of legs with a shipped amount, into cost-to-serve result
 * rows for one period and iteration. The constructor takes per-facility and per-product cost
 * tables and flow totals. calculate prices every leg of each chain into a CostToServeRowData with
 * LegMetrics, then renders those rows four ways: a wide per-leg table, a light summary, and totals
 * grouped by product and by destination. Facility-wide costs are spread over a chain in proportion
 * to its amount against the facility's total outflow, and near-zero denominators give 0 instead of
 * a division.
 */
package com.garlania.service.business.experiment.cplex.costtoserve;

import com.garlania.data.statistics.Settings;
import com.garlania.data.util.Pair;
import com.garlania.service.business.util.CollectionUtil;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import static java.lang.Math.abs;

public class CostToServeRowsCalculator {

    /**
     * Threshold below which a denominator, factor or cost counts as zero, so a share becomes 0
     * rather than a division by a tiny number.
     */
    private static final double EPS = 1e-5;

    /**
     * Number of leg columns per chain in the wide table; legs past this count are neither priced
     * nor shown.
     */
    private final int maxChainLength;
    private final int iteration;
    private final String period;
    private final Table<String, String, Double> productionCostsPerUnit;
    private final Table<String, String, Double> carryingCosts;
    private final Table<String, String, Double> revenuePerItems;
    private final Table<String, String, Double> supplyCosts;
    private final Table<String, String, Double> storagePenaltiesPerItems;
    private final Table<String, String, Double> productionPenaltiesPerItems;
    private final Map<String, Double> otherCosts;
    private final Map<String, Double> initialCosts;
    /**
     * Total outflow per facility, the denominator when initial and other costs of a facility are
     * spread over the chains leaving it.
     */
    private final Map<String, Double> outflowByFacility;
    private final Map<String, Double> demandPenaltiesPerItems;
    /**
     * Keyed by CostToServeManager.k3(from, to, vehicleType); divided by
     * flowBySourceDestinationVehicleType under the same key it gives a per-unit cost for that
     * vehicle type on that route.
     */
    public final Map<String, Double> vehicleCostBySourceDestType;
    /**
     * Keyed by CostToServeManager.k2(facility, product); the denominator when a facility's
     * carrying cost for a product is spread over chains.
     */
    public final Map<String, Double> outflowByFacilityAndProduct;
    public final Map<String, Double> flowBySourceDestinationVehicleType;

    private final Settings settings;

    public CostToServeRowsCalculator(
        String period,
        int maxChainLength,
        int iteration,
        CostToServeIterationStatsProcessor.CtsDataForCalculate dataForCalculate,
        Map<String, Double> outflowByFacility, Map<String, Double> outflowByFacilityAndProduct,
        Map<String, Double> flowBySourceDestinationVehicleType,
        Settings settings
    ) {
        this.maxChainLength = maxChainLength;
        this.productionCostsPerUnit = dataForCalculate.productionCostsPerUnit;
        this.carryingCosts = dataForCalculate.carryingCosts;
        this.revenuePerItems = dataForCalculate.revenuePerItems;
        this.otherCosts = dataForCalculate.otherCosts;
        this.supplyCosts = dataForCalculate.supplyCosts;
        this.initialCosts = dataForCalculate.initialCosts;
        this.outflowByFacility = outflowByFacility;
        this.iteration = iteration;
        this.period = period;
        // Reduces each pair to second divided by first, a per-unit demand penalty keyed by
        // destination and product; a first value within EPS of zero gives 0. For example (200, 50)
        // becomes 0.25.
        this.demandPenaltiesPerItems = dataForCalculate.demandPenaltiesPerItems.entrySet().stream()
            .collect(Collectors.toMap(
                Map.Entry::getKey,
                e -> {
                    Pair<Double, Double> p = e.getValue();
                    double first = p.getFirst();
                    double second = p.getSecond();
                    return Math.abs(first) < EPS ? 0.0 : second / first;
                }
            ));
        this.storagePenaltiesPerItems = dataForCalculate.storagePenaltiesPerItems;
        this.productionPenaltiesPerItems = dataForCalculate.productionPenaltiesPerItems;
        this.vehicleCostBySourceDestType = dataForCalculate.vehicleCostBySourceDestType;
        this.outflowByFacilityAndProduct = outflowByFacilityAndProduct;
        this.flowBySourceDestinationVehicleType = flowBySourceDestinationVehicleType;
        this.settings = settings;
    }

    /**
     * Each pair holds a chain of legs and the amount moved along it. Row data is built once and
     * reused for all four outputs, so the common and light lists follow input order while the
     * grouped lists are sorted by key.
     */
    public RowsDto calculate(List<Pair<List<CostToServeManager.ProductFlowDto>, Double>> chainDatas) {

        List<CostToServeRowData> costToServeRowData = calculateRowsData(chainDatas);

        List<Object[]> commonRows = new ArrayList<>();
        List<Object[]> lightRows = new ArrayList<>();
        List<Object[]> byProductRows = rowsByProduct(costToServeRowData);
        List<Object[]> byDestinationRows = rowsByDestination(costToServeRowData);
        costToServeRowData.forEach(r -> {
            commonRows.add(commonRow(r));
            lightRows.add(lightRow(r));
        });

        return new RowsDto(commonRows, lightRows, byProductRows, byDestinationRows);
    }

    // Главный расчёт строк
    private List<CostToServeRowData> calculateRowsData(List<Pair<List<CostToServeManager.ProductFlowDto>, Double>> chains) {
        return chains.stream().map(this::calculateRowData).toList();
    }

    // Формирует одну строку себестоимости по цепочке
    private CostToServeRowData calculateRowData(Pair<List<CostToServeManager.ProductFlowDto>, Double> chainData) {

        // The chain must be non-empty, since getFirst throws on an empty list. Product, source,
        // units and factor come from the first leg; destination comes from the last element of the
        // whole chain even when maxChainLength stops the loop earlier.
        List<CostToServeManager.ProductFlowDto> chain = chainData.getFirst();
        CostToServeManager.ProductFlowDto firstPoint = chain.getFirst();

        String distanceUnit = firstPoint.getDistanceUnit();
        String productUnit = firstPoint.getProductUnit();
        String product = firstPoint.product;
        String source = firstPoint.from;
        double amount = chainData.getSecond();

        String destination = chain.getLast().to;
        double distanceTotal = 0;
        // Себестоимость производства (на ед.)
        double productionCostPerUnit = safeValue(productionCostsPerUnit.get(firstPoint.from, firstPoint.product));
        // Стоимость производства на все единицы
        double productionCostTotal = productionCostPerUnit * amount;
        // Стоимость поставки (все единицы)
        double totalSupplyCost = firstPoint.isFromSupplier ? Objects.requireNonNullElse(supplyCosts.get(source, product), 0.0) * amount : 0.0;
        // Транспортные издержки
        double transportationCostTotal = 0;
        // Издержки хранения
        double carryingCostTotal = 0;
        // Складские/входные
        double inCostTotal = 0;
        // Выходные издержки
        double outCostTotal = 0;
        // Себестоимость всего
        double costToServeTotal = 0;
        // Прочее
        double otherCostTotal = 0;
        // Суммарный тариф
        double tariffTotal = 0;
        // Тариф покупателей
        double customerTariffTotal = 0;
        // Начальные затраты
        double initialCostTotal = 0;
        // Суммарный штраф
        double totalPenalty = 0;
        // Собираем показатели по отрезку пути
        List<LegMetrics> legMetrics = new ArrayList<>();

        // The first leg's factor weights the vehicle-type cost and the carrying cost on every leg,
        // while initial and other costs use each leg's own factor.
        double factor = firstPoint.getFactor();
        Iterator<CostToServeManager.ProductFlowDto> iterator = chain.iterator();
        // Walks at most maxChainLength legs; a shorter chain ends at the hasNext check.
        for (int i = 0; i < maxChainLength; i++) {
            if (!iterator.hasNext()) break;

            CostToServeManager.ProductFlowDto point = iterator.next();

            String from = point.from;
            String to = point.to;

            // Расстояние
            double distance = point.distance;
            distanceTotal += distance;

            // Транспортные издержки всего (транспорт на единицу * ед + транспорт по типу машины)
            double transportationCost = amount * point.transportCost + calculateTransportationCostByVehicleType(from, to, point.vehicleType, amount * factor);
            transportationCostTotal += transportationCost;
            // Издержки хранения
            double carryingCost = safeShareCost(amount, outflowByFacilityAndProduct.getOrDefault(CostToServeManager.k2(from, product), 0.0), factor, Objects.requireNonNullElse(carryingCosts.get(from, product), 0.0));
            carryingCostTotal += carryingCost;
            // Складские издержки (входные)
            double inCost = point.inCost * amount;
            inCostTotal += inCost;
            // Выходные издержки
            double outCost = point.outCost * amount;
            outCostTotal += outCost;
            // Прочее
            double otherCostByLeg = calculateOtherCostByLeg(from, amount, point.factor);
            otherCostTotal += otherCostByLeg;
            // Тариф
            double tariff = point.isToCustomer ? 0 : point.getTariff() * amount;
            tariffTotal += tariff;
            // Тариф покупателей
            double customerTariff = point.isToCustomer ? point.getTariff() * amount : 0;
            customerTariffTotal += customerTariff;
            // Начальные издержки
            double initialCost = safeShareCost(amount, outflowByFacility.getOrDefault(from, 0.0), point.getFactor()
                , initialCosts.getOrDefault(from, 0.0));
            initialCostTotal += initialCost;
            // Общие штрафы
            double penalty = point.penalty * amount
                + demandPenaltiesPerItems.getOrDefault(CostToServeManager.k2(to, product), 0.0) * amount
                + Objects.requireNonNullElse(storagePenaltiesPerItems.get(from, product), 0.0) * amount
                + Objects.requireNonNullElse(productionPenaltiesPerItems.get(from, product), 0.0) * amount;
            // The leg penalty sums the leg's own penalty, the per-unit demand penalty at the
            // destination, and the storage and production penalties at the leg's origin, each
            // times amount.
            totalPenalty += penalty;
            // Полная себестоимость
            double costToServe = transportationCost
                + carryingCost
                + inCost
                + outCost
                + otherCostByLeg
                + tariff
                + customerTariff
                + initialCost
                + penalty;

            // Поставка
            if (i == 0) {
                // Supply and production cost belong to the chain once, so they are added only on
                // the first leg; that leg's cts includes them and later legs' cts do not.
                costToServe += totalSupplyCost;
                costToServe += productionCostTotal;
            }
            costToServeTotal += costToServe;

            LegMetrics legMetric = new LegMetrics(from, to, distance, transportationCost, inCost, outCost, carryingCost, otherCostByLeg, costToServe, tariff, customerTariff, initialCost, penalty);
            legMetrics.add(legMetric);
        }

        // Расчёт итоговых метрик
        double costToServePerItem = costToServeTotal / amount;
        // Revenue is looked up at the final destination for the product; a null destination or
        // missing entry gives 0. Per-item values divide the totals by amount, e.g. a cts total of
        // 600 over an amount of 40 gives 15.
        double revenuePerItem = (destination == null) ? 0.0 : Objects.requireNonNullElse(revenuePerItems.get(destination, product), 0.0);
        double revenueTotal = amount * revenuePerItem;
        // Profit per item equals revenue per item minus cts per item, while total profit uses the
        // totals.
        double profitPerItem = revenuePerItem - (costToServeTotal / amount);
        double profitTotal = revenueTotal - costToServeTotal;
        double tariffPerItem = tariffTotal / amount;
        double customerTariffPerItem = customerTariffTotal / amount;
        double initialCostPerItem = initialCostTotal / amount;
        double penaltyPerItem = totalPenalty / amount;

        // Возвращаем все показатели по цепочке
        return new CostToServeRowData()
            .setIteration(iteration)
            .setPeriod(period)
            .setProduct(product)
            .setSource(source)
            .setDestination(destination)
            .setAmount(amount)
            .setProductionCostPerUnit(productionCostPerUnit)
            .setProductionCostTotal(productionCostTotal)
            .setDistanceTotal(distanceTotal)
            .setTransportationCostTotal(transportationCostTotal)
            .setCarryingCostTotal(carryingCostTotal)
            .setInCostTotal(inCostTotal)
            .setOutCostTotal(outCostTotal)
            .setOtherCostTotal(otherCostTotal)
            .setCtsTotal(costToServeTotal)
            .setCtsPerItem(costToServePerItem)
            .setRevenuePerItem(revenuePerItem)
            .setRevenueTotal(revenueTotal)
            .setProfitPerItem(profitPerItem)
            .setProfitTotal(profitTotal)
            .setTariffPerItem(tariffPerItem)
            .setTariffTotal(tariffTotal)
            .setCustomerTariffPerItem(customerTariffPerItem)
            .setCustomerTariffTotal(customerTariffTotal)
            .setInitialCostPerItem(initialCostPerItem)
            .setInitialCostTotal(initialCostTotal)
            .setSupplyCostTotal(totalSupplyCost)
            .setPenaltyPerItem(penaltyPerItem)
            .setPenaltyTotal(totalPenalty)
            .setLegMetrics(legMetrics)
            .setDistanceUnit(distanceUnit)
            .setProductUnit(productUnit)
            .setFactor(factor);
    }

    /**
     * Maps null, NaN and infinite values to 0 so a bad table entry does not spread into the
     * totals.
     */
    private double safeValue(Double value) {
        return (value == null || Double.isNaN(value) || Double.isInfinite(value)) ? 0.0 : value;
    }

    // Формирует строку для общей таблицы по цепочке
    private Object[] commonRow(CostToServeRowData rowData) {

        // Builds one wide row with a fixed layout: identifiers and intermediate points, then for
        // each metric its per-leg cells followed by its total, then the shared summary columns.
        List<Object> row = new ArrayList<>();

        List<Object> pointData = new ArrayList<>();
        List<Object> distanceData = new ArrayList<>();
        List<Object> transportationCostData = new ArrayList<>();
        List<Object> carryingCostData = new ArrayList<>();
        List<Object> inCostData = new ArrayList<>();
        List<Object> outCostData = new ArrayList<>();
        List<Object> otherCostData = new ArrayList<>();
        List<Object> costToServeData = new ArrayList<>();
        List<Object> tariffData = new ArrayList<>();
        List<Object> customerTariffData = new ArrayList<>();
        List<Object> initialCostData = new ArrayList<>();
        List<Object> penaltyData = new ArrayList<>();

        // Заполняем данные из LegMetrics

        Iterator<LegMetrics> iterator = rowData.getLegMetrics().iterator();

        // Every per-leg list gets exactly maxChainLength cells, with nulls padding shorter chains,
        // so rows of different chains line up in the same columns.
        for (int i = 0; i < maxChainLength; i++) {
            if (!iterator.hasNext()) {
                pointData.add(null);
                distanceData.add(null);
                transportationCostData.add(null);
                carryingCostData.add(null);
                inCostData.add(null);
                outCostData.add(null);
                otherCostData.add(null);
                costToServeData.add(null);
                tariffData.add(null);
                customerTariffData.add(null);
                initialCostData.add(null);
                penaltyData.add(null);
            } else {
                LegMetrics legMetrics = iterator.next();

                // The first leg's origin is already the source column, so intermediate points hold
                // the origins of legs 2 onward, maxChainLength - 1 cells. For A→B→C with
                // maxChainLength 3, points are [B, null] and distances [d1, d2, null].
                if (i != 0) pointData.add(legMetrics.from());
                distanceData.add(legMetrics.distance());
                transportationCostData.add(legMetrics.transportationCost());
                carryingCostData.add(legMetrics.carryingCost());
                inCostData.add(legMetrics.inCost());
                outCostData.add(legMetrics.outCost());
                otherCostData.add(legMetrics.otherCost());
                costToServeData.add(legMetrics.cts());
                tariffData.add(legMetrics.tariff());
                customerTariffData.add(legMetrics.customerTariff());
                initialCostData.add(legMetrics.initialCost());
                penaltyData.add(legMetrics.penalty());
            }
        }

        row.add(rowData.getIteration());
        row.add(rowData.getPeriod());
        row.add(rowData.getProduct());
        row.add(rowData.getSource());
        row.addAll(pointData);
        row.add(rowData.getDestination());
        row.add(rowData.getAmount());
        row.add(rowData.getProductUnit());
        row.addAll(distanceData);
        row.add(rowData.getDistanceTotal());
        row.add(rowData.getDistanceUnit());
        row.addAll(transportationCostData);
        row.add(rowData.getTransportationCostTotal());
        row.add(rowData.getProductionCostPerUnit());
        row.add(rowData.getProductionCostTotal());
        row.addAll(carryingCostData);
        row.add(rowData.getCarryingCostTotal());
        row.addAll(inCostData);
        row.add(rowData.getInCostTotal());
        row.addAll(outCostData);
        row.add(rowData.getOutCostTotal());
        row.addAll(otherCostData);

        row.add(rowData.getOtherCostTotal());
        row.addAll(tariffData);
        row.add(rowData.getTariffTotal());
        row.addAll(customerTariffData);
        row.add(rowData.getCustomerTariffTotal());
        row.addAll(initialCostData);
        row.add(rowData.getInitialCostTotal());
        // Penalty and supply cost appear as totals only.
        row.add(rowData.getPenaltyTotal());
        row.add(rowData.getSupplyCostTotal());

        // Per-leg cts cells come last before the summary, and the first one includes supply and
        // production cost.
        row.addAll(costToServeData);
        fillCommonColumns(rowData, row);

        return row.toArray();
    }

    /**
     * Same identifiers as the wide row without intermediate points or per-leg cells, followed by
     * the shared summary columns.
     */
    private Object[] lightRow(CostToServeRowData rowData) {

        List<Object> row = new ArrayList<>();
        row.add(rowData.getIteration());
        row.add(rowData.getPeriod());
        row.add(rowData.getProduct());
        row.add(rowData.getSource());
        row.add(rowData.getDestination());
        row.add(rowData.getAmount());
        row.add(rowData.getProductUnit());
        fillCommonColumns(rowData, row);

        return row.toArray();
    }

    /**
     * Appends the six summary columns shared by the wide and light rows: cts, revenue and profit,
     * each per item then total.
     */
    private void fillCommonColumns(CostToServeRowData rowData, List<Object> row) {
        row.add(rowData.getCtsPerItem());
        row.add(rowData.getCtsTotal());
        row.add(rowData.getRevenuePerItem());
        row.add(rowData.getRevenueTotal());
        row.add(rowData.getProfitPerItem());
        row.add(rowData.getProfitTotal());
    }

    // Формирует строки со сгруппированными показателями по каждому продукту
    private List<Object[]> rowsByProduct(List<CostToServeRowData> rowsData) {
        return rowsByValue(rowsData, CostToServeRowData::getProduct, false);
    }

    private List<Object[]> rowsByDestination(List<CostToServeRowData> rowsData) {
        return rowsByValue(rowsData, CostToServeRowData::getDestination, true);
    }

    /**
     * Groups rows by the key function, dropping rows whose key is null, and emits one summed row
     * per key in ascending key order because of the TreeMap.
     */
    private List<Object[]> rowsByValue(List<CostToServeRowData> rowsData, Function<CostToServeRowData, String> function, boolean isByDest) {
        List<Object[]> rows = new ArrayList<>();

        Map<String, List<CostToServeRowData>> groupedByProduct = rowsData.stream()
            .filter(r -> function.apply(r) != null)
            .collect(Collectors.groupingBy(function, TreeMap::new, Collectors.toList()));

        // Суммируем показатели по группе и считаем значения на единицу
        groupedByProduct.forEach((k, v) -> {
            if (CollectionUtil.isEmpty(v)) {
                return;
            }
            // By destination, each row's amount is weighted by its factor and the unit comes from
            // settings; by product, the raw amount and the first row's unit are used. E.g. amounts
            // 10 and 30 with factors 2 and 1 give 50 by destination and 40 by product.
            double amount = v.stream().mapToDouble(row -> isByDest ? row.getAmount() * row.getFactor() : row.getAmount()).sum();
            double costToServeTotal = v.stream().mapToDouble(CostToServeRowData::getCtsTotal).sum();
            double revenueTotal = v.stream().mapToDouble(CostToServeRowData::getRevenueTotal).sum();
            double profitTotal = v.stream().mapToDouble(CostToServeRowData::getProfitTotal).sum();

            // Iteration and period come from the first row of the group; every row built by this
            // calculator carries the same ones.
            CostToServeRowData firstRow = v.getFirst();

            // List.of rejects null elements, so period and unit must be non-null here. Per-item
            // values divide the summed totals by the summed amount, e.g. cts totals 100 and 500
            // over amounts 10 and 30 give 15.
            List<Object> row = List.of(
                firstRow.getIteration(),
                firstRow.getPeriod(),
                function.apply(firstRow),
                amount,
                isByDest ? settings.getProductUnit().getName(): firstRow.getProductUnit(),
                costToServeTotal / amount,
                costToServeTotal,
                revenueTotal / amount,
                revenueTotal,
                profitTotal / amount,
                profitTotal
            );
            rows.add(row.toArray());
        });

        return rows;
    }


    // Методы для вычисления по складу

    // Прочие издержки по отрезку
    private double calculateOtherCostByLeg(String from,
                                           double factor, double amount) {
        // Spreads the origin facility's other cost over its total outflow and scales by amount and
        // factor; a facility whose outflow is within EPS of zero gets 0. E.g. other cost 300,
        // outflow 150, amount 10, factor 1 gives 20.
        Double otherCost = otherCosts.getOrDefault(from, 0.0);
        Double denominator = outflowByFacility.getOrDefault(from, 0.0);

        if (abs(denominator) < EPS) {
            return 0.0;
        }

        return (otherCost / denominator) * amount * factor;
    }

    /**
     * The per-unit cost of a vehicle type on a route is its cost divided by its flow on that
     * route, scaled by the weighted amount; cost 1000, flow 200 and weighted amount 20 give 100.
     * Only an exactly zero flow returns 0 here, not one within EPS.
     */
    private double calculateTransportationCostByVehicleType(String from, String to, String vehicleType, double weightedAmount) {
        double costByVehicleType = vehicleCostBySourceDestType.getOrDefault(CostToServeManager.k3(from, to, vehicleType), 0.0);
        double amountByVehicleType = flowBySourceDestinationVehicleType.getOrDefault(CostToServeManager.k3(from, to, vehicleType), 0.0);
        return amountByVehicleType == 0d ? 0d : costByVehicleType / amountByVehicleType * weightedAmount;
    }

    /**
     * Share of a facility-wide cost for this chain: amount over facility outflow, times factor,
     * times the cost. Any input within EPS of zero returns 0, and a non-finite result becomes 0.
     * E.g. amount 10, outflow 100, factor 1, cost 500 gives 50.
     */
    private double safeShareCost(double amount, double facilityOutflow, double factor, double costTotalForFacility) {
        if (abs(facilityOutflow) < EPS || abs(factor) < EPS || abs(costTotalForFacility) < EPS) {
            return 0.0;
        }
        return safeValue((amount / facilityOutflow) * factor * costTotalForFacility);
    }

    /**
     * Four row sets returned by calculate; each element is one table row as an object array.
     */
    public record RowsDto(List<Object[]> commonRows,
                          List<Object[]> lightRows,
                          List<Object[]> rowsByProduct,
                          List<Object[]> rowsByDestination) {}
}
