/*
 * Exports an iterations comparison table by passing the column names, rows and sheet name
 * unchanged to the inherited table writer, tagged with export-file-type REPORT_COMPARISON.
 */
package com.garlania.service.business.import_export.chart_page;

import com.garlania.service.localization.LocalizedMessages;

import java.util.List;
import java.util.Map;

public class IterationsCompareExcelWriter extends ATableToExcelWriter {
    public static byte[] writeIterationsCompareTableDataToFile(List<Object> parametersName, List<List<Object>> parametersData, String sheetName, LocalizedMessages localizedMessages) {
        var propertyValueMap = Map.of("export-file-type", "REPORT_COMPARISON");
        return writeTableBySheetsDataToFile(parametersName, parametersData, sheetName, localizedMessages, propertyValueMap);
    }
}
