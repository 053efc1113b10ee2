/*
 * Updates one chart's name, type, accumulation flag, detail keys, filters and statistics, and
 * records a dashboard-chart change for its page. Execute and undo both run the same update
 * function through the Arguments holder. Each run snapshots the chart's current state into a new
 * DoArguments with validationDone set, and when that snapshot is fed back in, it restores the
 * chart without repeating the conflict checks. Statistics are matched by configuration id,
 * resolved through the experiment's statistics settings, and filters are matched by StatisticsKey.
 * A change to the detail key count, the filters or the statistic set calls cleanUpCached, with a
 * flag choosing whether the grouping template is dropped too.
 */
package com.garlania.service.business.command.chart;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.ChartType;
import com.garlania.data.statistics.Filter;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.StatisticsConfiguration;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.annotation.ValueType;
import com.garlania.data.statistics.dashboard.DashboardPage;
import com.garlania.data.statistics.template.grouping.GroupingTemplate;
import com.garlania.data.util.Pair;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.GroupingTableManager;
import com.garlania.service.business.command.Arguments;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.repository.ChartDataRepository;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jetbrains.annotations.NotNull;

public class UpdateChartCommand extends AChartCommand {

    private final Arguments<DoArguments, DoArguments> arguments;
    private final ChartDataRepository chartDataRepository;
    private final ExperimentManager experimentManager;
    private final GroupingTableManager groupingTableManager;

    public UpdateChartCommand(ChartDataRepository chartDataRepository,
                              ExperimentManager experimentManager,
                              GroupingTableManager groupingTableManager,
                              long rcId,
                              long chartId,
                              String name,
                              ChartType type,
                              boolean accumulative,
                              List<Long> observedStatisticConfigurationIds,
                              List<StatisticsKey> detailKeys,
                              List<Filter> filters) {

        this.chartDataRepository = chartDataRepository;
        this.experimentManager = experimentManager;
        this.groupingTableManager = groupingTableManager;
        // Starts with validationDone false, so the first execute runs the conflict checks. This
        // constructor leaves the template empty and grouped false until the update fills them from
        // the chart.
        this.arguments = Arguments.toDo(new DoArguments(rcId, chartId, name, type, accumulative,
                observedStatisticConfigurationIds, detailKeys, filters, false));
    }

    @Override
    public void execute() {
        arguments.runDo(this::updateAndReturnPreviousStateAsArguments);
    }

    @Override
    public void undo() {
        arguments.runUndo(this::updateAndReturnPreviousStateAsArguments);
    }

    /**
     * Applies args to the chart and returns the chart's prior state as arguments. An unknown chart
     * id throws ElementNotFoundException before anything changes.
     */
    @NotNull
    private DoArguments updateAndReturnPreviousStateAsArguments(DoArguments args) {
        ChartData chartData = chartDataRepository.findById(args.chartId)
                .orElseThrow(() -> new ManagerException.ElementNotFoundException(args.chartId));
        IExperimentData rc = experimentManager.getRC(args.rcId);
        Settings settings = rc.getStatisticsSettings();
        // Null when no dashboard page holds the chart; the change model then carries no page id.
        Long pageId = rc.getDashboardData()
                .getPageByChart(args.chartId)
                .map(DashboardPage::getId)
                .orElse(null);

        // Snapshot of the current state for the reverse run. Statistics whose names have no
        // configuration in the settings are left out. Filters are copied so the in-place value
        // updates below don't alter the snapshot. A null template becomes the empty one and a null
        // grouped flag becomes false.
        DoArguments prevArguments = new DoArguments(args.rcId, chartData.getId(), chartData.getName(),
                chartData.getChartType(), chartData.isAccumulative(),
                chartData.getStatistics().stream()
                        .map(s -> settings.getStatisticsConfiguration(s.getName()))
                        .filter(Objects::nonNull)
                        .map(StatisticsConfiguration::getId)
                        .collect(Collectors.toList()),
                chartData.getDetailKeys(),
                chartData.getFilters().stream().map(Filter::copy).collect(Collectors.toList()), true,
                chartData.getTemplate() != null ? chartData.getTemplate() : GroupingTemplate.empty(),
                chartData.getGrouped() != null && chartData.getGrouped());

        // On a first run the caller supplies no grouping, so the chart's current template and
        // grouped flag are kept instead of being reset to the constructor's empty template and
        // false. On a replay the snapshot's values are applied.
        if (!args.validationDone) {
            args.grouped = chartData.getGrouped();
            args.template = chartData.getTemplate();
        }

        chartData.setGrouped(args.grouped);
        chartData.setTemplate(args.template);
        chartData.setName(args.name);
        chartData.setAccumulative(args.accumulative);
        chartData.setDetailKeys(args.detailKeys);

        // Compares args against the snapshot, not the chart, so the detail keys set just above
        // don't affect the check.
        checkDetailKeys(chartData, args, prevArguments, groupingTableManager);
        updateChartFilters(chartData, args.filters, groupingTableManager);
        updateChartStatistics(chartData, settings, args.observedStatisticConfigurationIds, groupingTableManager);

        // Computed after the statistics update, so it reflects the new statistic set.
        boolean isCustomTable = chartData.getStatistics()
                .stream()
                .anyMatch(s -> s.getValueType() == ValueType.CustomTable);


        // A CustomTable statistic must stand alone; otherwise a chart type is required. Example:
        // one CustomTable statistic plus one other gives a size of 2 and a conflict.
        if (!args.validationDone) {
            ManagerException.throwConflictIf(isCustomTable && chartData.getStatistics().size() != 1,
                    "If you use a statistic of Custom Table type, it must be the only statistic selected");
            ManagerException.throwConflictIf(!isCustomTable && args.type == null,
                    "No Chart type selected");
        }

        // A CustomTable statistic forces CUSTOM_TABLE, whatever type was requested.
        chartData.setChartType(isCustomTable ? ChartType.CUSTOM_TABLE : args.type);



        addChangeModel(ChangeModel
                .builder()
                .scenarioId(rc.getScenarioId())
                .rcId(args.rcId)
                .type("dashboard-chart")
                .dashboardPageId(pageId)
                .build());

        return prevArguments;
    }

    /**
     * Makes the chart's statistics match the requested configuration ids. Example: with current
     * {1, 2} and requested {2, 3}, id 1 is removed, id 3 is added, 2 is untouched, and the cache
     * is cleaned. Duplicate requested ids collapse in the set. Chart statistics without a
     * configuration in the settings are neither counted nor removed.
     */
    private static void updateChartStatistics(ChartData chartData, Settings statisticsSettings,
                                              Collection<Long> observedStatisticConfigurationIds,
                                              GroupingTableManager groupingTableManager) {

        Set<Long> currentStatisticConfigurationIdSet = chartData.getStatistics()
                .stream()
                .map(s -> statisticsSettings.getStatisticsConfiguration(s.getName()))
                .filter(Objects::nonNull)
                .map(StatisticsConfiguration::getId)
                .collect(Collectors.toSet());

        HashSet<Long> newStatisticsConfigurationIdSet = new HashSet<>(observedStatisticConfigurationIds);
        // Decided from the before and after id sets, but used only when something is actually
        // removed or added.
        var dropTemplate = checkStatisticsKeys(statisticsSettings, currentStatisticConfigurationIdSet, newStatisticsConfigurationIdSet);

        // Sets.difference returns a live view; immutableCopy fixes its contents before the chart
        // is changed.
        ImmutableSet<Long> toRemove = Sets.difference(currentStatisticConfigurationIdSet, newStatisticsConfigurationIdSet).immutableCopy();
        ImmutableSet<Long> toAdd = Sets.difference(newStatisticsConfigurationIdSet, currentStatisticConfigurationIdSet).immutableCopy();

        boolean isRemoved = chartData.getStatistics().removeIf(s -> {
            StatisticsConfiguration statisticsConfiguration = statisticsSettings.getStatisticsConfiguration(s.getName());
            return statisticsConfiguration != null && toRemove.contains(statisticsConfiguration.getId());
        });

        toAdd.forEach(statisticsConfigurationId -> {
            IStatistics statistic = statisticsSettings.getStatistic(statisticsConfigurationId);
            // A requested id with no statistic in the settings throws ElementNotFoundException.
            if (statistic == null) {
                throw new ManagerException.ElementNotFoundException("Statistics configuration not found by id: " + statisticsConfigurationId);
            }
            chartData.addStatistics(statistic);
        });
        if (isRemoved || !toAdd.isEmpty()) {
            cleanUpCached(chartData, groupingTableManager, dropTemplate);
        }
    }

    /**
     * Returns true, meaning the grouping template must be dropped, when either side includes a
     * CustomTable statistic or when the new key names don't cover all current ones. Example:
     * current keys {a, b} with new {a} drops the template; new {a, b, c} keeps it. With both id
     * sets empty it returns false.
     */
    private static boolean checkStatisticsKeys(Settings statisticsSettings, Set<Long> currentStatisticConfigurationIdSet, Set<Long> newStatisticsConfigurationIdSet) {
        boolean dropTemplate = false;
        var currentKeys = getKeysNamesAndIsCustomTable(statisticsSettings, currentStatisticConfigurationIdSet);
        var newKeys = getKeysNamesAndIsCustomTable(statisticsSettings, newStatisticsConfigurationIdSet);

        if (currentKeys.getSecond() || newKeys.getSecond()) {
            dropTemplate = true;
        } else {
            if (!newKeys.getFirst().containsAll(currentKeys.getFirst())) {
                dropTemplate = true;
            }
        }
        return dropTemplate;
    }

    /**
     * Unions the key names of the statistics behind the given ids and flags whether any of them is
     * CustomTable. Ids with no statistic in the settings are skipped, and an empty id set yields
     * an empty name set and false.
     */
    private static Pair<Set<String>, Boolean> getKeysNamesAndIsCustomTable(Settings statisticsSettings, Set<Long> statisticsConfigurationIdSet) {
        var keysNames = new HashSet<String>();
        var isCustomType = false;
        for (Long id : statisticsConfigurationIdSet) {
            var statistic = statisticsSettings.getStatistic(id);
            if (statistic != null) {
                if (statistic.getValueType() == ValueType.CustomTable) {
                    isCustomType = true;
                }
                StatisticsKey[] statisticsKeys = statistic.getStatisticsKeys();
                if (statisticsKeys != null && statisticsKeys.length > 0) {
                    Set<String> names = Arrays.stream(statisticsKeys).map(StatisticsKey::getName).collect(Collectors.toSet());
                    keysNames.addAll(names);
                }
            }
        }
        return Pair.of(keysNames, isCustomType);
    }

    /**
     * Only the number of detail keys is compared. Going from [k1, k2] to [k1] cleans the cache and
     * drops the template, while swapping k2 for k3 does neither. A null list on either side skips
     * the check.
     */
    private static void checkDetailKeys(ChartData chartData, DoArguments args, DoArguments prevArguments,
                                        GroupingTableManager groupingTableManager) {

        if (args.detailKeys != null && prevArguments.detailKeys != null && args.detailKeys.size() != prevArguments.detailKeys.size()) {
            cleanUpCached(chartData, groupingTableManager, true);
        }

    }

    /**
     * Syncs filters by StatisticsKey, keeping existing Filter objects where it can. Example: with
     * current keys {A, B} and requested {B, C}, A is removed, B's values are replaced with the
     * requested ones, and a new filter for C is appended. Collectors.toMap throws
     * IllegalStateException if two requested filters share a key.
     */
    private static void updateChartFilters(ChartData chartData, Collection<Filter> newFilters,
                                           GroupingTableManager groupingTableManager) {

        List<Filter> currentFilters = chartData.getFilters();
        Map<StatisticsKey, Filter> updateFilterMap = newFilters.stream()
                .collect(Collectors.toMap(Filter::getKey, f -> f));

        Set<StatisticsKey> currentFilterSet = currentFilters.stream()
                .map(Filter::getKey)
                .collect(Collectors.toSet());
        Set<StatisticsKey> updateFilterSet = updateFilterMap.keySet();

        ImmutableSet<StatisticsKey> toAdd = Sets.difference(updateFilterSet, currentFilterSet).immutableCopy();
        ImmutableSet<StatisticsKey> toRemove = Sets.difference(currentFilterSet, updateFilterSet).immutableCopy();
        ImmutableSet<StatisticsKey> toUpdate = Sets.intersection(updateFilterSet, currentFilterSet).immutableCopy();

        // Removal comes first, so the map built next holds only the filters that are kept.
        currentFilters.removeIf(f -> toRemove.contains(f.getKey()));

        Map<StatisticsKey, Filter> currentFilterMap = currentFilters.stream()
                .collect(Collectors.toMap(Filter::getKey, f -> f));

        for (StatisticsKey updateFilterId : toUpdate) {
            Filter filterToUpdate = currentFilterMap.get(updateFilterId);
            if (filterToUpdate == null) {
                continue;
            }

            Filter filterRequest = updateFilterMap.get(updateFilterId);
            // Values are copied into a fresh list so the chart doesn't share the request's list.
            filterToUpdate.setValues(new ArrayList<>(filterRequest.getValues()));
        }

        // New filters are fresh objects appended after the kept ones, so the existing order
        // survives.
        toAdd.stream()
                .map(updateFilterMap::get)
                .map(filterRequest -> {
                    Filter filter = new Filter();
                    filter.setKey(filterRequest.getKey());
                    filter.setValues(new ArrayList<>(filterRequest.getValues()));
                    return filter;
                })
                .forEach(currentFilters::add);


        // Runs on every call, even when no filter changed, and never drops the template.
        cleanUpCached(chartData, groupingTableManager, false);
    }

    /**
     * Parameters of one run. Template and grouped stay mutable so a first run can fill them from
     * the chart.
     */
    private static class DoArguments {
        final long rcId;
        final long chartId;
        final String name;
        final ChartType type;
        final boolean accumulative;
        final List<Long> observedStatisticConfigurationIds;
        final List<StatisticsKey> detailKeys;
        final List<Filter> filters;
        /**
         * False only for the caller-built arguments; the snapshots returned for replay set it
         * true.
         */
        final boolean validationDone;
        private GroupingTemplate template;
        private Boolean grouped;

        public DoArguments(long rcId, long chartId, String name, ChartType type, boolean accumulative,
                           List<Long> observedStatisticConfigurationIds,
                           List<StatisticsKey> detailKeys, List<Filter> filters, boolean validationDone) {
            this.validationDone = validationDone;
            this.filters = filters;
            this.detailKeys = detailKeys;
            this.observedStatisticConfigurationIds = observedStatisticConfigurationIds;
            this.accumulative = accumulative;
            this.type = type;
            this.name = name;
            this.chartId = chartId;
            this.rcId = rcId;
            this.template = GroupingTemplate.empty();
            this.grouped = false;
        }

        public DoArguments(long rcId, long chartId, String name, ChartType type, boolean accumulative,
                           List<Long> observedStatisticConfigurationIds,
                           List<StatisticsKey> detailKeys, List<Filter> filters, boolean validationDone,
                           GroupingTemplate template, Boolean grouped) {
            this.validationDone = validationDone;
            this.filters = filters;
            this.detailKeys = detailKeys;
            this.observedStatisticConfigurationIds = observedStatisticConfigurationIds;
            this.accumulative = accumulative;
            this.type = type;
            this.name = name;
            this.chartId = chartId;
            this.rcId = rcId;
            this.template = template;
            this.grouped = grouped;
        }
    }

    /**
     * Read-only carrier of a chart's id, name and type, with Lombok getters and an all-args
     * constructor.
     */
    @Getter
    @AllArgsConstructor
    public static class ChartInfo {
        private final long id;
        private final String name;
        private final ChartType chartType;
    }

}
