/*
 * Deletes one chart from an experiment's dashboard and keeps a snapshot that lets undo rebuild it.
 * execute searches every page for a chart with the given ID. It removes the chart from its page,
 * calls the inherited deleteChartAndCache with the repository and grouping manager, and turns the
 * chart's settings into UndoArguments. undo builds a new ChartData with the same ID from that
 * snapshot, saves it and puts it back on the stored page, returning DoArguments so the deletion
 * can run again. Both lambdas reload the experiment data through the manager each time.
 */
package com.garlania.service.business.command.chart;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.ChartType;
import com.garlania.data.statistics.Filter;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.dashboard.DashboardData;
import com.garlania.data.statistics.dashboard.DashboardPage;
import com.garlania.data.statistics.dashboard.LayoutData;
import com.garlania.data.statistics.template.grouping.GroupingTemplate;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.GroupingTableManager;
import com.garlania.service.business.command.Arguments;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.repository.ChartDataRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

/** Undo of this command re-creates the chart data with all the previous settings. */
public class DeleteChartCommand extends AChartCommand {

  private final ExperimentManager experimentManager;
  private final ChartDataRepository chartDataRepository;
  private final GroupingTableManager groupingTableManager;
  /**
   * Starts as DoArguments holding the experiment and chart IDs given to the constructor; the
   * lambdas passed to runDo and runUndo map each argument type to the other.
   */
  private final Arguments<DoArguments, UndoArguments> arguments;

  public DeleteChartCommand(
      ExperimentManager experimentManager,
      ChartDataRepository chartDataRepository,
      GroupingTableManager groupingTableManager,
      long rcId,
      long chartId) {
    this.experimentManager = experimentManager;
    this.chartDataRepository = chartDataRepository;
    this.groupingTableManager = groupingTableManager;
    arguments = Arguments.toDo(new DoArguments(rcId, chartId));
  }

  @Override
  public void execute() {
    arguments.runDo(
        args -> {
          IExperimentData data = experimentManager.getRC(args.rcId);
          for (DashboardPage page : data.getDashboardData().getPages()) {

            for (ChartData chartData : page.getCharts()) {
              if (Objects.equals(chartData.getId(), args.chartId)) {
                page.removeChart(chartData);
                deleteChartAndCache(chartData, chartDataRepository, groupingTableManager);

                // Returning here ends both loops at the first chart with the ID, on whatever page
                // it sits; the page ID is kept so undo puts the chart back on that same page.
                return new UndoArguments(
                    args.rcId,
                    chartData.getName(),
                    chartData.getChartType(),
                    chartData.isAccumulative(),
                    chartData.getLayoutData(),
                    page.getId(),
                    chartData.getStatistics().stream()
                        .map(IStatistics::getName)
                        .collect(Collectors.toList()),
                    new ArrayList<>(chartData.getDetailKeys()),
                    chartData.getFilters().stream()
                        .map(FilterInfo::of)
                        .collect(Collectors.toList()),
                    chartData.getTemplate(),
                    chartData.getGrouped(),
                    chartData.getId());
              }
            }
          }
          // Reached only when no page holds a chart with the ID; the exception carries the
          // requested ID.
          throw new ManagerException.ElementNotFoundException(args.chartId);
        });
  }

  @Override
  public void undo() {
    arguments.runUndo(
        args -> {
          IExperimentData data = experimentManager.getRC(args.rcId);
          DashboardData dashboardData = data.getDashboardData();

          DashboardPage page = dashboardData.getPage(args.pageId);

          // Re-create chart:
          ChartData chartData = new ChartData(args.type, args.layoutData);
          // The old ID is reused so the restored chart keeps its identity and the DoArguments
          // returned below name it again.
          chartData.setId(args.chartId);
          chartData.setName(args.name);
          chartData.setAccumulative(args.accumulative);
          chartData.setDetailKeys(args.detailKeys);

          Settings statisticsSettings = data.getStatisticsSettings();
          // Statistics were stored by name and are resolved against the experiment's current
          // settings, so the rebuilt chart refers to the statistic objects held there now.
          for (String names : args.observedStatisticNames) {
            IStatistics statistic = statisticsSettings.getStatistic(names);
            chartData.addStatistics(statistic);
          }

          chartData.setFilters(
              args.filters.stream().map(FilterInfo::createNewFilter).collect(Collectors.toList()));

          chartData.setTemplate(args.template);
          chartData.setGrouped(args.grouped);

          // The instance returned by save is the one added to the page and whose ID is handed to
          // the next execute.
          chartData = chartDataRepository.save(chartData);

          page.addChart(chartData);
          return new DoArguments(args.rcId, chartData.getId());
        });
  }

  @AllArgsConstructor
  private static class DoArguments {
    long rcId;
    long chartId;
  }

  @AllArgsConstructor
  private static class UndoArguments {
    final Long rcId;
    final String name;
    final ChartType type;
    final boolean accumulative;
    final LayoutData layoutData;
    final long pageId;
    final List<String> observedStatisticNames;
    final List<StatisticsKey> detailKeys;
    final List<FilterInfo> filters;
    final GroupingTemplate template;
    final boolean grouped;
    final Long chartId;
  }

  @AllArgsConstructor
  private static class FilterInfo {
    final StatisticsKey key;
    final List<String> keyValues;

    /**
     * Copies the value list so later changes to the filter don't alter the snapshot.
     */
    public static FilterInfo of(Filter filter) {
      return new FilterInfo(filter.getKey(), new ArrayList<>(filter.getValues()));
    }

    /**
     * Hands each new filter its own copy of the values, so the same snapshot can rebuild filters
     * on every undo without them sharing a list.
     */
    public Filter createNewFilter() {
      Filter filter = new Filter();
      filter.setKey(this.key);
      filter.setValues(new ArrayList<>(this.keyValues));
      return filter;
    }
  }
}
