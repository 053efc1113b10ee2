/*
 * Turns an export document model into a streaming Apache POI workbook and, through exportDocument,
 * into a byte array. generateWorkbook writes the scenario table, the persistable, initial-state
 * and experiment table lists, and the unit, unit-conversion and icon tables, in that order. It can
 * then add external tables, and finally builds an "Agenda" sheet, moved to the front, with a link
 * to each table's sheets. agendaTablesMap records which sheets belong to each table name. When a
 * sheet would pass its row limit, the writer adds a continuation sheet right after it and carries
 * on from the record where it stopped. Classic tables get one row per record, key-value tables one
 * or more rows per property, and every write method relies on the cell styles the constructor
 * creates.
 */
package com.garlania.service.business.import_export.excel;

import com.garlania.data.external_table.ExternalTableData;
import com.garlania.data.import_export.ExportResult;
import com.garlania.data.import_export.ImportExportResultStatus;
import com.garlania.data.import_export.dom.CellType;
import com.garlania.data.import_export.dom.CustomTypeValue;
import com.garlania.data.import_export.dom.Document;
import com.garlania.data.import_export.dom.IValue;
import com.garlania.data.import_export.dom.MultiValue;
import com.garlania.data.import_export.dom.Property;
import com.garlania.data.import_export.dom.Record;
import com.garlania.data.import_export.dom.SimpleValue;
import com.garlania.data.import_export.dom.Table;
import com.garlania.data.import_export.metadata.ImportExportTableMetadataID;
import com.garlania.data.util.Pair;
import com.garlania.data.util.Timer;
import com.garlania.service.business.import_export.AExportDomWriter;
import com.garlania.service.business.import_export.AExportSettings;
import com.garlania.service.business.import_export.ExportExcelSettings;
import com.garlania.service.business.import_export.ExportUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one workbook per writer instance, filled through generateWorkbook and serialised by
 * exportDocument.
 */
public class ExportDomToExcelWriter extends AExportDomWriter {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExportDomToExcelWriter.class);

    /**
     * Assigned by every constructor from that writer's own workbook, so these fields hold the
     * styles of the most recently constructed writer; the static setCellHyperlinkToSheet depends
     * on lINK_STYLE having been set this way.
     */
    private static CellStyle DATE_CELL_STYLE;
    private static CellStyle BOLD_HEADER_STYLE;
    private static CellStyle lINK_STYLE;
    private static CellStyle MULTIROW_STRING_STYLE;

    private final Workbook workbook;
    /**
     * Table name (or "External table") to the sheets holding its rows, in the order names were
     * first written; the insertion order becomes the agenda's row order, and the last sheet in a
     * list is the one writeTable keeps appending to.
     */
    private final Map<String, List<Sheet>> agendaTablesMap = new LinkedHashMap<>();
    /**
     * Every Table written under each name, reset at the start of generateWorkbook;
     * generateAgendaDescriptionForTable reads the first entry's metadata.
     */
    private Map<String, List<Table>> tablesByNameMap;
    public ExportDomToExcelWriter(Document document,
                                  Consumer<String> messageUpdater,
                                  BooleanSupplier isCancelledFunction,
                                  BiFunction<String, String, Boolean> notificationConfirmationFunction) {
        super(document, messageUpdater, isCancelledFunction, notificationConfirmationFunction);
        // SXSSF is POI's streaming workbook, which keeps only a window of recent rows in memory
        // while writing.
        workbook = new SXSSFWorkbook();

        // Uses the format built by ExportUtil so LocalDate, LocalDateTime and OffsetDateTime
        // values display as dates instead of raw serial numbers.
        DATE_CELL_STYLE = workbook.createCellStyle();
        DATE_CELL_STYLE.setDataFormat(ExportUtil.createDateExcelFormat(workbook));
        // Bold 10pt Arial, shared by table header rows and the agenda header.
        BOLD_HEADER_STYLE = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setFontName("Arial");
        font.setFontHeightInPoints((short) 10);
        font.setBold(true);
        BOLD_HEADER_STYLE.setFont(font);
        // Underlined blue font marks the cells that setCellHyperlinkToSheet turns into links.
        lINK_STYLE = workbook.createCellStyle();
        Font hlink_font = workbook.createFont();
        hlink_font.setUnderline((byte) 1);
        hlink_font.setColor(IndexedColors.BLUE.getIndex());
        lINK_STYLE.setFont(hlink_font);

        // Wrapping lets strings that contain CRLF show on several lines; writeSimpleValue also
        // raises the row height to match.
        MULTIROW_STRING_STYLE = workbook.createCellStyle();
        MULTIROW_STRING_STYLE.setWrapText(true);
    }


    /**
     * Puts the target sheet's name in the cell and links it to cell A1 of that sheet. The name is
     * quoted, as in 'External table 1'!A1, so names with spaces resolve.
     */
    public static void setCellHyperlinkToSheet(Cell hyperlinkCell, Sheet linkedSheet) {
        CreationHelper creationHelper = hyperlinkCell.getSheet().getWorkbook().getCreationHelper();
        hyperlinkCell.setCellValue(linkedSheet.getSheetName());

        Hyperlink link2 = creationHelper.createHyperlink(HyperlinkType.DOCUMENT);
        link2.setAddress(String.format("'%s'!A1", linkedSheet.getSheetName()));
        hyperlinkCell.setHyperlink(link2);
        hyperlinkCell.setCellStyle(lINK_STYLE);
    }

    /**
     * Returns the generateWorkbook result unchanged when its status is not SUCCESS (a CANCEL, for
     * example). Otherwise it serialises the workbook into a new result; an IOException during the
     * write is logged at debug level and turns the status into FAILED.
     */
    @Override
    public ExportResult exportDocument(AExportSettings exportSettings) {
        ExportResult domToExcelWriterResult = generateWorkbook((ExportExcelSettings) exportSettings);
        if (domToExcelWriterResult.getStatus() != ImportExportResultStatus.SUCCESS) {
            return domToExcelWriterResult;
        }
        final Workbook workbook = (Workbook) domToExcelWriterResult.getWorkbook();
        ExportResult result = new ExportResult();
        if (result.getStatus() != ImportExportResultStatus.SUCCESS && result.getStatus() != ImportExportResultStatus.SUCCESS_WITH_WARNING) {
            return result;
        }
        try {
            // The whole file is held in memory until it is copied into the result.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            updateMessage("Generating excel file");
            workbook.write(stream);
            result.setByteArray(stream.toByteArray());
        } catch (IOException e) {
            LOGGER.debug("Exception", e);
            result.setStatus(ImportExportResultStatus.FAILED);
        }
        return result;
    }

    /**
     * Sheets are created in call order, so this sequence fixes their order in the file, except for
     * continuation sheets, which go right after their predecessor, and the agenda, moved to index
     * 0 last. A cancelled run returns a fresh CANCEL result that carries no workbook.
     */
    public ExportResult generateWorkbook(ExportExcelSettings exportSettings) {
        ExportResult result = new ExportResult();
        tablesByNameMap = new HashMap<>();
        Timer.start("tables");
        writeTable(getDocument().getScenarioTable());
        writeTablesList(getDocument().getPersistableTables());
        writeTablesList(getDocument().getInitialStateTables());
        writeTablesList(getDocument().getExperimentTables());
        writeTable(getDocument().getProjectUnitsTable());
        writeTable(getDocument().getProjectUnitsConversionsTable());
        writeTable(getDocument().getIconsTable());
        // writeTable returns early once cancelled, so later tables are simply skipped; this check
        // turns that into a CANCEL result before external tables are touched.
        if (isCancelled()) {
            return new ExportResult(ImportExportResultStatus.CANCEL);
        }
        if (exportSettings.isExportExternalTables()) {
            exportExternalTables(exportSettings);
        }
        Timer.end("tables");
        Timer.start("agenda");
        fillAgendaSheet();
        Timer.end("agenda");
        // fillAgendaSheet has just moved the agenda to index 0, so the file opens on the agenda.
        workbook.setActiveSheet(0);
        workbook.setSelectedTab(0);

        setWorkbookProperty();

        result.setWorkbook(workbook);
        if (isCancelled()) {
            return new ExportResult(ImportExportResultStatus.CANCEL);
        }
        return result;
    }

    /**
     * Sorts tables by their additional keys, compared element by element with the null-safe
     * StringUtils.compare. Keys that agree over the shorter list compare equal, so ["A","x"] and
     * ["A"] tie, and a stable stream sort keeps such tables in their original list order. Tables
     * sharing a name then append to one sheet in this order.
     */
    private void writeTablesList(List<Table> tablesList) {
        List<Table> sortedTablesList = tablesList.stream().sorted((t1, t2) -> {
            for (int i = 0; i < Math.min(t1.getAdditionalKeys().size(), t2.getAdditionalKeys().size()); i++) {
                int result = StringUtils.compare(t1.getAdditionalKeys().get(i), t2.getAdditionalKeys().get(i));
                if (0 != result) {
                    return result;
                }
            }
            return 0;
        }).collect(Collectors.toList());
        for (Table table : sortedTablesList) {
            if (isCancelled()) {
                return;
            }
            writeTable(table);
        }
    }

    /**
     * Autosizes every sheet in the workbook, skipping null sheet entries.
     */
    private void performWorkbookAutoSize() {
        for (int sheetIndex = 0; sheetIndex < workbook.getNumberOfSheets(); sheetIndex++) {
            Sheet sheet = workbook.getSheetAt(sheetIndex);
            if (sheet == null) {
                continue;
            }
            performAutoSizeForSheet(sheet);
        }
    }

    /**
     * getLastCellNum is the last cell index plus one, so maxColN counts columns. A
     * NullPointerException from autoSizeColumn is logged for that column only, and the remaining
     * columns are still sized.
     */
    private void performAutoSizeForSheet(Sheet sheet) {
        // Auto size only as many columns as the widest row has.
        int maxColN = 0;
        for (int i = 0; i < sheet.getLastRowNum(); i++) {
            final Row row = sheet.getRow(i);
            if (row != null) {
                maxColN = Math.max(maxColN, row.getLastCellNum());
            }
        }
        for (int colN = 0; colN < maxColN; colN++) {
            try {
                sheet.autoSizeColumn(colN);
            } catch (NullPointerException e) {
                LOGGER.error("Sheet " + sheet.getSheetName() + " contains null values in column " + colN);
            }
        }
    }

    /**
     * Writes a header row, then one row per table name and sheet, linking to that sheet. A table
     * split over sheets "Variations" and "Variations 1" gives two rows with the same table name.
     * The agenda is created after every other sheet, so it must be moved to position 0 explicitly.
     */
    private void fillAgendaSheet() {
        Sheet agendaSheet = workbook.createSheet("Agenda");
        int rowIndex = 0;
        Row headerRow = agendaSheet.createRow(rowIndex);
        Cell pageNameCol = headerRow.createCell(0);
        pageNameCol.setCellValue("Table Name");
        pageNameCol.setCellStyle(BOLD_HEADER_STYLE);
        Cell linkCol = headerRow.createCell(1);
        linkCol.setCellValue("Sheet Name");
        linkCol.setCellStyle(BOLD_HEADER_STYLE);
        rowIndex++;
        for (String tableName : agendaTablesMap.keySet()) {
            List<Sheet> listOfSheets = agendaTablesMap.get(tableName);
            Sheet previousSheet = null;
            for (int listIndex = 0; listIndex < listOfSheets.size(); listIndex++) {
                Sheet linkSheet = listOfSheets.get(listIndex);
                if (previousSheet == null || !previousSheet.getSheetName().equals(linkSheet.getSheetName())) {
                    // Skip consecutive entries that point to the same sheet
                    Row linkRow = agendaSheet.createRow(rowIndex);
                    linkRow.createCell(0).setCellValue(tableName);
                    setCellHyperlinkToSheet(linkRow.createCell(1), linkSheet);
                    rowIndex++;
                    previousSheet = linkSheet;
                }
            }

        }
        workbook.setSheetOrder("Agenda", 0);
    }

    /**
     * Builds a label for the listIndex-th sheet of a table; index 1 yields "Part 2 of X table".
     * For index 0 it reads the first written table's metadata id: no property name gives "", a
     * property name without a custom type class gives "X column data", and one with a class gives
     * "X <propertyName> data". It expects tableName to have gone through writeTable(Table).
     */
    private String generateAgendaDescriptionForTable(String tableName, int listIndex) {
        String description = "";
        if (listIndex > 0) {
            description = String.format("Part %d of %s table", listIndex + 1, tableName);
        } else {
            final Table table = tablesByNameMap.get(tableName).get(0);
            ImportExportTableMetadataID id = table.getSingleMetadata().getId();
            if (id.getPropertyName() != null) {
                if (id.getCustomTypeClass() == null) {
                    description = String.format("%s column data", tableName);
                } else {
                    description = String.format("%s %s data", tableName, id.getPropertyName());
                }
            }
        }
        return description;
    }

    /**
     * Creates one sheet per external table of the scenario, named "External table N" with N being
     * the list position plus one, and lists them all under one agenda entry. A cancel only makes
     * each remaining forEach step return at once, and the method then reports CANCEL.
     */
    public ExportResult exportExternalTables(ExportExcelSettings exportSettings) {
        ExportResult result = new ExportResult();
        final List<ExternalTableData> externalTablesList = exportSettings.getScenario().getExternalTables();
        externalTablesList.forEach(tableData -> {
            if (isCancelled()) {
                return;
            }
            int tableDataIndex = externalTablesList.indexOf(tableData);
            String sheetName = "External table " + (tableDataIndex + 1);
            Sheet sheet = workbook.createSheet(sheetName);
            writeExternalTableToSheet(sheet, tableData);
            agendaTablesMap.computeIfAbsent("External table", t -> {
                return new ArrayList<Sheet>();
            }).add(sheet);
        });
        if (isCancelled()) {
            return new ExportResult(ImportExportResultStatus.CANCEL);
        }
        return result;
    }

    /**
     * Puts the table name in A1 and lets ExternalTableDataExport fill the rest. Any exception is
     * logged as a warning, so the export goes on and the sheet keeps whatever was written before
     * the failure.
     */
    public void writeExternalTableToSheet(Sheet sheet, ExternalTableData tableData) {
        try {
            sheet.createRow(0);
            sheet.getRow(0).createCell(0);
            sheet.getRow(0).getCell(0).setCellValue(tableData.getName());
            ExternalTableDataExport.exportToSheet(tableData, sheet);
        } catch (Exception e) {
            LOGGER.warn("WriteExternalTableToSheet failed:", e);
        }
    }

    /**
     * Records the table under its name after writing, even when the write returned early because
     * of a cancel.
     */
    private void writeTable(Table table) {
        updateMessage(String.format("Writing %s table to file", table.getName()));
        writeTable(table, table.getName());
        tablesByNameMap.computeIfAbsent(table.getName(), t -> {
            return new ArrayList<>();
        });
        tablesByNameMap.get(table.getName()).add(table);
    }

    /**
     * Reuses the last sheet registered for the name, so tables that share a name append to one
     * sheet. Only the first table of a name gets a new sheet, named by ExportUtil from the name
     * and the metadata id. The contains check stops a reused sheet from being listed twice, which
     * would add duplicate agenda rows.
     */
    private void writeTable(Table table, String tableName) {
        if (isCancelled()) {
            return;
        }
        List<Sheet> availableSheetsList = agendaTablesMap.computeIfAbsent(tableName, t -> {
            return new ArrayList<Sheet>();
        });
        Sheet sheet;
        if (availableSheetsList.isEmpty()) {
            sheet = workbook.createSheet(ExportUtil.getExportableExcelTableName(tableName, table.getSingleMetadata().getId()));
        } else {
            sheet = availableSheetsList.get(availableSheetsList.size() - 1);
        }
        if (!agendaTablesMap.get(tableName).contains(sheet)) {
            agendaTablesMap.get(tableName).add(sheet);
        }

        if (table.isKeyValue()) {
            writeKeyValueTable(table, sheet);
        } else {
            writeClassicTable(table, sheet);
        }
    }

    private void writeClassicTable(Table table, Sheet sheet) {
        writeClassicTable(table, sheet, 0);
    }

    /**
     * getLastRowNum is clamped to 0, and 0 is taken as a new page that needs a header; data then
     * starts one row below, at row 1 on a new sheet or just after the last used row when
     * appending. Once the row index passes MAX_ROWS_ON_SHEET_AMOUNT, the remaining records move to
     * a continuation sheet starting at recordNum.
     */
    private void writeClassicTable(Table table, Sheet sheet, int startRecordNumber) {
        List<Property> propertiesList = table.getProperties();
        Map<Property, Integer> propertiesWidthList = table.getPropertiesWidthMap();
        int curRowNumber = Math.max(sheet.getLastRowNum(), 0);
        if (curRowNumber == 0) {
            // if page is new
            writeHeaderRowForTable(table, sheet);
        }
        curRowNumber++;
        for (int recordNum = startRecordNumber; recordNum < table.getRecords().size(); recordNum++) {
            if (curRowNumber > ExportUtil.MAX_ROWS_ON_SHEET_AMOUNT) {
                createNextSheetAndContinueWritingTable(table, sheet, recordNum);
                return;
            }
            if (isCancelled()) {
                return;
            }
            Record record = table.getRecords().get(recordNum);
            int currentColumnNumber = 0;
            Row row = sheet.createRow(curRowNumber);
            // Each property advances the column by its reserved width, not by what it actually
            // wrote, so columns stay under their headers: widths 1, 3, 1 start at columns 0, 1 and
            // 4.
            for (Property property : propertiesList) {
                IValue propertyValue = record.getValueByKey(property.getId());
                Integer propertyWidth = propertiesWidthList.get(property);
                writeClassicTablePropertyValue(currentColumnNumber, row, property, propertyValue);
                currentColumnNumber += propertyWidth;
            }
            curRowNumber++;
        }
    }

    /**
     * Picks the writer by the value's own type and writes nothing for any other type; it expects a
     * non-null value for every property. A multi value here is passed with all its values as one
     * chunk, so it fills a single row.
     */
    private void writeClassicTablePropertyValue(int startColumnNumber, Row row, Property property, IValue propertyValue) {
        int currentColumnNumber = startColumnNumber;
        switch (propertyValue.getValueType()) {
            case SIMPLE_VALUE:
                writeSimpleValue(currentColumnNumber, row, ((SimpleValue)propertyValue));
                break;
            case MULTI_VALUE:
                writeMultiValue(currentColumnNumber, row, ((MultiValue)propertyValue));
                break;
            case CUSTOM_TYPE:
                writeClassicTableCustomTypeValue(row, property, ((CustomTypeValue) propertyValue), currentColumnNumber);
                break;
        }
    }

    /**
     * Lays out the class value first, then for each parameter its name cell followed by its value
     * over getActualColumnsSize columns. Starting at column 3: class at 3, first name at 4, its
     * value from 5, next name at 5 plus that value's size. The post-increments pass the old
     * column, then move past it. A null parameter value becomes an empty string.
     */
    private void writeClassicTableCustomTypeValue(Row row, Property property, CustomTypeValue customTypeValue, int currentColumnNumber) {
        // classCanonicalName
        writeSimpleValue(currentColumnNumber++, row, customTypeValue.getClsValue());
        for (Pair<SimpleValue, IValue> pair : customTypeValue.getParameterValues()) {
            final IValue second = pair.getSecond() == null ? new SimpleValue(CellType.STRING, "") : (IValue) pair.getSecond();
            // param name
            writeSimpleValue(currentColumnNumber++, row, pair.getFirst());
            // param value
            writeClassicTablePropertyValue(currentColumnNumber, row, property, second);
            currentColumnNumber += second.getActualColumnsSize();
        }
    }

    private void writeKeyValueTable(Table table, Sheet sheet) {
        writeKeyValueTable(table, sheet, 0);
    }

    /**
     * The page check comes first, so a new sheet gets its header at row 0 and records start at row
     * 1. firstKeyOrder gives each distinct first additional key the index of its first appearance.
     * For "Experiment Dashboards", records whose first keys differ compare by that index instead
     * of alphabetically; first keys Z, A, Z map to Z=0, A=1, so both Z records precede A, and the
     * later keys still sort alphabetically. The sort is repeated on every continuation call, and
     * since it gives the same order for the same records, startRecordNumber points to the same
     * record again.
     */
    private void writeKeyValueTable(Table table, Sheet sheet, int startRecordNumber) {
        int curRow = Math.max(sheet.getLastRowNum(), 0);
        if (curRow == 0) {// if page is new
            writeHeaderRowForTable(table, sheet);
        }
        // For the experiment dashboards table the first additional key keeps the original record order.
        int fixedSortedRecordsCount = "Experiment Dashboards".equals(table.getName()) ? 1 : 0;
        Map<String, Integer> firstKeyOrder = new HashMap<>();
        for (Record r : table.getRecords()) {
            if (!r.getAdditionalKeys().isEmpty()) {
                firstKeyOrder.putIfAbsent(r.getAdditionalKeys().get(0), firstKeyOrder.size());
            }
        }
        curRow++;
        List<Record> sortedRecords = table.getRecords().stream().sorted((r1, r2) -> {
            for (int i = 0; i < Math.min(r1.getAdditionalKeys().size(), r2.getAdditionalKeys().size()); i++) {
                int result = StringUtils.compare(r1.getAdditionalKeys().get(i), r2.getAdditionalKeys().get(i));
                if (0 != result) {
                    if (i < fixedSortedRecordsCount) {
                        return Integer.compare(firstKeyOrder.get(r1.getAdditionalKeys().get(i)), firstKeyOrder.get(r2.getAdditionalKeys().get(i)));
                    } else {
                        return result;
                    }
                }
            }
            return 0;
        }).collect(Collectors.toList());
        for (int recordNumber = startRecordNumber; recordNumber < sortedRecords.size(); recordNumber++) {
            final Record record = sortedRecords.get(recordNumber);
            // The fit check runs before any row of the record is written, so a record is never
            // split across two sheets.
            if (!checkIfKeyValueRecordFitsTheSheet(table, record, curRow)) {
                createNextSheetAndContinueWritingTable(table, sheet, recordNumber);
                return;
            }
            if (isCancelled()) {
                return;
            }
            if (record.getValues().isEmpty()) {
                // In case non-empty table is written and it consists of empty record - output record additional key values instead.
                if (table.getAdditionalKeys().size() + record.getAdditionalKeys().size() > 0) {
                    MutableInt curCol = new MutableInt(0);
                    createAndInitRow(table, sheet, curRow, record, curCol);
                    curRow++;
                }
            } else {
                // Properties are ordered by id for every record, so the rows of each record come
                // out in the same order.
                final List<Property> sortedProperties = table.getProperties().stream().sorted((p1, p2) -> StringUtils.compare(p1.getId(), p2.getId())).collect(Collectors.toList());
                for (Property property : sortedProperties) {
                    curRow = writeKeyValueTableProperty(table, sheet, curRow, record, property);
                }
            }
        }
    }

    /**
     * Writes one property row: the key cells, the property id (left out when empty), then the
     * value. It returns the last row used plus one. When the record lacks the property, it returns
     * curRow unchanged, so the next property reuses that row index. The switch uses the property's
     * declared type; the multi and custom branches return the last row they filled.
     */
    private int writeKeyValueTableProperty(Table table, Sheet sheet, int curRow, Record record, Property property) {
        MutableInt curCol = new MutableInt(0);
        final Row row = createAndInitRow(table, sheet, curRow, record, curCol);
        IValue propertyValue = record.getValues().get(property.getId());
        if (propertyValue != null) {
            if (!property.getId().isEmpty()) {
                row.createCell(curCol.getValue()).setCellValue(property.getId());
                curCol.increment();
            }
            int columnsPerRow = table.getPropertiesWidthMap().get(property);
            switch (property.getValueType()) {
                case SIMPLE_VALUE:
                    writeSimpleValue(curCol.intValue(), row, ((SimpleValue) propertyValue));
                    break;
                case MULTI_VALUE:
                    curRow = writeMultiValueToSeveralRows(table, curRow, property, row, curCol, propertyValue, columnsPerRow);
                    break;
                case CUSTOM_TYPE:
                    curRow = writeKeyValueTableCustomTypeValue(table, curRow, property, curCol, row, propertyValue, columnsPerRow);
                    break;
            }
            curRow++;
        }
        return curRow;
    }

    /**
     * Writes the table's additional keys, then the record's, into consecutive columns and moves
     * the shared counter past them: table keys [T] and record keys [a, b] fill columns 0 to 2 and
     * leave curCol at 3.
     */
    private Row createAndInitRow(Table table, Sheet sheet, int curRow, Record record, MutableInt curCol) {
        final Row row = sheet.createRow(curRow);
        table.getAdditionalKeys().forEach(key -> {
            row.createCell(curCol.getValue()).setCellValue(key);
            curCol.increment();
        });
        record.getAdditionalKeys().forEach(key -> {
            row.createCell(curCol.getValue()).setCellValue(key);
            curCol.increment();
        });
        return row;
    }

    /**
     * Chooses by the value's runtime class: a simple value is written in place, a multi value may
     * wrap onto extra rows, and anything else is flattened as a custom type.
     */
    private int writeKeyValueTableCustomTypeValue(Table table, int curRow, Property property, MutableInt curCol, Row row, IValue propertyValue, int columnsPerRow) {
        if (propertyValue instanceof SimpleValue) {
            writeSimpleValue(curCol.intValue(), row, (SimpleValue) propertyValue);
        } else if (propertyValue instanceof MultiValue) {
            curRow = writeMultiValueToSeveralRows(table, curRow, property, row, curCol, propertyValue, columnsPerRow);
        } else {
            curRow = writeCustomValueToSeveralRows(table, curRow, property, row, curCol, propertyValue, columnsPerRow);
        }
        return curRow;
    }

    /**
     * Places the new sheet right after the current one, so a table's parts stay next to each other
     * even when later sheets exist. It then resumes writing from the same record index. The new
     * sheet is empty, so it gets its own header, and each overflow adds one level of recursion.
     */
    private void createNextSheetAndContinueWritingTable(Table table, Sheet sheet, int recordNumber) {
        Sheet nextSheet = sheet.getWorkbook().createSheet(generateNextSheetName(sheet, table.getName()));
        workbook.setSheetOrder(nextSheet.getSheetName(), workbook.getSheetIndex(sheet) + 1);
        agendaTablesMap.get(table.getName()).add(nextSheet);
        if (table.isKeyValue()) {
            writeKeyValueTable(table, nextSheet, recordNumber);
        } else {
            writeClassicTable(table, nextSheet, recordNumber);
        }
    }

    /**
     * Numbers the sheet by how many sheets the table already has: the first overflow of
     * "Variations" gives "Variations 1", the next "Variations 2". If the result is longer than
     * EXCEL_SHEET_NAME_LIMIT, the table name loses its last two characters, once.
     */
    private String generateNextSheetName(Sheet sheet, String tableName) {
        String newName = String.format("%s %d", tableName, agendaTablesMap.get(tableName).size());
        if (newName.length() > ExportUtil.EXCEL_SHEET_NAME_LIMIT) {
            newName = newName.replace(tableName, tableName.substring(0, tableName.length() - 2));
        }
        return newName;
    }

    /**
     * Estimates the record's rows: each property counts its value's columns divided by the
     * property width, rounded down, and at least one row. A missing value also counts one row.
     * With width 3, seven values count 7/3 = 2 rows. The record fits only if the estimated last
     * row stays strictly below MAX_ROWS_ON_SHEET_AMOUNT.
     */
    private boolean checkIfKeyValueRecordFitsTheSheet(Table table, Record record, int startRowNumber) {
        int lastRecordRowNumber = startRowNumber + table.getProperties().stream()
                .mapToInt(property -> {
                    final IValue valueByKey = record.getValueByKey(property.getId());
                    final int propertyWidth = table.getPropertyWidth(property);
                    int rowsAmount = valueByKey == null ? 1 : valueByKey.getActualColumnsSize() / propertyWidth;
                    return Math.max(1, rowsAmount);
                })
                .sum();
        return lastRecordRowNumber < ExportUtil.MAX_ROWS_ON_SHEET_AMOUNT;
    }

    /**
     * Returns the index of the last row used. Rows needed is the column count divided by
     * columnsPerRow, rounded up: seven values at width 3 give (7+2)/3 = 3 rows, so curRow moves
     * ahead by 2. A NULL simple value writes nothing and stays on one row.
     */
    private int writeMultiValueToSeveralRows(Table table, int curRow, Property property, Row row, MutableInt curCol, IValue propertyValue, int columnsPerRow) {
        if (propertyValue instanceof SimpleValue && ((SimpleValue) propertyValue).getCellType() == CellType.NULL) {
            return curRow;
        }
        writeMultiValue(curCol.intValue(), row, (MultiValue) propertyValue, columnsPerRow);
        int rowsAmountAdded = Math.max(1, (propertyValue.getActualColumnsSize() + columnsPerRow - 1) / columnsPerRow);
        curRow += rowsAmountAdded - 1;
        return curRow;
    }

    /**
     * Flattens the custom value into a list: class, an empty cell, then a name and a value for
     * each parameter. With width 2 this gives rows [class, ""], [a, 1], [b, 2], which
     * writeMultiValue then reorders with its chunk sort. A parameter whose value is a multi value
     * sets the width to its size plus one, so one row holds the name and all its values; the last
     * such parameter sets the width for every row.
     */
    private int writeCustomValueToSeveralRows(Table table, int curRow, Property property, Row row, MutableInt curCol, IValue propertyValue, int columnsPerRow) {
        CustomTypeValue customTypeValue = (CustomTypeValue)propertyValue;
        MultiValue multiValue = new MultiValue();
        multiValue.addValue(customTypeValue.getClsValue());
        multiValue.addValue(new SimpleValue(CellType.STRING, ""));
        int colSize = 2;

        for (Pair<SimpleValue, IValue> pairValue : customTypeValue.getParameterValues()) {
            multiValue.addValue(pairValue.getFirst());
            if (pairValue.getSecond() instanceof SimpleValue) {
                multiValue.addValue((SimpleValue)pairValue.getSecond());
            } else {
                ((MultiValue) pairValue.getSecond()).getValues().forEach(multiValue::addValue);
                colSize = ((MultiValue) pairValue.getSecond()).getValues().size() + 1;
            }
        }

        return writeMultiValueToSeveralRows(table, curRow, property, row, curCol, multiValue, colSize);
    }

    /**
     * Key-value tables take fixed header arrays from ExportUtil by table name, and an unmatched
     * name leaves an empty header row. Classic headers put each property id first and fill its
     * extra width with "Col n", counting across the whole table: widths a=1, b=3, c=2 give a, b,
     * Col 1, Col 2, c, Col 3.
     */
    private void writeHeaderRowForTable(Table table, Sheet sheet) {
        String[] header = new String[0];
        int emptyColIndex = 1;
        if (table.isKeyValue()) {//settings
            switch (table.getName()) {
                case "Scenario settings":
                case "Initial States":
                    header = ExportUtil.PROPERTY_VALUE_HEADER;
                    break;
                case "Experiments":
                    header = ExportUtil.EXPERIMENT_HEADERS;
                    break;
                case "Experiment Statistics Settings":
                    header = ExportUtil.EXPERIMENT_STATISTICS_SETTINGS_HEADERS;
                    break;
                case "Experiment Metrics":
                    header = ExportUtil.EXPERIMENT_METRICS_HEADERS;
                    break;
                case "Experiment Dashboards":
                    header = ExportUtil.EXPERIMENT_DASHBOARD_HEADERS;
                    break;
                case "Variations":
                    header = ExportUtil.EXPERIMENT_VARIATIONS_HEADERS;
                    break;
                case "Experiment Processors":
                    header = ExportUtil.EXPERIMENT_PROCESSORS_HEADERS;
                    break;
                case "Project Units":
                    header = ExportUtil.PROJECT_UNITS_HEADERS;
                    break;
                case "Project Unit Conversions":
                    header = ExportUtil.PROJECT_UNIT_CONVERSIONS_HEADERS;
                    break;
                case "GFA Destinations":
                    header = ExportUtil.GFA_DESTINATIONS_HEADERS;
                    break;
            }
        } else {
            List<String> headerValues = new ArrayList<>();
            for (Property property : table.getProperties()) {
                int propertyWidth = table.getPropertyWidth(property);
                headerValues.add(property.getId());
                for (int i = 1; i < propertyWidth; i++) {
                    headerValues.add("Col " + emptyColIndex++);
                }
            }
            header = headerValues.toArray(new String[]{});
        }
        Row row = sheet.createRow(0);
        for (int i = 0; i < header.length; i++) {
            row.createCell(i).setCellValue(header[i]);
            row.getCell(i).setCellStyle(BOLD_HEADER_STYLE);
        }
    }

    /**
     * Copies the first columnsAmountToDuplicate cells of the source row, as strings, into each
     * following row. Those source cells must exist and hold strings, and the destination rows must
     * already be created. The copied cells are the key and id prefix, which makes each
     * continuation row self-describing.
     */
    private void duplicateMultiValueRows(Row sourceRow, int additionalRowsAmount, int columnsAmountToDuplicate) {
        for (int rowNumber = 1; rowNumber <= additionalRowsAmount; rowNumber++) {
            final Row destinationRow = sourceRow.getSheet().getRow(sourceRow.getRowNum() + rowNumber);
            for (int colNumber = 0; colNumber < columnsAmountToDuplicate; colNumber++) {
                writeSimpleValue(colNumber, destinationRow, new SimpleValue(CellType.STRING, sourceRow.getCell(colNumber).getStringCellValue()));
            }
        }
    }

    /**
     * Cuts the values into chunks of columnsPerRow, with the last chunk possibly shorter. It sorts
     * the chunks by the toString of their elements, compared pair by pair, then writes them row by
     * row from curColumn. Five values at width 2 give chunks [v0,v1], [v2,v3], [v4] on three rows.
     * At i = 2 and i = 4 a new row is created and the prefix before curColumn is copied into it.
     * columnsPerRow must be positive; the empty check returns before the two-argument overload's
     * zero width is ever divided by.
     */
    private void writeMultiValue(int curColumn, Row row, MultiValue value, int columnsPerRow) {
        if (value == null || value.getValues().isEmpty()) {
            return;
        }
        Row writeRow = row;
        int valuesCount = value.getValues().size();
        List<SimpleValue> sortedValues = IntStream.range(0, valuesCount / columnsPerRow + (((valuesCount % columnsPerRow) > 0) ? 1 : 0))
                .mapToObj(i -> value.getValues().subList(i * columnsPerRow, Math.min(valuesCount, (i + 1) * columnsPerRow)))
                .sorted((v1, v2) -> {
                    for (int i = 0; i < Math.min(v1.size(), v2.size()); i++) {
                        int result = StringUtils.compare(v1.get(i).toString(), v2.get(i).toString());
                        if (0 != result) {
                            return result;
                        }
                    }
                    return 0;
                })
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        for (int i = 0; i < sortedValues.size(); i++) {
            // if multi value size is higher than columns per row - continue to next row
            if (i > columnsPerRow - 1 && (i % columnsPerRow == 0)) {
                final Row sourceRow = writeRow;
                writeRow = row.getSheet().createRow(writeRow.getRowNum() + 1);
                duplicateMultiValueRows(sourceRow, 1, curColumn);
            }
            int column = curColumn + i % columnsPerRow;
            writeSimpleValue(column, writeRow, sortedValues.get(i));
        }
    }

    /**
     * Uses the value count as the width, so all values land in one row and the chunk sort has
     * nothing to reorder.
     */
    private void writeMultiValue(int curColumn, Row row, MultiValue value) {
        writeMultiValue(curColumn, row, value, value.getValues().size());
    }

    /**
     * Creates a new cell on every call, so writing the same column twice keeps only the last
     * value; a cell type not matched below leaves the cell blank.
     */
    private void writeSimpleValue(int column, Row row, SimpleValue value) {
        Cell cell = row.createCell(column);
        switch (value.getCellType()) {
            case BOOLEAN:
                cell.setCellValue((Boolean) value.getObject());
                break;
            // LocalDate, LocalDateTime and OffsetDateTime are styled as dates; an OffsetDateTime
            // keeps only its date, without the time or offset. A LocalTime becomes text formatted
            // by ExportUtil.LOCAL_TIME_FORMATTER. Any other object raises a RuntimeException that
            // stops the export.
            case DATE:
                if (value.getObject() instanceof LocalDate) {
                    cell.setCellStyle(DATE_CELL_STYLE);
                    cell.setCellValue((LocalDate)value.getObject());
                } else if (value.getObject() instanceof LocalDateTime) {
                    cell.setCellStyle(DATE_CELL_STYLE);
                    cell.setCellValue((LocalDateTime) value.getObject());
                } else if (value.getObject() instanceof LocalTime) {
                    LocalTime localTime = (LocalTime)value.getObject();
                    cell.setCellValue(localTime.format(ExportUtil.LOCAL_TIME_FORMATTER));
                } else if (value.getObject() instanceof OffsetDateTime) {
                    cell.setCellStyle(DATE_CELL_STYLE);
                    cell.setCellValue(((OffsetDateTime) value.getObject()).toLocalDate());
                } else {
                    throw new RuntimeException(String.format("Unsupported format for value: '%s'.", value.getObject().toString()));
                }
                break;
            case DOUBLE:
                Double val = (Double) value.getObject();
                // Infinities are stored as the text "Infinity" or "-Infinity" from String.valueOf;
                // every other double, NaN included, is stored as a number.
                if (val != Double.NEGATIVE_INFINITY && val != Double.POSITIVE_INFINITY) {
                    cell.setCellValue(val);
                } else {
                    cell.setCellValue(String.valueOf(val));
                }
                break;
            case INTEGER:
                cell.setCellValue((Integer) value.getObject());
                break;
            case LONG:
                cell.setCellValue((Long) value.getObject());
                break;
            case STRING:
                String stringValue = (String) value.getObject();
                // The row height becomes the line count times the sheet's default row height:
                // "a\r\nb\r\nc" gives 3 lines. split drops trailing empty parts, so "a\r\n" counts
                // as one line, and a later cell in the same row can reset the height.
                if (stringValue.contains("\r\n")) {
                    cell.setCellStyle(MULTIROW_STRING_STYLE);
                    int rowsAmount = stringValue.split("\r\n").length;
                    row.setHeightInPoints(rowsAmount * row.getSheet().getDefaultRowHeightInPoints());
                }
                cell.setCellValue(stringValue);
                break;
        }
    }

    /**
     * Tags the file with the custom property export-file-type = SCENARIO; the cast depends on the
     * workbook being the SXSSFWorkbook the constructor creates.
     */
    private void setWorkbookProperty() {
        ExcelUtil.addProperty((SXSSFWorkbook) workbook, "export-file-type", "SCENARIO");
    }
}
