package com.garlania.service.business.import_export.chart_page;

import com.garlania.data.IPersistable;
import com.garlania.service.business.import_export.excel.ExcelUtil;
import com.garlania.service.localization.LocalizedMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Класс, в котором содержатся общие методы для объектов, экспортируемых в формате таблицы.
 */
@Slf4j
public abstract class ATableToExcelWriter {

    /**
     * Запись в excel таблицы данных.
     *
     * @param parametersName    наименование параметров
     * @param parametersData    данные
     * @param sheetName         имя листа Excel
     * @param localizedMessages сервис локализованных сообщений
     * @param propertyValueMap  данные для записи в свойства
     */
    protected static byte[] writeTableBySheetsDataToFile(List<Object> parametersName, List<List<Object>> parametersData, String sheetName,
                                                         LocalizedMessages localizedMessages, Map<String, String> propertyValueMap) {

        // This allows 999999 data rows per sheet. With the header row added, that is 1,000,000
        // rows, which is under the Excel limit of 1,048,576.
        int maxRowsOnSheetsAmount = Math.max(2, 999999);
        try (SXSSFWorkbook workbook = new SXSSFWorkbook();
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // Rows are grouped by index / limit, so rows 0..999998 go to the first sheet. If there
            // are no data rows, one sheet with only the header row is created.
            List<List<List<Object>>> splitBySheets = new ArrayList<>(IntStream.range(0, parametersData.size())
                    .boxed()
                    .collect(Collectors.groupingBy(i -> i / maxRowsOnSheetsAmount, Collectors.mapping(parametersData::get, Collectors.toList())))
                    .values());
            if (splitBySheets.isEmpty()) {
                splitBySheets.add(new ArrayList<>());
            }
            for (int partition = 0; partition < splitBySheets.size(); partition++) {
                // The first sheet uses sheetName as given and later ones add " (1)", " (2)", and
                // so on.
                String sheetNumber = (partition == 0) ? "" : " (" + partition + ")";
                Sheet sheet = workbook.createSheet(sheetName + sheetNumber);
                int rowIndex = 0;
                // The header row is repeated at the top of every sheet.
                splitBySheets.get(partition).add(0, parametersName);
                for (List<Object> values : splitBySheets.get(partition)) {
                    Row propertyRow = sheet.createRow(rowIndex++);
                    writeTableDataRow(propertyRow, values, localizedMessages);
                }
            }
            for (String key : propertyValueMap.keySet()) {
                String value = propertyValueMap.get(key);
                // Properties with a null value are not written.
                if (value != null) {
                    ExcelUtil.addProperty(workbook, key, value);
                }
            }

            workbook.write(bos);

            return bos.toByteArray();
        } catch (IOException e) {
            log.error("Error writing excel file: {}", e.getMessage());
            // IOException is rethrown unchecked, so callers get no byte array.
            throw new RuntimeException(e);
        }
    }

    /**
     * Записать в строку данных.
     *
     * @param row               строка к записи данных
     * @param values            данные
     * @param localizedMessages Сервис локализованных сообщений
     */
    private static void writeTableDataRow(Row row, List<Object> values, LocalizedMessages localizedMessages) {
        for (int j = 0; j < values.size(); j++) {
            Object o = values.get(j);
            if (o == null) {
                // A null value becomes an empty string and then goes through the String branch.
                o = "";
            }
            if (o instanceof IPersistable persistable) {
                row.createCell(j).setCellValue(persistable.getName());
            } else if (o instanceof Double doubleValue) {
                // Infinite values are written as the text "Infinity" or "-Infinity" rather than as
                // a number.
                if (doubleValue == Double.NEGATIVE_INFINITY || doubleValue == Double.POSITIVE_INFINITY) {
                    row.createCell(j).setCellValue(String.valueOf(doubleValue));
                } else {
                    row.createCell(j).setCellValue(doubleValue);
                }
            } else if (o instanceof Integer intValue) {
                row.createCell(j).setCellValue(intValue);
            } else if (o instanceof Boolean booleanValue) {
                row.createCell(j).setCellValue(booleanValue);
            } else if (o instanceof String stringValue) {
                row.createCell(j).setCellValue(localizedMessages.getComplexMessage(stringValue));
            } else {
                // Any other type is written as its toString() passed through localization.
                row.createCell(j).setCellValue(localizedMessages.getComplexMessage(o.toString()));
            }
        }
    }

}
