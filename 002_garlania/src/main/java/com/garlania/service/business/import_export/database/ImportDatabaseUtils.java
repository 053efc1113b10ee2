/*
 * Reads import candidates from a database that a DBHelper reaches. getScenariosList turns each row
 * of the scenario settings table into an ImportingScenarioData holding the row's name and type; it
 * gets the table name from ExportUtil. getExportTablesFromDatabase lists the tables whose names
 * begin with "EXPORT_" plus the localized short name of a scenario type. Both methods log SQL
 * failures rather than throw them, and each returns the names it had collected before the failure.
 */
package com.garlania.service.business.import_export.database;

import com.garlania.data.IDBConnectionProperties;
import com.garlania.data.database.DBHelper;
import com.garlania.data.external_table.DBType;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.business.import_export.ExportUtil;
import com.garlania.service.business.import_export.ImportingScenarioData;
import com.garlania.service.localization.LocalizedMessages;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportDatabaseUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportDatabaseUtils.class);

    public static List<ImportingScenarioData> getScenariosList(IDBConnectionProperties connectionProperties) {
        DBHelper helper = DBHelper.from(connectionProperties);
        ArrayList<ImportingScenarioData> result = new ArrayList<>();

        String scenarioSettingsPageName = ExportUtil.getExportableDatabaseScenarioSettingsTableName();
        // Checking for the table first means a database without scenario settings gives an empty
        // list and never runs the query.
        if (helper.tableExists(scenarioSettingsPageName)) {
            try (
                    Connection connection = helper.getConnection();
                    ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM " + helper.getQuotedTableName(scenarioSettingsPageName))
            ) {
                while (rs.next()) {
                    String scenarioName = rs.getString("Name");
                    // The Type column must hold the exact name of a ScenarioType constant: valueOf
                    // throws IllegalArgumentException otherwise, and only SQLException is caught
                    // here.
                    ScenarioType scenarioType = ScenarioType.valueOf(rs.getString("Type"));
                    ImportingScenarioData existingDatabaseScenario = new ImportingScenarioData(scenarioName, scenarioType);
                    result.add(existingDatabaseScenario);
                }
            } catch (SQLException e) {
                // Rows read before the failure stay in the result, so the list may be partial
                // rather than empty.
                LOGGER.warn("Database contains no scenarios", e);
            }
        }

        return result;
    }

    public static List<String> getExportTablesFromDatabase(DBHelper helper, ScenarioType scenarioType, LocalizedMessages localizedMessages) {
        List<String> tableNamesList = new ArrayList<>();
        try {
            // For example, if the message for the short name is "Demo", the prefix is
            // "EXPORT_Demo".
            String tableNamePrefix = "EXPORT_" + localizedMessages.getMessage(scenarioType.getShortName());
            String[] types = {"TABLE"};
            Connection connection = helper.getConnection();
            DatabaseMetaData metaData = connection.getMetaData();
            // For MySQL the database name is the catalog, so only that database's tables are
            // listed. Other databases pass null, which applies no catalog filter. The pattern "%"
            // matches every table name.
            ResultSet tables = metaData.getTables(helper.getDbType().equals(DBType.mysql) ? helper.getDatabaseName() : null, null, "%", null);
            while (tables.next()) {
                String tName = tables.getString("TABLE_NAME");
                // Three case forms are tried because a database may store names in upper or lower
                // case. With the prefix "EXPORT_Demo", the names "EXPORT_Demo_A", "export_demo_a"
                // and "EXPORT_DEMO_A" match, but a mixed form such as "Export_Demo_A" does not.
                if (tName.startsWith(tableNamePrefix) || tName.startsWith(tableNamePrefix.toLowerCase()) || tName.startsWith(tableNamePrefix.toUpperCase())) {
                    tableNamesList.add(tName);
                }
            }
            connection.close();
        }
        catch (Exception e) {
            // Any exception is logged, and the names matched up to that point are still returned.
            LOGGER.error(e.getMessage(), e);
        }
        return tableNamesList;
    }

}
