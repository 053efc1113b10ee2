/*
 * Writes the custom-table statistics of a finished experiment run to semicolon-separated .txt
 * files in a chosen folder. run stores the run, and init copies the detail keys, scenario,
 * settings, experiment dates and last day into fields and prepares the folder. One CUSTOM_TABLE
 * chart is then built for each visible, directly collectable custom-table statistic, and each
 * chart is appended to its own file. The writing helpers read the fields that init sets, so init
 * must run before any save method. Files are opened for appending, and a header is written only
 * when createNewFile has just made the file, so later rows for the same name go under one header.
 */
package com.garlania.service.business.experiment.postprocessors;

import com.garlania.data.custom_type.CustomTypeClass;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.processing.AppliableExperiments;
import com.garlania.data.experiment.processing.IExperimentPostProcessor;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.ChartType;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.ISettings;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.annotation.ValueType;
import com.garlania.data.statistics.drawable.DrawableListTemplate;
import com.garlania.data.statistics.drawable.IDrawable;
import com.garlania.data.statistics.template.IListTemplate;
import com.garlania.data.util.Timer;
import com.garlania.service.domain.util.UserAwareFormatters;
import com.garlania.service.localization.LocalizedMessages;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For Not Simulation Experiments
 */
@CustomTypeClass(name = "i18n-Export-statistics-to-a-file-name")
@AppliableExperiments(types = {ExperimentType.CAPACITATED_VEHICLE_ROUTING_PROBLEM, ExperimentType.GFA, ExperimentType.GFA_WITH_ROADS, ExperimentType.NETWORK_OPTIMIZATION, ExperimentType.VEHICLE_ROUTING_PROBLEM})
public class ExportStatisticsToFile implements IExperimentPostProcessor,
		WithLocalizedMessages {

	private final static Logger LOGGER = LoggerFactory.getLogger(ExportStatisticsToFile.class);

	// When on, run first passes the result to Utils.saveResultToALX and then exports files as
	// usual.
	@Parameter(type = EditorType.SwitchEditor, name = "i18n-Parameter-Save-result-to-anyLogistix")
	protected boolean saveToDashboard = false;

	// Target directory; init adds a trailing backslash so file names can be appended to it
	// directly.
	@Parameter(type = EditorType.FolderChooser, name = "i18n-Parameter-Folder")
	protected String folder;

	// When on, init deletes the plain files directly inside the folder and leaves subfolders
	// untouched.
	@Parameter(type = EditorType.SwitchEditor, name = "i18n-Parameter-Clear-folder")
	protected boolean clearFolder = false;

	// Extra detail keys from the statistics container; they add columns after the StatisticsKeys
	// columns, and headers and rows must use this same list so the columns line up.
	protected List<StatisticsKey> addKeys;
	protected IExperimentRun<?> result;
	protected Scenario scenario;
	protected Settings settings;
	// Day 1 in getStartDay and getEndDay is this date, and period dates are counted in days from
	// it.
	protected LocalDate experimentStart;
	protected LocalDate experimentEnd;
	// Day count from the statistics container, used as the end day when a row has no known period.
	int lastDay;
	protected LocalizedMessages localizedMessages;

	@Override
	public void run(IExperimentRun<?> result) {
		// Kept in a field because the save methods pass it to Utils to build file names.
		this.result = result;
		if (saveToDashboard)
			Utils.saveResultToALX(result);
		Timer.start("Total time");
		// Must come before the tables are built, because addKeys and folder are read below.
		init(result);
		Timer.start("Preparing custom tables data");
		List<ChartData> customTables = createCustomTablesForCollectingStatistics(result, addKeys);
		Timer.end("Preparing custom tables data");
		Timer.start("Export Custom Tables");
		for (ChartData data : customTables) {
			saveCustomTableData(data, addKeys);
		}
		Timer.end("Export Custom Tables");
		Timer.end("Total time");
	}

	// Fills the shared fields from the run and makes sure the folder exists, optionally emptying
	// it.
	protected void init(IExperimentRun<?> result) {
		addKeys = result.getStatisticsContainer().getAddKeys();
		scenario = result.getScenario();
		settings = result.getExperimentData().getStatisticsSettings();
		experimentStart = result.getExperimentData().getActualStartDate().toLocalDate();
		experimentEnd= result.getExperimentData().getActualStopDate().toLocalDate();
		lastDay = result.getStatisticsContainer().getTime();
		// "out" becomes "out\", while a path that already ends in a backslash is kept as is.
		if (!folder.endsWith("\\"))
			folder += "\\";
		File folderFile = new File(folder);
		if (!folderFile.exists())
			folderFile.mkdirs();
		if (clearFolder)
			clearFolder();
	}

	protected void clearFolder() {
		File folderFile = new File(folder);
		// listFiles gives null when the path is not a readable directory, hence the check.
		File[] files = folderFile.listFiles();
		if (files != null) {
			for (File f : files) {
				if (!f.isDirectory())
					f.delete();
			}
		}
	}

	// Builds one TABLE chart per statistic that is directly collectable and visible, skipping
	// custom-table statistics and list templates. The chart's detail keys are the statistic's
	// collecting details followed by addKeys, it has one unsorted drawable per item, and register
	// attaches it to the container so it can supply values.
	static List<ChartData> createChartsForCollectingStatistics(
			IExperimentRun<?> result, List<StatisticsKey> addKeys, boolean accumulateDaily) {
		ISettings settings = result.getStatisticsContainer().getSettings();
		List<ChartData> charts = new ArrayList<>();
		for (IStatistics st : settings.getAllCollectingStatistics()) {
			if (settings.isDirectCollectable(st) && st.isVisible()) {
				if (st.getValueType() == ValueType.CustomTable)
					continue;
				if (st instanceof IListTemplate)
					continue;
				// Logs the statistic's 1-based position, e.g. the third of ten prints 3/10.
				LOGGER.debug("Preparing {} {}/{}", st.getText(), settings.getAllCollectingStatistics().indexOf(st) + 1, settings.getAllCollectingStatistics().size());
				ChartData fakeChart = new ChartData(ChartType.TABLE);
				fakeChart.addStatistics(st);
				fakeChart.setAccumulative(accumulateDaily);
				fakeChart.setSortDrawables(false);
				fakeChart.setOneDrawablePerItem(true);
				fakeChart.getDetailKeys().addAll(settings.getCollectingDetails(st));
				fakeChart.getDetailKeys().addAll(addKeys);
				fakeChart.register(result.getStatisticsContainer());
				charts.add(fakeChart);
			}
		}
		return charts;
	}
	// Does the reverse of the builder above and keeps only CustomTable statistics. Each chart is
	// named with the same Utils.generateCustomTableName that saveCustomTableData later uses for
	// the file.
	protected List<ChartData> createCustomTablesForCollectingStatistics(
			IExperimentRun<?> result, List<StatisticsKey> addKeys) {
		ISettings settings = result.getStatisticsContainer().getSettings();
		List<ChartData> charts = new ArrayList<>();
		for (IStatistics st : settings.getAllCollectingStatistics()) {
			if (settings.isDirectCollectable(st) && st.isVisible()) {
				if (st.getValueType() != ValueType.CustomTable)
					continue;
				String tableName = Utils.generateCustomTableName(result, st, localizedMessages);
				LOGGER.debug("Preparing {} {}/{}", st.getText(), settings.getAllCollectingStatistics().indexOf(st) + 1, settings.getAllCollectingStatistics().size());
				ChartData fakeChart = new ChartData(ChartType.CUSTOM_TABLE);
				fakeChart.setName(tableName);
				fakeChart.addStatistics(st);
				fakeChart.getDetailKeys().addAll(settings.getCollectingDetails(st));
				fakeChart.getDetailKeys().addAll(addKeys);
				fakeChart.register(result.getStatisticsContainer());
				charts.add(fakeChart);
			}
		}
		return charts;
	}

	// The file name comes from the chart's first statistic plus the daily and oneTable flags. When
	// several charts map to one name, their rows go into the same file.
	protected void saveChartsData(ChartData chart, List<StatisticsKey> addKeys, boolean daily, boolean oneTable, boolean accumulateDaily) {
		String fileName;
		fileName = Utils.generateTableName(result, oneTable, chart.getStatistics().get(0), daily, localizedMessages);

		String filename = folder + fileName + ".txt";
		try {
			File myObj = new File(filename);
			// createNewFile returns false when the file already exists; in that case the header is
			// skipped and rows are added below the existing ones.
			boolean fileExists = !myObj.createNewFile();
			// Opened in append mode so rows from earlier charts or calls are kept.
			FileWriter myWriter = new FileWriter(filename, true);
			if (!fileExists) {
				appendHeaders(addKeys, myWriter, daily);
			}
			for (IDrawable drawable : chart.getDrawables()) {
				appendTableData(drawable, daily, myWriter, accumulateDaily);
			}
			myWriter.close();
		} catch (IOException e) {
			LOGGER.debug("Cannot write to file " + filename, e);
		}
	}

	// Works like saveChartsData, but with the custom-table header and row layout.
	protected void saveCustomTableData(ChartData chart, List<StatisticsKey> addKeys) {
		String fileName;
		fileName = Utils.generateCustomTableName(result, chart.getStatistics().get(0), localizedMessages);

		String filename = folder + fileName + ".txt";
		try {
			File myObj = new File(filename);
			boolean fileExists = !myObj.createNewFile();
			FileWriter myWriter = new FileWriter(filename, true);
			if (!fileExists) {
				appendCustomTableHeaders(chart, addKeys, myWriter);
			}
			for (CustomTableData customTableData : chart.getCustomTableData()) {
				appendCustomTableData(customTableData, myWriter);
			}
			myWriter.close();
		} catch (IOException e) {
			LOGGER.warn("Cannot write to file " + filename, e);
		}
	}

	// Writes one line per value row: the localized statistic name, the owner name, then each cell
	// followed by ";". A row {5, null, "A"} gives name;owner;5;;A; with the 5 formatted by
	// UserAwareFormatters.
	private void appendCustomTableData(CustomTableData customTableData, FileWriter writer) throws IOException {
		String statisticsName = localizedMessages.getMessage( customTableData.getName());
		for (int i = 0; i < customTableData.getValues().size(); i++) {
			writer.write(statisticsName);
			writer.write(";");
			writer.write(customTableData.getOwnerName());
			writer.write(";");
			for (int j = 0; j < customTableData.getValues().get(i).length; j++) {
				Object value = customTableData.getValues().get(i)[j];
				if (value == null)
					writer.write("");
				else if (value instanceof Number)
					writer.write(UserAwareFormatters.format((Number) value));
				else
					writer.write(value.toString());
				writer.write(";");
			}
			writer.write("\n");
		}

	}


	// The row label is the drawable's statistic text, or for a DrawableListTemplate the text of
	// its single statistic. prepare must run before any value is read, and cleanUp follows the
	// last read. Daily mode writes one row per day from start to end inclusive; total mode writes
	// one row with the accumulated value at the end day.
	private void appendTableData(IDrawable drawable, boolean daily, FileWriter writer, boolean accumulateDaily) throws IOException {
		String statisticsName = drawable.getStatistics().getText();
		if (drawable instanceof DrawableListTemplate) {
			statisticsName = ((DrawableListTemplate) drawable).getSingleStatistics().getText();
		}

		List<StatisticsKey> keys = drawable.getKeys();
		List<String> keyValues = drawable.getKeyValues();
		Map<StatisticsKey, String> keysMap = new HashMap<>();
		// Keys and key values are paired by index, so both lists must have the same order and
		// length.
		for (int i = 0; i < keys.size(); i++) {
			keysMap.put(keys.get(i), keyValues.get(i));
		}
		String statAndKeyValuesString = generateStatisticsKeyValuesString(statisticsName, keysMap);
		String unitName = Utils.getUnitName(
				drawable.getStatistics(), settings);
		int endDay = getEndDay(keysMap);
		drawable.prepare();
		if (daily) {
			int startDayNum = getStartDay(keysMap);
			// With no PERIOD key this runs from day 0 to lastDay, which gives lastDay + 1 rows.
			for (int t = startDayNum; t <= endDay; t++) {
				writer.write(statAndKeyValuesString);
				writer.write(String.valueOf(t));
				writer.write(";");
				// accumulateDaily picks the running total up to day t instead of that day's own
				// value.
				double value = accumulateDaily ? drawable.getAccumulativeValue(t, false) : drawable.getValue(t, false);
				writer.write(UserAwareFormatters.format(value));
				writer.write(";");
				writer.write(unitName);
				writer.write(";\n");
			}
		} else {
			writer.write(statAndKeyValuesString);
			double value = drawable.getAccumulativeValue(endDay, false);
			writer.write(UserAwareFormatters.format(value));
			writer.write(";");
			writer.write(unitName);
			writer.write(";\n");
		}
		drawable.cleanUp();
	}

	// Builds the row prefix "name;" followed by one cell per key. A missing key leaves an empty
	// cell so that the values stay under the columns from appendHeaders.
	protected String generateStatisticsKeyValuesString(
			String statisticsName, Map<StatisticsKey, String> keysMap) {
		StringBuilder localBuilder = new StringBuilder();
		localBuilder.append(statisticsName);
		localBuilder.append(";");

		// Same key order as appendHeaders; changing one without the other shifts every column.
		for (int k = 0; k < StatisticsKeys.values().length; k++) {
			StatisticsKey detailKeyName = StatisticsKeys.values()[k];
			String keyValue = keysMap.get(detailKeyName);
			if (keyValue != null)
				localBuilder.append(keyValue);
			localBuilder.append(";");
		}
		for (StatisticsKey detailKeyName : addKeys) {
			String keyValue = keysMap.get(detailKeyName);
			if (keyValue != null)
				localBuilder.append(keyValue);
			localBuilder.append(";");
		}
		return localBuilder.toString();
	}

	// Finds the scenario period named by the PERIOD key and cuts its end at experimentEnd. It then
	// counts days from experimentStart and adds 1, so a period ending 9 days after the start gives
	// 10. A missing key or an unknown name gives lastDay.
	private int getEndDay(Map<StatisticsKey, String> keysMap) {
		String periodEndName = keysMap.get(StatisticsKeys.PERIOD);
		if (periodEndName != null) {
			String periodName = periodEndName;
			TimePeriod timePeriod = scenario.getPeriods().stream().filter(tp -> tp.getName().equals(periodName)).findFirst().orElse(null);
			if (timePeriod != null) {
				LocalDate endDate = timePeriod.getEndDate().isBefore(experimentEnd) ? timePeriod.getEndDate() : experimentEnd;
				long days = ChronoUnit.DAYS.between(experimentStart, endDate);
				return (int) days + 1;
			} else
				return lastDay;
		} else {
			return lastDay;
		}
	}

	// Uses the same numbering without the cut, so a period starting 4 days after experimentStart
	// gives 5. A missing key or an unknown period gives 0.
	private int getStartDay(Map<StatisticsKey, String> keysMap) {
		String periodName = keysMap.get(StatisticsKeys.PERIOD);
		if (periodName != null) {
			TimePeriod timePeriod = scenario.getPeriods().stream().filter(tp -> tp.getName().equals(periodName)).findFirst().orElse(null);
			if (timePeriod != null) {
				long days = ChronoUnit.DAYS.between(experimentStart, timePeriod.getStartDate());
				return (int) days + 1;
			}
		}
		return 0;
	}

	// withDay adds a "day" column between the key columns and "value", to match the daily rows.
	protected void appendHeaders(List<StatisticsKey> addKeys, FileWriter writer, boolean withDay) throws IOException {
		writer.write("Statistics");
		writer.write(";");
		for (int i = 0; i < StatisticsKeys.values().length; i++) {
			StatisticsKey stringKey = StatisticsKeys.values()[i];
			writer.write(stringKey.getName());
			writer.write(";");
		}
		for (StatisticsKey stringKey : addKeys) {
			writer.write(stringKey.getName());
			writer.write(";");
		}
		if (withDay) {
			writer.write("day");
			writer.write(";");
		}
		writer.write("value");
		writer.write(";");
		writer.write("unit");
		writer.write(";");
		writer.write("\n"); // line break
	}

	protected void appendCustomTableHeaders(ChartData chartData, List<StatisticsKey> addKeys, FileWriter writer) throws IOException {
		// With no data rows, no header is written, so the file created by the caller stays empty.
		if (chartData.getCustomTableData().isEmpty()) {
			LOGGER.debug("No data found for Statistics: {}", chartData.getStatistics().get(0).getText());
			return;
		}
		// The column names come from the first data entry only.
		CustomTableData customTableData = chartData.getCustomTableData().get(0);
		writer.write("Statistics");
		writer.write(";");
		writer.write("Object");
		writer.write(";");
		for (int i = 0; i < customTableData.getColumns().size(); i++) {
			writer.write(customTableData.getColumns().get(i));
			writer.write(";");
		}
		writer.write("\n");

	}

	public boolean isSaveToDashboard() {
		return saveToDashboard;
	}

	// Must be set before run, because file names and statistic names are localized through it.
	@Override
	public void setLocalizedMessages(LocalizedMessages localizedMessages) {
		this.localizedMessages = localizedMessages;
	}


}
