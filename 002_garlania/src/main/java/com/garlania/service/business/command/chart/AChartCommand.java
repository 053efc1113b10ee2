/*
 * Shared base for chart commands. It provides helpers that delete a chart entity and clear its
 * grouping-table cache, which is keyed by the chart id and the ChartData class.
 */
package com.garlania.service.business.command.chart;

import com.garlania.data.statistics.ChartData;
import com.garlania.service.business.GroupingTableManager;
import com.garlania.service.business.command.AbstractCommand;
import com.garlania.service.repository.ChartDataRepository;

public abstract class AChartCommand extends AbstractCommand {
    protected void deleteChart(ChartData chartData, ChartDataRepository chartDataRepository) {
        chartDataRepository.delete(chartData);
    }

    /**
     * The cache entry is cleared first, using the chart's id, and the entity is deleted
     * afterwards.
     */
    protected void deleteChartAndCache(ChartData chartData, ChartDataRepository chartDataRepository, GroupingTableManager groupingTableManager) {
        groupingTableManager.clearCache(chartData.getId(), ChartData.class);
        deleteChart(chartData, chartDataRepository);
    }

    /**
     * Leaves the chart stored and only resets cached state; withTemplate also drops the chart's
     * template first.
     */
    protected static void cleanUpCached(ChartData chartData, GroupingTableManager groupingTableManager, boolean withTemplate) {
        if (withTemplate) {
            chartData.dropTemplate();
        }
        groupingTableManager.clearCache(chartData.getId(), ChartData.class);
    }
}
