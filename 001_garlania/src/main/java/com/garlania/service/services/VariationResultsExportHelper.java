/*
 * Builds a spreadsheet export of a run configuration's variation results. It loads the run, the
 * result column metadata and the result rows from VariationService, turns each row into a list of
 * plain cell values and the metadata into column names, and passes both to
 * VariationResultsExcelWriter. The run name is returned as the file name together with the written
 * bytes.
 */
package com.garlania.service.services;

import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.util.Pair;
import com.garlania.service.api.charts.ApiChartMetadata;
import com.garlania.service.api.charts.ApiTableChartData;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.import_export.chart_page.VariationResultsExcelWriter;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.services.variation.VariationService;

import java.util.List;
import java.util.stream.Collectors;

public class VariationResultsExportHelper {
    private final RunManager runManager;
    private final LocalizedMessages localizedMessages;
    private final VariationService variationService;

    public VariationResultsExportHelper(final RunManager runManager, final LocalizedMessages localizedMessages, final VariationService variationService) {
        this.runManager = runManager;
        this.localizedMessages = localizedMessages;
        this.variationService = variationService;
    }

    public Pair<String, byte[]> exportVariationResults(final long rcId) {
        final IExperimentRun<?> run = runManager.getRunByRcId(rcId);
        // The assert is checked only when assertions are enabled; otherwise a null run fails later
        // at run.getName().
        assert run != null;
        final ApiChartMetadata resultMeta =  variationService.getResultMeta(rcId);
        final ApiTableChartData resultData =  variationService.getResultData(rcId, ApiTablePropertiesRequest.empty(), 0, 3000);

        // Names and values are matched by position, so each column name lines up with a row value
        // only when the metadata properties and each row's cells share the same order.
        final List<List<Object>> parametersData = resultData.entityList.stream().map( o -> o.propertiesList.stream().map(ApiTableChartData.Cell::getValue).collect(Collectors.toList())).collect(Collectors.toList());
        final List<Object> parametersName = resultMeta.properties.stream().map( o -> o.name).collect(Collectors.toList());
        final byte[] bytes = VariationResultsExcelWriter.writeVariationsBySheetsDataToFile(parametersName, parametersData, run.getName(), localizedMessages);
        // The run name is used as it is for the file name; no extension is added here.
        final String fileName = run.getName();

        return Pair.of(fileName, bytes);
    }
}
