/*
 * Keeps the registry of every statistics definition and template that experiments can collect,
 * grouped by experiment type and indexed by name and by declaring class. The constructor builds it
 * once: it reads annotated fields from site, customer and supplier types and Main by reflection,
 * creates the template and list-template instances, adds fixed statistics for each non-simulation
 * experiment type, reads custom experiment classes, then initialises templates, links dependent
 * templates and groups everything by type. Lookups read these maps. The processXxxAdd and
 * processXxxRemove methods keep the list, maps, owner types and dependency links in step at
 * runtime. They also repoint run-configuration settings and dashboard charts between the live
 * object and an UnresolvedStatistics placeholder of the same name.
 */
package com.garlania.service.business;

import alx_lib_new.IStatisticsAgent;

import alx_model.Main;

import com.garlania.data.converter.StatisticsAttributeConverter;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.custom.CustomExperimentData;
import com.garlania.data.experiment.custom.ICustomExperiment;
import com.garlania.data.kpi.KpiMetricType;
import com.garlania.data.kpi.KpiMetricTypeCTS;
import com.garlania.data.kpi.KpiMetricTypeCustomTableBased;
import com.garlania.data.kpi.KpiMetricTypeGFA;
import com.garlania.data.kpi.KpiMetricTypeLMO;
import com.garlania.data.kpi.KpiMetricTypeNO;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.KpiStatistics;
import com.garlania.data.statistics.Statistics;
import com.garlania.data.statistics.StatisticsConfiguration;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.StatisticsNames;
import com.garlania.data.statistics.UnresolvedStatistics;
import com.garlania.data.statistics.annotation.ALXStatistics;
import com.garlania.data.statistics.annotation.CollectingType;
import com.garlania.data.statistics.annotation.CustomTable;
import com.garlania.data.statistics.annotation.ValueType;
import com.garlania.data.statistics.template.IListTemplate;
import com.garlania.data.statistics.template.ITemplate;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.business.util.CollectionUtil;
import com.garlania.service.localization.LocalizedMessages;
import com.anylogic.engine.Agent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component
@DependsOn("customTypeManager")
public class StatisticsManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(StatisticsManager.class);

    /**
     * Classes already entered during one recursive field scan, so a field type that points back to
     * a class being scanned is not entered again. It is static and shared by every scan, and
     * readStatisticsFromClass clears it when each scan ends.
     */
    private static final Set<Class<?>> visited = new HashSet<>();

    public static final Integer GFA_STATISTICS_COVERAGE_LEVEL = 5;

    /**
     * Master list of everything registered: plain and KPI statistics, templates and list
     * templates, in insertion order. init hands the same list object to
     * StatisticsAttributeConverter.statistics, so every add or remove here is visible there too.
     */
    private List<IStatistics> statistics;

    /**
     * Built by groupingBy at the end of init and patched by addStatistics and removeStatistics. A
     * type with no entries has no key, so get returns null for it.
     */
    private Map<ExperimentType, List<IStatistics>> statisticsByExperimentType;

    /**
     * Name index for plain and KPI statistics only. Custom tables added through addCustomTable,
     * addSingleCustomTable and the vehicle-routing and hidden tables are in the master list but
     * not here, so getStatistics(String) does not find them.
     */
    private Map<String, Statistics> statsByName;
    private Map<String, ITemplate> templateByName;

    private List<ITemplate> templates;
    private List<IListTemplate> listTemplates;

    /**
     * Statistics read from each scanned class. This includes entries whose name was already
     * registered by another class; those copies are not the instance kept in statsByName, so
     * removal looks the real one up by name.
     */
    private Map<Class<?>, List<Statistics>> classToStatistics;
    private Map<Class<? extends ICustomExperiment>, List<Statistics>> customExperimentClassToStatistics;

    /**
     * Holds both ITemplate and IListTemplate instances keyed by their class, which is why the two
     * typed getters cast the value.
     */
    private Map<Class<?>, Object> templateClassToInstance;

    private final CustomTypeManager customTypeManager;

    @Autowired
    public StatisticsManager(CustomTypeManager customTypeManager) {
        this.customTypeManager = customTypeManager;
        // Any failure in init is logged as an error and stops creation of the bean.
        try {
            init();
        } catch (Exception e) {
            LOGGER.error("Exception", e);
            throw new IllegalStateException("Cannot initialise statistics", e);
        }
    }

    /**
     * Order matters. Class-based statistics must be in statsByName before the fixed and
     * custom-experiment sets are merged against it. Templates are initialised only after every
     * entry is in the list, and dependency links and the type grouping are computed last so they
     * cover the full set.
     */
    private void init() {
        statistics = new ArrayList<>();
        // Shares the list by reference rather than copying it, so the converter always sees the
        // current registry.
        StatisticsAttributeConverter.statistics = statistics;

        statsByName = new HashMap<>();
        templateByName = new HashMap<>();
        classToStatistics = new HashMap<>();
        customExperimentClassToStatistics = new HashMap<>();
        templateClassToInstance = new HashMap<>();

        List<Class<?>> classes = new ArrayList<>();
        classes.addAll(customTypeManager.getSiteTypes());
        classes.addAll(customTypeManager.getCustomerTypes());
        classes.addAll(customTypeManager.getSupplierTypes());
        classes.add(Main.class);

        // For each class, the first one that declares a name owns the Statistics object. A later
        // class with the same name only adds itself as an owner type. Example: if a site type and
        // a customer type both annotate a field with name X, there is one X object whose owner
        // types hold both classes.
        for (Class<?> clazz : classes) {
            List<Statistics> newStatistics = readStatisticsFromClass(clazz, ExperimentType.SIMULATION);
            classToStatistics.put(clazz, newStatistics);
            for (Statistics stat : newStatistics) {
                String statisticsName = stat.getName();
                if (statsByName.containsKey(statisticsName)) {
                    statsByName.get(statisticsName).addOwnerType(clazz);
                } else {
                    statistics.add(stat);
                    stat.addOwnerType(clazz);
                    statsByName.put(statisticsName, stat);
                }
            }
        }

        templates = new ArrayList<>();
        for (Class<? extends ITemplate> clazz : customTypeManager.getTemplates()) {
            try {
                // newInstance needs an accessible no-argument constructor. A template that cannot
                // be created is logged as a warning and skipped, and the loop continues with the
                // rest.
                ITemplate instance = clazz.newInstance();
                templateClassToInstance.put(clazz, instance);
                templates.add(instance);

                // Templates go into the same master list as plain statistics, so they are grouped
                // by experiment type and take part in the dependency linking below.
                statistics.add(instance);

                templateByName.put(instance.getName(), instance);
            } catch (Exception e) {
                LOGGER.warn("Cannot load extensions: {}", clazz.getSimpleName(), e);
            }
        }

        listTemplates = new ArrayList<>();
        for (Class<? extends IListTemplate> clazz : customTypeManager.getListTemplates()) {
            try {
                IListTemplate instance = clazz.newInstance();
                templateClassToInstance.put(clazz, instance);
                listTemplates.add(instance);

                // List templates are not put into templateByName and are found only by the scan in
                // getStatisticsOrTemplate.
                statistics.add(instance);
            } catch (Exception e) {
                // A list template that cannot be created is skipped, and the exception is logged
                // at debug level only.
                LOGGER.debug("Exception", e);
            }
        }

        // These fixed sets are added before fillCEStatistics. A custom-experiment field whose name
        // matches an entry these methods put into statsByName therefore only adds an owner type
        // and creates no new entry.
        addSSStatistics();
        addNOStatistics();
        addGFAStatistics();
        addTOStatistics();
        addCostToServeStatistics();
        addVariationStatistics();
        addRiskStatistics();
        addLastMileOptimizationStatistics();

        fillCEStatistics(customTypeManager);

        // Runs after every statistic and template is in the list, so each template's init sees the
        // complete set.
        refreshTemplates();

        // Checks every ordered pair, n squared in the list size. Whenever
        // dependent.isBasedOn(original) holds, original records dependent, so changes to a base
        // can reach the templates built on it.
        for (IStatistics original : statistics) {
            for (IStatistics dependent : statistics) {
                if (original != dependent && dependent.isBasedOn(original)) {
                    original.addDependentTemplate(dependent);
                }
            }
        }

        // groupingBy throws NullPointerException if any entry's getType returns null; the
        // constructor turns that into IllegalStateException.
        statisticsByExperimentType = statistics.stream().collect(Collectors.groupingBy(IStatistics::getType));
    }

    /**
     * Adds three custom-table statistics for VEHICLE_ROUTING_PROBLEM. None is put into
     * statsByName, so they are reachable only through the master list and the type grouping.
     */
    private void addTOStatistics() {
        Statistics generatedMilkRuns = new Statistics("i18n-StatisticsNames_GENERATED_PATHS", ExperimentType.VEHICLE_ROUTING_PROBLEM);
        generatedMilkRuns.setValueType(ValueType.CustomTable);
        statistics.add(generatedMilkRuns);

        Statistics generatedMilkRunSegments = new Statistics
                ("i18n-StatisticsNames_GENERATED_PATH_SEGMENTS", ExperimentType.VEHICLE_ROUTING_PROBLEM);
        generatedMilkRunSegments.setValueType(ValueType.CustomTable);
        statistics.add(generatedMilkRunSegments);

        Statistics skippedCustomersTO = new Statistics
                ("i18n-StatisticsNames_TO_SKIPPED_CUSTOMERS", ExperimentType.VEHICLE_ROUTING_PROBLEM);
        skippedCustomersTO.setValueType(ValueType.CustomTable);
        statistics.add(skippedCustomersTO);
    }

    /**
     * Adds five single-collect custom tables plus one KpiStatistics for each KpiMetricTypeGFA. The
     * FlowsDetails name reappears in addCommonNoCtsStatistics as separate objects, one per
     * experiment type.
     */
    private void
    addGFAStatistics() {
        addSingleCustomTable("i18n-StatisticsNames_FlowsDetails", ExperimentType.GFA);
        addSingleCustomTable("i18n-StatisticsNames_GFANewSites", ExperimentType.GFA);

        addSingleCustomTable("i18n-StatisticsNames_GFADistanceByDemand", ExperimentType.GFA);
        addSingleCustomTable("i18n-StatisticsNames_GFADemandByDistance", ExperimentType.GFA);
        addSingleCustomTable("i18n-StatisticsNames_GFATotalDemandByDistance", ExperimentType.GFA);

        List<? extends KpiMetricType> metrics = KpiMetricTypeGFA.getList();

        for (KpiMetricType metric : metrics) {
            // The cast requires KpiMetricTypeGFA.getList to return only that type; anything else
            // throws ClassCastException and fails construction.
            KpiMetricTypeGFA metricType = (KpiMetricTypeGFA) metric;

            KpiStatistics metricStat = new KpiStatistics(metricType.getName(), ExperimentType.GFA, metricType);
            metricStat.setValueType(metricType.getValueType());

            // Keys come straight from the metric type, in its order, with no owner keys added,
            // unlike annotation-based statistics.
            metricStat.setKeys(metricType.getStatisticsKeys().toArray(StatisticsKey[]::new));
            // put overwrites any entry already stored under this name. This differs from the class
            // scan, where the first registration wins.
            statsByName.put(metricStat.getName(), metricStat);

            statistics.add(metricStat);
        }
    }

    /**
     * Adds four single-collect custom tables and one multi-collect aggregated table, then the set
     * shared with NETWORK_OPTIMIZATION, then one KPI statistic for each KpiMetricTypeCTS entry.
     */
    private void addCostToServeStatistics() {
        addSingleCustomTable("i18n-StatisticsNames_CostToServe", ExperimentType.COST_TO_SERVE);
        addSingleCustomTable("i18n-StatisticsNames_CostToServeLight", ExperimentType.COST_TO_SERVE);
        addSingleCustomTable("i18n-StatisticsNames_CostToServeByProduct", ExperimentType.COST_TO_SERVE);
        addSingleCustomTable("i18n-StatisticsNames_CostToServeByDest", ExperimentType.COST_TO_SERVE);
        addCustomTable("i18n-StatisticsNames_CostToServeAggregatedValues", ExperimentType.COST_TO_SERVE);

        addCommonNoCtsStatistics(ExperimentType.COST_TO_SERVE);

        List<KpiMetricType> metrics = new ArrayList<>(KpiMetricTypeCTS.getList());

        for (KpiMetricType metric : metrics) {
            // Every metric from KpiMetricTypeCTS.getList must be a KpiMetricTypeCustomTableBased,
            // or the cast throws ClassCastException.
            KpiMetricTypeCustomTableBased metricType = (KpiMetricTypeCustomTableBased) metric;

            KpiStatistics metricStat =
                    new KpiStatistics(metricType.getName(), ExperimentType.COST_TO_SERVE, metricType);
            metricStat.setValueType(metricType.getValueType());

            metricStat.setKeys(metricType.getStatisticsKeys().toArray(StatisticsKey[]::new));
            statsByName.put(metricStat.getName(), metricStat);

            statistics.add(metricStat);
        }
    }

    /**
     * Adds three custom tables, a hidden per-iteration table, the shared common set, and one KPI
     * statistic for each KpiMetricTypeNO.
     */
    private void addNOStatistics() {
        addCustomTables(ExperimentType.NETWORK_OPTIMIZATION,
                "i18n-StatisticsNames_NamedExpressions", "i18n-StatisticsNames_Objective-Members",
                "i18n-StatisticsNames_OverallStats");

        Statistics objectiveMembersByIteration =
                new Statistics("i18n-StatisticsNames_objectiveMembersByIteration", ExperimentType.NETWORK_OPTIMIZATION);
        objectiveMembersByIteration.setValueType(ValueType.CustomTable);
        // Hidden from users but still registered and grouped under NETWORK_OPTIMIZATION, so
        // experiment code can still collect it.
        objectiveMembersByIteration.setVisible(false);
        statistics.add(objectiveMembersByIteration);


        addCommonNoCtsStatistics(ExperimentType.NETWORK_OPTIMIZATION);

        List<? extends KpiMetricType> metrics = KpiMetricTypeNO.getList();

        for (KpiMetricType metric : metrics) {
            KpiMetricTypeNO metricType = (KpiMetricTypeNO) metric;

            KpiStatistics metricStat =
                    new KpiStatistics(metricType.getName(), ExperimentType.NETWORK_OPTIMIZATION, metricType);
            metricStat.setValueType(metricType.getValueType());

            metricStat.setKeys(metricType.getStatisticsKeys().toArray(StatisticsKey[]::new));
            statsByName.put(metricStat.getName(), metricStat);

            statistics.add(metricStat);
        }
    }

    /**
     * Called once for NETWORK_OPTIMIZATION and once for COST_TO_SERVE. Each call creates its own
     * objects with the same names, so each type's group holds separate instances. None of them
     * goes into statsByName.
     */
    private void addCommonNoCtsStatistics(ExperimentType experimentType) {
        addSingleCustomTable("i18n-StatisticsNames_FlowsDetails", experimentType);

        addCustomTables(experimentType,
                "i18n-StatisticsNames_StorageByProduct", "i18n-StatisticsNames_NetOpt_ProductionFlows",
                "i18n-StatisticsNames_NetOpt_ProductionCost",
                "i18n-StatisticsNames_Demand", "i18n-StatisticsNames_SitesInitial", "i18n-StatisticsNames_SitesFix",
                "i18n-StatisticsNames_MultipleFlowsConstraints", "i18n-StatisticsNames_WorkingSites",
                "i18n-StatisticsNames_MultipleStoragesConstraints",
                "i18n-StatisticsNames_VehicleFlows");

        // This statistic and the next two are hidden single-collect values that hold one result
        // per run, not a per-object series.
        Statistics profitNetOpt = new Statistics("i18n-StatisticsNames_LinearCosts", experimentType);
        profitNetOpt.setCollectingType(CollectingType.Single);
        profitNetOpt.setVisible(false);
        statistics.add(profitNetOpt);

        Statistics totalCosts = new Statistics("i18n-StatisticsNames_TotalCostsSum", experimentType);
        totalCosts.setCollectingType(CollectingType.Single);
        totalCosts.setVisible(false);
        statistics.add(totalCosts);

        Statistics totalDemandFulfillment = new Statistics("i18n-StatisticsNames_TotalDemandFulfillmentPct", experimentType);
        totalDemandFulfillment.setCollectingType(CollectingType.Single);
        totalDemandFulfillment.setVisible(false);
        statistics.add(totalDemandFulfillment);

        // Hidden single-collect statistic whose values are per product (ValueType.Products).
        Statistics flowsTable = new Statistics("i18n-StatisticsNames_FlowsAmount", experimentType);
        flowsTable.setValueType(ValueType.Products);
        flowsTable.setVisible(false);
        flowsTable.setCollectingType(CollectingType.Single);
        statistics.add(flowsTable);

        addCustomTables(experimentType,
                "i18n-StatisticsNames_NetOpt_DistanceByDemand", "i18n-StatisticsNames_NetOpt_DemandByDistance",
                "i18n-StatisticsNames_NetOpt_TotalDemandByDistance");
    }

    /**
     * Registers a non-accumulative per-product statistic and a custom table for SAFETY_STOCK, both
     * in statsByName.
     */
    private void addSSStatistics() {
        Statistics safetyStock = new Statistics("i18n-StatisticsNames_SafetyStockInventoryBased", ExperimentType.SAFETY_STOCK);
        safetyStock.setValueType(ValueType.Products);
        safetyStock.setAccumulative(false);
        // Keys are set explicitly here, in this order, because no annotation supplies them.
        safetyStock.setKeys(new StatisticsKey[]{
                StatisticsKeys.OBJECT_TYPE, StatisticsKeys.OBJECT, StatisticsKeys.PRODUCT, StatisticsKeys.PERIOD});
        statsByName.put(safetyStock.getName(), safetyStock);
        statistics.add(safetyStock);

        Statistics dcsWithCapacity =
                new Statistics("i18n-StatisticsNames_DCWithCapacity", ExperimentType.SAFETY_STOCK);
        dcsWithCapacity.setValueType(ValueType.CustomTable);
        // Uses the literal name, which is the same string the constructor received, so it keys the
        // same entry that getName() would.
        statsByName.put("i18n-StatisticsNames_DCWithCapacity", dcsWithCapacity);
        statistics.add(dcsWithCapacity);
    }

    /**
     * Adds one custom table for VARIATION. getStatistics(ExperimentType) appends this group for
     * VARIATION, COMPARISON, RISK_ANALYSIS and SAFETY_STOCK.
     */
    private void addVariationStatistics() {
        Statistics iterationsSeed = new Statistics("i18n-StatisticsNames_ITERATION_SEEDS", ExperimentType.VARIATION);
        iterationsSeed.setValueType(ValueType.CustomTable);
        statsByName.put(iterationsSeed.getName(), iterationsSeed);
        statistics.add(iterationsSeed);
    }

    /**
     * Adds a recovery-time custom table and a time-valued statistic keyed only by product, both
     * for RISK_ANALYSIS and both in statsByName.
     */
    private void addRiskStatistics() {
        Statistics recoveryTime = new Statistics("i18n-StatisticsNames_Recovery_Time", ExperimentType.RISK_ANALYSIS);
        recoveryTime.setValueType(ValueType.CustomTable);
        statsByName.put(recoveryTime.getName(), recoveryTime);
        statistics.add(recoveryTime);

        Statistics totalRecoveryTime =
                new Statistics("i18n-StatisticsNames_Total_Time_to_Recover", ExperimentType.RISK_ANALYSIS);
        totalRecoveryTime.setValueType(ValueType.Time);
        totalRecoveryTime.setKeys(new StatisticsKey[]{StatisticsKeys.PRODUCT});
        statsByName.put(totalRecoveryTime.getName(), totalRecoveryTime);
        statistics.add(totalRecoveryTime);
    }

    /**
     * Adds visible single-collect tables, two hidden single-collect technical tables, a statistics
     * table and one KPI statistic for each KpiMetricTypeLMO.
     */
    private void addLastMileOptimizationStatistics() {
        addSingleCustomTable("i18n-StatisticsNames_MilkRuns", ExperimentType.LAST_MILE_OPTIMIZATION);
        addSingleCustomTable("i18n-StatisticsNames_ShipmentsLMO", ExperimentType.LAST_MILE_OPTIMIZATION);
        addSingleCustomTable("i18n-StatisticsNames_ShipmentsScheduleLMO", ExperimentType.LAST_MILE_OPTIMIZATION);
        addSingleCustomTable("i18n-StatisticsNames_Orders", ExperimentType.LAST_MILE_OPTIMIZATION);

        for (String technicalTableName : List.of(
                    "i18n-StatisticsNames_ShipmentsProcessingTechnicalCustomTableLMO",
                    "i18n-StatisticsNames_ShipmentsDepartureTechnicalCustomTableLMO")) {
            Statistics technicalTable = new Statistics(technicalTableName, ExperimentType.LAST_MILE_OPTIMIZATION);
            technicalTable.setCollectingType(CollectingType.Single);
            technicalTable.setValueType(ValueType.CustomTable);
            technicalTable.setVisible(false);
            statistics.add(technicalTable);
        }

        Statistics lastMileOptimizationStatisticsTable =
                new Statistics("i18n-StatisticsNames_LastMileOptimizationStatistics", ExperimentType.LAST_MILE_OPTIMIZATION);
        lastMileOptimizationStatisticsTable.setCollectingType(CollectingType.Single);
        lastMileOptimizationStatisticsTable.setValueType(ValueType.CustomTable);
        statistics.add(lastMileOptimizationStatisticsTable);

        // getList is called with a null argument here, and every element is later cast to
        // KpiMetricTypeLMO.
        List<? extends KpiMetricType> metrics = KpiMetricTypeLMO.getList(null);

        for (int i = 0; i < metrics.size(); ++i) {
            KpiMetricTypeLMO metricType = (KpiMetricTypeLMO) metrics.get(i);

            KpiStatistics metricStat =
                    new KpiStatistics(metricType.getName(), ExperimentType.LAST_MILE_OPTIMIZATION, metricType);
            metricStat.setValueType(metricType.getValueType());

            metricStat.setKeys(metricType.getStatisticsKeys().toArray(StatisticsKey[]::new));

            // Unlike the other KPI sets, these are marked non-accumulative.
            metricStat.setAccumulative(false);

            // Visible and kpiOnly are always set to opposite values. A metric allowed for charts
            // is visible; any other metric is hidden and KPI-only.
            boolean isAllowedForCharts = metricType.isAllowedForCharts();
            metricStat.setVisible(isAllowedForCharts);
            metricStat.setKpiOnly(!isAllowedForCharts);

            statsByName.put(metricStat.getName(), metricStat);

            statistics.add(metricStat);
        }
    }

    /**
     * Applies the same first-owner-wins merge as the class scan in init, but reads each custom
     * experiment class as ExperimentType.CUSTOM and records its list per class for getStatistics
     * and later removal.
     */
    private void fillCEStatistics(CustomTypeManager customTypeManager) {
        for (Class<? extends ICustomExperiment> cls : customTypeManager.getCustomExperimentTypes()) {
            List<Statistics> newStatistics = readStatisticsFromClass(cls, ExperimentType.CUSTOM);
            customExperimentClassToStatistics.put(cls, newStatistics);
            for (Statistics s : newStatistics) {
                if (statsByName.containsKey(s.getName())) statsByName.get(s.getName()).addOwnerType(cls);
                else{
                    statistics.add(s);
                    s.addOwnerType(cls);
                    statsByName.put(s.getName(), s);
                }
            }
        }
    }

    /**
     * Re-initialises every template and list template against the whole current list. Add and
     * remove call it so templates never hold a stale set.
     */
    private void refreshTemplates() {
        templates.forEach(i -> i.init(statistics));
        listTemplates.forEach(i -> i.init(statistics));
    }

    /**
     * A non-custom configuration goes to the type switch. A custom one must be a
     * CustomExperimentData and is resolved through its ICustomExperiment class.
     */
    public List<IStatistics> getStatistics(IExperimentData rc) {
        Objects.requireNonNull(rc);
        if (rc.getType() != ExperimentType.CUSTOM) return getStatistics(rc.getType());
        else {
            CustomExperimentData crc = (CustomExperimentData) rc;
            return getStatistics(crc, crc.getCustomTypeClass(ICustomExperiment.class));
        }
    }

    /**
     * Concatenates the groups of seven fixed experiment types in this order, then appends the
     * given class's own statistics. Each listed type must have a group in
     * statisticsByExperimentType, or get returns null and stream() throws NullPointerException.
     */
    public List<IStatistics> getStatistics(CustomExperimentData crc,
                                           Class<? extends ICustomExperiment> ct) {
        Objects.requireNonNull(crc);
        List<IStatistics> result =
            Stream.of(ExperimentType.GFA, ExperimentType.NETWORK_OPTIMIZATION, ExperimentType.SIMULATION,
                            ExperimentType.SAFETY_STOCK, ExperimentType.VEHICLE_ROUTING_PROBLEM,
                            ExperimentType.VARIATION, ExperimentType.COST_TO_SERVE)
                    .flatMap(t -> statisticsByExperimentType.get(t).stream())
                    .collect(Collectors.toList());

        if (ct != null) {
            // ct must have been registered, or the map returns null and the ArrayList constructor
            // throws. removeAll drops entries equal to ones already present, so each statistic
            // appears once.
            List<Statistics> list = new ArrayList<>(customExperimentClassToStatistics.get(ct));
            list.removeAll(result);
            result.addAll(list);
        }

        return result;
    }

    /**
     * Maps each experiment type to one or more groups. Example: COMPARISON returns SIMULATION
     * followed by VARIATION, and RISK_ANALYSIS returns SIMULATION, RISK_ANALYSIS and VARIATION. A
     * type missing from the map returns null, and any enum value not listed throws
     * UnsupportedOperationException.
     */
    public List<IStatistics> getStatistics(ExperimentType type) {
        switch (type) {
            case GFA:
            case NETWORK_OPTIMIZATION:
                return statisticsByExperimentType.get(type);
            case GFA_WITH_ROADS:
                return statisticsByExperimentType.get(ExperimentType.GFA);
            case SIMULATION:
                return statisticsByExperimentType.get(ExperimentType.SIMULATION);
            case VARIATION:
            case COMPARISON:
                return CollectionUtil.concat(statisticsByExperimentType.get(ExperimentType.SIMULATION),
                        statisticsByExperimentType.get(ExperimentType.VARIATION));
            case RISK_ANALYSIS:
                return CollectionUtil.concat(statisticsByExperimentType.get(ExperimentType.SIMULATION),
                        statisticsByExperimentType.get(ExperimentType.RISK_ANALYSIS),
                        statisticsByExperimentType.get(ExperimentType.VARIATION));
            case SAFETY_STOCK:
                return CollectionUtil.concat(statisticsByExperimentType.get(ExperimentType.SIMULATION),
                        statisticsByExperimentType.get(ExperimentType.SAFETY_STOCK),
                        statisticsByExperimentType.get(ExperimentType.VARIATION));
            case VEHICLE_ROUTING_PROBLEM:
            case CAPACITATED_VEHICLE_ROUTING_PROBLEM:
                return statisticsByExperimentType.get(ExperimentType.VEHICLE_ROUTING_PROBLEM);
            case COST_TO_SERVE:
                return statisticsByExperimentType.get(ExperimentType.COST_TO_SERVE);
            case CUSTOM:
                return statisticsByExperimentType.get(ExperimentType.CUSTOM);
            case LAST_MILE_OPTIMIZATION:
                return statisticsByExperimentType.get(ExperimentType.LAST_MILE_OPTIMIZATION);
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Tries the plain-statistics index, then the template index, then a linear scan of list
     * templates by exact name. Returns null when none matches.
     */
    public IStatistics getStatisticsOrTemplate(String name) {
        IStatistics stat = statsByName.get(name);
        if (stat != null) return stat;
        stat = templateByName.get(name);
        if (stat != null) return stat;

        return listTemplates.stream().filter(t -> t.getName().equals(name)).findFirst().orElse(null);
    }

    public IStatistics getStatistics(String name) {
        return statsByName.get(name);
    }

    public ITemplate getTemplate(String name) {
        return templateByName.get(name);
    }

    /**
     * The map holds both template kinds, so passing a class registered as a list template here
     * throws ClassCastException.
     */
    public ITemplate getTemplate(Class<? extends ITemplate> cls) {
        return (ITemplate) templateClassToInstance.get(cls);
    }

    public IListTemplate getListTemplate(Class<? extends IListTemplate> cls) {
        return (IListTemplate) templateClassToInstance.get(cls);
    }

    /**
     * Tries exact names first and then display names. Example: if statisticsName is the localized
     * text of an entry in the experiment type's group, that entry is returned. List templates are
     * not searched, and a type unsupported by getStatistics(ExperimentType) throws.
     */
    public IStatistics getStatisticsOrTemplate(String statisticsName,
                                               ExperimentType experimentType,
                                               LocalizedMessages localizedMessages) {
        IStatistics statistics = statsByName.get(statisticsName);
        if (statistics == null) {
            statistics = templateByName.get(statisticsName);
        }
        // get statistics from name translation
        if (statistics == null) {
            statistics = getIStatisticsByTranslatedName(getStatistics(experimentType),
                    statisticsName, localizedMessages);
        }
        if (statistics == null) {
            statistics = getIStatisticsByTranslatedName(templateByName.values(),
                    statisticsName, localizedMessages);
        }
        return statistics;
    }

    /**
     * Translates each entry's name through localizedMessages and compares it with statisticsName.
     * With several matches findAny may return any of them; with none it returns null.
     */
    private IStatistics getIStatisticsByTranslatedName(Collection<? extends IStatistics> statisticsList,
                                                       String statisticsName,
                                                       LocalizedMessages localizedMessages) {
        return statisticsList.stream()
                .filter(statistics -> localizedMessages.getMessage(statistics.getName())
                        .equals(statisticsName))
                .findAny().orElse(null);
    }

    /**
     * Runtime counterpart of the class loop in init. A new name goes through addStatistics, which
     * also refreshes templates, links dependencies, adds it to its group and patches workspace
     * configurations. A name that already exists only gains cls as an owner.
     */
    public void processClsAdd(Class<?> cls) {
        List<Statistics> ss = readStatisticsFromClass(cls, ExperimentType.SIMULATION);
        classToStatistics.put(cls, ss);
        for (Statistics s : ss) {
            if (statsByName.containsKey(s.getName())) statsByName.get(s.getName()).addOwnerType(cls);
            else {
                s.addOwnerType(cls);
                statsByName.put(s.getName(), s);

                addStatistics(s);
            }
        }
    }

    /**
     * cls must have been added before, or remove returns null and the loop throws
     * NullPointerException. Each name is resolved to the instance in statsByName, and it is
     * unregistered only when its last owner type is gone.
     */
    public void processClsRemove(Class<?> cls) {
        List<Statistics> ss = classToStatistics.remove(cls);

        for (Statistics s : ss) {
            Statistics actualStat = statsByName.get(s.getName());
            actualStat.removeOwnerType(cls);

            if (actualStat.getOwnerTypes().isEmpty()) {
                statsByName.remove(actualStat.getName());
                removeStatistics(actualStat);
            }
        }
    }

    /**
     * Same merge as processClsAdd but typed CUSTOM and recorded in
     * customExperimentClassToStatistics.
     */
    public void processCustomExperimentClsAdd(Class<? extends ICustomExperiment> cls) {
        List<Statistics> ss = readStatisticsFromClass(cls, ExperimentType.CUSTOM);
        customExperimentClassToStatistics.put(cls, ss);
        for (Statistics s : ss) {
            if (statsByName.containsKey(s.getName())) statsByName.get(s.getName()).addOwnerType(cls);
            else {
                s.addOwnerType(cls);
                statsByName.put(s.getName(), s);

                addStatistics(s);
            }
        }
    }

    /**
     * Mirror of processClsRemove for custom experiment classes. cls must have been added before.
     */
    public void processCustomExperimentClsRemove(Class<? extends ICustomExperiment> cls) {
        List<Statistics> ss = customExperimentClassToStatistics.remove(cls);

        for (Statistics s : ss) {
            Statistics actualStat = statsByName.get(s.getName());
            actualStat.removeOwnerType(cls);

            if (actualStat.getOwnerTypes().isEmpty()) {
                statsByName.remove(actualStat.getName());
                removeStatistics(actualStat);
            }
        }
    }

    /**
     * Creates the template and registers it by class, in the template list and by name, then runs
     * the shared add steps. A class that cannot be instantiated is logged as a warning and changes
     * nothing.
     */
    public void processTemplateAdd(Class<? extends ITemplate> cls) {
        try {
            ITemplate t = cls.newInstance();
            templateClassToInstance.put(cls, t);
            templates.add(t);

            templateByName.put(t.getName(), t);
            addStatistics(t);
        } catch (Exception e) {
            LOGGER.warn("Cannot load extensions: " + cls.getSimpleName(), e);
        }
    }

    /**
     * For an unknown class, t is null and getName throws. The exception is caught and logged as a
     * warning, and the registry stays unchanged because templates.remove(null) removes nothing
     * here.
     */
    public void processTemplateRemove(Class<? extends ITemplate> cls) {
        try {
            ITemplate t = (ITemplate) templateClassToInstance.remove(cls);
            templates.remove(t);
            templateByName.remove(t.getName());

            removeStatistics(t);
        } catch (Exception e) {
            LOGGER.warn("Cannot load extensions: " + cls.getSimpleName(), e);
        }
    }

    /**
     * List templates are registered by class and in listTemplates only, not by name, so
     * getStatisticsOrTemplate(String) finds them by its scan.
     */
    public void processListTemplateAdd(Class<? extends IListTemplate> cls) {
        try {
            IListTemplate t = cls.newInstance();
            templateClassToInstance.put(cls, t);
            listTemplates.add(t);

            addStatistics(t);
        } catch (Exception e) {
            LOGGER.warn("Cannot load extensions: " + cls.getSimpleName(), e);
        }
    }

    /**
     * Mirror of processListTemplateAdd. An unknown class is logged as a warning in the same way.
     */
    public void processListTemplateRemove(Class<? extends IListTemplate> cls) {
        try {
            IListTemplate t = (IListTemplate) templateClassToInstance.remove(cls);
            listTemplates.remove(t);

            removeStatistics(t);
        } catch (Exception e) {
            LOGGER.warn("Cannot load extensions: " + cls.getSimpleName(), e);
        }
    }

    /**
     * Adds to the list first so refreshTemplates initialises templates with the new entry. Then
     * dependency links are made in both directions: the first loop records templates based on st,
     * and the second records st on each base it uses.
     */
    private void addStatistics(IStatistics st) {
        statistics.add(st);
        refreshTemplates();

        // add dependent templates
        for (IStatistics dependent : statistics) {
            if (st != dependent && dependent.isBasedOn(st)) {
                st.addDependentTemplate(dependent);
            }
        }
        // add current template as dependent for another templates
        for (IStatistics dependent : statistics) {
            if (st != dependent && st.isBasedOn(dependent)) {
                dependent.addDependentTemplate(st);
            }
        }

        // A type that had no statistics at startup gets a new list here.
        if (st.getType() != null)
            statisticsByExperimentType.computeIfAbsent(st.getType(), k -> new ArrayList<>()).add(st);

        // For every configuration returned by getRunConfigurations(false), each applicable
        // statistic its settings lack by name is added with collection switched off. The new
        // statistic therefore appears in existing configurations but is not collected until a user
        // enables it.
        ALXWorkspace.getInstance().getExperimentManager()
                .getRunConfigurations(false).forEach(rc -> getStatistics(rc).stream()
                        .filter(s -> !rc.getStatisticsSettings().containsStatistics(s.getName()))
                        .forEach(s -> {
                            rc.getStatisticsSettings().addStatistics(s);
                            rc.getStatisticsSettings().setCollectStatistics(s, false);
                        }));

        // Settings that already hold a configuration under this name should hold an unresolved
        // placeholder. The map is keyed by statistics object, so the old key is removed and st is
        // put in before the configuration is repointed. A resolved entry is only warned about and
        // left alone.
        ALXWorkspace.getInstance().getExperimentManager().getRunConfigurations(true)
                .stream().map(IExperimentData::getStatisticsSettings)
                .filter(s -> s.containsStatistics(st.getName()))
                .forEach(settings -> {
                    StatisticsConfiguration statisticsConfiguration = settings.getStatisticsConfiguration(st.getName());
                    if (statisticsConfiguration.isResolved()) {
                        LOGGER.warn("resolved instead unresolved");
                    } else {
                        settings.getStatisticsToStatisticsConfigurationMap()
                                .remove(statisticsConfiguration.getStatistics());
                        settings.getStatisticsToStatisticsConfigurationMap()
                                .put(st, statisticsConfiguration);
                        statisticsConfiguration.setStatistics(st);
                    }
                });

        // Every chart statistic with the same name is replaced by st. Unlike the settings step
        // above, a resolved entry is replaced as well, with a warning.
        ALXWorkspace.getInstance().getExperimentManager().getRunConfigurations(true)
                .stream().map(IExperimentData::getDashboardData)
                .flatMap(d -> d.getPages().stream()).flatMap(p -> p.getCharts().stream())
                .forEach(c -> c.getStatistics().replaceAll(s -> {
                    if (s.getName().equals(st.getName())) {
                        if (s.isResolved()) {
                            LOGGER.warn("resolved instead unresolved");
                        }
                        return st;
                    }
                    return s;
                }));
    }

    /**
     * Reverses addStatistics: it removes st from the list, unlinks it in both directions and
     * re-initialises templates without it. It then swaps every configuration and chart reference
     * by name to a placeholder. st must still be in its type's group.
     */
    private void removeStatistics(IStatistics st) {
        statistics.remove(st);

        // remove dependent templates
        for (IStatistics dependent : statistics) {
            if (st != dependent && dependent.isBasedOn(st)) {
                st.removeDependentTemplate(dependent);
            }
        }
        // remove current template as dependent for another templates
        for (IStatistics dependent : statistics) {
            if (st != dependent && st.isBasedOn(dependent)) {
                dependent.removeDependentTemplate(st);
            }
        }

        refreshTemplates();

        if (st.getType() != null)
            statisticsByExperimentType.get(st.getType()).remove(st);

        // One placeholder is shared by every configuration and chart for this name, so a later
        // addStatistics with the same name finds and replaces them all.
        UnresolvedStatistics unresolvedStatistics = new UnresolvedStatistics(st.getName());
        // peek only warns when a configuration is already unresolved; forEach still points every
        // matching configuration at the placeholder.
        ALXWorkspace.getInstance().getExperimentManager().getRunConfigurations(true)
                .stream().map(IExperimentData::getStatisticsSettings)
                .filter(s -> s.containsStatistics(st.getName()))
                .map(s -> s.getStatisticsConfiguration(st.getName()))
                .peek(c -> {
                    if (!c.isResolved()) {
                        LOGGER.warn("unresolved instead resolved");
                    }
                })
                .forEach(c -> c.setStatistics(unresolvedStatistics));

        // Every chart entry with this name becomes the placeholder, whether or not it was
        // resolved.
        ALXWorkspace.getInstance().getExperimentManager().getRunConfigurations(true)
                .stream().map(IExperimentData::getDashboardData)
                .flatMap(d -> d.getPages().stream()).flatMap(p -> p.getCharts().stream())
                .forEach(c -> c.getStatistics().replaceAll(s -> {
                    if (s.getName().equals(st.getName())) {
                        if (!s.isResolved()) {
                            LOGGER.warn("unresolved instead resolved");
                        }
                        return unresolvedStatistics;
                    }
                    return s;
                }));
    }

    /**
     * Extract all statistics from any {@literal class}
     * @param clazz from which statistics will be extracted
     * @return list of all statistics
     */
    private static List<Statistics> readStatisticsFromClass(Class<?> clazz, ExperimentType experimentType) {
        // The set is cleared after the scan so the next class starts with an empty set. Because it
        // is static, one scan must finish before another begins.
        List<Statistics> allStatisticsList = new ArrayList<>();

        fillStatisticsAnnotationsFromClazz(clazz, allStatisticsList, experimentType);
        visited.clear();

        return allStatisticsList;
    }

    /**
     * Marks clazz visited, then handles each field by its type. A field whose type was already
     * visited is skipped before its annotations are read. A field of an IStatisticsAgent type has
     * its annotations read, a field of another Agent type is recursed into, and any other field
     * has its annotations read.
     */
    private static void fillStatisticsAnnotationsFromClazz(Class<?> clazz,
                                                           List<Statistics> list,
                                                           ExperimentType experimentType) {
        visited.add(clazz);
        for (Field field : ReflectionUtil.getFields(clazz)) {
            if (visited.contains(field.getType())) continue;

            // Example: if Main holds a field of an Agent site type, that type is scanned in turn.
            // A back-reference field of type Main inside it is then skipped because Main is
            // already visited.
            if (IStatisticsAgent.class.isAssignableFrom(field.getType()))
                extractAnnotationFromField(field, list, experimentType);
            else if (Agent.class.isAssignableFrom(field.getType()))
                fillStatisticsAnnotationsFromClazz(field.getType(), list, experimentType);
            else extractAnnotationFromField(field, list, experimentType);
        }
    }

    /**
     * A field can carry both annotations, which produces two separate entries.
     */
    private static void extractAnnotationFromField(Field field,
                                                   List<Statistics> list,
                                                   ExperimentType experimentType) {
        ALXStatistics annotation = field.getAnnotation(ALXStatistics.class);
        if (annotation != null) {
            list.add(createStatistics(annotation, experimentType));
        }
        CustomTable tableAnnotation = field.getAnnotation(CustomTable.class);
        if (tableAnnotation != null) {
            list.add(createStatistics(tableAnnotation, experimentType));
        }
    }

    /**
     * Copies the annotation's settings onto a new Statistics. Unless excludeOwnerKey is set,
     * OBJECT_TYPE and OBJECT are put in front of the declared keys. Example: keys {PRODUCT} become
     * {OBJECT_TYPE, OBJECT, PRODUCT}, while with excludeOwnerKey they stay {PRODUCT}.
     */
    private static Statistics createStatistics(ALXStatistics annotation, ExperimentType experimentType) {
        Statistics statistics;
        String statisticsName = extractStatisticsNameFromAnnotation(annotation);
        statistics = new Statistics(statisticsName, experimentType);
        statistics.setCollectingType(annotation.collectingType());
        statistics.setAccumulative(annotation.isAccumulative());
        statistics.setVisible(annotation.isVisible());
        statistics.setValueType(annotation.valueType());
        statistics.setEnableByDefault(annotation.enableByDefault());

        StatisticsKeys[] keys;
        if (annotation.excludeOwnerKey()) {
            keys = annotation.keys();
        } else {
            keys = new StatisticsKeys[annotation.keys().length + 2];
            keys[0] = StatisticsKeys.OBJECT_TYPE;
            keys[1] = StatisticsKeys.OBJECT;
            for (int i = 0; i < annotation.keys().length; ++i)
                keys[i + 2] = annotation.keys()[i];
        }
        statistics.setKeys(keys);
        return statistics;
    }

    /**
     * The annotation's name is first taken as-is. If StatisticsNames has a field with that name
     * whose static value is non-null, that value is used instead; otherwise the raw name is kept.
     * An object that is neither annotation type throws RuntimeException.
     */
    private static String extractStatisticsNameFromAnnotation(Object annotation) {
        String statisticsName;
        if (ReflectionUtil.isClassExtends(annotation.getClass(), ALXStatistics.class)) {
            statisticsName = ((ALXStatistics) annotation).name();
        } else if (ReflectionUtil.isClassExtends(annotation.getClass(), CustomTable.class)) {
            statisticsName = ((CustomTable) annotation).name();
        } else {
            throw new RuntimeException("Wrong annotation type for statistics: " + annotation.getClass());
        }

        Field field = ReflectionUtil.getField(statisticsName, StatisticsNames.class);
        try {
            if (field != null) {
                // Reads a static field, so no instance is passed. An IllegalAccessException is
                // swallowed and leaves the raw name in place.
                Object statisticsNameObj = field.get(null);
                if (statisticsNameObj != null && !statisticsName.isEmpty()) {
                    statisticsName = statisticsNameObj.toString();
                }
            }
        } catch (IllegalAccessException ignored) {
        }

        return statisticsName;
    }


    /**
     * Each name becomes a custom table with the default collecting type, unlike
     * addSingleCustomTable, which forces Single.
     */
    private void addCustomTables(ExperimentType experimentType, String... names) {
        Arrays.stream(names).forEach(name -> addCustomTable(name, experimentType));
    }

    private void addCustomTable(String name, ExperimentType experimentType) {
        Statistics costToServeTable = new Statistics(name, experimentType);
        costToServeTable.setValueType(ValueType.CustomTable);
        statistics.add(costToServeTable);
    }

    /**
     * Same as addCustomTable except collection is forced to Single.
     */
    private void addSingleCustomTable(String name, ExperimentType experimentType) {
        Statistics costToServeTable = new Statistics(name, experimentType);
        costToServeTable.setValueType(ValueType.CustomTable);
        costToServeTable.setCollectingType(CollectingType.Single);
        statistics.add(costToServeTable);
    }

    /**
     * Public so other code can build a statistic from a CustomTable annotation. Only
     * enableByDefault, valueType and the keys are taken. Unless excludeOwnerKey is set, the keys
     * are just {OBJECT}, without the OBJECT_TYPE key that the ALXStatistics version adds. When it
     * is set, no keys are assigned at all.
     */
    public static Statistics createStatistics(CustomTable annotation, ExperimentType experimentType) {
        Statistics statistics;
        String statisticsName = extractStatisticsNameFromAnnotation(annotation);
        statistics = new Statistics(statisticsName, experimentType);
        statistics.setEnableByDefault(annotation.enableByDefault());
        statistics.setValueType(annotation.valueType());
        if (!annotation.excludeOwnerKey()) {
            statistics.setKeys(new StatisticsKey[]{StatisticsKeys.OBJECT});
        }
        return statistics;
    }
}
