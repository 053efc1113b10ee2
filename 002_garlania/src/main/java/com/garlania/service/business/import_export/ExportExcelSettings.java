/*
 * Export options for writing a scenario to Excel, which pass the four export flags straight to the
 * shared settings.
 */
package com.garlania.service.business.import_export;

import com.garlania.data.scenario.Scenario;

public class ExportExcelSettings extends AExportSettings {
    public ExportExcelSettings(Scenario scenario,
                               boolean exportExperimentsEnabled,
                               boolean exportEmptySheetsEnabled,
                               boolean exportInitialStatesEnabled,
                               boolean exportExternalTables) {
        // Uses the five-argument parent constructor, so unlike the database variant no target
        // scenario name is given.
        super(scenario,
                exportExperimentsEnabled,
                exportEmptySheetsEnabled,
                exportInitialStatesEnabled,
                exportExternalTables);
    }
}
