/*
 * Writes an in-memory export document into a relational database. exportDocument runs the steps in
 * a fixed order: it tests the connection, checks and shortens oversize values, builds every create
 * and insert query, deletes the target scenario's old rows, and then runs the queued queries in
 * one helper call. Table converters receive this writer and call back into it to append queries,
 * register table headers and collect custom property entries. Those shared lists are read later by
 * fillQueries and writeQueries. A static lock makes whole exports run one at a time across all
 * instances.
 */
package com.garlania.service.business.import_export.database;

import com.garlania.data.custom_type.DBConnectionProperties;
import com.garlania.data.database.BatchInsertQuery;
import com.garlania.data.database.ColumnType;
import com.garlania.data.database.CreateTableQuery;
import com.garlania.data.database.DBHelper;
import com.garlania.data.database.IQuery;
import com.garlania.data.external_table.DBType;
import com.garlania.data.external_table.ExternalTableData;
import com.garlania.data.import_export.AImportExportResult;
import com.garlania.data.import_export.ExportResult;
import com.garlania.data.import_export.ImportExportResultStatus;
import com.garlania.data.import_export.dom.CellType;
import com.garlania.data.import_export.dom.Document;
import com.garlania.data.import_export.dom.IValue;
import com.garlania.data.import_export.dom.Property;
import com.garlania.data.import_export.dom.Record;
import com.garlania.data.import_export.dom.SimpleValue;
import com.garlania.data.import_export.dom.Table;
import com.garlania.data.import_export.metadata.ImportExportPropertyMetadata;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.Pair;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.data.util.Timer;
import com.garlania.service.business.import_export.AExportDomWriter;
import com.garlania.service.business.import_export.AExportSettings;
import com.garlania.service.business.import_export.ExportDatabaseSettings;
import com.garlania.service.business.import_export.ExportUtil;
import com.garlania.service.localization.LocalizedMessages;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportDomToDatabaseWriter extends AExportDomWriter {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExportDomToDatabaseWriter.class);
    /**
     * Set at the start of each exportDocument call. Until then getConnectionProperties and
     * getHelper throw NullPointerException because they dereference it.
     */
    private ExportDatabaseSettings exportSettings;
    /**
     * Created lazily from the connection properties in effect at the first getHelper call and kept
     * for later calls on this instance.
     */
    private DBHelper helper;

    /**
     * Filled by fillQueries and by converters through getQueries; writeQueries runs them in
     * insertion order.
     */
    private final List<IQuery> queries;
    private final List<IQuery> customParametersQueries;
    /**
     * Converters fill this through addCustomPropertyEntry while tables are converted, so it is
     * only turned into queries after all tables are done.
     */
    private final List<CustomPropertyEntry> customPropertyEntries;
    /**
     * Collects warnings and errors for the caller; fillQueries replaces it with a cancel result
     * when the user cancels.
     */
    private ExportResult exportResult;
    private final HashMap<String, LinkedHashMap<String, ColumnType>> tableHeadersByName = new HashMap<>();
    private final LocalizedMessages localizedMessages;
    /**
     * Static, so one export holds it for every instance in the JVM.
     */
    private static final ReentrantLock LOCKER = new ReentrantLock();

    public ExportDomToDatabaseWriter(Document document, Consumer<String> messageUpdater,
                                     BooleanSupplier isCancelledFunction, BiFunction<String, String, Boolean> notificationConfirmationFunction, LocalizedMessages localizedMessages) {
        super(document, messageUpdater, isCancelledFunction, notificationConfirmationFunction);
        this.localizedMessages = localizedMessages;
        this.queries = new ArrayList<>();
        this.customParametersQueries = new ArrayList<>();
        this.customPropertyEntries = new ArrayList<>();
        this.exportResult = new ExportResult();
    }

    @Override
    public ExportResult exportDocument(AExportSettings exportSettings) {
        // Lock is taken before the try block, so the finally block only unlocks a lock this thread
        // actually holds.
        LOCKER.lock();
        try {
            this.exportSettings = (ExportDatabaseSettings) exportSettings;
            // Opens and immediately closes a connection purely as a reachability test. On failure
            // the driver message becomes the result's error and nothing is written.
            try (Connection c = getHelper().getConnectionNotSafe()) {
                LOGGER.info("Check connection to database - ok");
            } catch (Exception exeption) {
                LOGGER.warn(exeption.getLocalizedMessage());
                exportResult.setErrorMessage(exeption.getLocalizedMessage());
                return exportResult;
            }

            // A non-success result here comes from the user declining to shorten the scenario
            // description. It is returned with the document attached.
            ExportResult documentCheckResult = checkDocumentData();
            if (documentCheckResult.getStatus() != ImportExportResultStatus.SUCCESS) {
                documentCheckResult.setDocument(getDocument());
                return documentCheckResult;
            }

            fillQueries();

            // Cancelling during query building stops the export before any rows are deleted or
            // written.
            if (exportResult.getStatus() == ImportExportResultStatus.CANCEL) {
                return exportResult;
            }

            // Old rows for the target scenario are removed before inserting, so a re-export
            // replaces data instead of duplicating it. On failure the error is already stored in
            // exportResult.
            if (!removeScenarioDataFromDatabase(exportSettings)) {
                return exportResult;
            }

            writeQueries();

            try {
                getHelper().getConnection().close();
                LOGGER.info("Connection closed");
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
            }

            LOGGER.info("Export finished");

            return exportResult;
        } finally {
            LOCKER.unlock();
        }
    }

    /**
     * Value-length checks run only for SQL Server and MySQL. For other database types a new
     * ExportResult is returned untouched.
     */
    private ExportResult checkDocumentData() {
        DBType dbType = getConnectionProperties().getDbType();
        ExportResult importExportResult = new ExportResult();
        if (dbType != DBType.sqlserver && dbType != DBType.mysql) {
            return importExportResult;
        }

        // Dashboard truncation reports its warnings on the shared exportResult, not on the result
        // this method returns.
        checkDashboardTableExceedValues();


        ImportExportPropertyMetadata<?> descriptionProperty = getDocument().getScenarioTable().getSingleMetadata().getPropertyByPropertyName("description");
        // Assumes the scenario table has at least one record; an empty one makes get(0) throw
        // IndexOutOfBoundsException.
        Record scenarioRecord = getDocument().getScenarioTable().getRecords().get(0);
        IValue valueByKey = scenarioRecord.getValueByKey(descriptionProperty.getColumnName());
        Object singleObjectValue = valueByKey.getSingleObjectValue();
        // Example: a 620-character description shows the user its first 500 characters in quotes.
        // Confirming replaces the cell with that 500-character string; declining returns a cancel
        // result and the export stops.
        if (singleObjectValue != null && singleObjectValue.toString().length() > 500) {
            String mainMessage = String.format("Scenario description exceeds %d characters. If you continue, anyLogistix will limit description to:", 500);
            StringBuilder scrollMessage = new StringBuilder();
            singleObjectValue = singleObjectValue.toString().substring(0, 500);
            scrollMessage.append("\"").append(singleObjectValue).append("\"");
            boolean askUser = getNotificationConfirmationFunction().apply(mainMessage, scrollMessage.toString());
            if (askUser) {
                scenarioRecord.setValueByKey(descriptionProperty.getColumnName(), new SimpleValue(CellType.STRING, singleObjectValue));
            } else {
                importExportResult = AImportExportResult.cancelResult();
            }
        }
        return importExportResult;
    }

    /**
     * Shortens, in place, every additional key longer than 500 characters in records of tables
     * named "Experiment Dashboards". It adds one warning for each shortened key.
     */
    private void checkDashboardTableExceedValues() {
        List<Table> tables = getDocument().getAllTables().stream().filter(t -> t.getName().equals("Experiment Dashboards")).collect(Collectors.toList());
        for (Table table : tables) {
            List<Record> records = table.getRecords();
            for (Record record : records) {
                List<String> additionalKeys = record.getAdditionalKeys();
                for (String key : additionalKeys) {
                    int index = record.getAdditionalKeys().indexOf(key);
                    if (key != null && key.length() > 500) {
                        additionalKeys.set(index, key.substring(0, 500));
                        exportResult.addWarningMessage(String.format("Value for table %s exceeds limit and was shorten to %d characters", "Experiment Dashboards", 500));
                    }
                }
            }
        }
    }

    /**
     * The order of these calls is the order queries are appended and later executed. The scenario
     * table comes first. Custom property entries come last because converting the earlier tables
     * is what collects them.
     */
    private void fillQueries() {
        Timer.start("tables");
        getMessageUpdater().accept("Prepare queries for tables");
        generateQueriesForTable(getDocument().getScenarioTable());
        generateQueriesForTables(getDocument().getPersistableTables());
        generateQueriesForTables(getDocument().getInitialStateTables());
        generateQueriesForTables(getDocument().getExperimentTables());
        generateQueriesForTable(getDocument().getProjectUnitsTable());
        generateQueriesForTable(getDocument().getProjectUnitsConversionsTable());
        generateQueriesForTable(getDocument().getIconsTable());
        generateQueriesForCustomPropertyEntries();
        // Cancellation is checked once, after all table queries are built. The cancel result
        // replaces exportResult, so warnings gathered before this point are no longer returned.
        if (isCancelled()) {
            exportResult = AImportExportResult.cancelResult();
        }

        if (exportSettings.isExportExternalTables()) {
            generateQueriesForExternalTables();
        }
        Timer.end("tables");
    }

    private void generateQueriesForTable(Table table) {
        ATableToQueriesConverter tableConverter;
        // Key-value tables get the key-value converter, except a table whose data class is
        // Scenario, which always goes through the classic converter.
        if (table.isKeyValue() && table.getDataClass() != Scenario.class) {
            tableConverter = new KeyValueTableToQueriesConverter(this);
        } else {
            tableConverter = new ClassicTableToQueriesConverter(this);
        }
        tableConverter.convertTableToQueries(table, localizedMessages);
    }

    private void generateQueriesForTables(List<Table> persistableTables) {
        persistableTables.forEach(this::generateQueriesForTable);
    }

    /**
     * Table creation, when needed, runs immediately through the converter and is not queued. The
     * rows go into one batch insert that runs later with the other queries.
     */
    private AImportExportResult generateQueriesForExternalTables() {
        KeyValueTableToQueriesConverter tableConverter = new KeyValueTableToQueriesConverter(this);
        String dbTableName = ExportUtil.getDatabaseExternalTableName();
        String[] tableHeader = ExportUtil.EXTERNAL_TABLE_SETTINGS_HEADERS;
        if (!getHelper().tableExists(dbTableName)) {
            CreateTableQuery createTableQuery = getHelper().createTable(dbTableName);
            for (int i = 0; i < tableHeader.length; i++) {
                createTableQuery.addColumn(tableHeader[i], ColumnType.Text);
            }
            tableConverter.executeTableCreation(dbTableName, createTableQuery);
        }

        ExportResult result = new ExportResult();

        List<ExternalTableData> externalTablesList = exportSettings.getScenario().getExternalTables();

        // The batch is queued before its rows are added. Rows added afterwards still run because
        // the list holds the same object.
        BatchInsertQuery queryObject = getHelper().batchInsertInto(dbTableName);
        getQueries().add(queryObject);
        String[] fields = {"dbType", "address", "databaseName", "tableName", "login", "password"};
        for (ExternalTableData externalTableData : externalTablesList) {
            externalTableData.init();
            ExternalTableData cloneETD = externalTableData;
            // Identity comparison: only external tables whose scenario is the very instance being
            // exported are written.
            if (externalTableData.getScenario() != getExportSettings().getScenario()) {
                continue;
            }

            if (isCancelled()) {
                return AImportExportResult.cancelResult();
            }

            // Each external table becomes six rows of (target scenario name, table name, field
            // name, field value), one row per listed field. A null field value is written as an
            // empty string.
            for (String fieldName : fields) {
                queryObject.start();

                queryObject.add(getExportSettings().getTargetScenarioName());
                queryObject.add(cloneETD.getName());
                queryObject.add(fieldName);
                Field field = ReflectionUtil.getField(fieldName, ExternalTableData.class);
                Object fieldValue = ReflectionUtil.getFieldValue(field, cloneETD);
                queryObject.add(fieldValue != null ? fieldValue.toString() : "");
            }
        }

        if (isCancelled()) {
            return ExportResult.cancelResult();
        }

        return result;
    }

    /**
     * Called by converters for values that are exported as separate key-value rows instead of
     * table columns.
     */
    protected void addCustomPropertyEntry(String objectID, Property property, IValue propertyValue, Table table) {
        customPropertyEntries.add(new CustomPropertyEntry(objectID, property, propertyValue, table.getName()));
    }

    private void generateQueriesForCustomPropertyEntries() {
        // With no entries, no table is created and no query is queued.
        if (customPropertyEntries.isEmpty()) {
            return;
        }

        String[] tableHeader = ExportUtil.CUSTOM_PARAMETERS_ENTRIES_HEADERS;
        KeyValueTableToQueriesConverter tableConverter = new KeyValueTableToQueriesConverter(this);
        String tableName = ExportUtil.getDatabaseCustomParametersEntriesTableName(getDocument().getScenarioType(), localizedMessages);
        if (!getHelper().tableExists(tableName)) {
            CreateTableQuery createTableQuery = getHelper().createTable(tableName);
            // The Scenario column comes first because removeScenarioDataFromDatabase deletes rows
            // by matching this column.
            createTableQuery.addColumn("Scenario", ColumnType.Text);
            for (int i = 0; i < tableHeader.length; i++) {
                createTableQuery.addColumn(tableHeader[i], ColumnType.Text);
            }
            tableConverter.executeTableCreation(tableName, createTableQuery);
        }

        System.out.println("Generate queries for table " + tableName);

        BatchInsertQuery queryObject = getHelper().batchInsertInto(tableName);
        getQueries().add(queryObject);

        for (CustomPropertyEntry entry : customPropertyEntries) {
            // start a new batch before the parameter count gets close to the driver limit
            int queryObjectsToAddAmount = tableHeader.length * entry.getPropertyValue().getActualColumnsSize();
            // Example: with getMaxParameters of 1000 the cut-off is 990. A batch already at size
            // 985 receiving 4 headers times 3 value columns, 12 parameters, would reach 997, so a
            // fresh batch is started and queued.
            if (queryObject.getSize() + queryObjectsToAddAmount > (int) (queryObject.getMaxParameters() * 0.99)) {
                queryObject = getHelper().batchInsertInto(tableName);
                getQueries().add(queryObject);
            }

            // Each entry is one row: four fixed values, then the value columns written by the
            // converter using the header length, index 2 and BigText as passed here.
            queryObject.start();

            queryObject.add(getExportSettings().getTargetScenarioName());
            queryObject.add(entry.getTableName());
            queryObject.add(entry.getObjectID());
            queryObject.add(entry.getPropertyName());

            tableConverter.addPropertyValueToQuery(queryObject, tableHeader.length,
                    entry.getProperty(), entry.getPropertyValue(), 2, ColumnType.BigText);
        }
    }

    /**
     * Runs every queued query in list order through the helper. The callback receives (table,
     * value) pairs the helper shortened and turns each into a warning. An SQLException leaves a
     * generic error message in exportResult, and the connection is closed in every case.
     */
    private void writeQueries() {
        System.out.println("Saving data to DB");
        getMessageUpdater().accept("Saving data to DB");
        try {
            getHelper().execute(queries, shortenList -> {
                for (Pair<String, Object> shorten : shortenList) {
                    exportResult.addWarningMessage(String.format("Table %s value %s exceeds limit and was shorten to %d characters", shorten.getFirst(), shorten.getSecond(), 500));
                }
                return null;
            });
            getHelper().getConnection().close();
        } catch (SQLException e) {
            exportResult.setErrorMessage("An error occurred while exporting data to database.");
            LOGGER.error(e.getMessage(), e);
        } finally {
            try {
                getHelper().getConnection().close();
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Deletes rows whose Scenario column matches the target name. It covers every export table for
     * the scenario type, plus the scenario settings table and the external table. Missing tables
     * are skipped. All deletions are committed once at the end and the method returns true. An
     * SQLException stores an error and returns false, which makes exportDocument stop before
     * writing.
     */
    private boolean removeScenarioDataFromDatabase(AExportSettings exportSettings) {
        getMessageUpdater().accept("Clear scenario data from database");
        List<String> tableNamesList = ImportDatabaseManager.getExportTablesFromDatabase(getHelper(), getExportSettings().getScenario().getType(), localizedMessages);
        tableNamesList.add(ExportUtil.getExportableDatabaseScenarioSettingsTableName());
        tableNamesList.add(ExportUtil.getDatabaseExternalTableName());


        Connection connection = getHelper().getConnection();
        try {
            for (String tableName : tableNamesList) {
                if (getHelper().tableExists(tableName)) {
                    String query = "DELETE FROM %s WHERE %s LIKE %s ESCAPE '!'";
                    // The target name is escaped for LIKE before quoting, so it matches literally
                    // and wildcard characters in a scenario name cannot widen the delete.
                    String queryStr = String.format(query, getHelper().getQuotedTableName(tableName), getHelper().getQuotedColumnName("Scenario"), getHelper().getQuotedText(escapeLikePattern(exportSettings.getTargetScenarioName())));
                    System.out.println(queryStr);
                    Statement statement = connection.createStatement();
                    statement.execute(queryStr);
                }
            }
            connection.commit();
            return true;
        } catch (SQLException e) {
            exportResult.setErrorMessage("An error occurred while exporting data to database.");
            LOGGER.error(e.getMessage(), e);
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * Uses "!" as the LIKE escape character. It is doubled first so the escapes added afterwards
     * are not escaped again. Example: "a_b%" becomes "a!_b!%". "[" is escaped because SQL Server
     * treats it as the start of a character class.
     */
    private static String escapeLikePattern(String value) {
        return value.replace("!", "!!").replace("%", "!%").replace("_", "!_").replace("[", "![");
    }

    public DBConnectionProperties getConnectionProperties() {
        return exportSettings.getConnectionProperties();
    }

    /**
     * Requires exportSettings to be set; the helper is built once and then reused.
     */
    public DBHelper getHelper() {
        if (helper == null) {
            helper = DBHelper.from(getConnectionProperties());
        }
        return helper;
    }

    public List<IQuery> getQueries() {
        return queries;
    }

    public ExportDatabaseSettings getExportSettings() {
        return exportSettings;
    }

    public ExportResult getExportResult() {
        return exportResult;
    }

    /**
     * A later registration under the same table name replaces the earlier header map.
     */
    public void addTableHeader(String tableName, LinkedHashMap<String, ColumnType> headers) {
        tableHeadersByName.put(tableName, headers);
    }

    /**
     * Returns null for a table name that was never registered.
     */
    public LinkedHashMap<String, ColumnType> getTableHeaderByTableName(String tableName) {
        return tableHeadersByName.get(tableName);
    }

    public List<IQuery> getCustomParametersQueries() {
        return customParametersQueries;
    }

}
