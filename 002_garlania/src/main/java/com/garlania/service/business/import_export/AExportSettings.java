/*
 * Holds the options shared by every export format: the scenario to export, switches for
 * experiments, empty sheets, initial states and external tables, a target scenario name and a
 * cubic-symbol replacement flag. Lombok supplies the accessors and the no-argument and all-field
 * constructors.
 */
package com.garlania.service.business.import_export;

import com.garlania.data.scenario.Scenario;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public abstract class  AExportSettings {
    private Scenario scenario;
    private boolean exportExperimentsEnabled;
    private boolean exportEmptySheetsEnabled;
    private boolean exportInitialStatesEnabled;
    private boolean exportExternalTables;
    private String targetScenarioName;
    /**
     * This false default holds for the no-argument and five-argument constructors; the all-field
     * constructor sets the value explicitly.
     */
    private boolean cubicSymbolReplaceNeeded = false;

    /**
     * This shorter constructor leaves targetScenarioName null and cubicSymbolReplaceNeeded false,
     * so callers set those through the generated setters when needed.
     */
    public AExportSettings(Scenario scenario,
                           boolean exportExperimentsEnabled, boolean exportEmptySheetsEnabled,
                           boolean exportInitialStatesEnabled, boolean exportExternalTables) {
        this.scenario = scenario;
        this.exportExperimentsEnabled = exportExperimentsEnabled;
        this.exportEmptySheetsEnabled = exportEmptySheetsEnabled;
        this.exportInitialStatesEnabled = exportInitialStatesEnabled;
        this.exportExternalTables = exportExternalTables;
    }
}
