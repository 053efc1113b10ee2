/*
 * Reads a scenario that was exported to a relational database back into an import document.
 * createDocumentFromSource first opens and closes a connection to check the settings. It then
 * reads the scenario settings table to learn the scenario type and version, initialises the
 * metadata manager, and walks the database's export tables, turning each into Table objects
 * through either a row-per-record path or a key-value path. While tables are read, records are
 * indexed by table and ID in recordsByIdMap, so custom parameter entries, read afterwards from
 * their own key-value table, can be written into those records. Every row query filters on the
 * source scenario name from the settings, and the DBHelper is built lazily from the same settings.
 */
package com.garlania.service.business.import_export.database;

import com.garlania.data.basic.facility.Icon;
import com.garlania.data.database.ColumnType;
import com.garlania.data.database.DBHelper;
import com.garlania.data.external_table.DBType;
import com.garlania.data.external_table.ExternalTableData;
import com.garlania.data.import_export.AImportExportResult;
import com.garlania.data.import_export.ImportExportResultStatus;
import com.garlania.data.import_export.ImportResult;
import com.garlania.data.import_export.dom.CellType;
import com.garlania.data.import_export.dom.Document;
import com.garlania.data.import_export.dom.IValue;
import com.garlania.data.import_export.dom.MultiValue;
import com.garlania.data.import_export.dom.Property;
import com.garlania.data.import_export.dom.PropertyValueType;
import com.garlania.data.import_export.dom.Record;
import com.garlania.data.import_export.dom.SimpleValue;
import com.garlania.data.import_export.dom.Table;
import com.garlania.data.import_export.metadata.ImportExportPropertyMetadata;
import com.garlania.data.import_export.metadata.ImportExportTableMetadata;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.scenario.ScenarioVersion;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.business.InitialStateManager;
import com.garlania.service.business.import_export.AImportDOMConverter;
import com.garlania.service.business.import_export.AImportSettings;
import com.garlania.service.business.import_export.ExportUtil;
import com.garlania.service.business.import_export.excel.ExternalTableDataImport;
import com.garlania.service.localization.LocalizedMessages;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportDatabaseToDomConverter extends AImportDOMConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportDatabaseToDomConverter.class);

    /**
     * Created by the first getHelper call. Several methods read this field directly and depend on
     * an earlier getHelper call in the same method, such as the one inside
     * generateSelectQueryForTable or the connection opened first in a try-with-resources header.
     */
    private DBHelper helper;

    /**
     * Null until readCustomParameterEntries runs, which replaces it with a new list each time. It
     * is read by addCustomParametersToDocument and returned as is by getCustomPropertyEntries.
     */
    private List<CustomPropertyEntry> customParameterEntries;
    /**
     * Filled by table name and ID from simple object tables and key-value tables, and read by
     * addCustomParametersToDocument, so records of different tables may share an ID.
     */
    private final Map<List<String>, Record> recordsByIdMap = new HashMap<>();

    /**
     * Set by createDocumentFromSource, by setImportSettings, or by readDataTables when still null.
     * getHelper and generateSelectQueryForTable read its connection properties and source scenario
     * name, so it must be set before any database access.
     */
    private ImportDatabaseSettings importSettings;

    public ImportDatabaseToDomConverter(TableManager tableManager,
                                        CustomTypeManager customTypeManager,
                                        InitialStateManager initialStateManager,
                                        PersistableManager persistableManager,
                                        ExperimentManager experimentManager,
                                        Consumer<String> messageUpdater,
                                        BooleanSupplier isCancelledFunction,
                                        BiFunction<String, String, Boolean> notificationConfirmationFunction,
                                        LocalizedMessages localizedMessages,
                                        BusinessConfiguration businessConfiguration) {
        super(tableManager, customTypeManager, initialStateManager, persistableManager,
                experimentManager, messageUpdater, isCancelledFunction, notificationConfirmationFunction,
                localizedMessages, businessConfiguration);
        // A fresh result that later steps add warnings and error messages to.
        // createDocumentFromSource may replace it with the result of the conversion.
        importResult = new ImportResult();
    }

    @Override
    protected ImportResult createDocumentFromSource(AImportSettings importSettings) {
        // A settings object of another subclass fails here with a ClassCastException, before any
        // connection is made.
        this.importSettings = (ImportDatabaseSettings) importSettings;
        try {
            // The connection is opened only to be closed at once. A failure to connect returns the
            // result with the exception's message before any table is read.
            try (Connection c = getHelper().getConnectionNotSafe()) {
                // nothing to do, just checking the connection settings
            }
        } catch (Exception exeption) {
            LOGGER.info(exeption.toString());
            importResult.setErrorMessage(exeption.getLocalizedMessage());
            return importResult;
        }

        try {
            // Any exception thrown while reading, including runtime exceptions raised deeper in
            // the reading code, ends here as a FAILED result whose message starts with "Cannot
            // read database".
            importResult = convertDatabaseDataToDocument(this.importSettings);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            importResult.setStatus(ImportExportResultStatus.FAILED);
            importResult.setErrorMessage("Cannot read database:\n" + e.getLocalizedMessage());
            return importResult;
        }
        return importResult;
    }

    @Override
    public ImportDatabaseSettings getImportSettings() {
        return importSettings;
    }

    @Override
    public void setImportSettings(AImportSettings importSettings) {
        this.importSettings = (ImportDatabaseSettings) importSettings;
    }

    private ImportResult convertDatabaseDataToDocument(ImportDatabaseSettings importSettings) {
        // These two tables are read by their own steps, so the per-table loop in readDataTables
        // must skip them.
        List<String> tableNamesToIgnore = new ArrayList<>();
        tableNamesToIgnore.add(ExportUtil.getExportableDatabaseScenarioSettingsTableName());
        tableNamesToIgnore.add(ExportUtil.getDatabaseCustomParametersEntriesTableName(getDocument().getScenarioType(), localizedMessages));

        // The settings table is read first because it sets the scenario type and version. The
        // metadata initialisation and the table-name matching below both use them.
        ImportResult settingsTableResult = readScenarioTable();
        if (settingsTableResult.getStatus() != ImportExportResultStatus.SUCCESS) {
            return settingsTableResult;
        }
        Table settingsTable = settingsTableResult.getScenarioTable();
        if (settingsTable == null) {
            importResult.setErrorMessage("ALX cannot find scenario in the target Database. Please check the '"
                    + ExportUtil.getExportableDatabaseScenarioSettingsTableName() + "' table exists and contains data about this scenario.");
            return importResult;
        }

        // checkScenarioVersion can mark importResult as FAILED. Conversion stops then, before any
        // data table is read.
        checkScenarioVersion();
        if (importResult.getStatus() == ImportExportResultStatus.FAILED) {
            return importResult;
        }


        // The scenario type is copied into the settings and the metadata manager is initialised
        // before readDataTables looks up table metadata for the scenario type.
        importSettings.setScenarioType(this.getScenarioType());
        this.getMetaManager().init(this.getScenarioType(), this.getScenarioVersion());

        this.getDocument().setScenarioTable(settingsTable);

        // create tables
        readDataTables(importSettings, tableNamesToIgnore);
        // Custom parameters come after the data tables. readCustomParameterEntries looks tables up
        // in the document, and addCustomParametersToDocument needs recordsByIdMap already filled.
        readCustomParameterEntries(importSettings);
        addCustomParametersToDocument(getDocument());

        return importResult;
    }

    /**
     * Each export table found in the database is filtered, read through the path its metadata
     * selects, and added to the document. Cancellation returns AImportExportResult.cancelResult()
     * without attaching the document to importResult.
     */
    private AImportExportResult readDataTables(ImportDatabaseSettings importSettings, List<String> tableNamesToIgnore) {
        // Only fills the field when no settings were stored yet. Settings stored earlier win over
        // the argument for getHelper and the query builder, though the argument still drives the
        // filtering below.
        if (this.importSettings == null) {
            this.importSettings = importSettings;
        }
        this.getDocument().setName(importSettings.getNewScenarioName());
        updateImportingSheets(importSettings);

        List<String> tableNamesList = ImportDatabaseUtils.getExportTablesFromDatabase(getHelper(), this.getScenarioType(), localizedMessages);

        for (int i = 0; i < tableNamesList.size(); i++) {
            String databaseTableName = tableNamesList.get(i);
            if (isCancelled()) {
                return AImportExportResult.cancelResult();
            }
            if (tableNamesToIgnore.contains(databaseTableName)) {
                continue;
            }
            // Metadata matches when either its internal table name or its database export name
            // equals the database table name, so one database table can map to several metadata
            // entries.
            List<ImportExportTableMetadata<?>> metaTables = getAllMetaTablesByTableName(databaseTableName, getMetaManager().getTableMetadataByIdMap(getScenarioType()));
            // Tables without metadata are skipped. Only those whose names start with the custom
            // parameters entries table name produce a warning.
            if (metaTables == null || metaTables.isEmpty()) {
                if (databaseTableName.startsWith(ExportUtil.getDatabaseCustomParametersEntriesTableName(getScenarioType(), localizedMessages))) {
                    StringBuilder warningMessage = new StringBuilder(localizedMessages.getMessage("i18n-ImportExportIssues_FailedToFindMetadata", new Object[]{databaseTableName}) + "\n");
                    warningMessage.append("\t\t - ").append(localizedMessages.getMessage("i18n-external_table_page_warning", new Object[]{"External table"}));
                    LOGGER.warn(warningMessage.toString());
                    importResult.addWarningMessage(warningMessage.toString());
                }
                continue;
            }
            // The first metadata entry's name is used for progress messages and for the sheet
            // filter.
            String alxTableName = metaTables.get(0).getTableName();
            updateMessage(String.format("Reading %s table", alxTableName));
            // An empty sheet list means every table is imported. Otherwise a table is kept if it
            // was selected, if it is the database table named "External table", or if
            // isTableDependency says a selected table depends on it.
            if (!importSettings.getSheetsToImport().isEmpty() && !importSettings.getSheetsToImport().contains(alxTableName)
                    && !"External table".equals(databaseTableName) && !isTableDependency(alxTableName, importSettings.getSheetsToImport())) {
                continue;
            }
            // When isPLE() is true, a table with a single metadata entry that is not allowed for
            // import is skipped. Tables matching several entries are not checked here.
            if (businessConfiguration.isPLE() && metaTables.size() == 1 && !metaTables.get(0).isAllowedForImport()) {
                continue;
            }


            LOGGER.info(String.format("Reading %s table", databaseTableName));
            List<Table> tablesFromSheet = new ArrayList<>();
            ImportExportTableMetadata<?> excelTableMetadata = metaTables.get(0);
            // Icon tables go through readIconsFromSheet, which reads them like simple tables.
            // Key-value metadata can yield several tables, one per table key. Everything else
            // yields one table.
            if (excelTableMetadata.getDataClass() == Icon.class) {
                tablesFromSheet.add(readIconsFromSheet(databaseTableName, metaTables));
            } else if (excelTableMetadata.isKeyValue()) {
                tablesFromSheet.addAll(readKeyValueTableFromDatabase(databaseTableName, metaTables));
            } else {
                tablesFromSheet.add(readSimpleTableFromDatabase(databaseTableName, metaTables));
            }
            // The list can only be empty when the key-value path found no rows. Tables without
            // records are removed before adding, so addTables may still receive an empty list.
            if (!tablesFromSheet.isEmpty()) {
                tablesFromSheet.removeIf(t -> t.getRecords().isEmpty()); // remove empty tables
                getDocument().addTables(tablesFromSheet, excelTableMetadata);
            } else {
                LOGGER.info("cannot read sheet " + excelTableMetadata.getTableName());
            }

        }
        // External table settings are read after all data tables, only when the settings ask for
        // them.
        if (importSettings.isNeedToImportExternalTables()) {
            readExternalTableSettings(importSettings);
        }

        importResult.setDocument(getDocument());

        return importResult;
    }

    /**
     * Properties must be set before records, because initSimpleTableRecords takes its column list
     * from table.getProperties().
     */
    private Table readSimpleTableFromDatabase(String tableName, List<ImportExportTableMetadata<?>> metaTables) {
        Table table = new Table(this.getDocument(), metaTables);
        initSimpleTableProperties(tableName, table);
        initSimpleTableRecords(tableName, table);
        return table;
    }

    private void initSimpleTableProperties(String tableName, Table table) {
        // reading properties
        List<String> headers = new ArrayList<>();
        // JDBC metadata lists the table's columns. For MySQL the database name is passed as the
        // catalog; for other databases the catalog is null. Schema and column pattern are null, so
        // every column of the table is returned.
        try (Connection connection = getHelper().getConnection();
             ResultSet rsColumns = connection.getMetaData().getColumns(helper.getDbType().equals(DBType.mysql)
                             ? helper.getDatabaseName() // mysql
                             : null,
                     null, tableName, null)) {
            while (rsColumns.next()) {
                String columnName = rsColumns.getString("COLUMN_NAME");
                headers.add(columnName);
            }
        } catch (SQLException e) {
            LOGGER.warn("Cannot read column names from table " + tableName);
            // The SQLException is rethrown unchecked, so createDocumentFromSource reports the
            // import as FAILED.
            throw new RuntimeException(e);
        }
        // The Scenario column only holds the filter key of each row, so it is not turned into a
        // property.
        headers.remove("Scenario");
        // Every column becomes a MULTI_VALUE property of width 1, in the order the database
        // metadata lists them.
        List<Property> properties = headers.stream().map(h -> new Property(h, PropertyValueType.MULTI_VALUE)).collect(Collectors.toList());
        table.setProperties(properties);
        properties.forEach(p ->  table.setPropertyWidth(p, 1));
    }

    private void initSimpleTableRecords(String tableName, Table table) {
        // reading records
        List<Record> records = new ArrayList<>();

        // The query is built first. Besides the SQL text, this call to getHelper makes sure the
        // helper field used on the next lines exists.
        String selectQuery = generateSelectQueryForTable(tableName);
        List<String> tableHeadersList = table.getProperties().stream().map(Property::getId).collect(Collectors.toList());
        try (Connection connection = helper.getConnection();
             ResultSet rs = (connection.createStatement()).executeQuery(selectQuery)) {
            while (rs.next()) {
                Record record = new Record();

                Map<String, IValue> recordValues = new LinkedHashMap<>();
                for (String columnName : tableHeadersList) {
                    if ("Scenario".equals(columnName)) {
                        continue;
                    }
                    // Every cell is read as text with getString, so each value becomes a STRING
                    // cell regardless of the column's SQL type.
                    ColumnType columnType = ColumnType.BigText; // every column is read as text
                    Object columnValue = readValueFromTableCell(columnType, rs, columnName);
                    MultiValue multiValue = new MultiValue();
                    multiValue.addValue(new SimpleValue(getCellTypeByColumnType(columnType), columnValue));
                    // The position records where the value came from. For example, with result
                    // columns Scenario, ID and Name, a Name value in the third row gets row 3 and
                    // column 3, since findColumn counts the Scenario column too.
                    multiValue.setRow(rs.getRow());
                    multiValue.setColumn(rs.findColumn(columnName));
                    recordValues.put(columnName, multiValue);
                    // Only simple-object tables are indexed, keyed by table name and ID text. A
                    // null ID makes requireNonNull throw NullPointerException, which is not caught
                    // here and fails the whole import.
                    if (columnName.equals("ID") && table.isSimpleObjectsTable()) {
                        recordsByIdMap.put(Arrays.asList(table.getName(), Objects.requireNonNull(columnValue).toString()), record);
                    }
                }
                record.setValues(recordValues);
                records.add(record);
            }
        } catch (SQLException e) {
            // On an SQL error, the rows read so far are kept and set on the table below.
            LOGGER.warn("SQL Exception", e);
        }
        table.setRecords(records);
    }

    /**
     * Picks the JDBC getter that matches the column type. Errors give null rather than failing the
     * row. By JDBC rules getBoolean and getInt return false and 0 for SQL NULL, so nulls in those
     * columns cannot be told apart.
     */
    private Object readValueFromTableCell(ColumnType columnType, ResultSet rs, String columnName) {
        try {
            switch (columnType) {
                case Text:
                case BigText:
                    return rs.getString(columnName);
                case Boolean:
                    return rs.getBoolean(columnName);
                case Integer:
                    return rs.getInt(columnName);
                case Numeric:
                    return rs.getDouble(columnName);
                default: return null;
            }
        } catch (SQLException e) {
            LOGGER.warn("Cannot read " + columnType.name() + " value from column " + columnName);
            return null;
        }
    }

    /**
     * Maps a column type to the cell type of its SimpleValue. Unknown types fall back to STRING.
     */
    private CellType getCellTypeByColumnType(ColumnType columnType) {
        switch (columnType) {
            case Text:
            case BigText:
                return CellType.STRING;
            case Boolean:
                return CellType.BOOLEAN;
            case Integer:
                return CellType.INTEGER;
            case Numeric:
                return CellType.DOUBLE;
            default:
                return CellType.STRING;
        }
    }

    /**
     * Rows are grouped by table key. A document table with that name is reused and has its records
     * replaced; otherwise a new Table is made with the key as its additional key, or none when the
     * key is empty. Records keep the order in which their keys first appeared.
     */
    private List<Table> readKeyValueTableFromDatabase(String databaseTableName, List<ImportExportTableMetadata<?>> metaTables) {
        Map<String, Map<List<String>, Record>> recordsByTableMap = initKeyValueTableRecords(databaseTableName, metaTables);
        List<Table> tables = new ArrayList<>();
        for (String tableName: recordsByTableMap.keySet()) {
            Table table = getDocument().getTable(tableName);
            if (table == null) {
                table = new Table(this.getDocument(), metaTables);
                table.setAdditionalKeys(new ArrayList<String>() {
                    {
                        if (!tableName.isEmpty()) {
                            add(tableName);
                        }
                    }
                });
            }
            Map<List<String>, Record> recordsByKeyMap = recordsByTableMap.get(tableName);
            table.setRecords(new ArrayList<>(recordsByKeyMap.values()));
            tables.add(table);
        }
        return tables;
    }

    /**
     * Key counts and the ordered column list come from the first metadata entry. Its headers
     * decide which result columns are read and in what order.
     */
    private Map<String, Map<List<String>, Record>> initKeyValueTableRecords(String databaseTableName, List<ImportExportTableMetadata<?>> metaTables) {
        int tableHeaderKeysSize = metaTables.get(0).getTableAdditionalKeySize();
        int recordsHeaderKeysSize = metaTables.get(0).getRecordsAdditionalKeySize();
        LinkedHashMap<String, ColumnType> tableHeadersMap = ExportUtil.generateDatabaseTableHeadersMap(metaTables.get(0));
        return initKeyValueTableRecords(databaseTableName, tableHeaderKeysSize, recordsHeaderKeysSize, tableHeadersMap);
    }

    /**
     * Each row becomes a list of strings in header order, Scenario excluded. The first
     * table-key-count plus record-key-count strings are keys, the next is a property name, and the
     * rest are its values. For example, with one table key and one record key, the row (S, T1, O5,
     * Name, a, b) gives keys [T1, O5], property Name and values [a, b]. The record is keyed [T1,
     * O5] under T1, with additional keys [O5].
     */
    private Map<String, Map<List<String>, Record>> initKeyValueTableRecords(String databaseTableName, int tableHeaderKeysSize, int recordsHeaderKeysSize, LinkedHashMap<String, ColumnType> tableHeadersMap) {
        Map<String, Map<List<String>, Record>> recordsByTableMap = new HashMap<>();
        String selectQuery = generateSelectQueryForTable(databaseTableName);
        try (Connection connection = helper.getConnection();
             ResultSet rs = (connection.createStatement()).executeQuery(selectQuery)) {
            int rowN = 0;
            while (rs.next()) {
                rowN++;
                List<String> stringRowValues = new ArrayList<>();
                for (String columnName : tableHeadersMap.keySet()) {
                    if ("Scenario".equals(columnName)) {
                        continue;
                    }
                    String stringValue = rs.getString(columnName);
                    // A null in the "Value 1" column is left out entirely, so later values move
                    // one place left. For example, Value 1 null and Value 2 "b" give the values
                    // [b].
                    if (tableHeadersMap.containsKey("Value 1") && "Value 1".equals(columnName)) {
                        if (stringValue == null) {
                            continue; // skip null values of the "Value 1" column
                        }
                    }
                    stringRowValues.add(stringValue);
                }
                int allKeysNumber = tableHeaderKeysSize + recordsHeaderKeysSize;
                List<String> keys = stringRowValues.subList(0, allKeysNumber);
                List<String> propertyValues = stringRowValues.subList(allKeysNumber, stringRowValues.size());

                // With no key columns, every row falls under the empty table key.
                String tableKey = keys.isEmpty() ? "" : keys.get(0);
                Map<List<String>, Record> recordsByKeyMap = recordsByTableMap.computeIfAbsent(tableKey, s -> new LinkedHashMap<>());

                // Rows with the same keys share one record, so a record is built up from several
                // rows, one property per row.
                Record record = recordsByKeyMap.computeIfAbsent(keys, k -> new Record()); // get or create

                // set additional keys
                if (record.getAdditionalKeys().isEmpty()) {
                    // The record's additional keys are the keys after the table keys. They are
                    // taken from the first row that creates the record.
                    record.setAdditionalKeys(keys.subList(tableHeaderKeysSize, keys.size()));
                }

                // A row with no columns beyond the keys only ensures that its record exists.
                if (propertyValues.size() == 0) {
                    continue;
                }

                List<String> values = propertyValues.subList(1, propertyValues.size());
                String propertyName = propertyValues.get(0);
                // An ID property indexes the record under its table key and first value. This is
                // the same key shape that addCustomParametersToDocument looks up.
                if (propertyName.equals("ID")) {
                    recordsByIdMap.put(Arrays.asList(tableKey, values.get(0)), record);
                }
                // A repeated property name appends its values to the existing MultiValue, which
                // keeps the row of its first occurrence. A new MultiValue gets the 1-based count
                // of rows read and a fixed column of 2. A property with no values is left out.
                if (record.getValueByKey(propertyName) != null) {
                    // the property already exists, add values to the existing multivalue object
                    values.forEach(v -> ((MultiValue) record.getValueByKey(propertyName)).addValue(new SimpleValue(CellType.STRING, v)));
                } else {
                    MultiValue mv = new MultiValue();
                    values.forEach(v -> mv.addValue(new SimpleValue(CellType.STRING, v)));
                    mv.setRow(rowN);
                    mv.setColumn(2);
                    if (!mv.isEmpty()) {
                        record.getValues().put(propertyName, mv);
                    }
                }
            }
        } catch (SQLException e) {
            // On an SQL error, the map built so far is returned, so readers get the rows read
            // before the failure.
            LOGGER.warn("SQL Exception", e);
        }
        return recordsByTableMap;
    }

    @NotNull
    private String generateSelectQueryForTable(String databaseTableName) {
        // Table name, column name and scenario name are quoted by the helper for its database
        // type. Only rows of the source scenario are selected.
        String selectQuery = "SELECT * FROM " + getHelper().getQuotedTableName(databaseTableName)
                + " WHERE " + getHelper().getQuotedColumnName("Scenario")
                + " = " + getHelper().getQuotedText(importSettings.getSourceScenarioName());
        return selectQuery;
    }

    private void readCustomParameterEntries(AImportSettings importSettings) {
        if (isCancelled()) {
            return;
        }

        String databaseTableName = ExportUtil.getDatabaseCustomParametersEntriesTableName(getScenarioType(), localizedMessages);
        // The entries table has one table-key column and one record-key column. All its headers
        // are read as text, so records are grouped by table name, then by [table name, object ID].
        int tableHeaderKeysSize = 1;
        int recordsHeaderKeysSize = 1;
        String[] tableHeader = ExportUtil.CUSTOM_PARAMETERS_ENTRIES_HEADERS;
        LinkedHashMap<String, ColumnType> tableHeadersMap = new LinkedHashMap<>();
        Stream.of(tableHeader).forEach(header -> tableHeadersMap.put(header, ColumnType.Text));
        Map<String, Map<List<String>, Record>> customParameterRecords = initKeyValueTableRecords(databaseTableName, tableHeaderKeysSize, recordsHeaderKeysSize, tableHeadersMap);

        customParameterEntries = new ArrayList<>();
        for (String tableName: customParameterRecords.keySet()) {
            // An empty sheet list keeps entries for every table. Otherwise only entries for
            // selected tables are kept.
            if (!importSettings.getSheetsToImport().isEmpty() && !importSettings.getSheetsToImport().contains(tableName)) {
                continue;
            }
            Map<List<String>, Record> parametersMap = customParameterRecords.get(tableName);
            Table table = this.getDocument().getTable(tableName);
            // A table that readDataTables did not read, such as one PLE does not import, has no
            // records for its parameters.
            if (table == null) {
                continue;
            }
            for (List<String> objectParameters : parametersMap.keySet()) {
                // Index 1 of the key list is the record key, that is, the object ID following the
                // table name.
                String objectId = objectParameters.get(tableHeaderKeysSize);
                Record record = parametersMap.get(objectParameters);
                for (String parameterName : record.getValues().keySet()) {
                    IValue value = record.getValueByKey(parameterName);
                    Property property = table.getPropertyByName(parameterName);
                    // One entry is made for each parameter of each object. The property is
                    // whatever the table returns for that parameter name.
                    CustomPropertyEntry customPropertyEntry = new CustomPropertyEntry(objectId, property, value, tableName);
                    customParameterEntries.add(customPropertyEntry);
                }
            }
        }
    }

    /**
     * The lookup key must match the one used when indexing: the table name for simple tables, or
     * the table key for key-value tables, together with the ID text.
     */
    private void addCustomParametersToDocument(Document document) {
        if (isCancelled()) {
            return;
        }

        LOGGER.info("Update document records with custom parameters");

        // Each entry is placed in the record of its table and ID under its property name,
        // replacing any value of that name. An entry whose record was not indexed is skipped.
        customParameterEntries.forEach(entry -> {
            Record record = recordsByIdMap.get(Arrays.asList(entry.getTableName(), entry.getObjectID()));
            if (record != null) {
                record.getValues().put(entry.getPropertyName(), entry.getPropertyValue());
            }
        });
    }

    /**
     * The settings table has one table key, the external table name, and no record keys. All rows
     * for one name therefore fold into a single record, whose property names are ExternalTableData
     * field names.
     */
    private void readExternalTableSettings(ImportDatabaseSettings importSettings) {
        String dbExternalTableName = ExportUtil.getDatabaseExternalTableName();
        int tableHeaderKeysSize = 1;
        int recordsHeaderKeysSize = 0;
        String[] tableHeader = ExportUtil.EXTERNAL_TABLE_SETTINGS_HEADERS;
        LinkedHashMap<String, ColumnType> tableHeadersMap = new LinkedHashMap<>();
        Stream.of(tableHeader).forEach(header -> tableHeadersMap.put(header, ColumnType.Text));
        Map<String, Map<List<String>, Record>> customParameterRecords = initKeyValueTableRecords(dbExternalTableName, tableHeaderKeysSize, recordsHeaderKeysSize, tableHeadersMap);

        for (String externalTableName: customParameterRecords.keySet()) {
            Map<List<String>, Record> parametersMap = customParameterRecords.get(externalTableName);
            // Each external table starts with the database type from the connection properties and
            // empty strings. These are then overwritten field by field from the stored properties.
            ExternalTableData externalTableData = new ExternalTableData(externalTableName,
                    importSettings.getDbConnectionProperties().getDbType(),
                    "", "", "", "");
            for (Record record: parametersMap.values()) {
                for (Map.Entry<String, IValue> entry : record.getValues().entrySet()) {

                    String fieldName = entry.getKey();
                    // Each stored value is set through reflection as its string form. DBType
                    // fields are converted with DBType.valueOf, which throws
                    // IllegalArgumentException for a name the enum does not define.
                    Object value = entry.getValue().getSingleObjectValue().toString();
                    Field field = ReflectionUtil.getField(fieldName, ExternalTableData.class);
                    if (field.getType() == DBType.class) {
                        value = DBType.valueOf(value.toString());
                    }
                    ReflectionUtil.setFieldValue(field, externalTableData, value);
                }
            }
            if (externalTableData != ExternalTableDataImport.emptyData) {
                getDocument().addExternalTable(externalTableData);
            }
        }
    }


    /**
     * Icon tables use the same layout as simple tables and are read the same way.
     */
    private Table readIconsFromSheet(String tableName, List<ImportExportTableMetadata<?>> metaTables) {
        return readSimpleTableFromDatabase(tableName, metaTables);
    }

    /**
     * Reads the scenario settings table with the scenario metadata and takes the type and version
     * from its first record. If no row exists for the source scenario, get(0) throws
     * IndexOutOfBoundsException, which createDocumentFromSource reports as FAILED.
     */
    private ImportResult readScenarioTable() {
        ImportResult settingsTableResult = new ImportResult();
        // A missing settings table returns a result holding only the error message and no scenario
        // table.
        if (!getHelper().tableExists(ExportUtil.getExportableDatabaseScenarioSettingsTableName())) {
            settingsTableResult.setErrorMessage("ALX cannot find scenario in the target Database. Please check the '"
                    + ExportUtil.getExportableDatabaseScenarioSettingsTableName() + "' table exists and contains data about this scenario.");
            return settingsTableResult;
        }

        List<ImportExportTableMetadata<?>> scenarioMetaTables = List.of((ImportExportTableMetadata<?>) getMetaManager().getScenarioMetadata());
        Table scenarioTable = readSimpleTableFromDatabase(ExportUtil.getExportableDatabaseScenarioSettingsTableName(), scenarioMetaTables);

        ImportExportPropertyMetadata<?> typeProperty = scenarioMetaTables.get(0).getPropertyByPropertyName("type");
        // The type is looked up by the column name that the metadata gives the "type" property.
        // ScenarioType.valueOf throws IllegalArgumentException for a name that is not an enum
        // constant.
        MultiValue typeValue = (MultiValue) scenarioTable.getRecords().get(0).getValueByKey(typeProperty.getColumnName());
        ScenarioType scenarioType = ScenarioType.valueOf(typeValue.getValues().get(0).getObject().toString());
        if (scenarioType == null) {
            settingsTableResult.setErrorMessage(String.format("Cannot read scenario type from the '%s' table from value: %s",
                    ExportUtil.getExportableDatabaseScenarioSettingsTableName(), typeValue.getSingleObjectValue().toString()));
            scenarioTable = null;
        }
        // The type is stored on the converter. convertDatabaseDataToDocument reads it back for the
        // settings and the metadata manager.
        setScenarioType(scenarioType);

        ImportExportPropertyMetadata<?> scenarioVersionProperty = scenarioMetaTables.get(0).getPropertyByPropertyName("scenarioVersion");
        MultiValue scenarioVersionValue = (MultiValue) scenarioTable.getRecords().get(0).getValueByKey(scenarioVersionProperty.getColumnName());
        if (scenarioVersionValue == null) {
            settingsTableResult.setErrorMessage(String.format("Cannot read scenario version from '%s' table, column: %s",
                    ExportUtil.getExportableDatabaseScenarioSettingsTableName(), scenarioVersionProperty.getColumnName()));
            scenarioTable = null;
        } else {
            // The version is parsed from the first value's text with ScenarioVersion.get and
            // stored for checkScenarioVersion.
            setScenarioVersion(ScenarioVersion.get(scenarioVersionValue.getValues().get(0).getObject().toString()));
        }

        settingsTableResult.setScenarioTable(scenarioTable);
        return settingsTableResult;
    }

    /**
     * Returns the field itself: null before readCustomParameterEntries has run, otherwise the list
     * it built.
     */
    public List<CustomPropertyEntry> getCustomPropertyEntries() {
        return customParameterEntries;
    }

    @Override
    protected List<ImportExportTableMetadata<?>> getAllMetaTablesByTableName(String tableName, Map<String, ImportExportTableMetadata<?>> tableMetadataById) {
        return tableMetadataById.values()
                .stream()
                .filter(v -> {
                    String exportName = ExportUtil.getExportableDatabaseTableName(v, this.getScenarioType(), localizedMessages);
                    return v.getTableName().equals(tableName) || exportName.equals(tableName);
                })
                .collect(Collectors.toList());
    }

    /**
     * Built once from the settings' connection properties. Later changes to the settings do not
     * rebuild it.
     */
    public DBHelper getHelper() {
        if (helper == null) {
            helper = DBHelper.from(importSettings.getDbConnectionProperties());
        }
        return helper;
    }
}
