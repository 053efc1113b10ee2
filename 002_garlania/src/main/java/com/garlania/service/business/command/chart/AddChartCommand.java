/*
 * Creates a chart on a dashboard page of an RC and supports undo and redo by handing argument
 * objects back and forth through an Arguments holder. execute validates the layout and the
 * statistic selection, resolves the statistics from the RC's settings, saves a new ChartData and
 * adds it to the page. It then returns UndoArguments that describe the saved chart. undo finds
 * that chart by id on any page, removes it, deletes it with its cache and rebuilds DoArguments
 * from it, so a redo recreates the chart under the same id without validating again.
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
import com.garlania.data.statistics.dashboard.DashboardData;
import com.garlania.data.statistics.dashboard.DashboardPage;
import com.garlania.data.statistics.dashboard.LayoutData;
import com.garlania.data.statistics.template.grouping.GroupingTemplate;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.GroupingTableManager;
import com.garlania.service.business.command.Arguments;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.repository.ChartDataRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jetbrains.annotations.NotNull;

public class AddChartCommand extends AChartCommand {
    private final ExperimentManager experimentManager;
    private final ChartDataRepository chartDataRepository;
    private final GroupingTableManager groupingTableManager;
    /**
     * execute's lambda returns UndoArguments and undo's lambda returns DoArguments, so each run
     * prepares the input for the opposite step.
     */
    private final Arguments<DoArguments, UndoArguments> arguments;

    public AddChartCommand(
            ExperimentManager experimentManager,
            ChartDataRepository chartDataRepository,
            GroupingTableManager groupingTableManager,
            long rcId,
            String name,
            ChartType type,
            boolean accumulative,
            LayoutData layoutData,
            long pageId,
            List<Long> observedStatisticConfigurationIds,
            List<StatisticsKey> detailKeys,
            List<FilterInfo> filters
    ) {
        this.experimentManager = experimentManager;
        this.chartDataRepository = chartDataRepository;
        this.groupingTableManager = groupingTableManager;
        // The first run has no id to restore, an empty GroupingTemplate, grouped set to false and
        // validation still pending.
        arguments = Arguments.toDo(
                new DoArguments(
                        null,
                        rcId,
                        name,
                        type,
                        accumulative,
                        layoutData,
                        pageId,
                        observedStatisticConfigurationIds,
                        detailKeys,
                        filters,
                        new GroupingTemplate(),
                        false,
                        false
                )
        );
    }

    @Override
    public void execute() {
        arguments.runDo(args -> {
            final IExperimentData data = experimentManager.getRC(args.rcId);
            final DashboardData dashboardData = data.getDashboardData();
            final DashboardPage page = dashboardData.getPage(args.pageId);

            // Only the first run validates; a redo built by undo has validationDone true, so it
            // recreates the chart even if the page has changed since.
            if (!args.validationDone) {
                // With LAYOUT_WIDTH 6, a chart at column 4 with width 3 reaches 4+3=7 > 6 and is
                // rejected.
                ManagerException.throwConflictIf(
                        ChartRules.crossesBorder(args.layoutData, ChartRules.LAYOUT_WIDTH),
                        "Could not place chart on the page: borders [%d, %d] crossed",
                        0, ChartRules.LAYOUT_WIDTH
                );

                // The new layout is compared only against the layouts already on the target page.
                ManagerException.throwConflictIf(
                        ChartRules.hasCollisions(args.layoutData, page.getChartLayouts(), ChartRules.LAYOUT_WIDTH),
                        "Could not place chart on the page: collision detected"
                );
            }

            final Settings statisticsSettings = data.getStatisticsSettings();
            final List<IStatistics> chartDataStatistics = new ArrayList<>();

            // Every id must resolve, and an unknown id aborts before anything is saved. An empty
            // list yields no statistics, so the chart-type check below applies.
            for (Long observedStatisticConfigurationId : args.observedStatisticConfigurationIds) {
                IStatistics statistic = statisticsSettings.getStatistic(observedStatisticConfigurationId);
                if (statistic == null) {
                    throw new ManagerException.ElementNotFoundException(
                            "Could not find statistics configuration by ID: " + observedStatisticConfigurationId
                    );
                }
                chartDataStatistics.add(statistic);
            }

            // The selection counts as a Custom Table if any one of the statistics has that value
            // type.
            boolean isCustomTable = chartDataStatistics.stream()
                    .anyMatch(s -> s.getValueType() == ValueType.CustomTable);
            // Two statistics where one is a Custom Table fail the first check. Two ordinary
            // statistics with a null type fail the second.
            if (!args.validationDone) {
                ManagerException.throwConflictIf(
                        isCustomTable && chartDataStatistics.size() != 1,
                        "If you use a statistic of Custom Table type, it must be the only statistic selected"
                );
                ManagerException.throwConflictIf(
                        !isCustomTable && args.type == null,
                        "No Chart type selected"
                );
            }

            // A Custom Table statistic overrides whatever chart type was passed in.
            final ChartType chartType = isCustomTable ? ChartType.CUSTOM_TABLE : args.type;

            ChartData chartData = new ChartData(chartType, args.layoutData);
            // This is null on the first run, so the saved entity gets a fresh id; on redo it
            // carries the deleted chart's id.
            chartData.setId(args.idToRestore);
            chartData.setName(args.name);
            chartData.setAccumulative(args.accumulative);
            // Detail keys and filters are copied into new lists, so the chart shares no list with
            // the arguments.
            chartData.setDetailKeys(new ArrayList<>(args.detailKeys));
            chartData.setFilters(args.filters.stream()
                    .map(FilterInfo::createNewFilter)
                    .collect(Collectors.toList())
            );
            chartDataStatistics.forEach(chartData::addStatistics);
            chartData.setTemplate(args.template);
            chartData.setGrouped(args.grouped);
            // The instance returned by save is the one added to the page and whose id goes into
            // ChartInfo.
            chartData = chartDataRepository.save(chartData);
            page.addChart(chartData);

            addChangeModel(ChangeModel.builder()
                    .scenarioId(data.getScenarioId())
                    .rcId(args.rcId)
                    .type("dashboard-chart")
                    .dashboardPageId(args.pageId)
                    .build()
            );

            // This chart info is what requireChartInfoAfterDone exposes and what undo uses to find
            // the chart.
            return new UndoArguments(args.rcId, new ChartInfo(
                    chartData.getId(),
                    chartData.getName(),
                    chartData.getChartType(),
                    chartData.getLayoutData()
            ));
        });
    }

    @Override
    public void undo() {
        arguments.runUndo(args -> {
            final IExperimentData data = experimentManager.getRC(args.rcId);
            final DashboardData dashboardData = data.getDashboardData();
            // Every page is searched, and the page where the chart is found supplies the page id
            // recorded for redo.
            for (DashboardPage page : dashboardData.getPages()) {
                for (ChartData chartData : page.getCharts()) {
                    // Charts are matched by id only.
                    if (!Objects.equals(chartData.getId(), args.chartInfo.getId())) {
                        continue;
                    }

                    // The chart is detached from the page before its entity is deleted and its
                    // cache is cleared.
                    page.removeChart(chartData);
                    deleteChartAndCache(chartData, chartDataRepository, groupingTableManager);

                    final Settings settings = data.getStatisticsSettings();

                    addChangeModel(ChangeModel.builder()
                            .scenarioId(data.getScenarioId())
                            .rcId(args.rcId)
                            .type("dashboard-chart")
                            .dashboardPageId(page.getId())
                            .build()
                    );

                    // Statistics are mapped back to configuration ids by name, and those whose
                    // configuration no longer resolves are dropped, so a redo may create a chart
                    // with fewer statistics. The template and grouped flag are carried over, and
                    // validationDone is true.
                    return new DoArguments(
                            chartData.getId(),
                            args.rcId,
                            chartData.getName(),
                            chartData.getChartType(),
                            chartData.isAccumulative(),
                            chartData.getLayoutData(),
                            page.getId(),
                            chartData.getStatistics().stream()
                                    .map(s -> settings.getStatisticsConfiguration(s.getName()))
                                    .filter(Objects::nonNull)
                                    .map(StatisticsConfiguration::getId)
                                    .collect(Collectors.toList()),
                            new ArrayList<>(chartData.getDetailKeys()),
                            chartData.getFilters().stream()
                                    .map(FilterInfo::of)
                                    .collect(Collectors.toList()),
                            chartData.getTemplate(),
                            chartData.getGrouped(),
                            true
                    );
                }
            }

            // Reached only when no page holds a chart with the recorded id.
            throw new IllegalStateException("The chart can not be deleted due to its absence");
        });
    }

    @NotNull
    public ChartInfo requireChartInfoAfterDone() {
        return arguments.ifDone()
                .map(it -> it.chartInfo)
                .orElseThrow(() -> new IllegalStateException("The command is not done yet"));
    }

    @AllArgsConstructor
    private static class DoArguments {
        final Long idToRestore;
        final long rcId;
        final String name;
        final ChartType type;
        final boolean accumulative;
        final LayoutData layoutData;
        final long pageId;
        final List<Long> observedStatisticConfigurationIds;
        final List<StatisticsKey> detailKeys;
        final List<FilterInfo> filters;
        final GroupingTemplate template;
        /**
         * Boxed, because undo copies whatever chartData.getGrouped() returns.
         */
        final Boolean grouped;
        final boolean validationDone;
    }

    @AllArgsConstructor
    private static class UndoArguments {
        final long rcId;
        final ChartInfo chartInfo;
    }

    @AllArgsConstructor
    @Getter
    public static class ChartInfo {
        private final long id;
        private final String name;
        private final ChartType chartType;
        private final LayoutData layoutData;
    }

    @AllArgsConstructor
    public static class FilterInfo {
        final StatisticsKey key;
        final List<String> keyValues;

        public static FilterInfo of(Filter filter) {
            return new FilterInfo(
                    filter.getKey(),
                    new ArrayList<>(filter.getValues())
            );
        }

        public Filter createNewFilter() {
            Filter filter = new Filter();
            filter.setKey(key);
            filter.setValues(new ArrayList<>(keyValues));
            return filter;
        }
    }
}
