/*
 * Export options for writing a scenario to a database: it adds read-only connection properties to
 * the shared export settings, and Lombok's @Getter exposes them.
 */
package com.garlania.service.business.import_export;

import com.garlania.data.custom_type.DBConnectionProperties;
import com.garlania.data.scenario.Scenario;

import lombok.Getter;

@Getter
public class ExportDatabaseSettings extends AExportSettings {
    private final DBConnectionProperties connectionProperties;

    public ExportDatabaseSettings(Scenario scenario,
                                  boolean exportExperimentsEnabled,
                                  boolean exportEmptySheetsEnabled,
                                  boolean exportInitialStatesEnabled,
                                  boolean exportExternalTables,
                                  String targetScenarioName,
                                  DBConnectionProperties connectionProperties) {
        // The target name falls back to the scenario's own name when it is null or empty, so
        // passing "" exports under scenario.getName(); scenario must therefore be non-null.
        super(scenario,
                exportExperimentsEnabled,
                exportEmptySheetsEnabled,
                exportInitialStatesEnabled,
                exportExternalTables, targetScenarioName != null && !targetScenarioName.isEmpty() ? targetScenarioName : scenario.getName(), false);
        this.connectionProperties = connectionProperties;
    }
}
