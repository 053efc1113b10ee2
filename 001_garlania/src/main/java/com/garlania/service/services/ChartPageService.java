/*
 * Reads and edits the pages of an experiment's dashboard. Read methods fetch the experiment data
 * by rcId and map pages and charts to API objects. Create, reorder, update and delete are
 * expressed as command objects run through CommonManager under the requesting username. Create and
 * update read the page back afterwards to return its current state.
 */
package com.garlania.service.services;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.ChartType;
import com.garlania.data.statistics.dashboard.DashboardPage;
import com.garlania.data.statistics.dashboard.LayoutData;
import com.garlania.service.api.charts.ApiChartLayoutData;
import com.garlania.service.api.charts.ApiChartMetadataShort;
import com.garlania.service.api.charts.ApiChartType;
import com.garlania.service.api.charts.ApiPage;
import com.garlania.service.api.charts.ApiPageReorderRequest;
import com.garlania.service.api.charts.ApiPageRequest;
import com.garlania.service.business.CommonManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.GroupingTableManager;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.chart.AddPageCommand;
import com.garlania.service.business.command.chart.DeleteChartCommand;
import com.garlania.service.business.command.chart.DeletePageCommand;
import com.garlania.service.business.command.chart.ReorderPageCommand;
import com.garlania.service.business.command.chart.UpdatePageCommand;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.repository.ChartDataRepository;
import com.garlania.service.repository.DashboardPageRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ChartPageService {

    private final ExperimentManager experimentManager;
    
    private final ChartDataRepository chartDataRepository;

    private final DashboardPageRepository dashboardPageRepository;

    private final GroupingTableManager groupingTableManager;

    private final CommonManager commonManager;

    public ChartPageService(
        ExperimentManager experimentManager,
        ChartDataRepository chartDataRepository,
        DashboardPageRepository dashboardPageRepository,
        GroupingTableManager groupingTableManager,
        CommonManager commonManager
    ) {
        this.experimentManager = experimentManager;
        this.chartDataRepository = chartDataRepository;
        this.dashboardPageRepository = dashboardPageRepository;        
        this.groupingTableManager = groupingTableManager;
        this.commonManager = commonManager;
    }

    /**
     * Lists a page's charts as short metadata. A missing page, or a page whose chart list is null,
     * raises ElementNotFoundException carrying the rcId rather than the pageId.
     */
    @Transactional(readOnly = true)
    public List<ApiChartMetadataShort> charts(long rcId, long pageId) {
        IExperimentData data = experimentManager.getRC(rcId);
        List<ApiChartMetadataShort> charts = new ArrayList<>();
        List<ChartData> pageCharts = Optional.ofNullable(data.getDashboardData().getPage(pageId))
            .map(DashboardPage::getCharts)
            .orElseThrow(() -> new ManagerException.ElementNotFoundException(rcId));
        for (var chartData : pageCharts) {
            ApiChartMetadataShort chartMeta = new ApiChartMetadataShort();
            chartMeta.id = chartData.getId();
            chartMeta.name = chartData.getName();
            chartMeta.rcId = rcId;
            // Custom tables are reported to the API as plain tables; every other type goes through
            // the shared mapping.
            chartMeta.type = chartData.getChartType() == ChartType.CUSTOM_TABLE
                ? ApiChartType.TABLE
                : ChartDataServiceMappings.to(chartData.getChartType());
            chartMeta.layout = mapLayoutData(chartData.getLayoutData());
            chartMeta.isGroupModeEnabled = chartData.getGrouped();
            charts.add(chartMeta);
        }
        return charts;
    }

    @Transactional(readOnly = true)
    public List<ApiPage> pages(long rcId) {
        IExperimentData data = experimentManager.getRC(rcId);

        // An experiment with no dashboard data has no pages, so an empty immutable list is
        // returned instead of an error.
        if (data.getDashboardData() == null) {
            return List.of();
        }

        return data.getDashboardData().getPages().stream()
            .map(this::toApi)
            .collect(Collectors.toList());
    }

    /**
     * Returns the first page, in dashboard order, whose name matches, or null if none does. Pages
     * with null names are skipped. fullMatch chooses between exact equality and substring search.
     * For example, with pages "Sales" and "Sales Q2", a search for "Q2" finds "Sales Q2" only when
     * fullMatch is false.
     */
    @Transactional(readOnly = true)
    public ApiPage page(long rcId, String pageName, boolean fullMatch) {
        IExperimentData data = experimentManager.getRC(rcId);
        ManagerException.throwNotFoundIf(null == data.getDashboardData(), "DashboardData by rcId", rcId);

        return data.getDashboardData().getPages().stream()
                .filter(p -> null != p.getPageName())
                .filter(p -> fullMatch ? p.getPageName().equals(pageName) : p.getPageName().contains(pageName))
                .findFirst()
                .map(this::toApi)
                .orElse(null);
    }

    @Transactional
    public ApiPage createPage(long rcId, ApiPageRequest request, String requestedUsername) {
        // The new page's id is only known after the command runs, so it is read from the command
        // and the page is looked up again.
        AddPageCommand command = new AddPageCommand(experimentManager, dashboardPageRepository, rcId, request.name);
        commonManager.execute(command, requestedUsername);

        AddPageCommand.PageInfo newPage = command.requirePageInfoAfterDone();
        return getPage(rcId, newPage.id);
    }

    @Transactional
    public void reorderPages(long rcId, ApiPageReorderRequest request, String requestedUsername) {
        // The page ids in the request are handed to the command unchanged; ordering rules live in
        // ReorderPageCommand.
        ReorderPageCommand command = new ReorderPageCommand(experimentManager, rcId, request.pageIds);
        commonManager.execute(command, requestedUsername);
    }

    @Transactional
    public ApiPage updatePage(long rcId, long pageId, ApiPageRequest request, String requestedUsername) {
        UpdatePageCommand command = new UpdatePageCommand(experimentManager, rcId, pageId, request.name);
        commonManager.execute(command, requestedUsername);
        return getPage(rcId, pageId);
    }

    @Transactional
    public void removePage(long rcId, long pageId, String requestedUsername) {
        // Builds one compound command that deletes every chart on the page and then the page
        // itself, so the whole removal runs in a single execute call. The page's charts are read
        // before execution, from the current dashboard data.
        DeletePageCommand command = new DeletePageCommand(experimentManager, dashboardPageRepository, rcId, pageId);

        DashboardPage pageToRemove = experimentManager.getRC(rcId).getDashboardData().getPage(pageId);
        CompoundCommand commands = new CompoundCommand(pageToRemove.getCharts().stream()
            .map(ch -> new DeleteChartCommand(experimentManager, chartDataRepository, groupingTableManager, rcId, ch.getId()))
            .collect(Collectors.toList()));
        commands.addCommand(command);

        commonManager.execute(commands, requestedUsername);
    }

    private ApiPage getPage(long rcId, long pageId) {
        IExperimentData data = experimentManager.getRC(rcId);
        return this.toApi(data.getDashboardData().getPage(pageId));
    }

    /**
     * The numeric page id is sent to the API as a string.
     */
    private ApiPage toApi(DashboardPage page) {
        return new ApiPage(String.valueOf(page.getId()), page.getPageName());
    }

    /**
     * ApiChartLayoutData takes column before row, the reverse of how the sort in the export helper
     * reads them.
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
