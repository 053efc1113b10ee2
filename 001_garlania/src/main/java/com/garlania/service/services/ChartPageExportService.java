/*
 * Spring entry point for exporting a dashboard page as a workbook. Each call builds a
 * ChartPageExportHelper whose LocalizedMessages is bound to the caller's locale, then delegates to
 * it. The result is returned as the file name and byte content pair.
 */
package com.garlania.service.services;

import com.garlania.data.util.Pair;
import com.garlania.service.business.ContainerStatisticsManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;

import java.util.Locale;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ChartPageExportService {
    private final IAlxMessageSource messageSource;
    private final RunManager runManager;
    private final ContainerStatisticsManager containerStatisticsManager;
    private final ChartDataServiceCustomGraphHelper chartDataServiceCustomGraphHelper;
    private final ChartDataServiceCustomTableHelper chartDataServiceCustomTableHelper;

    public ChartPageExportService(
        IAlxMessageSource messageSource,
        RunManager runManager,
        ContainerStatisticsManager containerStatisticsManager,
        ChartDataServiceCustomGraphHelper chartDataServiceCustomGraphHelper,
        ChartDataServiceCustomTableHelper chartDataServiceCustomTableHelper
    ) { 
        this.messageSource = messageSource;
        this.runManager = runManager;
        this.containerStatisticsManager = containerStatisticsManager; 
        this.chartDataServiceCustomGraphHelper = chartDataServiceCustomGraphHelper;
        this.chartDataServiceCustomTableHelper = chartDataServiceCustomTableHelper;
    }

    /**
     * The whole export, including loading statistics into the run's container, runs in one
     * transaction that is not marked read-only.
     */
    @Transactional(readOnly = false)
    public Pair<String, byte[]> exportPage(long rcId, long pageId, boolean exportRawData, Locale locale) {
        // A new helper is built per call because its messages depend on the request locale. The
        // other collaborators are passed through unchanged.
        ChartPageExportHelper chartPageExportHelper = new ChartPageExportHelper(
            this.runManager,
            this.containerStatisticsManager,
            this.chartDataServiceCustomGraphHelper,
            this.chartDataServiceCustomTableHelper,
            new LocalizedMessages(locale, messageSource)
        );

        return chartPageExportHelper.exportChartsPage(rcId, pageId, exportRawData);
    }
}
