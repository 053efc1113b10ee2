/*
 * Builds the KPI compare table for one result, converting each metric from its own unit into the
 * unit chosen for its type in the table. createMetricsCompareTable drives the work: it maps table
 * unit types to unit names, splits the result's statistics into compound templates and plain
 * statistics, and has checkIfUnitsNeedConversions flag the metric wrappers whose units differ. If
 * nothing is flagged, the metrics are mapped as they are and given a tooltip. Otherwise a
 * KpiTransformationContext bundles the scenario, its unit converter, the unit index and the lookup
 * maps; computeFactor attaches a conversion factor to each flagged wrapper, and
 * KpiMetricResultTransformer applies those factors. A factor is either one scalar per metric or
 * one value per scenario product, and a factor that cannot be computed is carried as null instead
 * of throwing.
 */
package com.garlania.service.services.helpers;

import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.comparison.ComparisonExperimentData;
import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.data.experiment.custom.CustomExperimentData;
import com.garlania.data.experiment.gfa.AGFAData;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.no.NetworkOptimizationData;
import com.garlania.data.experiment.risk.RiskAnalysisExperimentData;
import com.garlania.data.experiment.safetystock.SafetyStockExperimentData;
import com.garlania.data.experiment.simulation.SimulationData;
import com.garlania.data.experiment.variation.VariationExperimentData;
import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.options.ResultOptionsMeasurementUnit;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.StatisticsConfiguration;
import com.garlania.data.statistics.annotation.ValueType;
import com.garlania.data.statistics.template.ATemplate;
import com.garlania.data.statistics.template.ITemplate;
import com.garlania.data.util.Pair;
import com.garlania.service.api.kpi.ApiKpiMetricCompareResult;
import com.garlania.service.api.kpi.ApiKpiMetricCompareTable;
import com.garlania.service.api.mapper.kpi.KpiMetricToApiMapper;
import com.garlania.service.api.statistics.ApiStatisticsType;
import com.garlania.service.business.ContainerStatisticsManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the managers and the mapper that it passes into each transformation context. It also keeps
 * four lists of unit-type API names, which turn a measurement unit's type into one of the table
 * aliases productUnit, financesUnit, timeUnit or distanceUnit.
 */
@Slf4j
public class KpiServiceHelper {

    private final RunManager runManager;
    private final ScenarioManager scenarioManager;
    private final ProjectUnitManager projectUnitManager;
    private final ContainerStatisticsManager containerStatisticsManager;
    private final ExperimentManager experimentManager;
    private final IAlxMessageSource messageSource;
    private final KpiMetricToApiMapper kpiMetricToApiMapper;

    /**
     * API names of the unit types that fall under the productUnit alias, taken from
     * MeasurementUnitType.getVWC().
     */
    private final List<String> aliasProductUnits;
    private final List<String> aliasFinancesUnits;
    private final List<String> aliasTimeUnits;
    private final List<String> aliasDistanceUnits;

    public KpiServiceHelper(RunManager runManager, ScenarioManager scenarioManager, ProjectUnitManager projectUnitManager,
                            ContainerStatisticsManager containerStatisticsManager, ExperimentManager experimentManager,
                            IAlxMessageSource messageSource, KpiMetricToApiMapper kpiMetricToApiMapper) {

        this.runManager = runManager;
        this.scenarioManager = scenarioManager;
        this.projectUnitManager = projectUnitManager;
        this.containerStatisticsManager = containerStatisticsManager;
        this.experimentManager = experimentManager;
        this.messageSource = messageSource;
        this.kpiMetricToApiMapper = kpiMetricToApiMapper;
        // The alias lists are built once here and never change afterwards; the finance, time and
        // distance lists each hold the API name of a single unit type.
        aliasProductUnits = Arrays.stream(MeasurementUnitType.getVWC()).map(MeasurementUnitType::apiName).toList();
        aliasFinancesUnits = Arrays.stream(new MeasurementUnitType[]{MeasurementUnitType.Currency}).map(MeasurementUnitType::apiName).toList();
        aliasTimeUnits = Arrays.stream(new MeasurementUnitType[]{MeasurementUnitType.Time}).map(MeasurementUnitType::apiName).toList();
        aliasDistanceUnits = Arrays.stream(new MeasurementUnitType[]{MeasurementUnitType.Distance}).map(MeasurementUnitType::apiName).toList();
    }

    /**
     * Used only when no metric needs conversion: the metric is mapped as it stands, and its
     * tooltip says either that there was no value to convert (null result) or that no conversion
     * was needed.
     */
    private ApiKpiMetricCompareResult createCompareResult(KpiMetricWrapper metric, LocalizedMessages lm) {
        var compareResult = kpiMetricToApiMapper.mapApiMetricToResultCompareModel(metric.getApiMetric(), metric.getRcId());
        if (compareResult.getResult() == null) {
            compareResult.setTooltip(lm.getMessage("i18n-ResultsCompareTable_NoResultValueToConvert"));
        } else {
            compareResult.setTooltip(lm.getMessage("i18n-ResultsCompareTable_NoNeedToConvert"));
        }

        return compareResult;
    }

    /**
     * Picks one of two routes by the metric's statistic type name. A compound statistic whose
     * template has at least one Products-valued underlying statistic gets one factor per
     * underlying statistic, and every other metric goes through handleSimpleMetrics. The returned
     * object, named after the metric, collects every factor that the handlers add.
     */
    public KpiMetricConversionFactor computeFactor(Map<String, StatisticsConfiguration> compoundStatistics, KpiMetricWrapper metricWrapper, KpiTransformationContext context) {
        KpiMetricConversionFactor conversionFactor = new KpiMetricConversionFactor(metricWrapper.getMetricName());
        String metricTypeName = metricWrapper.getMetric().getType();
        if (compoundStatistics.containsKey(metricTypeName) && basedOnProduct(compoundStatistics.get(metricTypeName))) {
            handleCompoundStatistics(compoundStatistics.get(metricTypeName), metricWrapper, conversionFactor, context);
        } else {
            handleSimpleMetrics(metricWrapper, conversionFactor, context);
        }
        return conversionFactor;
    }


    /**
     * Adds one factor per underlying statistic, in the template's order, so a template with two
     * Products-valued statistics and one Money-valued statistic yields two product factors and one
     * simple factor. A statistic that is not an ITemplate adds nothing.
     */
    private void handleCompoundStatistics(StatisticsConfiguration statisticsConfiguration, KpiMetricWrapper metricWrapper, KpiMetricConversionFactor conversionFactor, KpiTransformationContext context) {
        IStatistics statistics = statisticsConfiguration.getStatistics();

        if (statistics instanceof ITemplate compoundStatistic) {
            for (IStatistics iStatistics : compoundStatistic.getUnderlyingStatistics()) {
                if (isProductBasedStatistic(iStatistics)) {
                    handleProductBasedUnderlyingStatistic(metricWrapper, iStatistics, conversionFactor, context);
                } else {
                    handleCommonUnderlyingStatistic(metricWrapper, iStatistics, conversionFactor, context);
                }
            }
        }
    }

    private boolean isProductBasedStatistic(IStatistics statistic) {
        return statistic.getValueType().equals(ValueType.Products);
    }

    /**
     * Converts one Products-valued underlying statistic. The source unit is the product unit in
     * the statistics settings of the result named by the wrapper's RC id. The target is the table
     * unit registered under productUnit, and its name defaults to an empty string when the table
     * has no such entry.
     */
    private void handleProductBasedUnderlyingStatistic(KpiMetricWrapper metricWrapper, IStatistics iStatistics, KpiMetricConversionFactor conversionFactor, KpiTransformationContext context) {
        Map<String, Double> productToValueMap = KpiServiceHelperUtils.buildUnderlyingStatisticsProductValueMap(metricWrapper, iStatistics, context);
        String targetUnitName = context.compareTableUnitsMap().getOrDefault(metricTypeAlias(iStatistics.getValueType()), "");
        IExperimentData resultRc = context.experimentManager().getRC(metricWrapper.getRcId());

        MeasurementUnit unitFrom = resultRc.getStatisticsSettings().getProductUnit();
        MeasurementUnit unitTo = context.measurementUnitIndex().find(targetUnitName, context.localizedMessages());

        // Handle product-based statistics
        Map<String, Double> productToFactorMap = new LinkedHashMap<>();
        KpiMetricConversionFactor.ProductFactor productFactor = new KpiMetricConversionFactor.ProductFactor();
        // When both units resolve, the factors are either one per scenario product (the units
        // differ) or 1 for each key of the value map (the same unit). When either unit is missing,
        // the factor is still marked to apply but carries no factor map and no from/to pair, so
        // only the raw product values travel with it.
        if (unitTo != null && unitFrom != null) {
            if (!unitTo.equals(unitFrom)) {
                // The keys here come from the scenario's products, while the equal-units branch
                // below takes its keys from the statistic's own value map.
                productToFactorMap = computeFactorForProductStatistic(unitFrom, unitTo, context);
            } else {
                for (Map.Entry<String, Double> entry : productToValueMap.entrySet()) {
                    productToFactorMap.put(entry.getKey(), 1d);
                }
            }
            productFactor.setShouldApply(true);
            productFactor.setProductToFactorMap(productToFactorMap);
            productFactor.setFromTo(Pair.of(unitFrom.getName(), unitTo.getName()));
        } else {
            productFactor.setShouldApply(true);
        }

        // Process product values to save
        productFactor.setProductToValueMap(productToValueMap);

        conversionFactor.addFactor(productFactor);
        // Each call overwrites the wrapper's value map, so with several Products-valued underlying
        // statistics the wrapper keeps only the map of the last one handled.
        metricWrapper.setProductToValueMap(productToValueMap);
    }

    private void handleSimpleMetrics(KpiMetricWrapper metricWrapper, KpiMetricConversionFactor conversionFactor, KpiTransformationContext context) {
        KpiMetric kpiMetric = metricWrapper.getMetric();

        // A metric takes the per-product route when its value type is Products or when it is the
        // total flow cost statistic; every other metric gets one scalar factor.
        boolean isProductMetric = kpiMetric.getMetricType().getValueType().equals(ValueType.Products);
        boolean isTotalFlowCost = kpiMetric.getType().equals(Messages.KPI_StatisticsName_TotalFlowCost);

        if (!isProductMetric && !isTotalFlowCost) {
            handleCommonMetric(metricWrapper, conversionFactor, context);
        } else {
            handleProductMetric(metricWrapper, conversionFactor, context);
        }
    }

    /**
     * An empty per-product value map means the statistic has no per-product breakdown, so only a
     * scalar conversion between compatible units is possible.
     */
    private void handleProductMetric(KpiMetricWrapper metricWrapper, KpiMetricConversionFactor conversionFactor, KpiTransformationContext context) {
        Map<String, Double> productValuesMap = KpiServiceHelperUtils.buildProductValueMap(metricWrapper, context);

        if (productValuesMap.isEmpty()) {

            // Handle ProductStatistics that is not detailed
            handleNotDetailedProductMetric(metricWrapper, conversionFactor, context);
        } else {

            // Handle detailed product metric
            handleDetailedProductMetric(metricWrapper, productValuesMap, conversionFactor, context);
        }
    }

    /**
     * The value is that of this underlying statistic, but the units are the wrapper's own metric
     * unit and the table unit stored under the wrapper's type. A missing table unit gives a null
     * factor through computeCommonFactor.
     */
    private void handleCommonUnderlyingStatistic(KpiMetricWrapper metricWrapper, IStatistics iStatistics, KpiMetricConversionFactor conversionFactor, KpiTransformationContext context) {
        var value = KpiServiceHelperUtils.getStatisticsValue(metricWrapper, iStatistics, context);
        String valueType = metricWrapper.getType();

        var unitFrom = metricWrapper.getMetricUnit();
        var unitTo = context.compareTableUnitsMap().getOrDefault(valueType, null);
        Double factor = computeCommonFactor(context, unitFrom, unitTo);

        KpiMetricConversionFactor.SimpleFactor simpleFactor = new KpiMetricConversionFactor.SimpleFactor();
        simpleFactor.setFactorValue(factor);
        simpleFactor.setMetricValue(value);
        simpleFactor.setShouldApply(true);
        simpleFactor.setFromTo(Pair.of(unitFrom, unitTo));

        conversionFactor.addFactor(simpleFactor);
    }

    /**
     * Scalar case: the factor is computeCommonFactor from the metric unit to the table unit for
     * the wrapper's type, stored with the metric's own value. For example, unit names that are
     * equal ignoring case give 1.0, and a missing table entry gives null.
     */
    private void handleCommonMetric(KpiMetricWrapper metricWrapper, KpiMetricConversionFactor conversionFactor, KpiTransformationContext context) {
        String valueType = metricWrapper.getType();
        var unitFrom = metricWrapper.getMetricUnit();
        var unitTo = context.compareTableUnitsMap().getOrDefault(valueType, null);
        Double factor = computeCommonFactor(context, unitFrom, unitTo);

        KpiMetricConversionFactor.SimpleFactor simpleFactor = new KpiMetricConversionFactor.SimpleFactor();
        simpleFactor.setFactorValue(factor);
        simpleFactor.setMetricValue(metricWrapper.getMetricValue());
        simpleFactor.setShouldApply(true);
        simpleFactor.setFromTo(Pair.of(unitFrom, unitTo));

        conversionFactor.addFactor(simpleFactor);
    }

    /**
     * The per-product factors depend only on the metric unit, because computeProductSpecificFactor
     * finds its own target through the context's target unit map. The from/to pair recorded here
     * instead uses the table unit for the wrapper's type, falling back to the unitTo that
     * checkIfUnitsNeedConversions set.
     */
    private void handleDetailedProductMetric(KpiMetricWrapper metricWrapper, Map<String, Double> productValuesMap,
                                             KpiMetricConversionFactor conversionFactor, KpiTransformationContext context) {

        Pair<Map<String, Double>, String> productSpecificFactor = computeProductSpecificFactor(context, metricWrapper.getMetricUnit());
        String valueType = metricWrapper.getType();

        var unitFrom = metricWrapper.getMetricUnit();
        var unitTo = context.compareTableUnitsMap().getOrDefault(valueType, metricWrapper.getUnitTo());

        // If no per-product factors could be built (a unit not found, no target, or no products),
        // the factor is added with only its from/to pair and no factor or value maps.
        if (productSpecificFactor != null && productSpecificFactor.getFirst() != null) {

            KpiMetricConversionFactor.ProductFactor productFactor = new KpiMetricConversionFactor.ProductFactor();
            productFactor.setProductToFactorMap(productSpecificFactor.getFirst());
            productFactor.setProductToValueMap(productValuesMap);
            productFactor.setFromTo(Pair.of(unitFrom, unitTo));
            productFactor.setShouldApply(true);
            conversionFactor.addFactor(productFactor);

        } else {
            KpiMetricConversionFactor.ProductFactor productFactor = new KpiMetricConversionFactor.ProductFactor();
            productFactor.setFromTo(Pair.of(unitFrom, unitTo));
            productFactor.setShouldApply(true);
            conversionFactor.addFactor(productFactor);
        }
    }

    /**
     * Without a per-product breakdown, a scalar conversion is tried only when
     * checkUnitsAreProjectUnits accepts the pair of units, and even then computeCommonFactor may
     * return null.
     */
    private void handleNotDetailedProductMetric(KpiMetricWrapper metricWrapper, KpiMetricConversionFactor conversionFactor, KpiTransformationContext context) {
        String valueType = metricWrapper.getType();
        var unitFrom = metricWrapper.getMetricUnit();
        var unitTo = context.compareTableUnitsMap().getOrDefault(valueType, null);
        boolean canComputeFactor = checkUnitsAreProjectUnits(context, unitFrom, unitTo);
        if (canComputeFactor) {

            // Both units are project units, or both are pieces
            Double factor = computeCommonFactor(context, unitFrom, unitTo);
            KpiMetricConversionFactor.SimpleFactor simpleFactor = new KpiMetricConversionFactor.SimpleFactor();
            simpleFactor.setFactorValue(factor);
            simpleFactor.setMetricValue(metricWrapper.getMetricValue());
            simpleFactor.setShouldApply(true);
            simpleFactor.setFromTo(Pair.of(unitFrom, unitTo));

            conversionFactor.addFactor(simpleFactor);

        } else {

            // Units can't be converted without per-product details
            KpiMetricConversionFactor.SimpleFactor simpleFactor = new KpiMetricConversionFactor.SimpleFactor();
            // Otherwise a null factor is recorded with a localized message naming the metric; in
            // this branch the first element of the from/to pair is the metric's API name, not a
            // unit name.
            simpleFactor.setFactorValue(null);
            simpleFactor.setShouldApply(true);
            simpleFactor.setFromTo(Pair.of(metricWrapper.getApiMetricName(), unitTo));
            simpleFactor.setMessage(context.localizedMessages().getMessage(
                    "i18n-ResultsCompareTable_StatisticsIsNotDetailed", new Object[]{metricWrapper.getApiMetricName()}));
            conversionFactor.addFactor(simpleFactor);
        }
    }

    /**
     * Returns the scalar factor from one unit name to another. It returns null when there is no
     * target name, when the target unit is not found, or when the converter throws. Names equal
     * ignoring case skip every lookup and give 1.0, so "KG" to "kg" yields 1.0. The source name is
     * looked up without localized messages and the target name with them.
     */
    private Double computeCommonFactor(KpiTransformationContext context, String unitNameFrom, String unitNameTo) {

        MeasurementUnitIndex measurementUnitIndex = context.measurementUnitIndex();
        ScenarioUnitConverter scenarioUnitConverter = context.scenarioUnitConverter();
        LocalizedMessages localizedMessages = context.localizedMessages();

        // A metric with no table unit for its type keeps a null factor instead of failing.
        if (unitNameTo == null) {
            return null;
        }

        if (!unitNameFrom.equalsIgnoreCase(unitNameTo)) {
            MeasurementUnit unitFrom = measurementUnitIndex.find(unitNameFrom);
            MeasurementUnit unitTo = measurementUnitIndex.find(unitNameTo, localizedMessages);
            if (unitTo == null) return null;
            try {
                return scenarioUnitConverter.getUnitsConversionCoefficient(unitFrom, unitTo);
            } catch (RuntimeException e) {
                log.warn("Error during unit conversion from {} to {}: {}", unitFrom, unitTo, e.getMessage());
                return null;
            }
        } else {
            return 1.0;
        }
    }

    /**
     * Builds one factor for each product of the context's scenario, keyed by product name; a later
     * product with the same name overwrites an earlier one. Between two non-piece project units,
     * the product-independent coefficient is used for every product; otherwise the converter is
     * also given the product. A product whose conversion throws, or every product when either unit
     * is null, maps to null.
     */
    @Nullable
    public Map<String, Double> computeFactorForProductStatistic(MeasurementUnit unitFrom, MeasurementUnit unitTo,
                                                                KpiTransformationContext context) {

        Scenario scenario = context.scenario();
        ScenarioUnitConverter scenarioUnitConverter = context.scenarioUnitConverter();
        var productToFactorMap = new HashMap<String, Double>();
        List<Product> products = scenario.getProducts();
        for (Product product : products) {
            String productName = product.getName();
            if (unitTo != null && unitFrom != null) {
                try {
                    boolean allProjectsAndNotPcs = allUnitsAreProjectsAndNotPcs(unitFrom, unitTo);
                    // For example, when both units are project units and neither is Pcs, the same
                    // coefficient is stored under every product name.
                    double factor = allProjectsAndNotPcs ?
                            scenarioUnitConverter.getUnitsConversionCoefficient(unitFrom, unitTo) :
                            scenarioUnitConverter.getUnitsConversionCoefficient(product, unitFrom, unitTo);

                    productToFactorMap.put(productName, factor);
                } catch (RuntimeException e) {
                    productToFactorMap.put(productName, null);
                }
            } else {
                productToFactorMap.put(productName, null);
            }
        }
        return productToFactorMap;
    }

    /**
     * True only when neither unit has type Pcs and both are ProjectUnit instances; a ProjectUnit
     * paired with a unit of any other class gives false.
     */
    private boolean allUnitsAreProjectsAndNotPcs(MeasurementUnit unitFrom, MeasurementUnit unitTo) {
        boolean allProjectsAndNotPcs = false;
        boolean fromIsPcs = unitFrom.getUnitType().equals(MeasurementUnitType.Pcs);
        boolean toIsPcs = unitTo.getUnitType().equals(MeasurementUnitType.Pcs);
        if (!fromIsPcs && !toIsPcs) {
            boolean fromIsProjectUnit = (unitFrom instanceof ProjectUnit);
            boolean toIsProjectUnit = (unitTo instanceof ProjectUnit);
            if (fromIsProjectUnit && toIsProjectUnit) {
                allProjectsAndNotPcs = true;
            }
        } else {
            allProjectsAndNotPcs = false;
        }
        return allProjectsAndNotPcs;
    }

    /**
     * Builds the index used to find units by name or id: the units of the scenario's project,
     * loaded through ProjectUnitManager, plus the scenario's own measurement units. A null
     * scenario gives an empty index.
     */
    public MeasurementUnitIndex initUnitsIndex(Scenario scenario) {
        if (scenario == null) return MeasurementUnitIndex.empty();
        long projectId = scenario.getProjectId();
        var allProjectUnits = projectUnitManager.getAllUnits(projectId);
        return new MeasurementUnitIndex(allProjectUnits, scenario.getMeasurementUnits());
    }

    /**
     * Maps each unit type to its unit name. When two entries share a type, the later one wins, so
     * [productUnit→kg, productUnit→t] gives productUnit→t. Both branches return a mutable HashMap.
     */
    public Map<String, String> buildCompareTableUnitsMap(List<ResultOptionsMeasurementUnit> units) {
        if (units.isEmpty()) return new HashMap<>();
        return units.stream().collect(Collectors.toMap(
                ResultOptionsMeasurementUnit::getType,
                ResultOptionsMeasurementUnit::getName,
                (existing, replacement) -> replacement,
                HashMap::new
        ));
    }

    /**
     * Entry point for one result: it flags the wrappers that need conversion, then either
     * transforms them with a new context or returns them mapped as they are. The flagging step
     * changes the wrappers in place.
     */
    public ApiKpiMetricCompareTable createMetricsCompareTable(IExperimentData rc, List<ResultOptionsMeasurementUnit> compareTableUnits,
                                                              MeasurementUnitIndex unitIndex, List<KpiMetricWrapper> kpiMetricWrapperList,
                                                              Locale locale) {

        Scenario scenario = rc.getScenario();
        Map<String, String> compareTableUnitsMap = buildCompareTableUnitsMap(compareTableUnits);
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);

        var compoundStatistics = getCompoundStatistics(rc);
        var commonStatistics = getCommonStatistics(rc);
        // Must run before transformMetricsCompareTable, because it sets shouldConvert, unitFrom,
        // unitTo and the statistics configurations that computeConversionFactors and the
        // transformer read.
        var needsConversion = checkIfUnitsNeedConversions(compoundStatistics, commonStatistics, kpiMetricWrapperList, compareTableUnitsMap, localizedMessages);

        if (needsConversion) {
            KpiTransformationContext context = initTransformationContext(scenario, compareTableUnits, unitIndex,
                    compareTableUnitsMap, localizedMessages);
            return transformMetricsCompareTable(context, compoundStatistics, commonStatistics, kpiMetricWrapperList);
        }

        return createResponseWithoutConversions(kpiMetricWrapperList, localizedMessages);
    }

    /**
     * Makes two passes over the same wrappers. First each flagged wrapper gets its conversion
     * factor; then every wrapper, flagged or not, goes to the transformer, and the collected
     * results become the API table with localized text.
     */
    public ApiKpiMetricCompareTable transformMetricsCompareTable(KpiTransformationContext context,
                                                                 Map<String, StatisticsConfiguration> compoundStatistics,
                                                                 Map<String, StatisticsConfiguration> commonStatistics,
                                                                 List<KpiMetricWrapper> wrappers) {
        computeConversionFactors(wrappers, compoundStatistics, commonStatistics, context);
        var transformedResults = transformMetrics(wrappers, context);
        return transformedResults.toApiKpiMetricCompareTable(context.localizedMessages());
    }

    /**
     * The scenario's unit converter is initialised through ScenarioManager before it is read from
     * the scenario. The target unit map is keyed by unit alias and holds a unit id and name;
     * computeUnitTo reads it.
     */
    private KpiTransformationContext initTransformationContext(Scenario scenario, List<ResultOptionsMeasurementUnit> compareTableMeasurementUnits,
                                                               MeasurementUnitIndex unitIndex, Map<String, String> compareTableUnitsMap,
                                                               LocalizedMessages localizedMessages) {
        scenarioManager.initUnitConverter(scenario);
        ScenarioUnitConverter unitConverter = scenario.getUnitConverter();
        Map<String, Pair<Long, String>> targetUnitMap = KpiServiceHelperUtils.buildTargetUnitMap(compareTableMeasurementUnits);
        return new KpiTransformationContext(scenario, unitConverter, unitIndex, localizedMessages, targetUnitMap,
                compareTableUnitsMap, runManager, containerStatisticsManager, projectUnitManager, experimentManager, kpiMetricToApiMapper);
    }

    private ApiKpiMetricCompareTable createResponseWithoutConversions(List<KpiMetricWrapper> wrappers, LocalizedMessages lm) {
        // One compare result per wrapper, in list order.
        List<ApiKpiMetricCompareResult> results = wrappers.stream()
                .map(wrapper -> createCompareResult(wrapper, lm))
                .toList();
        return ApiKpiMetricCompareTable.create(results);
    }

    /**
     * Wrappers that checkIfUnitsNeedConversions did not flag are skipped and get no factor here.
     */
    private void computeConversionFactors(List<KpiMetricWrapper> wrappers,
                                          Map<String, StatisticsConfiguration> compoundStatistics,
                                          Map<String, StatisticsConfiguration> commonStatistics,
                                          KpiTransformationContext context) {
        for (KpiMetricWrapper wrapper : wrappers) {
            if (wrapper.isShouldConvert()) {
                wrapper.setConversionFactor(computeFactor(compoundStatistics, wrapper, context));
            }
        }
    }

    /**
     * A single transformer built from the context is reused for every wrapper, and the results are
     * added in list order.
     */
    private KpiMetricTransformedResult transformMetrics(List<KpiMetricWrapper> wrappers, KpiTransformationContext context) {
        KpiMetricTransformedResult results = new KpiMetricTransformedResult();
        KpiMetricResultTransformer transformer = new KpiMetricResultTransformer(context);

        for (KpiMetricWrapper wrapper : wrappers) {
            results.addTransformedResult(transformer.transform(wrapper));
        }

        return results;
    }

    /**
     * Decides whether a scalar factor makes sense for a metric with no per-product breakdown. Both
     * names must resolve. If either unit is Pcs, the answer is true only when both are. Otherwise
     * it is true only when both are ProjectUnit instances, and false when neither is.
     */
    private boolean checkUnitsAreProjectUnits(KpiTransformationContext context, String unitNameFrom, String unitNameTo) {
        MeasurementUnit unitFrom = context.measurementUnitIndex().find(unitNameFrom, context.localizedMessages());
        MeasurementUnit unitTo = context.measurementUnitIndex().find(unitNameTo, context.localizedMessages());
        if (unitFrom == null || unitTo == null) {
            return false;
        }
        boolean fromIsPcs = unitFrom.getUnitType().equals(MeasurementUnitType.Pcs);
        boolean toIsPcs = unitTo.getUnitType().equals(MeasurementUnitType.Pcs);
        if (!fromIsPcs && !toIsPcs) {
            boolean fromIsProjectUnit = unitFrom instanceof ProjectUnit;
            boolean toIsProjectUnit = unitTo instanceof ProjectUnit;
            if (fromIsProjectUnit || toIsProjectUnit) {
                return fromIsProjectUnit && toIsProjectUnit;
            }
        } else {
            return fromIsPcs && toIsPcs;
        }
        return false;
    }

    /**
     * Returns per-product factors for a metric unit name, together with the target unit name. A
     * name containing * is a product of units: each part is trimmed and converted separately, and
     * the factors for the same product are multiplied. For example, 0.001 for the first part and
     * 2.0 for the second give 0.002, and a null on either side stays null. The target names are
     * joined with * and no spaces. A null name gives null.
     */
    private Pair<Map<String, Double>, String> computeProductSpecificFactor(KpiTransformationContext context, String kpiUnitName) {
        if (kpiUnitName == null) return null;
        if (kpiUnitName.contains("*")) {
            String[] unitNames = kpiUnitName.split("\\*");
            Map<String, Double> totalProductFactorMap = new HashMap<>();
            StringJoiner targetUnitNameJoiner = new StringJoiner("*");
            for (String unitName : unitNames) {
                Pair<Map<String, Double>, String> subFactor = computeSimpleProductSpecificFactor(context, unitName.trim());
                // One part that cannot be converted makes the whole compound unit unconvertible.
                // The result is (null, null) when a part's unit or target was not found, and
                // (null, target) when that part had no products.
                if (subFactor == null) {
                    return Pair.of(null, null);
                }
                if (subFactor.getFirst() == null) {
                    return Pair.of(null, subFactor.getSecond());
                }
                for (Map.Entry<String, Double> entry : subFactor.getFirst().entrySet()) {
                    String key = entry.getKey();
                    Double value = entry.getValue();
                    if (!totalProductFactorMap.containsKey(key)) {
                        totalProductFactorMap.put(key, value);
                    } else {
                        Double existing = totalProductFactorMap.get(key);
                        totalProductFactorMap.put(key, (existing == null || value == null) ? null : existing * value);
                    }
                }
                targetUnitNameJoiner.add(subFactor.getSecond());
            }
            return Pair.of(totalProductFactorMap, targetUnitNameJoiner.toString());
        } else {
            return computeSimpleProductSpecificFactor(context, kpiUnitName);
        }
    }

    /**
     * Resolves the metric unit, chooses its target through computeUnitTo, and returns one factor
     * per scenario product together with the target name. It returns null when either unit cannot
     * be found.
     */
    private Pair<Map<String, Double>, String> computeSimpleProductSpecificFactor(KpiTransformationContext context, String kpiUnitName) {
        MeasurementUnit unitFrom = context.measurementUnitIndex().find(kpiUnitName, context.localizedMessages());
        if (unitFrom == null) {
            return null;
        }

        MeasurementUnit unitTo = computeUnitTo(unitFrom, context);
        if (unitTo == null) return null;

        String targetUnitName = unitTo.getName();
        String kpiMetricUnitName = unitFrom.getName();

        Map<String, Double> productToFactorMap = new HashMap<>();
        Scenario scenario = context.scenario();

        // When the names differ, each product gets the product-aware coefficient, falling back to
        // the product-independent one when that call throws; if both calls throw, the product maps
        // to null. Names equal ignoring case give 1 for every product.
        if (!targetUnitName.equalsIgnoreCase(kpiMetricUnitName)) {

            // Handle product specific units for every product
            ScenarioUnitConverter scenarioUnitConverter = context.scenarioUnitConverter();
            Double defaultFactor;
            try {
                defaultFactor = scenarioUnitConverter.getUnitsConversionCoefficient(unitFrom, unitTo);
            } catch (RuntimeException e) {
                defaultFactor = null;
                log.warn("Error during unit conversion from {} to {}: {}", unitFrom, unitTo, e.getMessage());
            }

            for (Product product : scenario.getProducts()) {
                String productName = product.getName();
                Double factor;
                try {
                    factor = scenarioUnitConverter.getUnitsConversionCoefficient(product, unitFrom, unitTo);
                    productToFactorMap.put(productName, factor);
                } catch (RuntimeException e) {
                    productToFactorMap.put(productName, defaultFactor);
                    log.warn("Error during unit conversion for product {} from {} to {}: {}", productName, unitFrom, unitTo, e.getMessage());
                }
            }
        } else {
            for (Product product : scenario.getProducts()) {
                productToFactorMap.put(product.getName(), 1d);
            }
        }

        // The map is empty only when the scenario has no products; in that case a null map is
        // returned along with the target name.
        if (productToFactorMap.isEmpty()) {
            return Pair.of(null, targetUnitName);
        }

        return Pair.of(productToFactorMap, targetUnitName);
    }

    /**
     * The target is the table unit for the alias of the source unit's type, found in the index by
     * its id. When the target unit map has no entry for that alias, no conversion is wanted and
     * the source unit itself is returned, which later gives factors of 1.
     */
    private MeasurementUnit computeUnitTo(MeasurementUnit unitFrom, KpiTransformationContext context) {
        String unitType = unitFrom.getUnitType().apiName();
        String aliasKpiMetricUnitType = getUnitTypeAlias(unitType);
        Pair<Long, String> targetUnitInfo = context.targetUnitMap().get(aliasKpiMetricUnitType);

        if (targetUnitInfo == null) {
            return unitFrom;
        }

        return context.measurementUnitIndex().find(targetUnitInfo.getFirst());
    }

    /**
     * The lists are checked in the order product, finances, time, distance, so a type found in
     * more than one list gets the first alias; a type in none of them gets an empty alias.
     */
    private String getUnitTypeAlias(String unitType) {
        if (aliasProductUnits.contains(unitType)) {
            return "productUnit";
        }

        if (aliasFinancesUnits.contains(unitType)) {
            return "financesUnit";
        }

        if (aliasTimeUnits.contains(unitType)) {
            return "timeUnit";
        }

        if (aliasDistanceUnits.contains(unitType)) {
            return "distanceUnit";
        }
        return "";
    }

    /**
     * Gives the unit aliases the compare table offers for each kind of result; a result class that
     * is not listed gets an empty list.
     */
    public static List<String> getMeasurementUnitTypes(IExperimentData rc) {
        List<String> measurementUnitTypes = new ArrayList<>();
        if (rc instanceof AGFAData) {
            measurementUnitTypes = List.of("productUnit", "distanceUnit");
        } else if (rc instanceof NetworkOptimizationData || rc instanceof CostToServeData) {
            measurementUnitTypes = List.of("financesUnit", "productUnit", "distanceUnit");
        } else if (rc instanceof ComparisonExperimentData ||
                rc instanceof CustomExperimentData ||
                rc instanceof LastMileOptimizationData ||
                rc instanceof RiskAnalysisExperimentData ||
                rc instanceof SafetyStockExperimentData ||
                rc instanceof SimulationData ||
                rc instanceof VariationExperimentData) {
            measurementUnitTypes = List.of("financesUnit", "productUnit", "timeUnit", "distanceUnit");
        }
        return measurementUnitTypes;
    }

    /**
     * Turns the units stored in an experiment's statistics settings into compare-table entries, in
     * the order finances, distance, time, product, and skips any unit that is not set. A null
     * experiment or null settings gives an empty list.
     */
    public List<ResultOptionsMeasurementUnit> getUnitsFromExperimentSettings(ExperimentData experimentData) {
        Settings settings = experimentData == null ? null : experimentData.getStatisticsSettings();
        if (settings == null) return new ArrayList<>();

        List<ResultOptionsMeasurementUnit> measurementUnits = new ArrayList<>();
        addMeasurementUnit(measurementUnits, settings.getFinancesUnit(), "financesUnit");
        addMeasurementUnit(measurementUnits, settings.getDistanceUnit(), "distanceUnit");
        addMeasurementUnit(measurementUnits, settings.getTimeUnit(), "timeUnit");
        addMeasurementUnit(measurementUnits, settings.getProductUnit(), "productUnit");

        return measurementUnits;
    }

    private void addMeasurementUnit(List<ResultOptionsMeasurementUnit> dest, MeasurementUnit unit, String unitTypeName) {
        if (unit != null) {
            dest.add(new ResultOptionsMeasurementUnit(unit.getId(), unit.getName(), unitTypeName));
        }
    }

    /**
     * Compound statistics are templates that have underlying statistics.
     **/
    public Map<String, StatisticsConfiguration> getCompoundStatistics(IExperimentData rc) {
        Map<String, StatisticsConfiguration> compoundStatistics = new HashMap<>();
        for (StatisticsConfiguration statisticsConfiguration : rc.getStatisticsSettings().getStatisticsConfigurations()) {
            IStatistics statistics = statisticsConfiguration.getStatistics();
            // Keyed by statistic name, so a later configuration with the same name replaces an
            // earlier one. A template whose list of underlying names is empty is not treated as
            // compound.
            if (statistics instanceof ATemplate template) {
                List<String> underlyingStatisticsNames = template.getUnderlyingStatisticsNames();
                if (!underlyingStatisticsNames.isEmpty()) {
                    compoundStatistics.put(statistics.getName(), statisticsConfiguration);
                }
            }
        }
        return compoundStatistics;
    }

    /**
     * Keyed by name like the compound map, so a later statistic with a duplicate name replaces the
     * earlier one.
     */
    public Map<String, StatisticsConfiguration> getCommonStatistics(IExperimentData rc) {
        Map<String, StatisticsConfiguration> commonStatistics = new HashMap<>();
        for (StatisticsConfiguration statisticsConfiguration : rc.getStatisticsSettings().getStatisticsConfigurations()) {
            IStatistics statistics = statisticsConfiguration.getStatistics();
            if (!(statistics instanceof ITemplate)) {
                commonStatistics.put(statistics.getName(), statisticsConfiguration);
            }
        }
        return commonStatistics;

    }

    /**
     * Unlike getCompoundStatistics, this keeps every template with at least one Products-valued
     * underlying statistic, whatever its list of underlying names holds.
     */
    public Map<String, StatisticsConfiguration> getCompoundAndBasedOnProductsStatistics(IExperimentData rc) {
        Map<String, StatisticsConfiguration> compoundStatistics = new HashMap<>();
        List<StatisticsConfiguration> statisticsConfigurations = rc.getStatisticsSettings().getStatisticsConfigurations();
        for (StatisticsConfiguration statisticsConfiguration : statisticsConfigurations) {
            IStatistics statistics = statisticsConfiguration.getStatistics();
            if (basedOnProduct(statisticsConfiguration)) {
                compoundStatistics.put(statistics.getName(), statisticsConfiguration);
            }
        }
        return compoundStatistics;
    }

    /**
     * True when the statistic is an ATemplate and any of its underlying statistics has value type
     * Products; the loop checks all of them even after a match, and a non-template gives false.
     */
    private boolean basedOnProduct(StatisticsConfiguration statisticsConfiguration) {
        boolean containsProductStat = false;
        if (statisticsConfiguration.getStatistics() instanceof ATemplate template) {
            List<IStatistics> underlyingStatistics = template.getUnderlyingStatistics();
            for (IStatistics underlyingStatistic : underlyingStatistics) {
                if (underlyingStatistic.getValueType().equals(ValueType.Products)) {
                    containsProductStat = true;
                }
            }
        }
        return containsProductStat;
    }

    /**
     * Marks each wrapper that needs conversion and returns true if at least one was marked. A
     * metric is skipped when its statistics type has no unit alias. It is also skipped when the
     * table has no unit for its alias and it is neither the total flow cost nor a compound
     * statistic.
     */
    public boolean checkIfUnitsNeedConversions(Map<String, StatisticsConfiguration> compoundStatistics,
                                               Map<String, StatisticsConfiguration> commonStatistics,
                                               List<KpiMetricWrapper> kpiMetricWrapperList,
                                               Map<String, String> compareTableTypeToUnitMap,
                                               LocalizedMessages localizedMessages) {
        boolean needToConvert = false;
        for (KpiMetricWrapper metricWrapper : kpiMetricWrapperList) {
            String metricTypeAlias = metricTypeAlias(metricWrapper.getStatisticsType());
            if (metricTypeAlias.isEmpty()) continue;

            String metricType = metricWrapper.getMetric().getType();
            String metricUnit = metricWrapper.getMetricUnit();

            boolean shouldProcess = compareTableTypeToUnitMap.containsKey(metricTypeAlias) ||
                    metricType.equals(Messages.KPI_StatisticsName_TotalFlowCost) ||
                    compoundStatistics.containsKey(metricType);

            if (!shouldProcess) continue;
            // Total flow cost is measured in product unit times distance unit, so its target is
            // built as "<product unit> * <distance unit>", for example "t * km".
            String targetUnit = metricType.equals(Messages.KPI_StatisticsName_TotalFlowCost)
                    ? compareTableTypeToUnitMap.get("productUnit") + " * " + compareTableTypeToUnitMap.get("distanceUnit")
                    : compareTableTypeToUnitMap.get(metricTypeAlias);

            boolean isCompound = compoundStatistics.containsKey(metricType);
            boolean isCommon = commonStatistics.containsKey(metricType);

            // A metric in the product-unit placeholder unit is never converted. A compound
            // statistic is always converted; any other metric is converted only when the target
            // differs from the metric unit both as written and after localization.
            boolean shouldConvert = !metricUnit.equals(Messages.TableManager_Product_Unit) &&
                    (isCompound || isConvertMetricUnitToTargetUnit(metricUnit, targetUnit, localizedMessages));

            if (shouldConvert) {
                // Only product-based compound statistics get the compound configuration, which
                // matches the test computeFactor uses to choose the compound route.
                if (isCompound && basedOnProduct(compoundStatistics.get(metricType))) {
                    metricWrapper.setCompoundStatisticsConfiguration(compoundStatistics.get(metricType));
                    metricWrapper.setCompoundStatistics(true);
                }
                if (isCommon) {
                    metricWrapper.setCommonStatisticsConfiguration(commonStatistics.get(metricType));
                    metricWrapper.setCommonStatistics(true);
                }
                metricWrapper.setShouldConvert(true);
                metricWrapper.setUnitFrom(metricUnit);
                metricWrapper.setUnitTo(targetUnit);
                needToConvert = true;
            }
        }
        return needToConvert;
    }

    /**
     * True when the target unit differs from the metric unit both literally and from its localized
     * form through getComplexMessage, and the metric unit is not the product-unit placeholder.
     */
    private boolean isConvertMetricUnitToTargetUnit(String metricUnit, String targetUnit, LocalizedMessages localizedMessages) {
        return !targetUnit.equals(metricUnit) && !targetUnit.equals(localizedMessages.getComplexMessage(metricUnit))
                && !metricUnit.equals(Messages.TableManager_Product_Unit);
    }

    /**
     * Gives the alias for the value type of an underlying statistic; Money and Cash share
     * financesUnit, and any other value type has no alias.
     */
    private String metricTypeAlias(ValueType type) {
        return switch (type) {
            case Distance -> "distanceUnit";
            case Products -> "productUnit";
            case Money, Cash -> "financesUnit";
            case Time -> "timeUnit";
            default -> "";
        };
    }

    /**
     * Same mapping as above, keyed by the API type id string of the wrapper's statistics type; an
     * empty alias makes checkIfUnitsNeedConversions skip the metric.
     */
    private String metricTypeAlias(ApiStatisticsType type) {
        return switch (type.id) {
            case "Distance" -> "distanceUnit";
            case "Products" -> "productUnit";
            case "Money", "Cash" -> "financesUnit";
            case "Time" -> "timeUnit";
            default -> "";
        };
    }
}
