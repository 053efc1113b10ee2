/*
 * Reads previously exported data back from a database. Instances only pass their managers and
 * callbacks to AImportManager. The two static helpers work without an instance. One lists the
 * scenarios recorded in the exported scenario settings table. The other finds the export tables
 * belonging to a scenario type by name prefix, which the export writer uses to know which tables
 * to clear.
 */
package com.garlania.service.business.import_export.database;

import com.garlania.data.IDBConnectionProperties;
import com.garlania.data.database.DBHelper;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CommonManager;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.ExternalTableManager;
import com.garlania.service.business.IconManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.StatisticsManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.business.InitialStateManager;
import com.garlania.service.business.import_export.AImportManager;
import com.garlania.service.business.import_export.ExportUtil;
import com.garlania.service.business.import_export.ImportingScenarioData;
import com.garlania.service.business.notification.StatusUpdateNotification;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.project_units.ProjectUnitsConversionManager;
import com.garlania.service.localization.LocalizedMessages;

import jakarta.persistence.EntityManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportDatabaseManager extends AImportManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImportDatabaseManager.class);

    public ImportDatabaseManager(ScenarioManager scenarioManager, PersistableManager persistableManager,
                                 CommonManager commonManager, TableManager tableManager,
                                 CustomTypeManager customTypeManager,
                                 InitialStateManager initialStateManager, ExperimentManager experimentManager,
                                 ProjectUnitManager projectUnitManager,
                                 ProjectUnitsConversionManager projectUnitsConversionManager,
                                 ExternalTableManager externalTableManager, StatisticsManager statisticsManager,
                                 IconManager iconManager, Consumer<String> messageUpdater,
                                 BusinessConfiguration businessConfiguration, Consumer<StatusUpdateNotification> statusUpdater,
                                 Consumer<Boolean> disableCancelFunction, BooleanSupplier isCancelledFunction,
                                 BiFunction<String, String, Boolean> notificationConfirmationFunction,
                                 EntityManager entityManager) {
        super(scenarioManager, persistableManager, commonManager, tableManager, customTypeManager, initialStateManager, experimentManager, projectUnitManager, projectUnitsConversionManager, externalTableManager, statisticsManager, iconManager, messageUpdater, businessConfiguration, statusUpdater, disableCancelFunction, isCancelledFunction, notificationConfirmationFunction, entityManager);
    }

    /**
     * Returns an empty list when the scenario settings table does not exist. Each row yields a
     * scenario from its Name and Type columns. Type must be the exact name of a ScenarioType
     * constant, otherwise valueOf throws IllegalArgumentException, which is not caught here and
     * reaches the caller.
     */
    public static List<ImportingScenarioData> getScenariosList(IDBConnectionProperties connectionProperties) {
        DBHelper helper = DBHelper.from(connectionProperties);
        ArrayList<ImportingScenarioData> result = new ArrayList<>();
        String scenarioSettingsPageName = ExportUtil.getExportableDatabaseScenarioSettingsTableName();
        if (helper.tableExists(scenarioSettingsPageName)) {
            // The connection and result set are closed by try-with-resources whether reading
            // finishes or fails.
            try (Connection connection = helper.getConnection();
                 ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM " + helper.getQuotedTableName(scenarioSettingsPageName))) {
                while (rs.next()) {
                    String scenarioName = rs.getString("Name");
                    ScenarioType scenarioType = ScenarioType.valueOf(rs.getString("Type"));
                    ImportingScenarioData existingDatabaseScenario = new ImportingScenarioData(scenarioName, scenarioType);
                    result.add(existingDatabaseScenario);
                }
            } catch (SQLException e) {
                LOGGER.warn("Database contains no scenarios");
                LOGGER.warn(e.getLocalizedMessage());
            }
        }
        return result;
    }


    /**
     * Lists every table the connection's metadata reports, across all catalogs and schemas since
     * both filters are null, and keeps those starting with "EXPORT_" plus the localized short name
     * of the scenario type. Any exception is logged and the names collected so far, possibly none,
     * are returned.
     */
    public static List<String> getExportTablesFromDatabase(DBHelper helper, ScenarioType scenarioType, LocalizedMessages localizedMessages) {
        List<String> tableNamesList = new ArrayList<>();
        try {
            String tableNamePrefix = "EXPORT_" + localizedMessages.getMessage(scenarioType.getShortName());
            String[] types = {"TABLE"};
            Connection connection = helper.getConnection();
            ResultSet tables = connection.getMetaData().getTables(null, null, "%", types);
            while (tables.next()) {
                String tName = tables.getString("TABLE_NAME");
                // The prefix is tried as-is, lower-cased and upper-cased because databases may
                // store unquoted identifiers in a different case. Example: prefix "EXPORT_Ab"
                // matches "export_ab_x" and "EXPORT_AB_X".
                if (tName.startsWith(tableNamePrefix) || tName.startsWith(tableNamePrefix.toLowerCase()) || tName.startsWith(tableNamePrefix.toUpperCase())) {
                    tableNamesList.add(tName);
                }
            }
            connection.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return tableNamesList;
    }
}
