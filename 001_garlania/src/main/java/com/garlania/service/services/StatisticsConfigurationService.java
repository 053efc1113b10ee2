/*
 * Spring service that supplies and edits the statistics settings of an experiment (the rc). It
 * lists candidate values for filter pickers, lists statistics value types and configurations, and
 * updates collection flags and filters. Every public entry point loads the experiment through
 * experimentManager.getRC(rcId). The read paths also ask runManager for the experiment's run,
 * because whether a run exists changes which values and configurations are returned. Updates
 * change the loaded configuration objects in place and call rc.setChanged(true); filters that are
 * created or removed also go through filterRepository.
 */
package com.garlania.service.services;

import com.garlania.data.IPersistable;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.ISimMultiRunExperiment;
import com.garlania.data.experiment.comparison.ComparisonExperimentData;
import com.garlania.data.experiment.no.NetworkOptimizationData;
import com.garlania.data.experiment.risk.RiskAnalysisExperimentData;
import com.garlania.data.experiment.safetystock.SafetyStockExperimentData;
import com.garlania.data.experiment.variation.VariationExperimentData;
import com.garlania.data.experiment.variation.VariationResult;
import com.garlania.data.experiment.variation.variator.ScenarioVariator;
import com.garlania.data.kpi.KpiMetricTypeCTS;
import com.garlania.data.kpi.KpiMetricTypeGFA;
import com.garlania.data.kpi.KpiMetricTypeLMO;
import com.garlania.data.kpi.KpiMetricTypeNO;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.model.ICustomer;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.simulation.model.ISupplier;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.Filter;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.StatisticsConfiguration;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.ApiOptionList;
import com.garlania.service.api.mapper.experiment.ConfigureStatisticsMapper;
import com.garlania.service.api.statistics.ApiFilter;
import com.garlania.service.api.statistics.ApiStatisticsConfiguration;
import com.garlania.service.api.statistics.ApiStatisticsType;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.repository.rc.FilterRepository;
import com.garlania.service.services.kpi.KPIServiceCustomTableHelper;
import com.garlania.service.services.variation.VariationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read methods run in read-only transactions. Write methods share one transaction per call, so a
 * batch of updates is handled as a single unit of work.
 */
@Service
public class StatisticsConfigurationService {

    /**
     * Loads the experiment (rc) by id; both read and write paths start here.
     */
    private final ExperimentManager experimentManager;
    /**
     * Finds the run of an experiment; a null run means results do not exist yet, and several
     * branches below depend on that.
     */
    private final RunManager runManager;
    /**
     * Supplies the customer, DC and supplier custom types for object-type options, and is passed
     * to the mapper when filters are turned into API objects.
     */
    private final CustomTypeManager customTypeManager;
    /**
     * Searches named objects of a scenario by class, text and locale, with and without paging.
     */
    private final PersistableManager persistableManager;
    /**
     * Persists new filters and deletes removed ones, alongside the in-memory filter list of each
     * configuration.
     */
    private final FilterRepository filterRepository;
    /**
     * Reads the distinct values of one column from run custom tables, given the table row ids.
     */
    private final KPIServiceCustomTableHelper kpiServiceCustomTableHelper;

    /**
     * Supplies the variation results whose count and indices give the iteration and replication
     * labels.
     */
    private final VariationService variationService;

    public StatisticsConfigurationService(ExperimentManager experimentManager,
                                          RunManager runManager,
                                          CustomTypeManager customTypeManager,
                                          PersistableManager persistableManager,
                                          FilterRepository filterRepository,
                                          KPIServiceCustomTableHelper kpiServiceCustomTableHelper,
                                          VariationService variationService) {

        this.experimentManager = experimentManager;
        this.runManager = runManager;
        this.customTypeManager = customTypeManager;
        this.persistableManager = persistableManager;
        this.filterRepository = filterRepository;
        this.kpiServiceCustomTableHelper = kpiServiceCustomTableHelper;
        this.variationService = variationService;
    }

    /**
     * Returns one page of option values for a statistics key, plus the total count before paging.
     * The branches are tried in order. A run-backed table lookup comes first for the five
     * table-based experiment types, then key-specific cases. ITERATION for other experiment types,
     * SCENARIO without a scenario variator, and keys with no special case fall through to the
     * scenario object search at the end. REPLICATION always returns from its own branch.
     */
    @Transactional(readOnly = true)
    public ApiOptionList getOptions(long rcId, StatisticsKeys statisticsKey, String searchText, int skip, int take, Locale locale) {

        IExperimentData rc = experimentManager.getRC(rcId);

        IExperimentRun<?> run = runManager.getRunByRcId(rcId);

        boolean hasRun = null != run;
        // Uses isEmpty, not isBlank, so a search of only spaces still filters and keeps only
        // values that contain those spaces.
        boolean hasFilter = !StringUtils.isEmpty(searchText);

        // This branch runs only once a run exists, because its values are read from the run's
        // statistics container.
        if (hasRun && rc.getType().isOneOf(ExperimentType.GFA, ExperimentType.GFA_WITH_ROADS, ExperimentType.NETWORK_OPTIMIZATION, ExperimentType.LAST_MILE_OPTIMIZATION, ExperimentType.COST_TO_SERVE)) {

            List<String> tableNames;

            if (rc.getType().isOneOf(ExperimentType.GFA, ExperimentType.GFA_WITH_ROADS)) {
                tableNames = KpiMetricTypeGFA.getTablesWithStatisticsKeys(statisticsKey);
            } else if (rc.getType() == ExperimentType.NETWORK_OPTIMIZATION) {
                tableNames = KpiMetricTypeNO.getTablesWithStatisticsKeys(statisticsKey);
            } else if (rc.getType() == ExperimentType.COST_TO_SERVE) {
                tableNames = KpiMetricTypeCTS.getTablesWithStatisticsKeys(statisticsKey);
            } else {
                tableNames = KpiMetricTypeLMO.getTablesWithStatisticsKeys(statisticsKey);
            }

            // Joins the names of scenario objects of the key's class (if the key has one) with the
            // cell values found in each table. It removes duplicates, applies the substring filter
            // and sorts, and only then pages. So the count is the filtered total: with 25 matching
            // values, skip 20 and take 10 return count 25 and 5 items.
            List<String> values = Stream.concat(
                            Optional.ofNullable(statisticsKey.getPersistableClass()).map(c -> persistableManager.searchPersistables(rc.getScenario(), searchText, locale, c).stream().map(IPersistable::getName)).orElseGet(Stream::empty),
                            tableNames.stream()
                                    .flatMap(t -> {
                                        // Stays null except for last-mile tables, which supply
                                        // cell values that must be left out of the options.
                                        Set<String> prohibitedValues = null;
                                        // Chosen per table, because each table places the
                                        // statistics key in its own column.
                                        Integer columnIndex;
                                        if (rc.getType().isOneOf(ExperimentType.GFA, ExperimentType.GFA_WITH_ROADS)) {
                                            columnIndex = KpiMetricTypeGFA.getColumnIndexForStatistics(t, statisticsKey);
                                        } else if (rc.getType() == ExperimentType.NETWORK_OPTIMIZATION) {
                                            columnIndex = KpiMetricTypeNO.getColumnIndexForStatistics(t, statisticsKey);
                                        } else if (rc.getType() == ExperimentType.COST_TO_SERVE) {
                                            columnIndex = KpiMetricTypeCTS.getColumnIndexForStatistics(t, statisticsKey);
                                        } else {
                                            columnIndex = KpiMetricTypeLMO.getColumnIndexForStatistics(t, statisticsKey);
                                            prohibitedValues = KpiMetricTypeLMO.getIgnoredCellValuesForStatistics(t, statisticsKey);
                                        }
                                        // All custom-table rows stored under this table name are
                                        // collected, and their ids go to the helper in one call.
                                        List<CustomTableData> customTableDataList = run.getStatisticsContainer().getCustomTableData(t);
                                        List<Long> ids = customTableDataList.stream().map(CustomTableData::getId).toList();
                                        // A null result from the helper is treated as no values,
                                        // so one table without data does not break the stream.
                                        return Optional.ofNullable(kpiServiceCustomTableHelper.getValues(ids, columnIndex, true, prohibitedValues)).stream()
                                                .flatMap(Collection::stream);
                                    })
                    ).distinct()
                    .filter(v -> {
                        if (hasFilter) {
                            return StringUtils.containsIgnoreCase(v, searchText);
                        }
                        return true;
                    }).sorted(StringUtils::compare).toList();

            return new ApiOptionList(values.size(), values.stream()
                    .skip(skip).limit(take).map(ConfigureStatisticsMapper::mapStringToApiIdNameObject).toList());
        } else if (statisticsKey == StatisticsKeys.OBJECT_TYPE) {
            // Object-type options come from custom types, not from run data or scenario objects.
            return getObjectTypesOptionList(searchText, skip, take);
        } else if (statisticsKey == StatisticsKeys.ITERATION) {
            if (rc instanceof NetworkOptimizationData noRc) {
                // Labels iterations 1 to nBest inclusive, so nBest 3 gives "1", "2", "3" before
                // filtering.
                List<String> values = IntStream.range(1, noRc.getNBest() + 1).mapToObj(String::valueOf).filter(v -> {
                    if (hasFilter) {
                        return StringUtils.containsIgnoreCase(v, searchText);
                    }
                    return true;
                }).toList();
                return new ApiOptionList(values.size(), values.stream()
                        .skip(skip).limit(take).map(ConfigureStatisticsMapper::mapStringToApiIdNameObject).toList());
            } else if (rc instanceof VariationExperimentData || rc instanceof ComparisonExperimentData) {
                // Builds one label per variation result from its zero-based index plus one, so
                // index 0 becomes the iteration label followed by 1.
                List<String> values = variationService.getVariationResult(rcId).stream()
                        .map(r -> String.format("%s %d", Messages.ExperimentManager_Iteration, r.getIndex() + 1)).filter(r -> {
                            if (hasFilter) {
                                return StringUtils.containsIgnoreCase(r, searchText);
                            }
                            return true;
                        }).toList();
                return new ApiOptionList(values.size(), values.stream()
                        .skip(skip).limit(take).map(ConfigureStatisticsMapper::mapStringToApiIdNameObject).toList());
            }
        } else if (statisticsKey == StatisticsKeys.REPLICATION) {
            // Unlike the other branches, replication labels are not narrowed by searchText; only
            // skip and take apply.
            List<String> values = null;
            if (rc instanceof VariationExperimentData variationRc) {
                values = new ArrayList<>();
                List<VariationResult> results = variationService.getVariationResult(rcId);
                // With replications enabled, each result is repeated replicationsNumber times: 4
                // results with 3 replications give labels 1 to 12. Without them there is one label
                // per result.
                int replicationsCount = variationRc.isEnableReplications() ? results.size() * variationRc.getReplicationsNumber() : results.size();
                for (int i = 0; i < replicationsCount; i++) {
                    values.add(String.format("%s %d", Messages.ExperimentManager_Replication, i + 1));
                }
            } else if (rc instanceof ComparisonExperimentData comparisonRc) {
                values = new ArrayList<>();
                List<VariationResult> results = variationService.getVariationResult(rcId);
                int replicationsCount = comparisonRc.isEnableReplications() ? results.size() * comparisonRc.getReplicationsNumber() : results.size();
                for (int i = 0; i < replicationsCount; i++) {
                    values.add(String.format("%s %d", Messages.ExperimentManager_Replication, i + 1));
                }
            } else if (rc instanceof RiskAnalysisExperimentData riskRc) {
                // Risk analysis counts replications straight from its settings and does not look
                // at variation results.
                values = IntStream.range(0, riskRc.getReplicationsNumber()).mapToObj(i -> String.format("%s %d", Messages.ExperimentManager_Replication, i + 1)).toList();
            } else if (rc instanceof SafetyStockExperimentData safetyStockRc) {
                values = IntStream.range(0, safetyStockRc.getReplicationsNumber()).mapToObj(i -> String.format("%s %d", Messages.ExperimentManager_Replication, i + 1)).toList();
            }
            // Values stay null for any other experiment type, which yields an empty list here
            // rather than falling through to the object search.
            return null != values ? new ApiOptionList(values.size(), values.stream()
                    .skip(skip).limit(take).map(ConfigureStatisticsMapper::mapStringToApiIdNameObject).toList()) : ApiOptionList.empty();
        } else if (statisticsKey == StatisticsKeys.SCENARIO) {
            if (rc instanceof ComparisonExperimentData comparisonRc) {
                // Scenario names are only listed when the comparison varies whole scenarios. Any
                // other variator falls through to the object search below.
                if (comparisonRc.getVariation().getVariator() instanceof ScenarioVariator scenarioVariator) {
                    List<String> values = scenarioVariator.getValues().stream().map(Scenario::getName).filter(s -> {
                        if (hasFilter) {
                            return StringUtils.containsIgnoreCase(s, searchText);
                        }
                        return true;
                    }).toList();
                    return new ApiOptionList(values.size(), values.stream()
                            .skip(skip).limit(take).map(ConfigureStatisticsMapper::mapStringToApiIdNameObject).toList());
                }
            }
        }
        // Fallback: keys with no persistable class have nothing to search, so they get an empty
        // list.
        Class<? extends IPersistable> cls = statisticsKey.getPersistableClass();
        if (cls == null) {
            return ApiOptionList.empty();
        }

        // Here paging and counting run as two separate searches in the persistence layer, unlike
        // the in-memory paging above.
        return new ApiOptionList(
                persistableManager.searchPersistablesCount(rc.getScenario(), searchText, locale, cls),
                persistableManager.searchPersistables(rc.getScenario(), searchText, skip, take, locale, cls).stream()
                        .map(ConfigureStatisticsMapper::mapPersistableToApiIdNameObject)
                        .collect(Collectors.toList()));
    }

    /**
     * Groups the configurations that pass the visibility predicate by value type, one API entry
     * per type. Each configuration adds its own destination, or all destinations when it has none.
     * If the merged set is neither empty nor every destination, the first one found is used.
     * Otherwise the entry has no destination, so one configuration without a destination cancels a
     * specific one for its whole group.
     */
    @Transactional(readOnly = true)
    public List<ApiStatisticsType> getStatisticsTypes(long rcId, boolean isDashboard) {
        IExperimentData rc = experimentManager.getRC(rcId);
        Predicate<StatisticsConfiguration> filter = getStatisticsConfigurationPredicate(rcId, isDashboard);
        return rc.getStatisticsSettings().getStatisticsConfigurations().stream()
                .filter(filter)
                .collect(Collectors.groupingBy(s -> s.getStatistics().getValueType()))
                .entrySet().stream()
                .map(e -> {
                    List<IStatistics.Destination> allDestinations = e.getValue().stream()
                            .flatMap(s -> Optional.ofNullable(s.getStatistics().getDestination())
                                    .map(Stream::of).orElseGet(() -> Arrays.stream(IStatistics.Destination.values())))
                            .distinct().toList();
                    if (0 != allDestinations.size() && IStatistics.Destination.values().length != allDestinations.size()) {
                        return ConfigureStatisticsMapper.mapValueType(e.getKey(), allDestinations.get(0));
                    }
                    return ConfigureStatisticsMapper.mapValueType(e.getKey(), null);
                })
                .collect(Collectors.toList());
    }

    /**
     * Lists visible configurations. For multi-run experiments that already have a run, each entry
     * is mapped together with that run; otherwise only the stored settings are mapped.
     */
    @Transactional(readOnly = true)
    public List<ApiStatisticsConfiguration> getStatisticsConfigurations(long rcId, boolean isDashboard) {
        IExperimentData rc = experimentManager.getRC(rcId);

        IExperimentRun<?> run = runManager.getRunByRcId(rcId);

        if (run != null && rc instanceof ISimMultiRunExperiment) {
            return rc.getStatisticsSettings().getStatisticsConfigurations().stream()
                    .filter(sc -> sc.getStatistics().isVisible())
                    .map(cfg -> ConfigureStatisticsMapper.mapStatisticsRunConfiguration(cfg, run))
                    .collect(Collectors.toList());
        }

        return rc.getStatisticsSettings().getStatisticsConfigurations().stream()
                .filter(sc -> sc.getStatistics().isVisible())
                .map(ConfigureStatisticsMapper::mapStatisticsConfiguration)
                .collect(Collectors.toList());
    }

    /**
     * Flattens the filters of every configuration into one list in configuration order, whether or
     * not the configuration is visible. Each filter is mapped with its owning configuration.
     */
    @Transactional(readOnly = true)
    public List<ApiFilter> getFilters(long rcId) {
        List<ApiFilter> filters = new ArrayList<>();

        IExperimentData rc = experimentManager.getRC(rcId);

        List<StatisticsConfiguration> statisticsConfigurations = rc.getStatisticsSettings().getStatisticsConfigurations();

        for (StatisticsConfiguration statisticsConfiguration : statisticsConfigurations) {
            statisticsConfiguration.getFilters().stream()
                    .map(f -> ConfigureStatisticsMapper.mapFilter(f, statisticsConfiguration, customTypeManager))
                    .forEach(filters::add);
        }

        return filters;
    }

    /**
     * Items are processed in order, and each one reloads the experiment by id. A missing
     * configuration id stops the items that follow it.
     */
    @Transactional
    public List<ApiStatisticsConfiguration> updateStatisticsConfigurations(long rcId, List<ApiStatisticsConfiguration> apiStatisticsConfigurations) {
        return apiStatisticsConfigurations.stream()
                .map(s -> updateStatisticsConfigurations(rcId, s))
                .collect(Collectors.toList());
    }

    @Transactional
    public List<ApiFilter> updateFilters(long rcId, List<ApiFilter> apiFilters) {
        return apiFilters.stream()
                .map(f -> updateFilter(rcId, f))
                .collect(Collectors.toList());
    }

    /**
     * Filters that cannot be found give null entries in the returned list instead of an error.
     */
    @Transactional
    public List<ApiFilter> deleteFilters(long rcId, List<ApiFilter> apiFilters) {
        return apiFilters.stream()
                .map(f -> deleteFilter(rcId, f))
                .collect(Collectors.toList());
    }

    /**
     * Matches the configuration by id with equals on the stored id, so stored configurations need
     * a non-null id. Only the collect and details flags are copied from the request.
     */
    private ApiStatisticsConfiguration updateStatisticsConfigurations(long rcId, ApiStatisticsConfiguration apiStatisticsConfiguration) {
        IExperimentData rc = experimentManager.getRC(rcId);

        StatisticsConfiguration statisticsConfiguration = rc.getStatisticsSettings().getStatisticsConfigurations().stream()
                .filter(sc -> sc.getId().equals(apiStatisticsConfiguration.id))
                .findFirst()
                .orElse(null);
        // Guards the lookup; the lines below rely on a configuration having been found.
        ManagerException.throwNotFoundIf(statisticsConfiguration == null, "Statistics Configuration", apiStatisticsConfiguration.id);

        statisticsConfiguration.setCollect(apiStatisticsConfiguration.isEnabled);
        statisticsConfiguration.setDetails(apiStatisticsConfiguration.collectingDetails);
        // Marks the experiment as modified so the change to the loaded configuration is kept.
        rc.setChanged(true);

        return ConfigureStatisticsMapper.mapStatisticsConfiguration(statisticsConfiguration);
    }

    /**
     * The experiment is marked changed before the lookup, so it stays flagged even when the filter
     * is not found. The request must carry a filter id, since it is unboxed directly.
     */
    private ApiFilter deleteFilter(long rcId, ApiFilter apiFilter) {
        IExperimentData rc = experimentManager.getRC(rcId);
        rc.setChanged(true);

        StatisticsConfiguration statisticsConfiguration = findStatisticsConfiguration(rc, apiFilter.configurationId);

        Filter filter = statisticsConfiguration.findFilterBy(apiFilter.id.longValue()).orElse(null);
        if (filter == null) {
            return null;
        }

        // Removes the filter from the configuration's list before deleting it, so the in-memory
        // list and the stored rows match.
        statisticsConfiguration.getFilters().remove(filter);
        filterRepository.delete(filter);

        // The returned object describes the filter that was just removed.
        return ConfigureStatisticsMapper.mapFilter(filter, statisticsConfiguration,  customTypeManager);
    }

    /**
     * Keys are unique within a configuration, so a duplicate key is rejected with an unprocessable
     * error. The new filter is saved before it joins the configuration's list, and it has no
     * values until the caller sets them.
     */
    private Filter createFilter(ApiFilter apiFilter, StatisticsConfiguration statisticsConfiguration) {
        // verify if filter with the key doesn't exist
        if (statisticsConfiguration.findFilterBy(apiFilter.key).isPresent()) {
            throw new ManagerException.UnprocessableException("Filter with the key '" + apiFilter.key + "' already exists");
        }
        Filter filter = new Filter();
        filter.setKey(apiFilter.key);
        filter = filterRepository.save(filter);

        statisticsConfiguration.getFilters().add(filter);
        return filter;
    }

    /**
     * Works as an upsert: it looks the filter up by id if one is given, otherwise by key, and
     * creates it when neither matches. An id with no match also creates a new filter under the
     * request's key, which fails if that key is already taken.
     */
    private ApiFilter updateFilter(long rcId, ApiFilter apiFilter) {
        IExperimentData rc = experimentManager.getRC(rcId);
        rc.setChanged(true);

        StatisticsConfiguration statisticsConfiguration = findStatisticsConfiguration(rc, apiFilter.configurationId);

        Filter filter = null;
        if (apiFilter.id != null) {
            filter = statisticsConfiguration.findFilterBy(apiFilter.id.longValue()).orElse(null);

        } else if (apiFilter.key != null) {
            filter = statisticsConfiguration.findFilterBy(apiFilter.key).orElse(null);
        }

        if (filter == null) {
            filter = createFilter(apiFilter, statisticsConfiguration);
        }

        // Replaces the filter's whole value list with the ids of the selected items; itemsIdList
        // must not be null.
        filter.setValues(apiFilter.itemsIdList.stream().map(idName -> idName.id).collect(Collectors.toList()));

        return ConfigureStatisticsMapper.mapFilter(filter, statisticsConfiguration, customTypeManager);
    }

    /**
     * Linear search by configuration id over the experiment's configurations; a missing id goes
     * through the same not-found check as updates.
     */
    private StatisticsConfiguration findStatisticsConfiguration(IExperimentData rc, Long configurationId) {
        StatisticsConfiguration statisticsConfiguration = rc.getStatisticsSettings().getStatisticsConfigurations().stream()
                .filter(sc -> sc.getId().equals(configurationId))
                .findFirst()
                .orElse(null);

        ManagerException.throwNotFoundIf(statisticsConfiguration == null, "Statistics Configuration", configurationId);
        return statisticsConfiguration;
    }

    /**
     * Supports three search modes. Blank text matches everything. Text in quotes must equal a name
     * exactly after the quotes are removed, so "Store" in quotes matches only Store. Other text is
     * a case-insensitive substring, so sto matches Store and Big Stock. Customer types are listed
     * first, then DC types, then supplier types.
     */
    @NotNull
    private ApiOptionList getObjectTypesOptionList(String searchText, int skip, int take) {
        Predicate<ApiIdNameObject> filterPredicate;
        if (StringUtils.isBlank(searchText)) {
            filterPredicate = idName -> true;
        } else if (com.garlania.service.business.StringUtils.isSurroundedWithQuotes(searchText)) {
            filterPredicate = idName -> idName.name.equals(com.garlania.service.business.StringUtils.removeFirstAndLastQuotes(searchText));
        } else {
            filterPredicate = idName -> idName.name.toLowerCase().contains(searchText.toLowerCase());
        }
        List<ApiIdNameObject> classes = Stream.of(ICustomer.class, IDC.class, ISupplier.class)
                .flatMap(c -> customTypeManager.getCustomTypes(c).stream())
                .map(ConfigureStatisticsMapper::mapClassToApiIdNameObject)
                .filter(filterPredicate)
                .collect(Collectors.toList());

        // The count is the filtered total, taken before skip and take are applied.
        return new ApiOptionList(classes.size(), classes.stream().skip(skip).limit(take).collect(Collectors.toList()));
    }

    /**
     * Outside the dashboard, an experiment with no run yet shows every visible type so the user
     * can choose what to collect. On the dashboard, or once a run exists, only configurations
     * marked for collection are kept.
     */
    @NotNull
    private Predicate<StatisticsConfiguration> getStatisticsConfigurationPredicate(long rcId, boolean isDashboard) {
        boolean isRunPrototype = runManager.getRunByRcId(rcId) == null;
        if (!isDashboard && isRunPrototype) {
            return sc -> sc.getStatistics().isTypeVisible();
        }
        return sc -> sc.getStatistics().isTypeVisible() && sc.isCollect();
    }
}
