/*
 * Handles requests to create, update, lay out, delete and read the charts on an experiment's
 * dashboard, where the experiment is looked up by rcId. Writes are not applied here directly. Each
 * one builds a chart command from the request and runs it through CommonManager.execute under the
 * requesting user, inside a Spring transaction. Create and update then read the chart back from
 * the dashboard and return it as ApiChartMetadataVerbose, so the response shows what the command
 * produced. On creation, detail keys required by the experiment type are added to the requested
 * ones.
 */
package com.garlania.service.services;

import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.comparison.ComparisonExperimentData;
import com.garlania.data.experiment.no.NetworkOptimizationData;
import com.garlania.data.experiment.risk.RiskAnalysisExperimentData;
import com.garlania.data.experiment.safetystock.SafetyStockExperimentData;
import com.garlania.data.experiment.variation.VariationExperimentData;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.ChartType;
import com.garlania.data.statistics.Filter;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.StatisticsConfiguration;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.dashboard.DashboardData;
import com.garlania.data.statistics.dashboard.DashboardPage;
import com.garlania.data.statistics.dashboard.LayoutData;
import com.garlania.data.util.Pair;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.charts.ApiChartDataLayoutRequest;
import com.garlania.service.api.charts.ApiChartDataRequest;
import com.garlania.service.api.charts.ApiChartDataUpdateRequest;
import com.garlania.service.api.charts.ApiChartFilter;
import com.garlania.service.api.charts.ApiChartLayoutData;
import com.garlania.service.api.charts.ApiChartMetadataVerbose;
import com.garlania.service.business.CommonManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.GroupingTableManager;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.command.chart.AddChartCommand;
import com.garlania.service.business.command.chart.DeleteChartCommand;
import com.garlania.service.business.command.chart.UpdateChartCommand;
import com.garlania.service.business.command.chart.UpdateChartPageLayoutCommand;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.repository.ChartDataRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ChartManagementService {

    private final ExperimentManager experimentManager;
    private final ChartDataRepository chartDataRepository;
    private final CommonManager commonManager;
    private final GroupingTableManager groupingTableManager;
    /**
     * Detail keys a chart must carry for each experiment type, keyed by exact runtime class; types
     * not listed require none. Map.of and Set.of make this immutable, and Set.of has no fixed
     * iteration order.
     */
    private final Map<Class<? extends ExperimentData>, Set<StatisticsKey>> requiredDetailsKeysByExperimentType = Map.of(
            NetworkOptimizationData.class, Set.of(StatisticsKeys.ITERATION),
            ComparisonExperimentData.class, Set.of(StatisticsKeys.REPLICATION, StatisticsKeys.SCENARIO),
            RiskAnalysisExperimentData.class, Set.of(StatisticsKeys.REPLICATION),
            SafetyStockExperimentData.class, Set.of(StatisticsKeys.REPLICATION),
            VariationExperimentData.class, Set.of(StatisticsKeys.ITERATION, StatisticsKeys.REPLICATION)
    );

    public ChartManagementService(ExperimentManager experimentManager,
                                  ChartDataRepository chartDataRepository,
                                  CommonManager commonManager,
                                  GroupingTableManager groupingTableManager) {
        this.experimentManager = experimentManager;
        this.chartDataRepository = chartDataRepository;
        this.commonManager = commonManager;
        this.groupingTableManager = groupingTableManager;
    }

    /**
     * Throws a not-found error before any command runs when the page id is not on the experiment's
     * dashboard. Filter values are reduced to their ids, the API chart type is mapped to the
     * stored type, and required detail keys are appended. After execution the new chart's id is
     * taken from the command's chart info and used to read the chart back.
     */
    @Transactional
    public ApiChartMetadataVerbose createChart(long rcId, ApiChartDataRequest request, String requestedUsername) {
        IExperimentData data = experimentManager.getRC(rcId);
        DashboardData dashboardData = data.getDashboardData();
        DashboardPage page = dashboardData.getPage(request.pageId);
        ManagerException.throwNotFoundIf(page == null, "Page", request.pageId);

        LayoutData layoutData = new LayoutData(request.layout.startCol, request.layout.startRow, request.layout.width, request.layout.height);
        List<AddChartCommand.FilterInfo> filters = request.filters.stream()
                .map(filterRequest -> new AddChartCommand.FilterInfo(filterRequest.key, filterRequest.values.stream().map(o -> o.id).collect(Collectors.toList())))
                .collect(Collectors.toList());
        AddChartCommand command = new AddChartCommand(experimentManager, chartDataRepository, groupingTableManager,
                rcId,
                request.name,
                ChartDataServiceMappings.from(request.type),
                request.accumulative,
                layoutData,
                request.pageId,
                request.observedStatisticConfigurationIds,
                appendRequiredDetailsKeys(rcId, request.detailKeys),
                filters);

        commonManager.execute(command, requestedUsername);
        AddChartCommand.ChartInfo newChartData = command.requireChartInfoAfterDone();
        return getChartVerboseInternal(rcId, newChartData.getId());
    }

    // Adds the detail keys required by the experiment type that are not requested yet
    private List<StatisticsKey> appendRequiredDetailsKeys(Long rcId, List<StatisticsKey> detailsKeys) {
        IExperimentData rc = experimentManager.getRC(rcId);
        // getClass() matches only the exact class, so a subclass of a listed type gets no required
        // keys. Example: for a VariationExperimentData with requested keys [SCENARIO, ITERATION],
        // subtract yields [REPLICATION] and the result is [SCENARIO, ITERATION, REPLICATION].
        // Requested keys keep their order and missing keys follow them. When several keys are
        // missing, they come in the set's unfixed order.
        Set<StatisticsKey> requiredKeys = requiredDetailsKeysByExperimentType.getOrDefault(rc.getClass(), Collections.emptySet());
        if (0 == requiredKeys.size()) {
            return detailsKeys;
        }
        // Copies before adding, so the request's list is not changed.
        ArrayList<StatisticsKey> resultKeys = new ArrayList<>(detailsKeys);
        resultKeys.addAll(CollectionUtils.subtract(requiredKeys, detailsKeys));
        return resultKeys;
    }

    /**
     * Unlike createChart, the requested detail keys go to the command unchanged, without the
     * experiment's required keys. Filters are built here as Filter objects. After the command runs
     * the chart is read back, and that read throws ElementNotFoundException if the chart is no
     * longer found on a page.
     */
    @Transactional
    public ApiChartMetadataVerbose updateChart(long rcId, long chartId, ApiChartDataUpdateRequest request, String requestedUsername) {
        List<Filter> newFilters = request.filters.stream()
                .map(filterRequest -> {
                    Filter filter = new Filter();
                    filter.setKey(filterRequest.key);
                    filter.setValues(filterRequest.values.stream().map(o -> o.id).collect(Collectors.toList()));
                    return filter;
                })
                .collect(Collectors.toList());

        UpdateChartCommand command = new UpdateChartCommand(chartDataRepository, experimentManager, groupingTableManager,
                rcId,
                chartId,
                request.name,
                ChartDataServiceMappings.from(request.type),
                request.accumulative,
                request.observedStatisticConfigurationIds,
                request.detailKeys,
                newFilters);
        commonManager.execute(command, requestedUsername);
        return getChartVerboseInternal(rcId, chartId);
    }

    /**
     * Each entry of request.layout maps a chart id to its new position and size. The keys come
     * from a Map, so Collectors.toMap never sees a duplicate key here.
     */
    @Transactional
    public void updateLayout(long rcId, long pageId, ApiChartDataLayoutRequest request, String requestedUsername) {
        UpdateChartPageLayoutCommand command = new UpdateChartPageLayoutCommand(experimentManager,
                rcId, pageId,
                request.layout.entrySet().stream()
                        .map(newLayout -> Pair.of(newLayout.getKey(),
                                new UpdateChartPageLayoutCommand.LayoutRequest(newLayout.getValue().startCol,
                                        newLayout.getValue().startRow,
                                        newLayout.getValue().width,
                                        newLayout.getValue().height)))
                        .collect(Collectors.toMap(Pair::getFirst, Pair::getSecond))
        );
        commonManager.execute(command, requestedUsername);
    }

    /**
     * The command is built first. A ChangeModel of type dashboard-chart with the scenario and rc
     * ids is attached to it before execution. The page id is filled in only when the chart is
     * currently on a page; otherwise the change model carries none.
     */
    @Transactional
    public void deleteChart(long rcId, long chartId, String requestedUsername) {
        DeleteChartCommand command = new DeleteChartCommand(experimentManager, chartDataRepository,
                groupingTableManager, rcId, chartId);
        IExperimentData data = experimentManager.getRC(rcId);
        ChangeModel changeModel = ChangeModel.builder()
                .scenarioId(data.getScenarioId())
                .rcId(rcId)
                .type("dashboard-chart")
                .build();
        data.getDashboardData()
                .getPageByChart(chartId)
                .ifPresent(p -> changeModel.setDashboardPageId(p.getId()));
        command.addChangeModel(changeModel);
        commonManager.execute(command, requestedUsername);
    }

    @Transactional
    public ApiChartMetadataVerbose getChartVerbose(long rcId, long chartId) {
        return getChartVerboseInternal(rcId, chartId);
    }

    /**
     * Sets the group flag and returns the verbose view in the same transaction. The read-back
     * throws ElementNotFoundException if the chart is not on a page of this experiment.
     */
    @Transactional
    public ApiChartMetadataVerbose updateChartGroupModeAndGetVerbose(long rcId, long chartId, boolean isGroupModeEnabled) {
        setChartDataGroupMode(chartId, isGroupModeEnabled);
        return getChartVerboseInternal(rcId, chartId);
    }

    /**
     * Does nothing when the chart id is unknown, or when the chart type is neither TABLE nor
     * CUSTOM_TABLE; the group flag is changed only for those two types.
     */
    public void setChartDataGroupMode(long chartId, boolean isGroupModeEnabled) {
        Optional<ChartData> chartDataOptional = chartDataRepository.findById(chartId);
        if (chartDataOptional.isPresent()) {
            ChartData chartData = chartDataOptional.get();
            if (Set.of(ChartType.TABLE, ChartType.CUSTOM_TABLE).contains(chartData.getChartType())) {
                chartData.setGrouped(isGroupModeEnabled);
            }
        }
    }

    /**
     * Finds the page that holds the chart, then the chart on that page; if either is missing it
     * throws ElementNotFoundException with the chart id. Statistics are reported as configuration
     * ids, found by statistics name in the experiment's settings. The layout is copied field by
     * field, and the detail keys and group flag are passed on as stored.
     */
    private ApiChartMetadataVerbose getChartVerboseInternal(long rcId, long chartId) {
        IExperimentData data = experimentManager.getRC(rcId);
        DashboardPage page = data.getDashboardData()
                .getPageByChart(chartId)
                .orElseThrow(() -> new ManagerException.ElementNotFoundException(chartId));
        ChartData chartData = page.getChartById(chartId).orElseThrow(() -> new ManagerException.ElementNotFoundException(chartId));
        Settings settings = data.getStatisticsSettings();
        return new ApiChartMetadataVerbose(
                chartData.getId(),
                chartData.getName(),
                ChartDataServiceMappings.to(chartData.getChartType()),
                chartData.isAccumulative(),
                mapLayoutData(chartData.getLayoutData()),
                page.getId(),
                chartData.getStatistics()
                        .stream()
                        // statistics without a configuration in the settings are skipped
                        .map(s -> settings.getStatisticsConfiguration(s.getName()))
                        .filter(Objects::nonNull)
                        .map(StatisticsConfiguration::getId)
                        .collect(Collectors.toList()),
                chartData.getDetailKeys(),
                // filter values serve as both id and name
                chartData.getFilters()
                        .stream()
                        .map(filter -> new ApiChartFilter(filter.getKey(),
                                filter.getValues()
                                        .stream()
                                        .map(v -> new ApiIdNameObject(v, v))
                                        .collect(Collectors.toList())
                        ))
                        .collect(Collectors.toList()),
                chartData.getGrouped());
    }

    /**
     * Copies start column, start row, width and height one to one.
     */
    private static ApiChartLayoutData mapLayoutData(LayoutData layoutData) {
        return new ApiChartLayoutData(
                layoutData.getStartCol(),
                layoutData.getStartRow(),
                layoutData.getWidth(),
                layoutData.getHeight()
        );
    }
}
