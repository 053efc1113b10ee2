/*
 * Exports statistics for simulation-type runs: totals and daily rows of every visible, directly
 * collectable statistic, followed by the custom tables handled by the base class. Each export mode
 * can write nothing, one shared table, or a separate table per statistic.
 */
package com.garlania.service.business.experiment.postprocessors;

import com.garlania.data.custom_type.CustomTypeClass;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.processing.AppliableExperiments;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.util.Timer;

import java.io.File;
import java.util.List;

@CustomTypeClass(name = "i18n-Export-statistics-to-a-file-name")
@AppliableExperiments(types = { ExperimentType.COMPARISON, ExperimentType.RISK_ANALYSIS, ExperimentType.SAFETY_STOCK, ExperimentType.SIMULATION, ExperimentType.VARIATION })
public class ExportStatisticsToFileSim extends ExportStatisticsToFile {

	// Must be one of the combo strings exactly; any other value exports no totals.
	@Parameter(type = EditorType.StringCombo, name = "i18n-Parameter-Total-statistics-export-mode",
			comboboxValues = { "None", "Export to one table", "Export to separate tables" }, defaultStringValue = "Export to one table")
	private String exportTotalMode = "Export to one table";

	@Parameter(type = EditorType.StringCombo, name = "i18n-Parameter-Daily-statistics-export-mode",
			comboboxValues = { "None", "Export to one table", "Export to separate tables" }, defaultStringValue = "None")
	private String exportDetailedMode = "None";

	// Daily rows hold running totals when on, and the day's own value when off.
	@Parameter(type = EditorType.SwitchEditor, name = "i18n-Parameter-Accumulative-daily-statistics")
	boolean accumulateDaily = true;

	@Override
	public void run(IExperimentRun<?> result) {
		this.result = result;
		if (saveToDashboard)
			Utils.saveResultToALX(result);
		Timer.start("Total time");
		init(result);
		// init has already done these steps, so here the backslash and folder are in place and
		// only clearFolder runs again, before any file is written.
		if (!folder.endsWith("\\"))
			folder += "\\";
		File folderFile = new File(folder);
		if (!folderFile.exists())
			folderFile.mkdirs();
		if (clearFolder)
			clearFolder();
		Timer.start("Preparing data");
		// Charts are built without accumulation; the daily rows choose between running and per-day
		// values through the accumulateDaily argument instead.
		List<ChartData> charts = createChartsForCollectingStatistics(result, addKeys, false);
		Timer.end("Preparing data");
		// The fourth argument sets oneTable, which changes how Utils names the file, and so
		// whether charts share a file.
		if ("Export to one table".equals(exportTotalMode)) {
			Timer.start("Export totals");
			for (ChartData data : charts) {
				saveChartsData(data, addKeys, false, true, false);
			}
			Timer.end("Export totals");
		} else if ("Export to separate tables".equals(exportTotalMode)) {
			Timer.start("Export totals");
			for (ChartData data : charts) {
				saveChartsData(data, addKeys, false, false, false);
			}
			Timer.end("Export totals");
		}
		// Daily export is the same as above with daily on, so each row gets a day column.
		if ("Export to one table".equals(exportDetailedMode)) {
			Timer.start("Export dailys");
			for (ChartData data : charts) {
				saveChartsData(data, addKeys, true, true, accumulateDaily);
			}
			Timer.end("Export dailys");
		} else if ("Export to separate tables".equals(exportDetailedMode)) {
			Timer.start("Export dailys");
			for (ChartData data : charts) {
				saveChartsData(data, addKeys, true, false, accumulateDaily);
			}
			Timer.end("Export dailys");
		}
		Timer.start("Preparing custom tables data");
		// Custom tables are exported last, just as in the base run.
		List<ChartData> customTables = createCustomTablesForCollectingStatistics(result, addKeys);
		Timer.end("Preparing custom tables data");
		Timer.start("Export Custom Tables");
		for (ChartData data : customTables) {
			saveCustomTableData(data, addKeys);
		}
		Timer.end("Export Custom Tables");
		Timer.end("Total time");
	}

}
