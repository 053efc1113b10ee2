/*
 * Builds the import document from an .xlsx workbook: it opens the file, reads the Agenda and
 * Scenario settings sheets first, then turns every selected data sheet into Table objects made of
 * Records whose values are MultiValues of cell strings. The scenario type and version read from
 * the Scenario settings sheet must be set before the metadata manager is initialised and the data
 * sheets are read, because sheet-to-metadata matching depends on them. The Agenda maps sheet names
 * to table names in the inherited tableNameBySourceNameMap. Cell reading problems become warnings
 * on the shared importResult rather than aborting the import, while I/O and unimplemented-formula
 * errors mark it FAILED.
 */
package com.garlania.service.business.import_export.excel;

import com.garlania.data.basic.facility.FactoryData;
import com.garlania.data.basic.facility.Icon;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.external_table.ExternalTableData;
import com.garlania.data.import_export.AImportExportResult;
import com.garlania.data.import_export.ImportExportResultStatus;
import com.garlania.data.import_export.ImportResult;
import com.garlania.data.import_export.dom.CellType;
import com.garlania.data.import_export.dom.IValue;
import com.garlania.data.import_export.dom.MultiValue;
import com.garlania.data.import_export.dom.Property;
import com.garlania.data.import_export.dom.Record;
import com.garlania.data.import_export.dom.SimpleValue;
import com.garlania.data.import_export.dom.Table;
import com.garlania.data.import_export.metadata.ImportExportPropertyMetadata;
import com.garlania.data.import_export.metadata.ImportExportTableMetadata;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.scenario.ScenarioVersion;
import com.garlania.data.simulation.gate.FacilityGateData;
import com.garlania.data.simulation.production.ProductionPolicy;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.business.InitialStateManager;
import com.garlania.service.business.import_export.AImportDOMConverter;
import com.garlania.service.business.import_export.AImportSettings;
import com.garlania.service.business.import_export.ExportUtil;
import com.garlania.service.business.import_export.ImportTableRecordContext;
import com.garlania.service.business.xlsx.StreamingReader;
import com.garlania.service.business.xlsx.exceptions.IncorrectFormulaException;
import com.garlania.service.business.xlsx.exceptions.MissingSheetException;
import com.garlania.service.business.xlsx.exceptions.NotSupportedException;
import com.garlania.service.localization.LocalizedMessages;
import com.microsoft.sqlserver.jdbc.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.formula.eval.NotImplementedException;
import org.apache.poi.ss.formula.eval.NotImplementedFunctionException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads three sheet layouts. Icon sheets and ordinary table sheets use a header row that groups
 * columns into properties. Key-value sheets hold one key list, a property name and its values on
 * each row.
 */
public class ImportExcelToDomConverter extends AImportDOMConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportExcelToDomConverter.class);
    /**
     * One DataFormatter is shared by all cell reads so formatting stays consistent across sheets.
     */
    private final DataFormatter formatter;
    private Map<Integer, HashMap<Integer, byte[]>> iconsDataByRowAndColumnIndexes;
    /**
     * Filled by readAgendaSheet: each Agenda table name maps to the sheets linked to it, in Agenda
     * order.
     */
    private final Map<String, List<Sheet>> sheetsByTableNameMap = new HashMap<>();
    /**
     * Created only when the settings say the file contains formulas; readStringCellValue uses it
     * to evaluate FORMULA cells.
     */
    private FormulaEvaluator formulaEvaluator;
    /**
     * Set by createDocumentFromSource, by readDataWorksheets when still null, or by
     * setImportSettings; readStringCellValue reads the formula flag from it.
     */
    protected ImportExcelSettings importSettings;

    public ImportExcelToDomConverter(TableManager tableManager, CustomTypeManager customTypeManager,
            InitialStateManager initialStateManager, PersistableManager persistableManager, ExperimentManager experimentManager,
            Consumer<String> messageUpdater, BooleanSupplier isCancelledFunction, BiFunction<String, String, Boolean> notificationConfirmationFunction, LocalizedMessages localizedMessages,
            BusinessConfiguration businessConfiguration) {
        super(tableManager, customTypeManager, initialStateManager, persistableManager, experimentManager, messageUpdater,
                isCancelledFunction, notificationConfirmationFunction, localizedMessages, businessConfiguration);
        // The formatter uses the default locale, so date and number text follows the JVM locale.
        formatter = new DataFormatter();
    }

    /**
     * Entry point. A settings object that is not an ImportExcelSettings fails the cast with
     * ClassCastException. The result is whatever convertWorkbookToDocument returned, or the shared
     * importResult marked FAILED.
     */
    @Override
    public ImportResult createDocumentFromSource(AImportSettings aImportSettings) {
        importSettings = (ImportExcelSettings)aImportSettings;

        try {
            File xlsxFile;
            try {
                // A URL that cannot become a URI is rethrown as IOException, so the single outer
                // catch reports it as "Cannot read file".
                xlsxFile = new File(importSettings.getFileUrl().toURI());
            } catch (URISyntaxException e) {
                throw new IOException("Invalid file URL", e);
            }

            // Open a workbook
            Workbook workbook;
            // Formula evaluation needs the whole workbook in memory, so only formula imports open
            // a full XSSFWorkbook; all other imports use the streaming reader with a 10k buffer
            // and a 1000-row cache to limit memory.
            if (importSettings.isContainsFormulas()) {
                try {
                    workbook = new XSSFWorkbook(xlsxFile);
                } catch (InvalidFormatException e) {
                    throw new IOException("Invalid XLSX format", e);
                }
                formulaEvaluator = workbook.getCreationHelper().createFormulaEvaluator();
            }
            else {
                workbook = StreamingReader.builder()
                        .bufferSize(10000)     // buffer 10k
                        .rowCacheSize(1000)    // cache 1k rows
                        .open(xlsxFile);
            }

            // The workbook is closed in the finally block whether conversion succeeds, fails or
            // throws.
            try {
                importResult = convertWorkbookToDocument(importSettings, workbook);
            } catch (NotImplementedException notImplementedException) {
                // Unimplemented POI formula functions surface here from readStringCellValue; the
                // import is marked FAILED instead of propagating the exception.
                LOGGER.error(notImplementedException.getMessage(), notImplementedException);
                importResult.setStatus(ImportExportResultStatus.FAILED);
                // The message names the function only when POI reports a non-empty function name;
                // otherwise a generic unknown-function message is used.
                if (notImplementedException.getCause() instanceof NotImplementedFunctionException notImplementedFunctionException
                        && !StringUtils.isEmpty(notImplementedFunctionException.getFunctionName())) {
                    LOGGER.error(notImplementedFunctionException.getMessage(), notImplementedFunctionException);
                    importResult.setErrorMessage(localizedMessages.getMessage("i18n-ImportExportIssues_NotImplementedKnownFunction",
                            importSettings.getSourceScenarioName(), notImplementedFunctionException.getFunctionName()));
                }
                else {
                    importResult.setErrorMessage(localizedMessages.getMessage("i18n-ImportExportIssues_NotImplementedUnknownFunction",
                            importSettings.getSourceScenarioName()));
                }
            } finally {
                workbook.close();
            }

        } catch (IOException e) {
            // IOException covers a bad URL, an invalid XLSX format, open failures and close
            // failures alike, all reported with the same fixed message.
            LOGGER.error(e.getMessage(), e);
            importResult.setStatus(ImportExportResultStatus.FAILED);
            importResult.setErrorMessage("Cannot read file");
        }
        return importResult;
    }

    /**
     * Runs the steps in the order they depend on each other: Agenda mapping, scenario sheet (which
     * sets type and version), compatibility checks, metadata init, then the data sheets. Any early
     * return leaves the data sheets unread.
     */
    public ImportResult convertWorkbookToDocument(ImportExcelSettings importSettings, Workbook workbook) {
        // The ignore list is matched against sheet names in readDataWorksheets, so these two
        // sheets are never read as data tables.
        List<String> tableNamesToIgnore = new ArrayList<>();
        tableNamesToIgnore.add("Agenda");
        tableNamesToIgnore.add("Scenario settings");

        // Must run before readDataWorksheets, because it fills the sheet-to-table name mapping
        // used there.
        readAgendaSheet(workbook, importSettings);

        // A result whose status is not SUCCESS, including CANCEL, is returned as is and stops the
        // import.
        ImportResult settingsTableResult = readScenarioSheet(workbook);
        if (settingsTableResult.getStatus() != ImportExportResultStatus.SUCCESS) {
            return settingsTableResult;
        }
        // When importing into an existing scenario, the scenario type read from the file must
        // equal that scenario's type. For example, a file of a different type than the target
        // scenario is rejected with both types in the message.
        if (importSettings.getExistingScenario() != null && getDocument().getScenarioType() != importSettings.getExistingScenario().getType()) {
            settingsTableResult.setStatus(ImportExportResultStatus.FAILED);
            settingsTableResult.setErrorMessage(String.format(localizedMessages.getMessage("i18n-INCOMPATIBLE_IMPORTING_SCENARIO_TYPE_ERROR"),
                    getDocument().getScenarioType(), importSettings.getExistingScenario().getType()));
            return settingsTableResult;
        }

        Table settingsTable = settingsTableResult.getScenarioTable();
        // No scenario table means readScenarioSheet could not supply the settings data.
        if (settingsTable == null) {
            importResult.setErrorMessage("i18n-AnErrorDuringImportOccurred");
            return importResult;
        }
        // checkScenarioVersion reports through the shared importResult, which is why its status is
        // checked right afterwards.
        checkScenarioVersion();
        if (importResult.getStatus() == ImportExportResultStatus.FAILED) {
            return importResult;
        }

        importSettings.setScenarioType(getScenarioType());
        // Metadata lookups in readDataWorksheets depend on this init with the type and version
        // read from the Scenario settings sheet.
        getMetaManager().init(getScenarioType(), getScenarioVersion());
        getDocument().setScenarioTable(settingsTable);

        readDataWorksheets(importSettings, workbook, tableNamesToIgnore);

        return importResult;
    }

    /**
     * Public so it can also be called without convertWorkbookToDocument; it then sets the settings
     * and formula evaluator itself when they are missing. Returns a cancel result as soon as
     * cancellation is noticed, otherwise the shared importResult holding the document.
     */
    public AImportExportResult readDataWorksheets(ImportExcelSettings importSettings, Workbook workbook, List<String> tableNamesToIgnore) {
        if (this.importSettings == null) {
            this.importSettings = importSettings;
        }
        if (importSettings.isContainsFormulas() && formulaEvaluator == null) {
            formulaEvaluator = workbook.getCreationHelper().createFormulaEvaluator();
        }
        getDocument().setName(importSettings.getNewScenarioName());


        // updateImportingSheets runs before the loop, which reads getSheetsToImport on every
        // sheet.
        updateImportingSheets(importSettings);

        // Go through each sheet
        List<Table> allTables = new ArrayList<>();
        // Holds table-sheet tables by name so that a second sheet mapped to the same table
        // (through the Agenda) adds rows to the first table instead of creating another.
        HashMap<String, Table> tableNameToTable = new HashMap<>();

        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            Sheet sheet = workbook.getSheetAt(i);
            String sheetName = sheet.getSheetName();
            // A sheet listed in the Agenda is read under its Agenda table name; any other sheet is
            // read under its own name.
            String tableName = tableNameBySourceNameMap.get(sheetName) != null
                    ? tableNameBySourceNameMap.get(sheetName) : sheetName;
            updateMessage(String.format("Reading %s sheet", sheetName));
            // Cancellation is checked once per sheet, before the sheet is read.
            if (isCancelled()) {
                return AImportExportResult.cancelResult();
            }

            // A sheet is read when no selection was made, when its table is selected, when it is a
            // dependency of a selected table, or when it is the external table sheet.
            if (importSettings.getSheetsToImport().isEmpty()
                    || importSettings.getSheetsToImport().contains(tableName)
                    || isTableDependency(tableName, importSettings.getSheetsToImport())
                    || "External table".equals(tableName)) {
                // Several metadata entries can match one table name, since both the plain table
                // name and the exportable Excel name are compared.
                List<ImportExportTableMetadata<?>> metaTables = getAllMetaTablesByTableName(tableName, getMetaManager().getTableMetadataByIdMap(getScenarioType()));

                if (!tableNamesToIgnore.contains(sheetName)) {
                    if (metaTables != null && !metaTables.isEmpty()) {
                        // In PLE mode a sheet with exactly one matching metadata entry is read
                        // only if that entry allows import; with several entries, or outside PLE
                        // mode, it is always read.
                        if (!businessConfiguration.isPLE() || metaTables.size() != 1 || metaTables.get(0).isAllowedForImport()) {
                            LOGGER.info(String.format("Reading %s sheet", sheetName));
                            List<Table> tablesFromSheet = new ArrayList<>();
                            // The first matching metadata entry decides the sheet layout and is
                            // the one registered with the document.
                            ImportExportTableMetadata<?> excelTableMetadata = metaTables.get(0);

                            if (excelTableMetadata.getDataClass() == Icon.class) {
                                tablesFromSheet.add(readIconsFromSheet(sheet, metaTables));
                            } else if (excelTableMetadata.isKeyValue()) {
                                tablesFromSheet.addAll(readKeyValueSheet(sheet, metaTables));
                            } else {
                                // When a table of this name was already read, readTableSheet
                                // appends this sheet's rows to it and the table is not added to
                                // the document a second time.
                                Table existingTable = tableNameToTable.get(tableName);
                                Table table = readTableSheet(sheet, metaTables, existingTable);
                                if (null == existingTable) {
                                    tableNameToTable.put(table.getName(), table);
                                    tablesFromSheet.add(table);
                                }
                            }

                            if (tablesFromSheet.size() > 0) {
                                allTables.addAll(tablesFromSheet);
                                getDocument().addTables(tablesFromSheet, excelTableMetadata);
                            }
                        }
                    } else if ("External table".equals(tableName)) {
                            // The external table sheet has no table metadata and uses its own
                            // importer; the importer's emptyData instance, compared by identity,
                            // means nothing is added.
                            ExternalTableData externalTable = ExternalTableDataImport.importFromSheet(sheet);
                            if (externalTable != ExternalTableDataImport.emptyData) {
                                getDocument().addExternalTable(externalTable);
                            }
                    } else {
                        // A selected sheet with no matching metadata and not the external table
                        // sheet is skipped with a multi-line warning that is both logged and added
                        // to the result.
                        StringBuilder warningMessage = new StringBuilder(localizedMessages.getMessage("i18n-failed_to_find_the_table", tableName));
                        warningMessage.append("\n\t\t - ").append(localizedMessages.getMessage("i18n-failed_to_import_excel_sheet", tableName));
                        warningMessage.append("\n\t\t - ").append(localizedMessages.getMessage("i18n-data_from_this_sheet_will_be_skipped"));
                        warningMessage.append("\n\t\t - ").append(localizedMessages.getMessage("i18n-sheet_must_be_added_to_the_Agenda_sheet"));

                        LOGGER.warn(warningMessage.toString());
                        importResult.addWarningMessage(warningMessage.toString());
                    }
                }
            }
        }

        importResult.setDocument(getDocument());
        return importResult;
    }

    /**
     * Reads the Agenda sheet: column one holds the table name and column two the sheet name. Each
     * pair is recorded in sheetsByTableNameMap and tableNameBySourceNameMap. A workbook without an
     * Agenda sheet skips straight to the sheets-to-import step.
     */
    public void readAgendaSheet(Workbook workbook, AImportSettings importSettings) {
        Sheet agendaSheet = workbook.getSheet("Agenda");

        if (agendaSheet != null) {
            Iterator<Row> it = agendaSheet.iterator();

            if (it.hasNext()) {
                it.next(); // skip header
            }

            while (it.hasNext()) {
                Row row = it.next();
                // An empty row yields an empty list, because getLastCellNum is -1 when the row has
                // no cells, so such a row ends the loop.
                List<String> stringRowValues = getStringRowValues(row);
                // The first row with fewer than two cells, or with a blank table name or sheet
                // name, ends reading of the Agenda.
                if (stringRowValues.size() < 2) {
                    return;
                }
                String tableName = stringRowValues.get(0);
                String sheetName = stringRowValues.get(1);
                if (tableName.isEmpty() || sheetName.isEmpty()) {
                    return;
                }
                // When the workbook throws MissingSheetException for the named sheet, that Agenda
                // row adds nothing and the next row is read.
                try {
                    Sheet linkSheet = workbook.getSheet(sheetName);
                    sheetsByTableNameMap.computeIfAbsent(tableName, t -> new ArrayList<>()).add(linkSheet);
                    tableNameBySourceNameMap.put(sheetName, tableName);
                } catch (MissingSheetException exception) {
                    // a missing linked sheet is skipped
                }
            }

        }
        // Each selected name that is not already a source name maps to itself, so a selected sheet
        // missing from the Agenda is still read under its own name.
        if (importSettings.getSheetsToImport().size() > 0) {
            for (String tableName : importSettings.getSheetsToImport()) {
                if (!tableNameBySourceNameMap.containsKey(tableName)) {
                    tableNameBySourceNameMap.put(tableName, tableName);
                }
            }
        }

    }

    /**
     * Reads the Scenario settings sheet as a key-value sheet, using the scenario metadata, and
     * takes the type and version from its first record. Each error path returns a result with only
     * an error message set. On success, the scenario type and version are stored on this converter
     * and the table is returned in the result.
     */
    private ImportResult readScenarioSheet(Workbook workbook) {
        ImportResult settingsTableResult = new ImportResult();
        Sheet scenarioSheet = workbook.getSheet("Scenario settings");
        if (scenarioSheet == null) {
            settingsTableResult.setErrorMessage("i18n-AnErrorDuringImportOccurred");
            return settingsTableResult;
        }

        // The scenario sheet is read with the scenario metadata alone rather than by name lookup,
        // since the type-dependent metadata is not initialised yet.
        List<ImportExportTableMetadata<?>> scenarioMetaTables = List.of(getMetaManager().getScenarioMetadata());
        List<Table> scenarioTables = readKeyValueSheet(scenarioSheet, scenarioMetaTables);
        if (isCancelled()) {
            settingsTableResult.setStatus(ImportExportResultStatus.CANCEL);
            return settingsTableResult;
        }
        // Only the first table and its first record are used; the scenario sheet is expected to
        // describe one scenario.
        Table table = scenarioTables.get(0);
        ImportExportPropertyMetadata<?> typeProperty = scenarioMetaTables.get(0).getPropertyByPropertyName("type");
        MultiValue typeValue = (MultiValue) table.getRecords().get(0).getValueByKey(typeProperty.getColumnName());
        // A missing or blank type fails the import with the same generic message whether or not an
        // ALXSettings sheet exists.
        if (typeValue == null || typeValue.getSingleObjectValue() == null || typeValue.getSingleObjectValue().toString().isEmpty()) {
            // try to check old file formats
            Sheet settingsSheet = workbook.getSheet("ALXSettings");
            if (settingsSheet != null) {
                settingsTableResult.setErrorMessage("i18n-AnErrorDuringImportOccurred");
                return settingsTableResult;
            } else {
                settingsTableResult.setErrorMessage("i18n-AnErrorDuringImportOccurred");
                return settingsTableResult;
            }
        }
        // The type cell text must match a ScenarioType constant name exactly; the first value of
        // the multivalue is used.
        ScenarioType scenarioType = ScenarioType.valueOf(((SimpleValue)typeValue.getValues().get(0)).getObject().toString());
        if (scenarioType == null) {
            settingsTableResult.setErrorMessage(String.format("Cannot read scenario type on page %s, row: %d. Value: ", "Scenario settings", typeValue.getRow(), typeValue.getSingleObjectValue().toString()));
            table = null;
            return settingsTableResult;
        }
        // Transport Optimization scenarios are rejected even though their type is read correctly.
        if (scenarioType == ScenarioType.TO) {
            settingsTableResult.setErrorMessage("Cannot read Transport Optimization Scenario");
            table = null;
            return settingsTableResult;
        }
        this.setScenarioType(scenarioType);

        ImportExportPropertyMetadata<?> scenarioVersionProperty = scenarioMetaTables.get(0).getPropertyByPropertyName("scenarioVersion");
        MultiValue scenarioVersionValue = (MultiValue) table.getRecords().get(0).getValueByKey(scenarioVersionProperty.getColumnName());
        if (scenarioVersionValue == null) {
            settingsTableResult.setErrorMessage(String.format("Cannot read scenario version on page: %s, property: %s", "Scenario settings",
                    scenarioVersionProperty.getColumnName()));
            table = null;
            return settingsTableResult;
        }
        // The first value of the version cell is passed as text to ScenarioVersion.get.
        this.setScenarioVersion(ScenarioVersion.get(((SimpleValue)scenarioVersionValue.getValues().get(0)).getObject().toString()));
        settingsTableResult.setScenarioTable(table);
        return settingsTableResult;
    }

    /**
     * Reads the icon sheet with the same header handling as table sheets; each later row becomes
     * one record, spread over the table width.
     */
    private Table readIconsFromSheet(Sheet sheet, List<ImportExportTableMetadata<?>> metaTables) {
        Table table = new Table(getDocument(), metaTables);
        List<Record> records = new ArrayList<>();

        Iterator<Row> it = sheet.iterator();
        // initTableProperties consumes the header row from the iterator, so the loop below only
        // sees data rows.
        initTableProperties(sheet, table, it);

        // fill records
        while (it.hasNext()) {
            Row row = it.next();
            Record recordFromRow = getRecordFromRow(row, table, table.getTableWidth());
            records.add(recordFromRow);
        }
        table.setRecords(records);

        return table;
    }

    /**
     * Groups the key-value rows into tables by their first key cell. It reuses a table the
     * document already holds under that name, or creates one whose additional keys are that name
     * (none when the name is empty). Tables follow HashMap iteration order; records within a table
     * keep first-appearance order.
     */
    private List<Table> readKeyValueSheet(Sheet sheet, List<ImportExportTableMetadata<?>> metaTables) {
        int tableAdditionalKeysSize = metaTables.get(0).getTableAdditionalKeySize();
        int tableRecordAdditionalKeysSize = metaTables.get(0).getRecordsAdditionalKeySize();

        // The sizes of the table key and the record key come from the first metadata entry and fix
        // how many leading cells on each row are keys.
        Map<String, Map<List<String>, Record>> recordsByTableMap = initKeyValueTableRecords(sheet, tableAdditionalKeysSize, tableRecordAdditionalKeysSize);

        List<Table> tables = new ArrayList<>();

        for (String tableName : recordsByTableMap.keySet()) {
            Table table = getDocument().getTable(tableName);
            if (table == null) {
                table = new Table(getDocument(), metaTables);
                // Double-brace initialisation creates an anonymous ArrayList subclass whose
                // initializer adds the name only when it is non-empty.
                table.setAdditionalKeys(new ArrayList<>() {{
                    if (!tableName.isEmpty()) {
                        add(tableName);
                    }
                }});
            }
            Map<List<String>, Record> recordsByKeyMap = recordsByTableMap.get(tableName);

            // A reused table's records are replaced by the records read from this sheet.
            table.setRecords(new ArrayList<>(recordsByKeyMap.values()));

            tables.add(table);
        }

        return tables;
    }

    private Map<String, Map<List<String>, Record>> initKeyValueTableRecords(Sheet sheet, int tableHeaderKeysSize, int recordsHeaderKeysSize) {
        Map<String, Map<List<String>, Record>> recordsByTableMap = new HashMap<>();

        Iterator<Row> it = sheet.iterator();
        if (it.hasNext()) {
            it.next(); // skip header record
        } else {
            return recordsByTableMap;
        }
        while (it.hasNext()) {
            Row row = it.next();
            // On cancellation the rows read so far are returned.
            if (isCancelled()) {
                return recordsByTableMap;
            }
            // Rows must have at least allKeysNumber cells; subList throws
            // IndexOutOfBoundsException otherwise.
            List<String> stringRowValues = getStringRowValues(row);
            // allKeys
            int allKeysNumber = tableHeaderKeysSize + recordsHeaderKeysSize;
            List<String> keys = stringRowValues.subList(0, allKeysNumber);
            // propertyValues
            List<String> propertyValues = stringRowValues.subList(allKeysNumber, stringRowValues.size());
            // With no key columns at all, every row goes to one table under the empty name.
            String tableKey = keys.isEmpty() ? "" : keys.get(0);
            Map<List<String>, Record> recordsByKeyMap = recordsByTableMap.computeIfAbsent(tableKey, s -> new LinkedHashMap<>());
            // The key list is compared by content, so later rows with the same keys add to the
            // same record.
            Record record = recordsByKeyMap.computeIfAbsent(keys, k -> new Record());
            // Additional keys are set only once, when the record is first created, and exclude the
            // table key cells.
            if (record.getAdditionalKeys().isEmpty()) {
                record.setAdditionalKeys(keys.subList(tableHeaderKeysSize, keys.size()));
            }
            // get values for property
            if (propertyValues.size() == 0) {
                // A row with only key cells still creates its record but adds no property.
                continue;
            }
            List<String> values = propertyValues.subList(1, propertyValues.size());
            String propertyName = propertyValues.get(0);
            // A property repeated on later rows appends its values to the existing MultiValue
            // instead of replacing it.
            if (record.getValueByKey(propertyName) != null) {
                values.forEach(v -> ((MultiValue) record.getValueByKey(propertyName)).addValue(new SimpleValue(CellType.STRING, v)));
            } else {
                MultiValue mv = new MultiValue();
                values.forEach(v -> mv.addValue(new SimpleValue(CellType.STRING, v)));
                // set sheet info into multivalue
                mv.setRow(row.getRowNum() + 1);
                mv.setColumn(2);
                record.getValues().put(propertyName, mv);
            }
        }

        return recordsByTableMap;
    }


    /**
     * With no existing table, a new table is built from this sheet's header row. With an existing
     * table, this sheet's header row is skipped, its layout is assumed to match, and its rows are
     * appended to the table's records.
     */
    public Table readTableSheet(Sheet sheet, List<ImportExportTableMetadata<?>> metaTables, Table existingTable) {
        boolean existingTableCase = null != existingTable;
        Table table = existingTableCase ? existingTable : new Table(getDocument(), metaTables);
        // prepare property list
        Iterator<Row> it = sheet.iterator();

        List<Record> records;
        if (existingTableCase){
            // Only the header row is discarded here; the column layout is the one the existing
            // table already has.
            it.next();
            records = table.getRecords();
        }
        else {
            initTableProperties(sheet, table, it);
            records = new ArrayList<>();
        }
        initTableRecords(table, it, records);
        return table;
    }

    /**
     * Turns the header row into properties and widths. A non-empty header that does not start with
     * "Col " begins a new property, while "Col " headers widen the property before them. Example
     * for a current document: Name, Capacity, Col 2, Col 3, Cost gives Name 1, Capacity 3 and Cost
     * 4-4+1 = 1.
     */
    private void initTableProperties(Sheet sheet, Table table, Iterator<Row> it) {
        //prepare property list

        // documents older than SCENARIO_VERSION_2_13_1 may have blank value column headers,
        // newer ones stop reading headers at the first blank header
        ScenarioVersion documentVersion = getDocument().getDocumentVersion();
        // "" marks a document older than 2.13.1, where blank headers widen the preceding property;
        // "Col " marks current documents and documents without a version, where the first blank
        // header ends the header scan.
        String valueColumnName = documentVersion != null && documentVersion.compareTo(ScenarioVersion.SCENARIO_VERSION_2_13_1) < 0
                ? "" : "Col ";

        HashMap<String, Integer> propertyWidths = new HashMap<>();
        // take headers from the first row
        Row firstRow = it.next();
        // The header row is read up to its last cell, so its length sets how many columns are
        // examined.
        List<String> headers = getStringRowValues(firstRow);
        // don't forget to add first property
        int previousIndex = 0;
        int stopIndex = 0;
        String lastHeader = headers.get(0);
        // stopHeader is only necessary for warning purposes
        String stopHeader = headers.get(0);
        // The first header always starts a property at column 0, so the scan begins at index 1.
        for (int i = 1; i < headers.size(); i++) {
            stopIndex = i;
            String headerValue = headers.get(i);
            stopHeader = headerValue;
            if (headerValue.isEmpty()) {
                if(!valueColumnName.equals("")) {
                    previousIndex = i;
                    break;
                }
            } else if (!headerValue.startsWith("Col ")){
                // calculate property width
                propertyWidths.put(lastHeader, i - previousIndex);
                lastHeader = headerValue;
                previousIndex = i;
            }
        }
        // The last property gets its width here, at least 1, because no later header closed it.
        if (!propertyWidths.containsKey(lastHeader)) {
            propertyWidths.put(lastHeader, Math.max(stopIndex - previousIndex + 1, 1));
        }

        // A warning is raised when the number of properties found differs from the metadata's
        // property count, unless one of the exemptions below applies. The message names the last
        // header examined and its 1-based column.
        if (table.getSingleMetadata().getPropertyMetadatas().size() != propertyWidths.size() ) {
            boolean showWarning = getDocument().getDocumentVersion().compareTo(ScenarioVersion.SCENARIO_VERSION_2_14) > 1 ||
                    (table.getDataClass() != Icon.class && table.getDataClass() != LinearFlowConstraint.class && table.getDataClass() != LinearSiteConstraint.class);
            // don't show if the table has minSplitRatio but the sheet has no such column
            showWarning = showWarning && (!table.getSingleMetadata().getPropertyMetadatas().stream()
                    .anyMatch(propertyMetadata -> propertyMetadata.getPropertyName().equals("minSplitRatio"))
                    || propertyWidths.containsKey(Messages.TableManager_MinimumSplitRatio));
            // don't show if the version is older than 3.3.0 and table is facility gates
            showWarning = showWarning && (getDocument().getDocumentVersion().compareTo(ScenarioVersion.SCENARIO_VERSION_3_3_0) >= 0 || table.getDataClass() != FacilityGateData.class);
            // don't show if the version is older than 3.4.1 and table is production
            showWarning = showWarning && (getDocument().getDocumentVersion().compareTo(ScenarioVersion.SCENARIO_VERSION_3_4_1) >= 0 || table.getDataClass() != ProductionPolicy.class);
            // don't show if table is factory
            showWarning = showWarning && (table.getDataClass() != FactoryData.class);
            // don't show if the version is older than 3.4.3 and table is supplier
            showWarning = showWarning && (getDocument().getDocumentVersion().compareTo(ScenarioVersion.SCENARIO_VERSION_3_4_3) >= 0 || table.getDataClass() != SupplierData.class);
            if (showWarning) {
                String warningMessage = localizedMessages.getMessage("i18n-ImportExportIssues_WrongTableHeader",
                        stopHeader.isEmpty() ? "i18n-ImportExportIssues_EmptyHeader" : stopHeader,
                        stopIndex + 1, sheet.getSheetName());
                importResult.addWarningMessage(warningMessage);
                LOGGER.warn(warningMessage);

            }
        }

        // Blank and "Col " headers are dropped, so only headers that start a property remain, in
        // sheet order.
        headers.removeIf(s -> !propertyWidths.keySet().contains(s));
        List<Property> properties = headers.stream()
                .map(h -> {
                    Property property = new Property();
                    property.setId(h);
                    return property;
                }).collect(Collectors.toList());
        table.setProperties(properties);
        // Each property's id is its header text; its width comes from the map built above.
        properties.forEach(p -> table.setPropertyWidth(p, propertyWidths.get(p.getId())));
    }

    /**
     * Turns each remaining row into a record. On cancellation it returns before setRecords, so the
     * table is updated only after every row is read.
     */
    private void initTableRecords(Table table, Iterator<Row> it, List<Record> records) {
        int tableWidth = table.getTableWidth();
        while (it.hasNext()) {
            if (isCancelled()) {
                return;
            }

            Record record = getRecordFromRow(it.next(), table, tableWidth);
            records.add(record);
        }
        table.setRecords(records);
    }

    /**
     * Walks the row in steps of each property's width, stopping at tableWidth. Example with widths
     * Name 1, Capacity 3, Cost 1 and a table width of 7: Name reads column 0 and Capacity reads
     * columns 1 to 3. Cost, being last, reads the remaining 7-4 = 3 columns. A null row gives a
     * null record.
     */
    private Record getRecordFromRow(Row row, Table table, int tableWidth) {
        Record record = new Record();
        List<Property> properties = table.getProperties();
        Map<String, IValue> values = new LinkedHashMap<>();
        if (row == null) {
            return null;
        }
        int curPropertyIndex = 0;
        int propertyWidth;
        // A table width of 0 gives a record with no values.
        for (int col = 0; col < tableWidth; col += propertyWidth) {

            // The index is clamped to the last property, so any columns beyond the last property's
            // own width still go to it.
            Property currentProperty = properties.get(Math.min(curPropertyIndex++, properties.size() - 1));
            propertyWidth = table.getPropertyWidth(currentProperty);
            MultiValue propertyValue = null;

            // the last property takes all remaining columns
            if (curPropertyIndex == properties.size()) {
                propertyWidth = tableWidth - col;
            }

            // The table and row are stored in ImportTableRecordContext before the cells are read.
            ImportTableRecordContext.setTableRow(table, row);
            propertyValue = generateMultiPropertyValue(row, col, currentProperty, propertyWidth);

            values.put(currentProperty.getId(), propertyValue);
        }
        record.setValues(values);
        return record;
    }

    /**
     * Packs propertyWidth cells, starting at col, into one MultiValue of STRING values, tagged
     * with 1-based row and column numbers; col 0 is reported as column 1.
     */
    private MultiValue generateMultiPropertyValue(Row row, int col, Property property, int propertyWidth) {
        MultiValue value = new MultiValue();
        List<String> rowValues = getStringRowValues(row, col, propertyWidth);
        rowValues.forEach(v -> value.addValue(new SimpleValue(CellType.STRING, v)));

        // set sheet info into multivalue
        value.setRow(row.getRowNum() + 1); // actual row
        value.setColumn(col + 1); // actual column
        return value;
    }

    /**
     * Reads propertyWidth cells starting at col as strings. A cell that cannot be read adds a
     * warning and a null entry, so later values keep their positions. A null row gives null.
     */
    private List<String> getStringRowValues(Row row, int col, int propertyWidth) {
        List<String> result = new ArrayList<>();
        if (row == null) {
            return null;
        }
        for (int i = col; i < col + propertyWidth; i++) {
            Cell cell = row.getCell(i);
            String value = null;
            try {
                value = readStringCellValue(cell);
            } catch (NotSupportedException e) {
                // Unsupported cell content is reported with the sheet name, then the 1-based row
                // and column.
                String warning = localizedMessages.getMessage("i18n-ImportExportIssues_CannotReadValue", row.getSheet().getSheetName(), row.getRowNum() + 1, i + 1);
                importResult.addWarningMessage(warning);
                LOGGER.warn(warning);
            } catch (IncorrectFormulaException e) {
                // An invalid formula is reported with the row and column first and the sheet name
                // last, the order the message expects.
                String warning = localizedMessages.getMessage("i18n-ImportExportIssues_IncorrectFormula", row.getRowNum() + 1, i + 1, row.getSheet().getSheetName());
                importResult.addWarningMessage(warning);
                LOGGER.warn(warning);
            }
            result.add(value);
        }
        return result;
    }

    /**
     * Collects every metadata entry whose table name, or whose exportable Excel name built from
     * table name and id, equals the given name; an empty list means the sheet matches no table.
     */
    @Override
    protected List<ImportExportTableMetadata<?>> getAllMetaTablesByTableName(String tableName, Map<String, ImportExportTableMetadata<?>> tableMetadataById) {
        List<ImportExportTableMetadata<?>> tablesList;
        tablesList = tableMetadataById.values().stream()
                .filter(v -> {
                    String exportName = ExportUtil.getExportableExcelTableName(v.getTableName(), v.getId());
                    return v.getTableName().equals(tableName) || exportName.equals(tableName);
                })
                .collect(Collectors.toList());
        return tablesList;
    }

    /**
     * Converts one cell to text. A missing cell gives "". Dates and plain values use the
     * DataFormatter, while other numbers use Double.toString; for example, 3 becomes "3.0".
     */
    private String readStringCellValue(Cell cell) {
        String value = "";
        if (cell != null) {
            org.apache.poi.ss.usermodel.CellType type = cell.getCellType();

            switch (type) {
                case BLANK:
                case STRING:
                case BOOLEAN:
                    value = formatter.formatCellValue(cell);
                    break;
                case NUMERIC:
                    // Date-formatted numbers keep their displayed date text instead of the raw
                    // serial number.
                    if (DateUtil.isCellDateFormatted(cell)) {
                        value = formatter.formatCellValue(cell);
                    } else {
                        double v = cell.getNumericCellValue();
                        // values close to the double limits are read as infinities
                        boolean isPositiveInfinite = Math.abs(Double.MAX_VALUE - v) < 1e-8;
                        boolean isNegativeInfinite = Math.abs(-Double.MAX_VALUE + v) < 1e-8;
                        if (isPositiveInfinite) {
                            value = Double.toString(Double.POSITIVE_INFINITY);
                        } else if (isNegativeInfinite)
                            value = Double.toString(Double.NEGATIVE_INFINITY);
                        else
                            value = Double.toString(v);
                    }
                    break;
                case FORMULA:
                    // With formulas enabled, the evaluator computes the value.
                    // NotImplementedException from an unsupported function is not caught here and
                    // reaches createDocumentFromSource.
                    if (importSettings.isContainsFormulas()) {
                        try {
                            value = formatter.formatCellValue(cell, formulaEvaluator);
                        } catch (IllegalStateException e) {
                            // An evaluation IllegalStateException becomes
                            // IncorrectFormulaException, which getStringRowValues turns into a
                            // warning.
                            throw new IncorrectFormulaException(e);
                        }
                    }
                    else {
                        // Without formula support, no evaluator is passed and the formatter
                        // formats the cell as it is.
                        value = formatter.formatCellValue(cell);
                    }
                    break;
                default:
                    value = formatter.formatCellValue(cell);
                    break;
            }

        }
        return value;
    }

    /**
     * Reads the whole row from column 0; getLastCellNum is one past the last cell index, so every
     * cell up to the last one is included.
     */
    private List<String> getStringRowValues(Row row) {
        return getStringRowValues(row, 0, row.getLastCellNum());
    }

    @Override
    public ImportExcelSettings getImportSettings() {
        return importSettings;
    }

    /**
     * The cast fails with ClassCastException for settings that are not ImportExcelSettings.
     */
    @Override
    public void setImportSettings(AImportSettings importSettings) {
        this.importSettings = (ImportExcelSettings) importSettings;
    }

}
