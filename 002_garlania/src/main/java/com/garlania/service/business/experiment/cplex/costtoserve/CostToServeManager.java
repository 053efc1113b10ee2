/*
 * Turns one period's product flows into cost-to-serve tables. buildChains totals each flow's
 * amount times factor per source facility, per source and product, and per source, destination and
 * vehicle type. It then traces each customer delivery backwards through upstream flows and initial
 * storage, producing source-to-customer chains with their amounts. CostToServeRowsCalculator turns
 * those chains and totals into rows for four tables, and the number of per-leg columns follows the
 * longest chain. Chain building uses up flow amounts and initial storage in the shared input, and
 * the header builders depend on it having run first.
 */
package com.garlania.service.business.experiment.cplex.costtoserve;

import com.garlania.data.resource.Messages;
import com.garlania.data.statistics.CustomTableColumnMeta.ColumnType;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.CustomTableDataRowEntityTimePeriod;
import com.garlania.data.statistics.CustomTableDsl;
import com.garlania.data.statistics.CustomTableDsl.CustomTableMetaBuilder;
import com.garlania.data.statistics.Settings;
import com.garlania.data.util.Pair;

import ilog.concert.IloException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CostToServeManager {

    /**
     * Separator placed between the parts of the composite map keys built by k2 and k3.
     */
    static final String SEP = "\\u001F";

    /**
     * Number of flows in the longest chain found so far. It stays 0 until buildChains runs, and
     * both addDynamicHeaders and the rows calculator read it.
     */
    private int maxChainLength = 0;
    /**
     * Sum of amount times factor over every flow leaving a facility, keyed by the flow's from
     * name.
     */
    private final Map<String, Double> outflowByFacility = new HashMap<>();
    /**
     * The same weighted sum, keyed by k2(from, product).
     */
    private final Map<String, Double> outflowByFacilityAndProduct = new HashMap<>();
    /**
     * The same weighted sum, keyed by k3(from, to, vehicleType). Because the parts are joined with
     * string concatenation, a null vehicle type becomes the text null in the key.
     */
    private final Map<String, Double> flowBySourceDestinationVehicleType = new HashMap<>();
    private final int itCounter;
    private final String period;
    private final Settings settings;
    private final CostToServeIterationStatsProcessor.CtsDataForCalculate dataForCalculate;

    /**
     * Only stores its inputs; no chains or totals exist until createCtsTables runs.
     */
    public CostToServeManager(String period, int itCounter, CostToServeIterationStatsProcessor.CtsDataForCalculate dataForCalculate, Settings settings) throws IloException {
        this.itCounter = itCounter;
        this.period = period;
        this.settings = settings;
        this.dataForCalculate = dataForCalculate;
    }

    /**
     * buildChains must come first, because it fills the three outflow maps and sets
     * maxChainLength, which the calculator and the header methods read. Every common row gets the
     * same start and end dates, and that same list is also given to the light table. The
     * by-product and by-destination tables get no time periods.
     */
    public List<CustomTableData> createCtsTables() throws IloException {

        List<Pair<List<ProductFlowDto>, Double>> chains = buildChains(dataForCalculate);

        CostToServeRowsCalculator rowsCalculator = new CostToServeRowsCalculator(period, maxChainLength, itCounter, dataForCalculate, outflowByFacility, outflowByFacilityAndProduct, flowBySourceDestinationVehicleType, settings);
        CostToServeRowsCalculator.RowsDto rows = rowsCalculator.calculate(chains);
        ArrayList<CustomTableDataRowEntityTimePeriod> periods = new ArrayList<>();
        rows.commonRows().forEach(r -> periods.add(new CustomTableDataRowEntityTimePeriod(dataForCalculate.startDate, dataForCalculate.endDate)));

        return List.of(
                headersForCommonTable().rows().rowsList(rows.commonRows()).name("i18n-StatisticsNames_CostToServe").timePeriods(periods).showName().create(),
                headersForLightTable().rows().rowsList(rows.lightRows()).name("i18n-StatisticsNames_CostToServeLight").timePeriods(periods).showName().create(),
                headersForCtsBySomethingTable(Messages.CPLEXOptimization_Product).rows().rowsList(rows.rowsByProduct()).name("i18n-StatisticsNames_CostToServeByProduct").showName().create(),
                headersForCtsBySomethingTable(Messages.CPLEXOptimization_Destination).rows().rowsList(rows.rowsByDestination()).name("i18n-StatisticsNames_CostToServeByDest").showName().create()
        );
    }

    private CustomTableMetaBuilder headersForCommonTable() {
        CustomTableDsl.CustomTableMetaBuilder builder = CustomTableDsl.headers()
                .header(Messages.Text_Iteration, ColumnType.NUMBER)
                .header(Messages.Text_Period, ColumnType.STRING)
                .header(Messages.CPLEXOptimization_Product, ColumnType.STRING)
                .header(Messages.CPLEXOptimization_Source, ColumnType.STRING);

        // The points run is one column shorter than the leg runs because a chain of n flows passes
        // through n-1 intermediate facilities between the Source and Destination columns.
        addDynamicHeaders(Messages.CTS_Point, ColumnType.STRING, builder, true)
                .header(Messages.CPLEXOptimization_Destination, ColumnType.STRING)
                .header(Messages.CTS_Amount, ColumnType.NUMBER)
                .header(Messages.CTS_ProductUnit, ColumnType.STRING);

        addDynamicHeaders(Messages.CTS_DistanceByLeg, builder)
                .header(Messages.CTS_DistanceTotal, ColumnType.NUMBER)
                .header(Messages.CTS_DistanceUnit, ColumnType.STRING);

        addDynamicHeaders(Messages.CTS_TransportationCostByLeg, builder)
                .header(Messages.CTS_TransportationCostTotal, ColumnType.NUMBER)
                .header(Messages.CTS_ProductionCostPerItem, ColumnType.NUMBER)
                .header(Messages.CTS_ProductionCostTotal, ColumnType.NUMBER);

        addDynamicHeaders(Messages.CTS_CarryingCostByLeg, builder)
                .header(Messages.CTS_CarryingCostTotal, ColumnType.NUMBER);

        addDynamicHeaders(Messages.CTS_InProcessingCostByLeg, builder)
                .header(Messages.CTS_InProcessingCostTotal, ColumnType.NUMBER);

        addDynamicHeaders(Messages.CTS_OutProcessingCostByLeg, builder)
                .header(Messages.CTS_OutProcessingCostTotal, ColumnType.NUMBER);

        addDynamicHeaders(Messages.CTS_OtherCostByLeg, builder)
                .header(Messages.CTS_OtherCostTotal, ColumnType.NUMBER);

        addDynamicHeaders(Messages.CTS_TariffPerLeg, builder)
                .header(Messages.CTS_TariffTotal, ColumnType.NUMBER);

        addDynamicHeaders(Messages.CTS_CustomerTariffPerLeg, builder)
                .header(Messages.CTS_CustomerTariffTotal, ColumnType.NUMBER);

        addDynamicHeaders(Messages.CTS_InitialCostPerLeg, builder)
                .header(Messages.CTS_InitialCostTotal, ColumnType.NUMBER)
                .header(Messages.CTS_PenaltyTotal, ColumnType.NUMBER)
                .header(Messages.CTS_SupplyCostTotal, ColumnType.NUMBER);

        addDynamicHeaders(Messages.CTS_CostToServeByLeg, builder)
                .header(Messages.CTS_CostToServePerItem, ColumnType.NUMBER)
                .header(Messages.CTS_CostToServeTotal, ColumnType.NUMBER)
                .header(Messages.CTS_RevenuePerItem, ColumnType.NUMBER)
                .header(Messages.CTS_RevenueTotal, ColumnType.NUMBER)
                .header(Messages.CTS_ProfitPerItem, ColumnType.NUMBER)
                .header(Messages.CTS_ProfitTotal, ColumnType.NUMBER);
        return builder;
    }

    private CustomTableMetaBuilder headersForLightTable() {
        return CustomTableDsl.headers()
                .header(Messages.Text_Iteration, ColumnType.NUMBER)
                .header(Messages.Text_Period, ColumnType.STRING)
                .header(Messages.CPLEXOptimization_Product, ColumnType.STRING)
                .header(Messages.CPLEXOptimization_Source, ColumnType.STRING)
                .header(Messages.CPLEXOptimization_Destination, ColumnType.STRING)
                .header(Messages.CTS_Amount, ColumnType.NUMBER)
                .header(Messages.CTS_ProductUnit, ColumnType.STRING)
                .header(Messages.CTS_CostToServePerItem, ColumnType.NUMBER)
                .header(Messages.CTS_CostToServeTotal, ColumnType.NUMBER)
                .header(Messages.CTS_RevenuePerItem, ColumnType.NUMBER)
                .header(Messages.CTS_RevenueTotal, ColumnType.NUMBER)
                .header(Messages.CTS_ProfitPerItem, ColumnType.NUMBER)
                .header(Messages.CTS_ProfitTotal, ColumnType.NUMBER);
    }

    /**
     * Shared layout for the by-product and by-destination tables, where columnName labels the
     * grouping column.
     */
    private CustomTableMetaBuilder headersForCtsBySomethingTable(String columnName) {
        return CustomTableDsl.headers()
                .header(Messages.Text_Iteration, ColumnType.NUMBER)
                .header(Messages.Text_Period, ColumnType.STRING)
                .header(columnName, ColumnType.STRING)
                .header(Messages.CTS_Amount, ColumnType.NUMBER)
                .header(Messages.CTS_ProductUnit, ColumnType.STRING)

                .header(Messages.CTS_CostToServePerItem, ColumnType.NUMBER)
                .header(Messages.CTS_CostToServeTotal, ColumnType.NUMBER)
                .header(Messages.CTS_RevenuePerItem, ColumnType.NUMBER)
                .header(Messages.CTS_RevenueTotal, ColumnType.NUMBER)
                .header(Messages.CTS_ProfitPerItem, ColumnType.NUMBER)
                .header(Messages.CTS_ProfitTotal, ColumnType.NUMBER);

    }

    private CustomTableDsl.CustomTableMetaBuilder addDynamicHeaders(String columnName, CustomTableDsl.CustomTableMetaBuilder builder) {
        return addDynamicHeaders(columnName, ColumnType.NUMBER, builder, false);
    }

    private CustomTableDsl.CustomTableMetaBuilder addDynamicHeaders(String columnName, ColumnType columnType, CustomTableDsl.CustomTableMetaBuilder builder, boolean isPoints) {
        for (int i = 0; i < maxChainLength; i++) {
            if (isPoints && i == maxChainLength - 1) { // skip last point
                break;
            }
            builder.header(columnName + " " + this.toRoman(i + 1), columnType);
        }
        return builder;
    }

    private List<Pair<List<ProductFlowDto>, Double>> buildChains(CostToServeIterationStatsProcessor.CtsDataForCalculate dataForCalculate) {
        ArrayList<Pair<List<ProductFlowDto>, Double>> chains = new ArrayList<>();

        // Customer flows are handled in order of destination, then product, then source, then
        // vehicle type. That order decides which customer gets the upstream supply first. Two
        // customer flows with equal to, product, from and vehicle type count as one in this set,
        // and only the first is kept.
        Comparator<ProductFlowDto> comparatorForFlows = Comparator.comparing((ProductFlowDto o) -> o.to).thenComparing(o -> o.product).thenComparing(o -> o.from)
                .thenComparing(o -> o.vehicleType, Comparator.nullsFirst(Comparator.naturalOrder()));
        TreeSet<ProductFlowDto> toCustomers = new TreeSet<>(comparatorForFlows);
        // Keyed by k2(product, to), so each list holds the flows delivering a product into a
        // facility. buildChain finds a flow's upstream supply with k2(product, from).
        TreeMap<String, List<ProductFlowDto>> flowsByDestAndProduct = new TreeMap<>();

        toCustomers.addAll(dataForCalculate.flowsToCustomer);
        // Totals are recorded here, before any chain is built, so they use the original amounts
        // rather than what buildChain leaves after using them up.
        for (ProductFlowDto fv : dataForCalculate.flows) {
            fillDataFromFlow(fv);
            flowsByDestAndProduct.computeIfAbsent(k2(fv.product, fv.to), key -> new ArrayList<>()).add(fv);
        }
        for (ProductFlowDto fv : dataForCalculate.flowsToCustomer) {
            fillDataFromFlow(fv);
        }

        // Largest first, so a facility's biggest incoming flow is drawn on before smaller ones.
        for (List<ProductFlowDto> entry : flowsByDestAndProduct.values()) {
            entry.sort((a, b) -> Double.compare(b.amount, a.amount));
        }

        // Customers share the flow lists and initialStorage, whose amounts buildChain reduces, so
        // customers earlier in the set order draw supply first.
        toCustomers.forEach(toCustomerFlow -> chains.addAll(this.createChainsByCustomer(toCustomerFlow, flowsByDestAndProduct)));
        return chains;
    }

    /**
     * For example, amount 10 with factor 2.5 adds 25 to each of the three totals for that flow.
     */
    private void fillDataFromFlow(ProductFlowDto fv) {
        double weighted = fv.amount * fv.factor;
        this.outflowByFacility.merge(fv.from, weighted, Double::sum);
        this.outflowByFacilityAndProduct.merge(k2(fv.from, fv.product), weighted, Double::sum);
        this.flowBySourceDestinationVehicleType.merge(k3(fv.from, fv.to, fv.vehicleType), weighted, Double::sum);
    }

    /**
     * Changes shared state: amounts in the given map and in initial storage are used up, so a
     * later call sees less supply.
     */
    public List<Pair<List<ProductFlowDto>, Double>> createChainsByCustomer(ProductFlowDto toCustomer, Map<String, List<ProductFlowDto>> flowsByDestAndProduct) {
        ArrayList<Pair<List<ProductFlowDto>, Double>> result = new ArrayList<>();
        this.buildChain(1, toCustomer, toCustomer.amount, new ArrayList<>(), result, flowsByDestAndProduct);
        return result;
    }

    // Walks backwards from a flow through the incoming flows of its source, first using initial storage,
    // and records each complete chain (reversed into source-to-customer order) with its amount.
    private void buildChain(
            int step,
            ProductFlowDto currentFlow,
            double currentAmount,
            List<ProductFlowDto> currentPath,
            List<Pair<List<ProductFlowDto>, Double>> result,
            Map<String, List<ProductFlowDto>> flowsByDestAndProduct
    ) {
        // An amount within tolerance of zero ends the branch without recording a chain.
        if (compareDouble(currentAmount, 0) <= 0) {
            return;
        }

        currentPath.add(currentFlow);

        // Incoming flows are those of the same product whose destination is this flow's source.
        String key = k2(currentFlow.product, currentFlow.from);
        List<ProductFlowDto> incomingFlows = flowsByDestAndProduct.getOrDefault(key, null);
        // With no upstream flow the path is complete and carries the whole currentAmount.
        // Reversing it in place affects only this call, since each caller passes a fresh list.
        if (incomingFlows == null || incomingFlows.isEmpty()) {
            Collections.reverse(currentPath);
            maxChainLength = Math.max(currentPath.size(), maxChainLength);
            result.add(new Pair<>(new ArrayList<>(currentPath), currentAmount));
            return;
        }

        double remaining = currentAmount;

        // Initial storage at the source is used before any incoming flow. For example, with 10
        // remaining and 4 stored, a chain of 4 is recorded, the storage is cleared and 6 is sought
        // upstream. With 15 stored, 10 is recorded, 5 is left and the branch ends.
        double initial = Objects.requireNonNullElse(this.dataForCalculate.initialStorage.get(currentFlow.product, currentFlow.from), 0D);
        if (compareDouble(initial, 0) > 0 && compareDouble(remaining, 0) > 0) {
            double take = Math.min(initial, remaining);

            // This chain ends at the current source, so it is made of copies that carry only the
            // amount taken from storage, and the live flows are left unchanged.
            ArrayList<ProductFlowDto> newChain = new ArrayList<>(currentPath.stream().map(p -> p.clone(take)).toList());
            Collections.reverse(newChain);
            maxChainLength = Math.max(newChain.size(), maxChainLength);
            result.add(new Pair<>(newChain, take));

            double left = initial - take;
            if (compareDouble(left, 0) == 0) {
                this.dataForCalculate.initialStorage.remove(currentFlow.product, currentFlow.from);
            } else {
                this.dataForCalculate.initialStorage.put(currentFlow.product, currentFlow.from, left);
            }

            remaining -= take;
            if (compareDouble(remaining, 0) <= 0) {
                currentPath.removeLast();
                return;
            }
        }

        // Incoming flows are drawn in sorted order until the demand is met. For example, 6
        // remaining with flows of 5 and 3 uses 5 and then 1, leaving 2 on the second flow for
        // later customers. Any remainder left once the flows run out produces no chain.
        Iterator<ProductFlowDto> iterator = incomingFlows.iterator();
        while (iterator.hasNext() && compareDouble(remaining, 0) > 0) {
            ProductFlowDto fv = iterator.next();
            double used = Math.min(fv.amount, remaining);
            if (compareDouble(used, 0) <= 0) {
                continue;
            }

            // The amount is lowered before recursing, so flows in recorded paths hold what is left
            // of them rather than the chain's share. The share is the Double paired with each
            // chain.
            fv.amount -= used;
            this.buildChain(step + 1, fv, used, new ArrayList<>(currentPath), result, flowsByDestAndProduct);
            remaining -= used;
        }

        currentPath.removeLast();
    }

    /**
     * Three-way comparison that treats a difference below 0.0001 as equal. For example,
     * compareDouble(0.00005, 0) returns 0, so such an amount counts as used up.
     */
    public static int compareDouble(double a, double b) {
        double precision = 0.0001;
        double diff = a - b;
        if (Math.abs(diff) < precision) return 0;
        return diff > 0 ? 1 : -1;
    }

    /**
     * Greedily appends the largest value that fits. For example, 14 becomes X and then IV, giving
     * XIV. A negative number yields an empty string.
     */
    private String toRoman(int number) {
        if (number == 0) {
            return "O";
        }
        StringBuilder result = new StringBuilder();
        int[] arabicValues = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] romanSymbols = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

        for (int i = 0; i < arabicValues.length; i++) {
            while (number >= arabicValues[i]) {
                result.append(romanSymbols[i]);
                number -= arabicValues[i];
            }
        }
        return result.toString();
    }

    /**
     * Argument order matters: flowsByDestAndProduct uses (product, to), while the outflow totals
     * use (from, product).
     */
    public static String k2(String a, String b) {
        return a + SEP + b;
    }

    public static String k3(String a, String b, String c) {
        return a + SEP + b + SEP + c;
    }

    /**
     * One flow of a product between two facilities. amount is mutable, and buildChain lowers it as
     * the flow's supply is assigned to chains.
     */
    @AllArgsConstructor
    @Getter
    public static class ProductFlowDto {
        String from;
        String to;
        String product;
        boolean isToCustomer;
        double amount;
        double distance;
        double transportCost;
        double outCost;
        double inCost;
        double tariff;
        /**
         * Multiplier applied to amount when the outflow totals are built.
         */
        double factor;
        double co2;
        double penalty;
        boolean isFromSupplier;
        String distanceUnit;
        String productUnit;
        String vehicleType;

        /**
         * Copies every field except amount, passing them in the all-args constructor's declaration
         * order, so any added or reordered field must also be changed here.
         */
        public ProductFlowDto clone(double amount) {
            return new ProductFlowDto(
                    this.from, this.to, this.product, this.isToCustomer, amount, this.distance, this.transportCost, this.outCost, this.inCost, this.tariff, this.factor, this.co2, this.penalty, isFromSupplier, this.distanceUnit, this.productUnit, this.vehicleType
            );
        }
    }


}
