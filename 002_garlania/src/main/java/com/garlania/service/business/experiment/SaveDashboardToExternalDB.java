/*
 * Post-processing step for simulation experiments that exports run statistics to an external
 * database. It first probes the connection and stops with a warning if that fails. It then creates
 * the run, key and key-value tables, saves the run to get its id, and prepares total and daily
 * statistics according to two user-chosen modes. Each mode can be none, one shared table or
 * separate tables, and a switch chooses whether keys are exported by name. The prepared queries
 * run in a single call at the end; a SQL failure there is logged and not rethrown.
 */
package com.garlania.service.business.experiment;

import com.garlania.data.custom_type.CustomTypeClass;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.processing.AppliableExperiments;
import com.garlania.data.experiment.simulation.SimulationData;
import com.garlania.data.util.Timer;
import com.garlania.service.business.experiment.processor.ASaveAllStatisticsToDatabase;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomTypeClass(name = "i18n-SaveDashboardToExternalDB-name")
@AppliableExperiments(types = {ExperimentType.SIMULATION})
public class SaveDashboardToExternalDB extends ASaveAllStatisticsToDatabase {

    private static final Logger LOGGER = LoggerFactory.getLogger(SaveDashboardToExternalDB.class);

    // These strings are both the combo values offered to the user and the values run compares
    // against. A mode must match one of them exactly; any other value exports nothing for that
    // kind.
    private final String EXPORT_MODE_NONE = "i18n-SaveDashboardToExternalDB-EXPORT_MODE_NONE-None";
    private final String EXPORT_MODE_ONE_TABLE = "i18n-SaveDashboardToExternalDB-EXPORT_MODE_ONE_TABLE-Export to one table";
    private final String EXPORT_MODE_SEPARATE_TABLES = "i18n-SaveDashboardToExternalDB-EXPORT_MODE_SEPARATE_TABLES-Export to separate tables";

    // By default totals go to one table and daily statistics are not exported.
    @Parameter(type = EditorType.StringCombo, name = "i18n-Parameter-Accumulate-statistics-export-mode:", comboboxValues = {EXPORT_MODE_NONE, EXPORT_MODE_ONE_TABLE, EXPORT_MODE_SEPARATE_TABLES}, defaultStringValue = EXPORT_MODE_ONE_TABLE)
    private String exportTotalMode = EXPORT_MODE_ONE_TABLE;
    @Parameter(type = EditorType.StringCombo, name = "i18n-Parameter-Daily-statistics-export-mode:", comboboxValues = {EXPORT_MODE_NONE, EXPORT_MODE_ONE_TABLE, EXPORT_MODE_SEPARATE_TABLES}, defaultStringValue = EXPORT_MODE_NONE)
    private String exportDetailedMode = EXPORT_MODE_NONE;
    @Parameter(type = EditorType.SwitchEditor, name = "i18n-Parameter-Export-keys-by-name")
    protected boolean exportObjectsByName = false;

    public void run(IExperimentRun<?> result) {
        // Runs that are not simulations return before any database access.
        if (!(result.getExperimentData() instanceof SimulationData))
            return;
        // Opens and closes a connection only as a probe. On any failure the whole export is
        // skipped and a warning is logged.
        try {
            Connection c = getHelper().getConnectionNotSafe();
            if (c != null) c.close();
        } catch (Exception exeption) {
            LOGGER.warn("Exception", exeption);
            return;
        }

        LOGGER.debug("SaveStatisticsToExternalDB running");
        // Timer labels pair each start with its end, and this outer label encloses the inner
        // timings.
        Timer.start("Save statistics to DB");
        // The inherited scenario, dateTime and settings are set for this run before any table is
        // created or the run row is saved.
        scenario = result.getScenario();

        dateTime = LocalDateTime.now();
        settings = result.getStatisticsContainer().getSettings();

        Timer.start("Create Service Tables");
        createRunTable();
        helper.disableConstraints("OUT_RUNS");
        // The run row is saved before the statistics are prepared because its id is passed to
        // every fill call below.
        long run_id = saveRun(scenario, dateTime, result.getExperimentData().getType().getText());

        createKeysTable();
        helper.disableConstraints("OUT_KEYS");
        createKeyValuesTable();
        helper.disableConstraints("OUT_KEY_VALUES");
        Timer.end("Create Service Tables");

        // A new list is assigned for this run before the fill calls, and this is the list handed
        // to helper.execute at the end.
        queries = new ArrayList<>();

        Timer.start("Prepare total statistics");
        // The boolean argument is true for one table and false for separate tables. The none mode
        // matches neither branch and skips the fill.
        if (exportTotalMode.equals(EXPORT_MODE_ONE_TABLE)) {
            fillTotalByChart(result, run_id, true, exportObjectsByName);
        } else if (exportTotalMode.equals(EXPORT_MODE_SEPARATE_TABLES)) {
            fillTotalByChart(result, run_id, false, exportObjectsByName);
        }
        Timer.end("Prepare total statistics");
        Timer.start("Prepare detailed statistics");
        if (exportDetailedMode.equals(EXPORT_MODE_ONE_TABLE)) {
            fillDetailedByChart(result, run_id, true, exportObjectsByName);
        } else if (exportDetailedMode.equals(EXPORT_MODE_SEPARATE_TABLES)) {
            fillDetailedByChart(result, run_id, false, exportObjectsByName);
        }
        Timer.end("Prepare detailed statistics");

        Timer.start("Saving to DB");
        // A SQLException is only logged, so the timers below are still closed.
        try {
            helper.execute(queries, null);
        } catch (SQLException e) {
            LOGGER.warn("Exception", e);
        }
        Timer.end("Saving to DB");

        Timer.end("Save statistics to DB");
    }

    @Override
    public boolean askBeforeExecute() {
        return false;
    }
}
