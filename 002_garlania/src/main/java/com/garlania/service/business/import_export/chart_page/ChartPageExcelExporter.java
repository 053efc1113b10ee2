/*
 * Turns chart data into spreadsheet rows for an Excel export, where each row is a List of cell
 * values. Both public entry points start with the same header block from generateCharHeaderValues:
 * chart properties, filters, a blank row and a column-title row. For graph charts, data rows are
 * then chosen by chart type. For tables, each cell is localized in turn. Header titles and data
 * columns are built in separate places, so both depend on exportedDetailKeys giving the same keys
 * in the same order.
 */
package com.garlania.service.business.import_export.chart_page;

import com.garlania.data.resource.Messages;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.ChartType;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.drawable.IDrawable;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.api.charts.ApiGraphChartData;
import com.garlania.service.api.charts.ApiGraphType;
import com.garlania.service.business.statistics.StatisticsKeyComparator;
import com.garlania.service.localization.LocalizedMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChartPageExcelExporter {

    /**
     * The header rows are built with null table column names, so the column-title row comes from
     * the chart-type branches. The data rows are appended after them. Any chart type other than
     * LINE, BARCHART, BMWLineChart or HISTORGAM_CHART makes generateChartDataValues throw
     * UnsupportedOperationException, and the header already built is discarded. Only the
     * BMWLineChart path reads stopTime and timeProducer.
     */
    @NotNull
    public static List<List<Object>> convertGraphToValuesList(ChartData chart, List<ApiGraphChartData.Graph> graphList, int stopTime, Function<Integer, Integer> timeProducer, boolean exportRawData, LocalizedMessages localizedMessages) {
        List<List<Object>> sheetValues = new ArrayList<>();

        sheetValues.addAll(generateCharHeaderValues(chart, null, exportRawData, localizedMessages));
        sheetValues.addAll(generateChartDataValues(chart, graphList, stopTime, timeProducer, exportRawData, localizedMessages));

        return sheetValues;
    }

    private static List<List<Object>> generateChartDataValues(ChartData chartData, List<ApiGraphChartData.Graph> graphList, int stopTime, Function<Integer, Integer> timeProducer, boolean exportRawData, LocalizedMessages localizedMessages) {
        return switch (chartData.getChartType()) {
            case LINE, BARCHART, BMWLineChart, HISTORGAM_CHART -> processGraphBasedChart(chartData, graphList, stopTime, timeProducer, exportRawData, localizedMessages);
            default -> throw new UnsupportedOperationException("Unsupported graph type: " + chartData.getChartType());
        };
    }

    /**
     * Converts the graph list to excel rows depending on the chart type
     */
    private static List<List<Object>> processGraphBasedChart(ChartData chartData, List<ApiGraphChartData.Graph> graphList, int stopTime, Function<Integer, Integer> timeProducer, boolean exportRawData, LocalizedMessages localizedMessages) {
        List<List<Object>> chartSheetValues = new ArrayList<>();

        // A raw histogram export reuses the one-row-per-point layout, which matches the raw header
        // (name, detail keys, time, value). Otherwise the histogram points are merged into
        // interval rows.
        if (chartData.getChartType() == ChartType.BARCHART || chartData.getChartType() == ChartType.LINE) {
            fillBasicGraphData(chartData, graphList, localizedMessages, chartSheetValues);
        } else if (chartData.getChartType() == ChartType.HISTORGAM_CHART) {
            if (exportRawData) {
                fillBasicGraphData(chartData, graphList, localizedMessages, chartSheetValues);
            } else {
                fillHistogramChartData(chartData, graphList, localizedMessages, chartSheetValues);
            }
        } else if (chartData.getChartType() == ChartType.BMWLineChart) {
            fillBmwChartData(graphList, stopTime, timeProducer, chartSheetValues);
        }

        return chartSheetValues;
    }

    /**
     * Emits one row per point of every non-empty graph, appended graph by graph. Each row holds
     * label columns, then x (left out for BARCHART), then y. The label columns come from the
     * drawable whose description equals the graph name when one exists. If none exists, they come
     * from the graph's own stat name and group-by metadata.
     */
    private static void fillBasicGraphData(ChartData chartData, List<ApiGraphChartData.Graph> graphList, LocalizedMessages localizedMessages, List<List<Object>> chartSheetValues) {
        graphList.stream()
                .filter(graph -> !graph.getPointList().isEmpty()) //Remove graphs without points
                .map(graph -> {
                    IDrawable drawable = getDrawableForGraph(chartData, graph);

                    return IntStream.range(0, graph.getPointList().size())
                            .mapToObj(i -> {
                                var point = graph.getPointList().get(i);
                                List<Object> row = new ArrayList<>();

                                if (null != drawable) {
                                    row.add(localizedMessages.getMessage(drawable.getStatisticsItemName()));

                                    // For each exported detail key, the value is read at that
                                    // key's position in getKeys, so getKeys and getKeyValues must
                                    // line up index for index. A key that is absent gives index
                                    // -1, which List.get rejects with an exception.
                                    row.addAll(exportedDetailKeys(chartData)
                                            .map(dk -> drawable.getKeyValues().get(drawable.getKeys().indexOf(dk)))
                                            .map(localizedMessages::getComplexMessage)
                                            .toList());
                                } else {
                                    if (null != graph.getStatName()) {
                                        row.add(localizedMessages.getMessage(graph.getStatName()));
                                    }

                                    if (null != graph.getGroupByMeta()) {
                                        // getGroupByMeta holds one array per point and is indexed
                                        // by the point index i. Every element of that array
                                        // becomes its own localized column.
                                        row.addAll(Arrays.stream(graph.getGroupByMeta().get(i))
                                                .map(localizedMessages::getComplexMessage)
                                                .toList());
                                    }
                                }

                                // The BARCHART column-title row has no time column, so x is
                                // skipped here to keep data aligned with the titles.
                                if (chartData.getChartType() != ChartType.BARCHART) {
                                    row.add(point.x); //X-axis cell
                                }

                                row.add(point.y); //Y-axis value cell
                                return row;
                            })
                            .toList();
                })
                .forEach(chartSheetValues::addAll);
    }

    /**
     * Expects two graphs: an AREA histogram and a LINE cumulative curve. Each histogram bar is
     * stored as two consecutive points, and the bar becomes one row: name, interval start,
     * interval end, amount, and CDF as a percent of the curve's maximum.
     */
    private static void fillHistogramChartData(ChartData chartData, List<ApiGraphChartData.Graph> graphList, LocalizedMessages localizedMessages, List<List<Object>> chartSheetValues) {
        // This check runs only when JVM assertions are enabled. Without them, a list of fewer than
        // two graphs fails at get(1) instead.
        assert graphList.size() == 2;

        //find histogram graph and cdf graph
        ApiGraphChartData.Graph histogramGraph = Objects.requireNonNull(graphList.get(0).type == ApiGraphType.AREA ? graphList.get(0) : graphList.get(1));
        ApiGraphChartData.Graph cdfGraph = Objects.requireNonNull(graphList.get(1).type == ApiGraphType.LINE ? graphList.get(1) : graphList.get(0));
        // This happens when only one of the two type checks matches. For example, if the first
        // graph is AREA and the second is not LINE, both variables resolve to the first graph.
        if (cdfGraph == histogramGraph) {
            throw new RuntimeException("An error occurred during exporting of chart: " + chartData.getName() + ". CDF and histogram data are equal. ");
        }

        //find max CDF value to convert CDF value to percents
        double maxCDFValue = cdfGraph.getPointList().stream()
                .max(Comparator.comparing(ApiGraphChartData.Point::getY))
                .orElse(new ApiGraphChartData.Point(0., 0.)).y;

        for (int histogramIndex = 0; histogramIndex < histogramGraph.getPointList().size(); histogramIndex = histogramIndex + 2) {
            double histogramXFrom = histogramGraph.getPointList().get(histogramIndex).x;
            double histogramXTo = histogramGraph.getPointList().get(histogramIndex + 1).x;

            // Worked example: at histogramIndex 2, the bar spans x of points 2 and 3 with height y
            // of point 3. The CDF is taken from point 2/2+1 = 2. A CDF y of 30 against a maximum
            // of 60 writes 50.0.
            chartSheetValues.add(List.of(
                    localizedMessages.getMessage(histogramGraph.name),
                    histogramXFrom,
                    histogramXTo,
                    histogramGraph.getPointList().get(histogramIndex + 1).y,
                    cdfGraph.getPointList().get(histogramIndex / 2 + 1).y * 100.0 / maxCDFValue //percents
            ));
        }
    }

    /**
     * Writes one row per time step from 0 to stopTime-1: the timeProducer value, then the y of the
     * Best, Mean and Worst graphs at that index. Each of the three graphs must therefore hold at
     * least stopTime points.
     */
    private static void fillBmwChartData(List<ApiGraphChartData.Graph> graphList, int stopTime, Function<Integer, Integer> timeProducer, List<List<Object>> chartSheetValues) {
        // The graphs are found by their legend names. requireNonNull throws NullPointerException
        // if any of the three names is absent.
        var bestValues = Objects.requireNonNull(graphList.stream().filter(g -> g.getName().equals("i18n-StatisticsChartLegend_Best")).findAny().orElse(null));
        var meanValues = Objects.requireNonNull(graphList.stream().filter(g -> g.getName().equals("i18n-StatisticsChartLegend_Mean")).findAny().orElse(null));
        var worstValues = Objects.requireNonNull(graphList.stream().filter(g -> g.getName().equals("i18n-StatisticsChartLegend_Worst")).findAny().orElse(null));

        for (int time = 0; time < stopTime; time++) {
            chartSheetValues.add(List.of(
                    timeProducer.apply(time),
                    bestValues.getPointList().get(time).y,
                    meanValues.getPointList().get(time).y,
                    worstValues.getPointList().get(time).y
            ));
        }
    }

    /** The detail keys exported as columns: sorted, without PERIOD for LINE and BMWLine charts. */
    private static Stream<StatisticsKey> exportedDetailKeys(ChartData chart) {
        // Sorting with one comparator here keeps header titles and data columns in the same order,
        // because both call this method.
        return chart.getDetailKeys().stream()
                .filter(k -> !chart.getChartType().isOneOf(ChartType.LINE, ChartType.BMWLineChart) || StatisticsKeys.PERIOD != k)
                .sorted(StatisticsKeyComparator.INSTANCE);
    }

    @Nullable
    private static IDrawable getDrawableForGraph(ChartData chartData, ApiGraphChartData.Graph graph) {
        // Returns any drawable whose description equals the graph name, or null if none matches.
        return chartData.getDrawables().stream()
                .filter(d -> d.getDescription().equals(graph.getName()))
                .findAny()
                .orElse(null);
    }

    /**
     * String cells go through getComplexMessage and all other cells pass through unchanged. The
     * header is built with exportRawData false and the given column names, so CUSTOM_TABLE and
     * other tables get their own title rows.
     */
    public static List<List<Object>> convertTableToValuesList(ChartData chartData, List<Object[]> tableRows, List<String> tableColumnNames, LocalizedMessages localizedMessages) {
        List<List<Object>> tableSheetValues = tableRows.stream()
                .map(row -> Arrays.stream(row)
                        .map(o -> o instanceof String ? localizedMessages.getComplexMessage(o.toString()) : o)
                        .collect(Collectors.toList()))
                .collect(Collectors.toList());

        List<List<Object>> sheetValues = new ArrayList<>();

        sheetValues.addAll(generateCharHeaderValues(chartData, tableColumnNames, false, localizedMessages));
        sheetValues.addAll(tableSheetValues);

        return sheetValues;
    }

    @NotNull
    private static List<List<Object>> generateCharHeaderValues(ChartData chart, List<String> tableColumnNames, boolean exportRawData, LocalizedMessages localizedMessages) {
        List<List<Object>> sheetHeaders = new ArrayList<>();

        //Add chart properties
        sheetHeaders.add(List.of(
                localizedMessages.getMessage(Messages.DashboardExportChartType),
                localizedMessages.getMessage(chart.getChartType().toString())));
        sheetHeaders.add(List.of(
                localizedMessages.getMessage(Messages.DashboardExportChartStatisticsList),
                chart.getStatistics().stream().map(s -> localizedMessages.getMessage(s.getName())).collect(Collectors.toList())));
        sheetHeaders.add(List.of(
                localizedMessages.getMessage(Messages.DashboardExportChartName),
                chart.getName()));
        sheetHeaders.add(List.of(
                localizedMessages.getMessage(Messages.DashboardExportDisplayType),
                chart.isAccumulative() ?
                        localizedMessages.getMessage(Messages.StatisticsChartCreationDialog_Accumulative) :
                        localizedMessages.getMessage(Messages.StatisticsChartCreationDialog_Daily)));
        List<ChartType> rawDataAvailableChartTypes = List.of(ChartType.HISTORGAM_CHART, ChartType.LINE);
        // The raw-values marker is added only for HISTORGAM_CHART and LINE. For other types the
        // flag has no effect on the header.
        if (exportRawData && rawDataAvailableChartTypes.contains(chart.getChartType())) {
            sheetHeaders.add(List.of(
                    localizedMessages.getMessage(Messages.DashboardExportDataType),
                    localizedMessages.getMessage(Messages.DashboardExportRawValuesType)));
        }
        // Keys that are StatisticsKeys constants are shown by their localized i18n name. Any other
        // key is shown by its plain name.
        List<String> chartDetailKeys = exportedDetailKeys(chart)
                .map(key -> key instanceof StatisticsKeys
                        ? localizedMessages.getMessage(key.getI18nName())
                        : key.getName())
                .collect(Collectors.toList());

        // Detail keys row is added only for BMWLine and histogram charts
        if (!chartDetailKeys.isEmpty() && (chart.getChartType() == ChartType.BMWLineChart || chart.getChartType() == ChartType.HISTORGAM_CHART)) {
            sheetHeaders.add(List.of(
                    localizedMessages.getMessage(Messages.DashboardExportChartDetailedBy),
                    chartDetailKeys));
        }
        // Filters are ordered by key name so that the header rows do not depend on the order of
        // the filter collection.
        chart.getFilters().stream()
                .sorted((x, y) -> StringUtilities.compareString(x.getKey().getName(), y.getKey().getName()))
                .forEach(filter -> sheetHeaders.add(List.of(
                        localizedMessages.getMessage(Messages.DashboardExportChartFilters),
                        localizedMessages.getMessage(filter.getKey().getI18nName()),
                        String.join(", ", filter.getValues()))));
        sheetHeaders.add(List.of(""));

        // Generate statistics headers row
        List<Object> statisticsHeaderRow = new ArrayList<>();
        if (chart.getChartType() == ChartType.BMWLineChart) {
            statisticsHeaderRow.add(localizedMessages.getMessage(Messages.DashboardExportChartTime));
            statisticsHeaderRow.add(localizedMessages.getMessage(Messages.DashboardExportChartBest));
            statisticsHeaderRow.add(localizedMessages.getMessage(Messages.DashboardExportChartMean));
            statisticsHeaderRow.add(localizedMessages.getMessage(Messages.DashboardExportChartWorst));
        } else if (chart.getChartType() == ChartType.HISTORGAM_CHART) {
            statisticsHeaderRow.add(localizedMessages.getMessage(Messages.DashboardExportChartStatisticsName));
            if (exportRawData) {
                statisticsHeaderRow.addAll(chartDetailKeys.stream().map(localizedMessages::getMessage).collect(Collectors.toList()));
                statisticsHeaderRow.add(localizedMessages.getMessage(Messages.DashboardExportChartTime));
                statisticsHeaderRow.add(localizedMessages.getMessage(Messages.DashboardExportChartValue));
            } else {
                statisticsHeaderRow.add(localizedMessages.getMessage(Messages.DashboardExportChartIntervalStart));
                statisticsHeaderRow.add(localizedMessages.getMessage(Messages.DashboardExportChartIntervalEnd));
                statisticsHeaderRow.add(localizedMessages.getMessage(Messages.DashboardExportChartAmount));
                statisticsHeaderRow.add(localizedMessages.getMessage(Messages.DashboardExportChartCDF));
            }
        } else if (chart.getChartType() == ChartType.CUSTOM_TABLE) {
            // Reads only the first custom table entry, which must exist. tableColumnNames must not
            // be null on this path.
            CustomTableData customTableData = chart.getCustomTableData().get(0);
            if (customTableData.isShowName()) {
                statisticsHeaderRow.add(localizedMessages.getMessage(StatisticsKeys.OBJECT.getI18nName()));
            }
            tableColumnNames.forEach(column -> statisticsHeaderRow.add(localizedMessages.getComplexMessage(column)));
        } else if (tableColumnNames != null && !tableColumnNames.isEmpty()) {
            statisticsHeaderRow.addAll(tableColumnNames.stream().map(localizedMessages::getMessage).collect(Collectors.toList()));
        } else {
            statisticsHeaderRow.add(localizedMessages.getMessage(Messages.DashboardExportChartStatisticsName));
            statisticsHeaderRow.addAll(chartDetailKeys.stream().map(localizedMessages::getMessage).collect(Collectors.toList()));
            if (chart.getChartType() == ChartType.LINE) {
                statisticsHeaderRow.add(localizedMessages.getMessage(Messages.DashboardExportChartTime));
            }
            statisticsHeaderRow.add(localizedMessages.getMessage(Messages.DashboardExportChartValue));
        }

        sheetHeaders.add(statisticsHeaderRow);

        return sheetHeaders;
    }

}
