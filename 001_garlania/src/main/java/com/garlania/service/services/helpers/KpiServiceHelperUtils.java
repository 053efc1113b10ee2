/*
 * Turns KPI metrics of an experiment run into maps from product name to a numeric value. Each
 * builder resolves the run through the context's RunManager using the wrapper's rcId. It asks the
 * ContainerStatisticsManager to load the needed statistics into the run's statistics container,
 * then groups the container's items by their product key. Each group is reduced with the
 * container's Calculator, a chart drawable or a plain sum, and GFA runs are read from a named
 * custom table instead of statistic items. The two entry builders store a found result on the
 * wrapper, and the last helpers build lookup maps for measurement units.
 */
package com.garlania.service.services.helpers;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitsConversionRule;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.gfa.AGFARun;
import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.kpi.KpiMetricType;
import com.garlania.data.kpi.KpiMetricTypeGFA;
import com.garlania.data.kpi.KpiMetricTypeSIM;
import com.garlania.data.options.ResultOptionsMeasurementUnit;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.Calculator;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.ChartType;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.IStatisticValue;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.annotation.CollectingType;
import com.garlania.data.statistics.annotation.ValueType;
import com.garlania.data.statistics.drawable.IDrawable;
import com.garlania.data.statistics.template.ITemplate;
import com.garlania.data.util.Pair;
import com.garlania.service.business.ContainerStatisticsManager;
import com.garlania.service.business.RunManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

@Slf4j
public class KpiServiceHelperUtils {

    /**
     * Private so the class is used only through its static methods.
     */
    private KpiServiceHelperUtils() {

    }

    /**
     * Returns an empty immutable map, without touching the wrapper, when the run or its statistics
     * container is missing. Otherwise it loads the statistic named after the metric, dispatches on
     * the run kind and records the result on the wrapper before returning it.
     */
    public static Map<String, Double> buildProductValueMap(KpiMetricWrapper metricWrapper, KpiTransformationContext context) {
        RunManager runManager = context.runManager();
        ContainerStatisticsManager containerStatisticsManager = context.containerStatisticsManager();

        IExperimentRun<?> experimentRun = runManager.getRunByRcId(metricWrapper.getRcId());
        if (experimentRun == null) {
            return Map.of();
        }

        final IContainer statisticsContainer = experimentRun.getStatisticsContainer();
        if (statisticsContainer == null) {
            return Map.of();
        }

        final String kpiMetricName = metricWrapper.getMetric().getName();
        // Loading comes first because both builders read whatever the container currently holds,
        // as items or as custom tables.
        containerStatisticsManager.loadItemsInto(statisticsContainer, List.of(kpiMetricName));
        Map<String, Double> productToValueMap;
        if (isGfa(experimentRun)) {
            productToValueMap = buildProductValueMapGfa(statisticsContainer, metricWrapper, context);
        } else {
            productToValueMap = buildProductValueMapSim(statisticsContainer, metricWrapper, context);
        }

        metricWrapper.setProductToValueMap(productToValueMap);
        return productToValueMap;
    }

    /**
     * Computes a per-product value for a metric backed by a template statistic. For each scenario
     * product it collects the template's underlying items whose PRODUCT key equals the product
     * name, then evaluates the template over that group with the Calculator. Products with no
     * matching items are left out. A non-template statistic gives an empty map. Any exception is
     * logged as a warning and also gives an empty map, since result is replaced only after every
     * product has been computed.
     */
    public static Map<String, Double> averageDailyOnHandInventoryProductMapping(KpiMetricWrapper wrapper, KpiTransformationContext context) {
        Map<String, Double> result = new HashMap<>();
        try {
            IStatistics statistic = wrapper.getCompoundStatisticsConfiguration().getStatistics();
            if (statistic instanceof ITemplate template) {
                IExperimentRun<?> experimentRun = context.runManager().getRunByRcId(wrapper.getRcId());
                IContainer statisticsContainer = experimentRun.getStatisticsContainer();

                Calculator calculator = statisticsContainer.getCalculator();
                List<String> keyValues = new ArrayList<>();
                Map<String, List<IStatisticValue>> filteredItems = new HashMap<>();

                List<Product> allProducts = experimentRun.getScenario().getAllProductsGroup().list();
                for (Product product : allProducts) {
                    String productName = product.getName();
                    keyValues.add(productName);

                    List<IStatisticValue> itemsValues = new ArrayList<>();
                    for (IStatistics basicStats : template.getUnderlyingStatistics()) {
                        itemsValues.addAll(statisticsContainer.getItems(basicStats));
                    }
                    for (IStatisticValue v : itemsValues) {
                        // The PRODUCT position is looked up per item because each item's statistic
                        // can have its own collecting-key order.
                        int keyIndex = statisticsContainer.getCollectingKeys(v.getStatistics()).indexOf(StatisticsKeys.PRODUCT);
                        if (v.getKeyValues()[keyIndex].equals(product.getName())) {
                            if (filteredItems.containsKey(productName)) {
                                filteredItems.get(productName).add(v);
                            } else {
                                List<IStatisticValue> values = new ArrayList<>();
                                values.add(v);
                                filteredItems.put(productName, values);
                            }
                        }
                    }
                }
                Map<String, Double> product2values = new HashMap<>();
                for (Map.Entry<String, List<IStatisticValue>> entry : filteredItems.entrySet()) {
                    String name = entry.getKey();
                    List<IStatisticValue> items = entry.getValue();
                    // keyValues holds every product name, not just this one; the item group itself
                    // is already narrowed to one product.
                    double value = calculator.calculateTemplateValue(template, items, keyValues, new ArrayList<>(), true, statisticsContainer.getTime(), false);
                    product2values.put(name, value);
                }
                result = product2values;
            }
        } catch (Exception e) {
            log.warn("Failed to calculate {},  error: {}", wrapper.getApiMetric(), e.getMessage());
        }
        return result;
    }

    /**
     * Uses the same per-product grouping as the template variant, but for one plain statistic,
     * evaluated with calculateStatisticsValue and the statistic's own accumulative flag. It
     * expects the run and its container to exist and does not write to the wrapper.
     */
    public static Map<String, Double> buildProductValueMap(KpiMetricWrapper metricWrapper, IStatistics underlyingStatistic, KpiTransformationContext context) {

        IExperimentRun<?> experimentRun = context.runManager().getRunByRcId(metricWrapper.getRcId());
        IContainer statisticsContainer = experimentRun.getStatisticsContainer();
        Calculator calculator = statisticsContainer.getCalculator();
        context.containerStatisticsManager().loadItemsInto(statisticsContainer, List.of(underlyingStatistic.getName()));

        List<String> keyValues = new ArrayList<>();
        Map<String, List<IStatisticValue>> filteredItems = new HashMap<>();

        List<Product> allProducts = experimentRun.getScenario().getAllProductsGroup().list();
        for (Product product : allProducts) {
            String productName = product.getName();
            keyValues.add(productName);

            List<IStatisticValue> itemsValues = new ArrayList<>();
            itemsValues.addAll(statisticsContainer.getItems(underlyingStatistic));

            for (IStatisticValue v : itemsValues) {
                int keyIndex = statisticsContainer.getCollectingKeys(v.getStatistics()).indexOf(StatisticsKeys.PRODUCT);
                if (v.getKeyValues()[keyIndex].equals(product.getName())) {
                    if (filteredItems.containsKey(productName)) {
                        filteredItems.get(productName).add(v);
                    } else {
                        List<IStatisticValue> values = new ArrayList<>();
                        values.add(v);
                        filteredItems.put(productName, values);
                    }
                }
            }
        }

        Map<String, Double> product2values = new HashMap<>();
        for (Map.Entry<String, List<IStatisticValue>> entry : filteredItems.entrySet()) {
            String name = entry.getKey();
            List<IStatisticValue> items = entry.getValue();
            double value = calculator.calculateStatisticsValue(underlyingStatistic, items, keyValues, new ArrayList<>(), underlyingStatistic.isAccumulative(), statisticsContainer.getTime());
            product2values.put(name, value);
        }
        return product2values;
    }

    /**
     * Returns an empty immutable map when the run or container is missing. Otherwise it builds the
     * map with the three-argument buildProductValueMap and stores the final map on the wrapper.
     */
    public static Map<String, Double> buildUnderlyingStatisticsProductValueMap(KpiMetricWrapper metricWrapper, IStatistics underlyingStatistic, KpiTransformationContext context) {
        ContainerStatisticsManager containerStatisticsManager = context.containerStatisticsManager();

        IExperimentRun<?> experimentRun = context.runManager().getRunByRcId(metricWrapper.getRcId());
        if (experimentRun == null) {
            return Map.of();
        }

        final IContainer statisticsContainer = experimentRun.getStatisticsContainer();
        if (statisticsContainer == null) {
            return Map.of();
        }

        containerStatisticsManager.loadItemsInto(statisticsContainer, List.of(underlyingStatistic.getName()));

        Map<String, Double> productToValueMap = buildProductValueMap(metricWrapper, underlyingStatistic, context);
        // For the average on-hand inventory days metric, the template-based mapping replaces the
        // plain-statistic result entirely.
        if (metricWrapper.getMetricName().equals("i18n-StatisticsNames_AverageOnHandInventoryDays")) {
            productToValueMap = averageDailyOnHandInventoryProductMapping(metricWrapper, context);
        }
        metricWrapper.setProductToValueMap(productToValueMap);

        return productToValueMap;
    }

    /**
     * GFA runs are recognised only by being AGFARun instances; every other run takes the
     * simulation path in buildProductValueMap.
     */
    public static boolean isGfa(IExperimentRun<?> run) {
        return run instanceof AGFARun;
    }

    /**
     * Reads the custom table whose name equals the GFA metric type's table name. It finds the
     * column whose header equals Messages.Text_Product and sums the metric's column per product
     * cell. The metric type must be a KpiMetricTypeGFA, since it is cast without a check. Returns
     * an empty immutable map when the table or the product column is missing.
     */
    public static Map<String, Double> buildProductValueMapGfa(@NotNull IContainer statisticsContainer, KpiMetricWrapper metricWrapper, KpiTransformationContext context) {
        KpiMetric kpiMetric = metricWrapper.getMetric();

        List<CustomTableData> customTableDataList = statisticsContainer.getCustomTableData();
        KpiMetricType kpiMetricType = kpiMetric.getMetricType();

        CustomTableData customTable = customTableDataList.stream()
                .filter(o -> o.getName().equals(((KpiMetricTypeGFA) kpiMetric.getMetricType()).getTableName()))
                .findFirst().orElse(null);

        if (customTable == null) {
            return Map.of();
        }

        // The configured column index is 1-based; a configured 3 reads row[2].
        final int colIndex = ((KpiMetricTypeGFA) kpiMetricType).getStatisticsColumnIndex() - 1;
        final List<String> columns = customTable.getColumns();

        final int productIndex = IntStream.range(0, columns.size())
                .filter(i -> Objects.equals(columns.get(i), Messages.Text_Product))
                .findFirst()
                .orElse(-1);
        if (productIndex < 0) {
            return Map.of();
        }

        // Example: rows {A, 2}, {A, "3.5"}, {B, "x"} give A=5.5 and B=0.0. Null and unparseable
        // cells count as 0, and a null product cell groups under the key "null" through
        // String.valueOf.
        return customTable.getValues().stream()
                .collect(Collectors.groupingBy(
                        row -> String.valueOf(row[productIndex]),
                        Collectors.summingDouble(row -> {
                            Object v = row[colIndex];
                            if (v == null) {
                                return 0.0;
                            }
                            if (v instanceof Number number) {
                                return number.doubleValue();
                            }
                            try {
                                return Double.parseDouble(String.valueOf(v).trim());
                            } catch (NumberFormatException ex) {
                                return 0.0;
                            }
                        })
                ));
    }

    /**
     * Keeps only the container items whose statistic name equals the metric's type string, then
     * delegates the per-product reduction. A mutable empty map is returned when the container has
     * no items or the wrapper carries no metric.
     */
    public static Map<String, Double> buildProductValueMapSim(
            @NotNull IContainer statisticsContainer,
            KpiMetricWrapper metricWrapper,
            KpiTransformationContext context
    ) {
        KpiMetric kpiMetric = metricWrapper.getMetric();
        List<IStatisticValue> statisticsItems = statisticsContainer.getItems();

        if (statisticsItems == null || statisticsItems.isEmpty() || kpiMetric == null) {
            return new HashMap<>();
        }

        String kpiStatisticName = kpiMetric.getType();

        List<IStatisticValue> itemsForKpi = statisticsItems.stream()
                .filter(s -> s != null
                        && s.getStatistics() != null
                        && kpiStatisticName.equals(s.getStatistics().getName()))
                .toList();

        return buildProductValueMapFromItems(metricWrapper, statisticsContainer, itemsForKpi, context);
    }

    /**
     * Same as buildProductValueMapSim, but every container item is passed through unfiltered, so
     * items of any statistic are reduced together.
     */
    public static Map<String, Double> buildProductValueMapSim2(
            @NotNull IContainer statisticsContainer,
            KpiMetricWrapper metricWrapper,
            KpiTransformationContext context
    ) {
        KpiMetric kpiMetric = metricWrapper.getMetric();
        List<IStatisticValue> itemsForKpi = statisticsContainer.getItems();

        if (itemsForKpi == null || itemsForKpi.isEmpty() || kpiMetric == null) {
            return new HashMap<>();
        }

        return buildProductValueMapFromItems(metricWrapper, statisticsContainer, itemsForKpi, context);
    }

    /**
     * Finds the product position from the first item's statistic keys and assumes all items share
     * it. A single item is valued through getStatisticsValue, the chart-based accumulative value
     * of its whole statistic, which can be null. Several items are valued one by one with
     * extractValue and summed per product key. If any of several items is null or lacks keys or a
     * product slot, the whole result is discarded and an empty map returned.
     */
    private static Map<String, Double> buildProductValueMapFromItems(
            KpiMetricWrapper metricWrapper,
            @NotNull IContainer statisticsContainer,
            List<IStatisticValue> itemsForKpi,
            KpiTransformationContext context
    ) {
        Map<String, Double> productToValueMap = new HashMap<>();

        if (itemsForKpi.isEmpty()) {
            return productToValueMap;
        }

        IStatisticValue first = itemsForKpi.get(0);
        Object[] statisticsKeys = first.getStatistics() != null
                ? first.getStatistics().getStatisticsKeys()
                : null;

        if (statisticsKeys == null || statisticsKeys.length == 0) {
            return productToValueMap;
        }

        int productIndex = findProductIndex(statisticsKeys);
        if (productIndex < 0) {
            return productToValueMap;
        }

        if (itemsForKpi.size() == 1) {
            if (first.getStatistics() == null || first.getKeyValues() == null
                    || productIndex >= first.getKeyValues().length) {
                return productToValueMap;
            }

            String productKey = String.valueOf(first.getKeyValues()[productIndex]);
            Double value = getStatisticsValue(metricWrapper, first.getStatistics(), context);
            productToValueMap.put(productKey, value);
        } else {
            for (IStatisticValue item : itemsForKpi) {
                if (item == null
                        || item.getStatistics() == null
                        || item.getKeyValues() == null
                        || productIndex >= item.getKeyValues().length) {
                    return new HashMap<>();
                }

                String productKey = String.valueOf(item.getKeyValues()[productIndex]);
                Double value = extractValue(item, statisticsContainer);

                // merge adds to an existing total, so two items for product A valued 4 and 6 give
                // A=10.
                productToValueMap.merge(productKey, value, Double::sum);
            }
        }

        return productToValueMap;
    }

    /**
     * Returns the position of the first key that is a StatisticsKeys whose persistable class is
     * AProduct or a subclass, or -1 if there is none. Entries of other types are skipped. For keys
     * {K1, K2} where only K2's class extends AProduct, the result is 1.
     */
    private static int findProductIndex(Object[] statisticsKeys) {
        for (int i = 0; i < statisticsKeys.length; i++) {
            Object key = statisticsKeys[i];

            if (!(key instanceof StatisticsKeys sk)) {
                continue;
            }

            Class<? extends IPersistable> cls = sk.getPersistableClass();
            if (cls != null && AProduct.class.isAssignableFrom(cls)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Detailed statistics report their value at the container's current time. Any other collecting
     * type sums every stored value, so {1.0, 2.5, 3.0} gives 6.5, and a missing array gives 0.
     */
    private static double extractValue(IStatisticValue item, IContainer statisticsContainer) {
        if (CollectingType.Detailed.equals(item.getStatistics().getCollectingType())) {
            return item.getValue(statisticsContainer.getTime());
        }

        double[] all = item.getAllValues();
        return all == null ? 0.0 : Arrays.stream(all).sum();
    }

    /**
     * Maps each unit type to its (id, name) pair; when two entries share a type, the later one
     * overwrites the earlier.
     */
    public static Map<String, Pair<Long, String>> buildTargetUnitMap(List<ResultOptionsMeasurementUnit> compareTableMeasurementUnits) {
        Map<String, Pair<Long, String>> targetUnitTypeToUnitIdNameMap = new HashMap<>();
        for (ResultOptionsMeasurementUnit measurementUnit : compareTableMeasurementUnits) {
            targetUnitTypeToUnitIdNameMap.put(measurementUnit.getType(), new Pair<>(measurementUnit.getId(), measurementUnit.getName()));
        }
        return targetUnitTypeToUnitIdNameMap;
    }

    /**
     * Keeps the unitTo of the first conversion rule seen for each product, and later rules for
     * that product are ignored. If that first unitTo is null, computeIfAbsent records nothing, so
     * a later rule can still fill the slot.
     */
    public static Map<Product, MeasurementUnit> buildProductUnitMap(Scenario scenario) {
        Map<Product, MeasurementUnit> productToUnitMap = new HashMap<>();
        for (MeasurementUnitsConversionRule rule : scenario.getMeasurementUnitConversions()) {
            Product product = rule.getProduct();
            MeasurementUnit unitTo = rule.getUnitTo();
            productToUnitMap.computeIfAbsent(product, k -> unitTo);
        }
        return productToUnitMap;
    }

    /**
     * The passed statistics object is used only for its name, since the statistic is looked up
     * again in the run configuration's statistics settings. Returns null if the statistic is not
     * found there, if the run has no container, or if the metric is not a simulation metric.
     * Otherwise it registers a temporary table chart holding just that statistic on the container,
     * reads the first drawable's accumulative value at the container's time, and clears the chart.
     */
    public static Double getStatisticsValue(KpiMetricWrapper wrapper, IStatistics statistics, KpiTransformationContext context) {
        String statisticsName = statistics.getName();
        Long rcId = wrapper.getRcId();
        KpiMetric metric = wrapper.getMetric();
        KpiMetricType type = metric.getMetricType();

        IExperimentRun<?> experimentRun = context.runManager().getRunByRcId(rcId);
        final IContainer container = experimentRun.getStatisticsContainer();
        final Settings statisticsSettings = context.experimentManager().getRC(rcId).getStatisticsSettings();
        statistics = statisticsSettings.getStatistic(statisticsName);

        if (statistics == null) {
            return null;
        }

        if (container != null && type instanceof KpiMetricTypeSIM) {
            // Register, read and clear run while holding the container's monitor, so other code
            // synchronizing on the same container cannot interleave with this sequence.
            synchronized (container) {
                final ChartData chartData = new ChartData(ChartType.TABLE);
                chartData.setId(0L);
                chartData.setName("i18n-StatisticsChartLegend_Preview");
                chartData.setAccumulative(true);
                chartData.setDetailKeys(new ArrayList<>());
                chartData.reSetShown();
                chartData.addStatistics(statistics);
                if (chartData.getStatistics().stream().anyMatch(s -> s.getValueType() == ValueType.CustomTable)) {
                    chartData.setChartType(ChartType.CUSTOM_TABLE);
                }

                // make sure all the required items are loaded into the container
                if (null != container.getId()) {
                    // Only containers with an id are loaded through the manager; an id-less
                    // container is used with what it already holds.
                    context.containerStatisticsManager().loadItemsInto(container, chartData.getRequiredStatisticsNames());
                }

                chartData.register(container);
                Double value = null;
                // A chart with no drawables yields null rather than zero.
                if (chartData.getDrawables() != null && !chartData.getDrawables().isEmpty()) {
                    IDrawable drawable = chartData.getDrawables().get(0);
                    value = drawable.getAccumulativeValue(container.getTime());
                }
                chartData.clear();

                return value;
            }
        }
        return null;
    }

}
