/*
 * Writes a map of sheet name to rows into an in-memory XLSX file and returns its bytes. It uses
 * the streaming SXSSF workbook, converts each cell by its runtime type, and tags the workbook
 * through ExcelUtil with an export-file-type of PAGE.
 */
package com.garlania.service.business.import_export.chart_page;

import com.garlania.data.IPersistable;
import com.garlania.service.business.import_export.excel.ExcelUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ChartPageExcelWriter {

    public static byte[] writeChartsBySheetsDataToFile(Map<String, List<List<Object>>> results) {
        SXSSFWorkbook workbook = new SXSSFWorkbook();

        try (var bos = new ByteArrayOutputStream()) {
            // A null or empty map still gives a workbook with one unnamed empty sheet.
            if (results != null && !results.isEmpty()) {
                for (String sheetName : results.keySet()) {
                    Sheet sheet = workbook.createSheet(sheetName);
                    List<List<Object>> convertedResults = results.get(sheetName);
                    int rowIndex = 0;
                    for (int recordIndex = 0; recordIndex < convertedResults.size(); recordIndex++) {
                        // Rows beyond the limit go on to a numbered sheet. For example, record
                        // 1000001 arrives with rowIndex 1000001 and starts "name (2)", since 1 +
                        // 1000001/1000000 = 2.
                        if (rowIndex > 1000000) { // Maximum rows in sheet
                            sheet = workbook.createSheet(String.format("%s (%d)", sheetName, 1 + recordIndex / 1000000));
                            rowIndex = 0;
                        }

                        List<Object> values = convertedResults.get(recordIndex);
                        final Row propertyRow = sheet.createRow(rowIndex++);

                        for (int j = 0; j < values.size(); j++) {
                            Object o = values.get(j);
                            // Null cells are written as empty strings. IPersistable values are
                            // written by name, and numbers and booleans keep their types. Anything
                            // else, such as a List cell, becomes its toString text.
                            o = o == null ? "" : o;
                            if (o instanceof IPersistable) {
                                final IPersistable persistable = (IPersistable) o;
                                propertyRow.createCell(j).setCellValue(persistable.getName());
                            } else if (o instanceof Double) {
                                propertyRow.createCell(j).setCellValue((double) o);
                            } else if (o instanceof Integer) {
                                propertyRow.createCell(j).setCellValue((int) o);
                            } else if (o instanceof Boolean) {
                                propertyRow.createCell(j).setCellValue((boolean) o);
                            } else {
                                propertyRow.createCell(j).setCellValue(o.toString());
                            }
                        }
                    }
                }
            } else {
                // Add empty sheet
                workbook.createSheet();
            }

            ExcelUtil.addProperty(workbook, "export-file-type", "PAGE");

            workbook.write(bos);

            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                // close can fail and that failure is ignored. dispose runs afterwards in every
                // case to remove the temporary files the streaming workbook keeps on disk.
                workbook.close();
            } catch (IOException ignored) {
            }
            workbook.dispose();
        }
    }
}
