/*
 * Builds an Excel workbook from one dashboard page of a run, with one sheet per chart. The page's
 * charts are sorted by layout position. Every statistic any of them needs is loaded into the run's
 * statistics container in one call. Each chart then registers with that container and is turned
 * into rows: tables and custom tables go through table row builders, and all other charts go
 * through graph builders. For the five optimization-style experiment types, the injected custom
 * helpers are used and time comes from the first graph's x values. Other types use the static
 * helpers and the container's time.
 */
package com.garlania.service.services;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.ChartType;
import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.dashboard.DashboardPage;
import com.garlania.data.util.Pair;
import com.garlania.service.api.charts.ApiGraphChartData;
import com.garlania.service.business.ContainerStatisticsManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.import_export.chart_page.ChartPageExcelExporter;
import com.garlania.service.business.import_export.chart_page.ChartPageExcelWriter;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.LocalizedMessages;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Holds the collaborators for one export. ChartPageExportService creates a fresh instance on each
 * call, so that localizedMessages carries the caller's locale.
 */
public class ChartPageExportHelper {

    private final RunManager runManager;
    private final ContainerStatisticsManager containerStatisticsManager;
    private final ChartDataServiceCustomGraphHelper chartDataServiceCustomGraphHelper;

    private final ChartDataServiceCustomTableHelper chartDataServiceCustomTableHelper;
    
    private final LocalizedMessages localizedMessages;

    public ChartPageExportHelper(
            RunManager runManager,
            ContainerStatisticsManager containerStatisticsManager,
            ChartDataServiceCustomGraphHelper chartDataServiceCustomGraphHelper,
            ChartDataServiceCustomTableHelper chartDataServiceCustomTableHelper,
            LocalizedMessages localizedMessages
    ) {
        this.runManager = runManager;
        this.containerStatisticsManager = containerStatisticsManager;
        this.chartDataServiceCustomGraphHelper = chartDataServiceCustomGraphHelper;
        this.localizedMessages = localizedMessages;
        this.chartDataServiceCustomTableHelper = chartDataServiceCustomTableHelper;
    }

    /**
     * Returns the page name as the file name and the workbook bytes. When exportRawData is set,
     * histogram and line charts use raw-data graphs, and the file name gets a localized suffix.
     */
    public Pair</* file name */String, /* file data */byte[]> exportChartsPage(long rcId, long pageId, boolean exportRawData) {
        IExperimentRun<?> run = runManager.getRunByRcId(rcId);
        assert run != null;
        IExperimentData rc = run.getExperimentData();
        DashboardPage dashboardPage = run.getExperimentData().getDashboardData().getPage(pageId);
        // Sorts the charts in reading order: by start row, then by start column. For example,
        // charts at (row 0, col 4), (row 0, col 0) and (row 2, col 0) come out as (0,0), (0,4),
        // (2,0). This order decides the sheet numbers and the sheet order.
        List<ChartData> dashboardPageCharts = dashboardPage.getCharts().stream()
            .sorted((chart1, chart2) -> {
                if (chart1.getLayoutData().getStartRow() == chart2.getLayoutData().getStartRow())
                    return chart1.getLayoutData().getStartCol() - chart2.getLayoutData().getStartCol();

                return chart1.getLayoutData().getStartRow() - chart2.getLayoutData().getStartRow();
        }).collect(Collectors.toList());

        // A page with no charts is rejected before any statistics are loaded. A null page name
        // shows as an empty string in the message.
        if (dashboardPageCharts.isEmpty()) {
            String dashboardPageName = dashboardPage.getPageName() != null ? dashboardPage.getPageName() : "";
            throw new ManagerException.UnprocessableExportException("Nothing to export. The " + dashboardPageName + " dashboard page is empty.");
        }

        IContainer container = run.getStatisticsContainer();

        // Collects the statistic names across all charts with duplicates removed, so loadItemsInto
        // receives each name once.
        List<String> requiredStatistics = dashboardPageCharts.stream()
                .flatMap(chartData -> chartData.getRequiredStatisticsNames().stream())
                .distinct()
                .collect(Collectors.toList());

        // Must run before the per-chart stream below, because every chart registers with and reads
        // from this container.
        containerStatisticsManager.loadItemsInto(container, requiredStatistics);
        // The LinkedHashMap keeps the sorted chart order as the sheet order. The merge function
        // keeps the first value if two sheet names were ever equal.
        LinkedHashMap<String, List<List<Object>>> chartBySheetsData =  IntStream.range(0, dashboardPageCharts.size())
            // Associate chart and index
            .mapToObj(i -> Pair.of(i, dashboardPageCharts.get(i)))
            .collect(Collectors.toMap(
                // Sheet name
                pair -> {
                    // Sheet name is the localized chart type plus the 1-based position. For
                    // example, the third chart in sorted order, of type LINE, becomes the message
                    // for "LINE" followed by " 3".
                    return String.format(
                        // Template: <Chart Type> <Chart Index + 1>
                        "%s %d",
                        // <Chart Type>
                        localizedMessages.getMessage(pair.getSecond().getChartType().toString()),
                        // <Chart Index + 1>
                        pair.getFirst() + 1
                    );
                },
                // Values in sheet
                pair -> {
                    ChartData exportingChartData = pair.getSecond();
                    // Registers the chart with the already loaded container before any of its rows
                    // are built.
                    exportingChartData.register(container);

                    // For table
                    if (ChartType.TABLE.equals(exportingChartData.getChartType())) {
                        List<Object[]> tableRows;
                        List<String> tableColumnNames;
                        
                        // For these experiment types, column names come from the stats-table
                        // column meta and rows from the injected custom table helper. All other
                        // types build both from the chart and the container's time and settings.
                        if (rc.getType().isOneOf(
                                ExperimentType.GFA, 
                                ExperimentType.GFA_WITH_ROADS, 
                                ExperimentType.NETWORK_OPTIMIZATION,
                                ExperimentType.LAST_MILE_OPTIMIZATION,
                                ExperimentType.COST_TO_SERVE
                        )) {
                            // Build columns meta for stats table
                            tableColumnNames = ChartDataServiceTableHelper.buildStatsTableColumnMeta(exportingChartData, localizedMessages)
                                .stream()
                                .map(columnMeta -> columnMeta.displayName)
                                .collect(Collectors.toList());
                                
                            tableRows = chartDataServiceCustomTableHelper.buildTableRows(exportingChartData, container, rc, false);
                        } else {
                            // Build columns meta for table
                            tableColumnNames = ChartDataServiceTableHelper.buildTableColumnMeta(exportingChartData, localizedMessages)
                                .stream()
                                .map(columnMeta -> columnMeta.displayName)
                                .collect(Collectors.toList());
                                
                            tableRows = ChartDataServiceTableHelper.buildTableRows(
                                exportingChartData, 
                                container.time(), 
                                container.getSettings()
                            );
                        }
                        // Convert table rows to values list
                        return ChartPageExcelExporter.convertTableToValuesList(exportingChartData, tableRows, tableColumnNames,  localizedMessages);
                    }

                    // For custom table
                    if (ChartType.CUSTOM_TABLE.equals(exportingChartData.getChartType())) {
                        // Build custom table rows
                        List<Object[]> customTableRows = ChartDataServiceTableHelper.buildCustomTableRows(
                            exportingChartData
                        );
                        // Build columns meta for custom table
                        List<String> customTableColumnNames = ChartDataServiceTableHelper
                            .buildCustomTableColumnMeta(exportingChartData, localizedMessages)
                            .stream()
                            .map(columnMeta -> columnMeta.displayName)
                            .collect(Collectors.toList());

                        // Convert table rows to values list
                        return ChartPageExcelExporter.convertTableToValuesList(
                            exportingChartData, customTableRows, customTableColumnNames,  localizedMessages
                        );
                    }

                    // Graph charts: timeProducer maps a point index to the time value written to
                    // the sheet. It defaults to identity, so index i means time i.
                    List<ApiGraphChartData.Graph> graphList;
                    Function<Integer, Integer> timeProducer = i -> i;
                    int stopTime;

                    if (rc.getType().isOneOf(
                            ExperimentType.GFA, 
                            ExperimentType.GFA_WITH_ROADS, 
                            ExperimentType.NETWORK_OPTIMIZATION,
                            ExperimentType.LAST_MILE_OPTIMIZATION,
                            ExperimentType.COST_TO_SERVE
                    )) {
                        // Raw data applies only to histogram and line charts. Every other chart
                        // type, and every export with exportRawData off, goes through buildGraphs.
                        if (
                            exportRawData 
                            && exportingChartData.getChartType().isOneOf(ChartType.HISTORGAM_CHART, ChartType.LINE)
                        ) {
                            graphList = chartDataServiceCustomGraphHelper.buildRawDataGraphFromChart(
                                exportingChartData, 
                                rc
                            );
                        } else {
                            graphList =  chartDataServiceCustomGraphHelper.buildGraphs(
                                exportingChartData, 
                                rc,
                                false,
                                !exportRawData
                            );
                        }

                        // An empty graph list aborts the whole export, not just this sheet.
                        if (graphList.size() <= 0)
                            throw new RuntimeException("Dashboard is empty");

                        // stopTime is the first graph's point count, and each index maps to that
                        // point's x truncated to int. For example, x values 0.0, 5.0 and 10.0 give
                        // stopTime 3 and times 0, 5, 10.
                        ApiGraphChartData.Graph firstGraph = graphList.get(0);
                        stopTime = firstGraph.getPointList().size();
                        timeProducer = i -> (int) firstGraph.getPointList().get(i).getX();
                    } else {
                        // Here stopTime is the container's time and timeProducer stays identity,
                        // so row i is labelled time i.
                        if (
                            exportRawData
                            && List.of(ChartType.HISTORGAM_CHART, ChartType.LINE)
                                .contains(exportingChartData.getChartType())
                        ) {
                            stopTime = container.time();
                            graphList = ChartDataServiceGraphHelper.buildRawDataGraphFromChart(
                                exportingChartData, 
                                stopTime
                            ); 
                        } else {
                            stopTime = container.time();
                            graphList = ChartDataServiceGraphHelper.buildGraphs(
                                exportingChartData, 
                                false
                            );
                        }
                    }
                    return ChartPageExcelExporter.convertGraphToValuesList(
                        exportingChartData, graphList,  stopTime, timeProducer, exportRawData,  localizedMessages
                    );
                }, 
                (k1, k2) -> k1, 
                LinkedHashMap::new
            ));

        byte[] bytes = ChartPageExcelWriter.writeChartsBySheetsDataToFile(chartBySheetsData);
        // The base file name is the page name, with the raw-data suffix added after a space when
        // requested.
        String fileName = dashboardPage.getPageName();

        if (exportRawData) {
            fileName += " " + localizedMessages.getMessage("i18n-ChartPageExportRawDataFileNameEnding");
        }

        return Pair.of(fileName, bytes);
    }
}
