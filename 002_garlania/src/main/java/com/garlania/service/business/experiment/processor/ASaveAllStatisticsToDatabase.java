/*
 * Exports experiment statistics into database tables through a DBHelper: a run row in OUT_RUNS,
 * one table per statistic or dashboard chart, and optionally the lookup tables OUT_KEYS and
 * OUT_KEY_VALUES. saveRun supplies the run id that every data row starts with. The fill methods
 * either build a temporary ChartData for each collected statistic or reuse the dashboard charts.
 * For each, they create the target table if it is missing and push rows into BatchInsertQuery
 * objects gathered in queries. fillTable writes one row per drawable for totals or one row per day
 * for detailed output. Key values go out either as names or as ids from an in-memory cache that
 * mirrors the key tables.
 */
package com.garlania.service.business.experiment.processor;

import com.garlania.data.custom_type.DBConnectionProperties;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.database.BatchInsertQuery;
import com.garlania.data.database.ColumnType;
import com.garlania.data.database.CreateTableQuery;
import com.garlania.data.database.DBHelper;
import com.garlania.data.database.DropTableQuery;
import com.garlania.data.database.IQuery;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.processing.IExperimentPostProcessor;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.ChartType;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.ISettings;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.annotation.ValueType;
import com.garlania.data.statistics.dashboard.DashboardPage;
import com.garlania.data.statistics.drawable.DrawableListTemplate;
import com.garlania.data.statistics.drawable.IDrawable;
import com.garlania.data.statistics.template.IListTemplate;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.service.business.experiment.postprocessors.Utils;
import com.garlania.service.business.experiment.postprocessors.WithLocalizedMessages;
import com.garlania.service.localization.LocalizedMessages;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ASaveAllStatisticsToDatabase implements IExperimentPostProcessor, WithLocalizedMessages {

	private static final Logger LOGGER = LoggerFactory.getLogger(ASaveAllStatisticsToDatabase.class);
	/**
	 * Returned by getHelper, which calls connectToDatabase first while this is null.
	 */
	protected DBHelper helper;

	/**
	 * Its periods are looked up by name in fillTable to turn a PERIOD key into day numbers.
	 */
	protected Scenario scenario;
	protected LocalDateTime dateTime;
	/**
	 * Source of the collected statistics, their detail keys and their unit names.
	 */
	protected ISettings settings;

	@Parameter(type = EditorType.SwitchEditor, name = "i18n-Parameter-Save-result-to-anyLogistix")
	protected boolean saveToDashboard = false;
	
	/**
	 * The constructor gives this a fresh default DBConnectionProperties, so getDatabaseSettings
	 * does not return null unless it is reassigned.
	 */
	@Parameter(type = EditorType.DBConnectionProperties, name = "i18n-Parameter-Database-settings-beta")
	@ValidationField(scenarioType = ScenarioType.SIM, rule = ValidationFieldRuleEnum.DB_CONNECTION_VALIDATION)
	private DBConnectionProperties databaseSettings;
	
	/**
	 * Caches each StatisticsKey's id in OUT_KEYS, so the table is queried at most once per key.
	 */
	protected final Map<StatisticsKey, Long> keyIds;
	/**
	 * Per key id, caches each key value's id in OUT_KEY_VALUES; an inner map is created together
	 * with the keyIds entry.
	 */
	protected final Map<Long, Map<String, Long>> keyValueIds;
	/**
	 * A value of -1 means no id has been allocated yet, so the next new key asks the table for
	 * MAX(id)+1; after that, ids are counted up in memory.
	 */
	protected Long maxKeyId = -1L;
	protected Long maxKeyValueId = -1L;
	/**
	 * Not assigned in this class, so it must be set before any fill method runs; every batch those
	 * methods open is appended here.
	 */
	protected List<IQuery> queries;

	@Parameter(type= EditorType.SwitchEditor, name="i18n-Parameter-Clear-tables-before-export")
	protected boolean clearTablesBeforeExecution = false;
	
	/**
	 * Must be injected through setLocalizedMessages before the fill methods run, because they
	 * translate statistic names with it.
	 */
	private LocalizedMessages localizedMessages;
	
	public ASaveAllStatisticsToDatabase() {
		this.keyIds = new HashMap<>();
		this.keyValueIds = new HashMap<>();
		this.databaseSettings = new DBConnectionProperties();
	}

	private void connectToDatabase() {

	}

	public DBHelper getHelper() {
		if (helper == null) {
			connectToDatabase();
		}
		return helper;
	}

	/**
	 * Inserts id, scenario name, experiment and dateTime.toString() in that column order. The
	 * returned id is the run_id written at the start of every statistics row.
	 */
	protected long saveRun(Scenario scenario, LocalDateTime dateTime, String experiment) {

		long id = getNextId("OUT_RUNS", "id");

		getHelper().insertInto("OUT_RUNS").add(id).add(scenario.getName()).add(experiment)
				.add(dateTime.toString()).execute();

		return id;
	}

	/**
	 * Gives MAX(column)+1, for example 42 when the largest id is 41. Any exception from the query
	 * falls back to 0 and is only logged at debug level.
	 */
	protected long getNextId(String tableName, String columnName) {
		long id;
		try {
			id = getHelper().selectInt("SELECT MAX(" + columnName + ") FROM " + tableName) + 1;
		} catch (Exception e) {
			// query failed, using zero as an id
			LOGGER.debug("Exception", e);
			id = 0;
		}
		return id;
	}

	/**
	 * The key column references OUT_KEYS(id), so on a database that enforces the reference
	 * OUT_KEYS has to exist first.
	 */
	protected void createKeyValuesTable() {
		if (!getHelper().tableExists("OUT_KEY_VALUES")) {
			getHelper().createTable("OUT_KEY_VALUES").addColumn("id", ColumnType.Integer, true, null, true, false)
					.addColumn("key", ColumnType.Integer, false, "OUT_KEYS(id)", true, false)
					.addColumn("key_value", ColumnType.Text)
					.execute();
		}

	}

	/**
	 * Creates the table only when it is absent, so existing key rows and their ids survive across
	 * runs.
	 */
	protected void createKeysTable() {
		if (!getHelper().tableExists("OUT_KEYS")) {
			getHelper().createTable("OUT_KEYS").addColumn("id", ColumnType.Integer, true, null, true, false)
					.addColumn("key_name", ColumnType.Text).execute();
		}
	}

	/**
	 * Like the other create methods, this leaves an existing OUT_RUNS untouched, so run ids keep
	 * growing across exports.
	 */
	protected void createRunTable() {
		if (!getHelper().tableExists("OUT_RUNS")) {
			getHelper().createTable("OUT_RUNS").addColumn("id", ColumnType.Integer, true, null, true, false)
					.addColumn("scenario", ColumnType.Text).addColumn("experiment", ColumnType.Text)
					.addColumn("date", ColumnType.Text)
					.execute();
		}
	}

	/**
	 * Appends values for one drawable to query. TABLE and BARCHART add one row with value and
	 * unit, and expect the caller to have called query.start(). LINE adds one row per day with
	 * day, value and unit, and calls start itself. Detail keys are written as names or as lookup
	 * ids, depending on exportObjectsByName.
	 */
	protected void fillTable(long run_id, IDrawable drawable, ChartType chartType, IExperimentRun<?> result,
	                         BatchInsertQuery query, List<StatisticsKey> detailKeys,
	                         boolean accumulative, boolean exportObjectsByName) {
		// By default the value is read at the container's final time; a PERIOD key can replace
		// this below.
		int time = result.getStatisticsContainer().getTime();
		String statisticsName = localizedMessages.getMessage(drawable.getStatistics().getName());
		List<StatisticsKey> keyTypes = drawable.getKeys();
		List<String> keys = drawable.getKeyValues();
		Map<StatisticsKey, String> keysMap = new HashMap<>();
		// Pairs key types and key values by position, so getKeyValues must be at least as long as
		// getKeys.
		for (int i = 0; i < keyTypes.size(); i++) {
			keysMap.put(keyTypes.get(i), keys.get(i));
		}
		
		// With a known period, time becomes the period's last day counted from the run start,
		// starting at 1. An end nine days after the start gives 10. An unknown period name keeps
		// the container time.
		if (keysMap.get(StatisticsKeys.PERIOD) != null) {
			String periodName = keysMap.get(StatisticsKeys.PERIOD);
			TimePeriod timePeriod = scenario.getPeriods().stream()
				.filter(tp -> tp.getName().equals(periodName))
				.findFirst().orElse(null);
			if (timePeriod != null) {
				long days = ChronoUnit.DAYS.between(result.getStart().toLocalDate(), timePeriod.getEndDate());
				time = (int) days + 1;
			}
		}
		
		switch (chartType) {
			case TABLE:
			case BARCHART:
				// Row layout: run_id, statistic name, one value per detail key, then value and
				// unit. This is four values plus the key count.
				query.add(run_id);
				if (drawable instanceof DrawableListTemplate) {
					String statName = ((DrawableListTemplate) drawable).getSingleStatistics().getName();
					query.add(localizedMessages.getMessage(statName));
				} else {
					query.add(statisticsName);
				}
				// A key missing from keysMap yields null, which is written as is in name mode or
				// looked up as a null value in id mode.
				for (StatisticsKey detailKeyName : detailKeys) {
					String keyName = keysMap.get(detailKeyName);
					
					if (exportObjectsByName) {
						query.add(keyName);
					} else {
						query.add(getOrCreateKeyValueId(detailKeyName, keyName));
					}
				}
				// The value is read between prepare and cleanUp.
				drawable.prepare();
				double value = accumulative
						? drawable.getAccumulativeValue(time, false)
						: drawable.getValue(time, false);
				drawable.cleanUp();
				// Replace NaN and clamp extreme values before inserting
				if (Double.isNaN(value)) {
					// NaN is stored as -1, and values beyond ±1.7E308 are clamped, so infinities
					// become ±1.7E308.
					value = -1;
				}
				if (value > 1.7E308) {
					value = 1.7E308;
				} else if (value < -1.7E308) {
					value = -1.7E308;
				}
				query.add(value);
				IStatistics statistics = drawable.getStatistics();
				// These five statistics are always labelled "Product unit" instead of the unit
				// from settings.
				if (statistics.getName().equals("i18n-StatisticsNames_AvailableInventoryCustom")
						|| statistics.getName().equals("i18n-StatisticsNames_AvailableInventoryVolumeIntegralCustom")
						|| statistics.getName().equals("i18n-StatisticsNames_SafetyStockInventoryBased") 
						|| statistics.getName().equals("i18n-StatisticsNames_ProducedCustom") 
						|| statistics.getName().equals("i18n-StatisticsNames_AverageOnHandInventoryInProductUnitsDays")
						) {
					query.add("Product unit");
				} else {
					query.add(settings.getUnitName(drawable.getStatistics()));
				}
				break;
			case LINE:
				
				// Stays 0 without a known period, so the loop then writes days 0 through time
				// inclusive.
				int startDayNum = 0;
				if (keysMap.get(StatisticsKeys.PERIOD) != null) {
					String periodName = keysMap.get(StatisticsKeys.PERIOD);
					TimePeriod timePeriod = scenario.getPeriods().stream()
						.filter(tp -> tp.getName().equals(periodName))
						.findFirst().orElse(null);
					if (timePeriod != null) {
						// The first day is counted like the last one. For a period running from 3
						// to 9 days after the run start, t goes from 4 to 10, which gives seven
						// rows.
						long days = ChronoUnit.DAYS.between(result.getStart().toLocalDate(), timePeriod.getStartDate());
						startDayNum = (int) days + 1;
					}
				}
				String statName = statisticsName;
				if (drawable instanceof DrawableListTemplate) {
					// List templates use the single statistic's getText here, while TABLE rows use
					// its localized name.
					statName = ((DrawableListTemplate) drawable).getSingleStatistics().getText();
				}
				String unitName;
				statistics = drawable.getStatistics();
				if (statistics.getName().equals("i18n-StatisticsNames_AvailableInventoryCustom")
						|| statistics.getName().equals("i18n-StatisticsNames_AvailableInventoryVolumeIntegralCustom")
						|| statistics.getName().equals("i18n-StatisticsNames_SafetyStockInventoryBased")
						|| statistics.getName().equals("i18n-StatisticsNames_ProducedCustom")
						|| statistics.getName().equals("i18n-StatisticsNames_AverageOnHandInventoryInProductUnitsDays")) {
					unitName = "Product unit";
				} else {
					unitName = settings.getUnitName(drawable.getStatistics());
				}
				// prepare is called once for all days, and cleanUp only after the loop.
				drawable.prepare();
				for (int t=startDayNum; t<=time; t++) {
					// Each daily row takes five values plus the key count. When a row no longer
					// fits under the batch limit, a new batch for the same table is opened. The
					// reassignment stays local to this method, so the new batch is kept only
					// through queries.
					if (query.getSize() + detailKeys.size() + 6 > query.getMaxParameters()) {
						String tableName = query.getTableName();
						query = getHelper().batchInsertInto(tableName);
						queries.add(query);
					}
					query.start();
					query.add(run_id);
					query.add(statName);
					for (StatisticsKey detailKeyName : detailKeys) {
						String keyName = keysMap.get(detailKeyName);
						if (exportObjectsByName) {
							query.add(keyName);
						} else {
							query.add(getOrCreateKeyValueId(detailKeyName, keyName));
						}
					}
					value = accumulative
							? drawable.getAccumulativeValue(t, false)
							: drawable.getValue(t, false);
					// Replace NaN and clamp extreme values before inserting
					if (Double.isNaN(value)) {
						value = -1;
					}
					if (value > 1.7E308) {
						value = 1.7E308;
					} else if (value < -1.7E308) {
						value = -1.7E308;
					}
					// The day column is written before the value, matching the day/value/unit
					// column order of the detailed tables.
					query.add(t);
					query.add(value);
					query.add(unitName);

				}
				drawable.cleanUp();
				break;
			default:
				break;
		}
	}

	/**
	 * Writes one row per CustomTableData value array: run_id, localized name, owner name, then
	 * each cell. A chartType other than CUSTOM_TABLE writes nothing, and time is not read.
	 */
	protected void fillTable(long run_id, CustomTableData customTableData, String tableName, ChartType chartType, int time, BatchInsertQuery query) {
		switch (chartType) {
			case CUSTOM_TABLE:
				String statisticsName = localizedMessages.getMessage(customTableData.getName());
				for (int i=0; i<customTableData.getValues().size(); i++) {
					// Checks room for a whole row, the cells plus a margin of five, before
					// starting it, and opens a new batch for tableName when it would exceed the
					// limit.
					if (query.getSize() + customTableData.getValues().get(i).length + 5 > query.getMaxParameters()) {
						query = getHelper().batchInsertInto(tableName);
						queries.add(query);
					}
					query.start();
					query.add(run_id);
					query.add(statisticsName);
					query.add(customTableData.getOwnerName());
					for (int j=0; j<customTableData.getValues().get(i).length; j++) {
						query.add(customTableData.getValues().get(i)[j]);
					}

				}
				break;
			default:
				break;
		}
	}

	/**
	 * Resolves a key value to its OUT_KEY_VALUES id in two stages. First the key's OUT_KEYS id is
	 * found in the cache, by lookup, or by inserting a new row. Then the value's id is found the
	 * same way under that key id. Results are cached, so repeated pairs do not hit the database.
	 */
	protected long getOrCreateKeyValueId(StatisticsKey keyName, String keyValue) {
		long keyId;
		if (keyIds.containsKey(keyName)) {
			keyId = keyIds.get(keyName);
		} else {
			int i = getHelper().selectInt("SELECT id FROM " + getHelper().getQuotedTableName("OUT_KEYS") + " WHERE  "
					+ getHelper().getQuotedColumnName("key_name") + " =" + getHelper().getQuotedText(keyName.getName()));
			// A negative result from selectInt is taken as "not found".
			if (i >= 0) {
				keyId = i;
			} else {
				// If OUT_KEYS holds ids up to 4, the first new key gets 5 from getNextId and the
				// next one gets 6 from maxKeyId, with no further query.
				if (maxKeyId >= 0) {
					keyId = maxKeyId + 1;
				} else {
					keyId = getNextId("OUT_KEYS", "id");
				}
				maxKeyId = keyId;
				getHelper().insertInto("OUT_KEYS").add(keyId).add(keyName).execute();
			}
			keyIds.put(keyName, keyId);
			// The inner map starts empty even when the key already existed in the table, so its
			// values are still looked up one by one below.
			keyValueIds.put(keyId, new HashMap<>());
		}
		if (keyValueIds.get(keyId).containsKey(keyValue)) {
			return keyValueIds.get(keyId).get(keyValue);
		} else {
			long keyValueId;
			// Key values are matched only within this key id, so the same text under two keys gets
			// two ids.
			int i = getHelper()
					.selectInt(String.format("SELECT id FROM %s WHERE %s=%d AND %s =%s",
							getHelper().getQuotedTableName("OUT_KEY_VALUES"),
							getHelper().getQuotedColumnName("key"),
							keyId,
							getHelper().getQuotedColumnName("key_value"),
							getHelper().getQuotedText(keyValue)));
			if (i >= 0) {
				keyValueId = i;
			} else {
				// The value counter works like maxKeyId: one MAX query, then in-memory increments,
				// which assumes no other writer adds rows meanwhile.
				if (maxKeyValueId >= 0) {
					keyValueId = maxKeyValueId + 1;
				} else {
					keyValueId = getNextId("OUT_KEY_VALUES", "id");
				}
				maxKeyValueId = keyValueId;
				getHelper().insertInto("OUT_KEY_VALUES").add(keyValueId).add(keyId).add(keyValue).execute();
			}
			keyValueIds.get(keyId).put(keyValue, keyValueId);
			return keyValueId;
		}

	}

	/**
	 * Always true, so the caller is always asked before the export runs.
	 */
	public boolean askBeforeExecute() {
		return true;
	}

	public String askMessage(IExperimentRun<?> run) {
		String message = Messages.SimulationView_DoYouWantToExportExperimentResults;
		return message;
	}

	public String runMessage() {
		return Messages.SimulationView_SavingRunResults;
	}

	/**
	 * Removes every character outside the allowed class, for example "Run #1 (a).csv" becomes
	 * "Run1a.csv".
	 */
	public static String sanitizeFilename(String inputName) {
		return inputName.replaceAll("[^a-zA-Z0-9-_.]", "");
	}

	/**
	 * Writes one total row per drawable for each visible, directly collectable statistic. Custom
	 * tables and list templates are skipped here; custom tables are handled by fillCustomTables.
	 */
	protected void fillTotal(IExperimentRun<?> result, long run_id, boolean sameTableExport, boolean exportObjectsByName) {
		for (IStatistics st : settings.getAllCollectingStatistics()) {
			if (!settings.isDirectCollectable(st) 
					|| !st.isVisible()
					|| st.getValueType() == ValueType.CustomTable
					|| st instanceof IListTemplate) {
				continue;
			}
			String tableName = Utils.generateTableName(result, sameTableExport, st, false, localizedMessages);

			LOGGER.debug("Exporting (total) {} {}/{}", new Object[] {st.getText(), settings.getAllCollectingStatistics().indexOf(st)+1, settings.getAllCollectingStatistics().size()});

			// Since custom-table statistics were skipped above, this always creates a TABLE chart.
			// It is accumulative and has one drawable per item.
			ChartData fakeChart = new ChartData(
					st.getValueType() == ValueType.CustomTable ?
							ChartType.CUSTOM_TABLE : ChartType.TABLE);
			fakeChart.addStatistics(st);
			fakeChart.setAccumulative(true);
			fakeChart.setSortDrawables(false);
			fakeChart.setOneDrawablePerItem(true);
			// Columns are the statistic's collecting details followed by the container's
			// additional keys. The additional keys also go into the chart's detail keys, so table
			// columns and drawable keys line up.
			List<StatisticsKey> allKeys = new ArrayList<>(settings.getCollectingDetails(st));

			result.getStatisticsContainer().getAddKeys().forEach(key -> {
				allKeys.add(key);
				fakeChart.getDetailKeys().add(key);
			});
			// The chart is registered only after its statistic and detail keys are set.
			fakeChart.register(result.getStatisticsContainer());

			fillTotalQueriesFromChartData(result, run_id, fakeChart, tableName, allKeys, exportObjectsByName);

		}
	}

	/**
	 * Counterpart of fillTotal that handles only visible, directly collectable custom-table
	 * statistics. Their names come from generateCustomTableName, and sameTableExport plays no
	 * part.
	 */
	protected void fillCustomTables(IExperimentRun<?> result, long run_id, boolean exportObjectsByName) {
		for (IStatistics st : settings.getAllCollectingStatistics()) {
			if (!settings.isDirectCollectable(st) || !st.isVisible()
					|| st.getValueType() != ValueType.CustomTable) {
				continue;
			}
			String tableName = Utils.generateCustomTableName(result, st, localizedMessages);
			LOGGER.debug("Exporting (total) {} {}/{}", new Object[] {st.getText(), settings.getAllCollectingStatistics().indexOf(st)+1, settings.getAllCollectingStatistics().size()});
			ChartData fakeChart = new ChartData(ChartType.CUSTOM_TABLE);
			fakeChart.addStatistics(st);
			fakeChart.setAccumulative(true);
			fakeChart.setSortDrawables(false);
			fakeChart.setOneDrawablePerItem(true);
			List<StatisticsKey> allKeys = new ArrayList<>(settings.getCollectingDetails(st));

			result.getStatisticsContainer().getAddKeys().forEach(key -> {
				allKeys.add(key);
				fakeChart.getDetailKeys().add(key);
			});
			fakeChart.register(result.getStatisticsContainer());

			fillTotalQueriesFromChartData(result, run_id, fakeChart, tableName, allKeys, exportObjectsByName);
		}
	}

	/**
	 * Exports every dashboard chart as-is, into a table named with the Total prefix and the chart
	 * name, using the chart's own detail keys and accumulative flag.
	 */
	protected void fillTotalByChart(IExperimentRun<?> result, long run_id, boolean sameTableExport, boolean exportObjectsByName) {
		for (DashboardPage dashboardPage : result.getExperimentData().getDashboardData().getPages()) {
			for (ChartData chartData : dashboardPage.getCharts()) {

				String tableName = Messages.ASaveAllStatisticsToDatabase_Total_ + chartData.getName();
				LOGGER.debug("Exporting (total) {}", tableName);
				List<StatisticsKey> allKeys = new ArrayList<>(chartData.getDetailKeys());

				chartData.register(result.getStatisticsContainer());
				fillTotalQueriesFromChartData(result, run_id, chartData, tableName, allKeys, exportObjectsByName);
			}
		}
	}

	/**
	 * Prepares tableName and fills it with one total row per drawable. The table is dropped first
	 * when clearTablesBeforeExecution is set, and created if absent. The first statistic decides
	 * the schema, so the chart needs at least one statistic.
	 */
	private void fillTotalQueriesFromChartData(IExperimentRun<?> result, long run_id, ChartData chartData, String tableName, List<StatisticsKey> allKeys, boolean exportObjectsByName) {
		if (this.clearTablesBeforeExecution && getHelper().tableExists(tableName)) {
			getHelper().execute(new DropTableQuery(tableName, getHelper()));
		}

		if (!getHelper().tableExists(tableName)) {
			if (chartData.getStatistics().get(0).getValueType() == ValueType.CustomTable) {
				CreateTableQuery query = getHelper().createTable(tableName);
				query.addColumn("run_id", ColumnType.Integer, false, "OUT_RUNS(id)", true, false);
				query.addColumn("statistics", ColumnType.Text, false, null, true, false);
				query.addColumn("Object", ColumnType.Text);
				// For a custom table without data, the method returns before creating the table or
				// adding any batch.
				if (chartData.getCustomTableData().isEmpty()) {
					LOGGER.debug("No data found for Statistics: {}", tableName);
					return;
				}
				CustomTableData customTableData = chartData.getCustomTableData().get(0);
				for (int i=0; i<customTableData.getColumns().size(); i++) {
					query.addColumn(customTableData.getColumns().get(i), ColumnType.Text);
				}
				getHelper().execute(query);
				getHelper().disableConstraints(tableName);
			} else {
				CreateTableQuery query = getHelper().createTable(tableName);
				query.addColumn("run_id", ColumnType.Integer, false, "OUT_RUNS(id)", true, false);
				query.addColumn("statistics", ColumnType.Text, false, null, true, false);
				for (StatisticsKey key : allKeys) {
					// Key columns are text in name mode, or integers referencing
					// OUT_KEY_VALUES(id) in id mode.
					query.addColumn(key.getName(), exportObjectsByName ? ColumnType.Text : ColumnType.Integer, false, exportObjectsByName ? null : "OUT_KEY_VALUES(id)", false, false);
				}
				query.addColumn("value", ColumnType.Numeric);
				query.addColumn("unit", ColumnType.Text);

				getHelper().execute(query);
				getHelper().disableConstraints(tableName);
			}
		}
		BatchInsertQuery query = getHelper().batchInsertInto(tableName);
		queries.add(query);

		for (IDrawable drawable : chartData.getDrawables()) {
			// Reserves room for one total row, the keys plus five values, before each drawable.
			if (query.getSize()+ allKeys.size() + 5 > query.getMaxParameters()) {
				query = getHelper().batchInsertInto(tableName);
				queries.add(query);
			}
			query.start();
			fillTable(run_id, drawable, ChartType.TABLE, result, query, allKeys, chartData.isAccumulative(), exportObjectsByName);
		}

		// Custom table rows go into the current batch; fillTable opens more batches through
		// queries if needed.
		for (CustomTableData customTableData : chartData.getCustomTableData()) {
			fillTable(run_id, customTableData, tableName, ChartType.CUSTOM_TABLE, result.getStatisticsContainer().getTime(), query);
		}
	}

	/**
	 * Passes an empty filter, so every eligible statistic is exported.
	 */
	protected void fillDetailed(IExperimentRun<?> result, long run_id, boolean sameTableExport, boolean exportObjectsByName, boolean accumulativeDaily) {
		fillDetailed(result, run_id, new ArrayList<>(), sameTableExport, exportObjectsByName, accumulativeDaily);
	}
	
	/**
	 * Passes an empty filter for chart-based detailed export.
	 */
	protected void fillDetailedByChart(IExperimentRun<?> result, long run_id, boolean sameTableExport, boolean exportObjectsByName) {
		fillDetailedByChart(result, run_id, new ArrayList<>(), sameTableExport, exportObjectsByName);
	}

	/**
	 * Like fillTotalByChart but writes daily rows, into tables named with the Detailed prefix and
	 * the chart name.
	 */
	protected void fillDetailedByChart(IExperimentRun<?> result, long run_id, List<String> statisticsFilter, boolean sameTableExport, boolean exportObjectsByName) {
		for (DashboardPage dashboardPage : result.getExperimentData().getDashboardData().getPages()) {
			for (ChartData chartData : dashboardPage.getCharts()) {

				String tableName = Messages.ASaveAllStatisticsToDatabase_Detailed_ + chartData.getName();
				LOGGER.debug("Exporting (detailed) {}", tableName);
				List<StatisticsKey> allKeys = new ArrayList<>(chartData.getDetailKeys());

				chartData.register(result.getStatisticsContainer());

				fillDetailedQueriesFromChartData(result, run_id, chartData, tableName, allKeys, exportObjectsByName);
			}
		}
	}

	/**
	 * Detailed counterpart of fillTotalQueriesFromChartData. It adds a day column, writes one row
	 * per day through the LINE branch of fillTable, and reads getCustomTableData().get(0) without
	 * an emptiness check, so a custom-table chart needs at least one entry.
	 */
	private void fillDetailedQueriesFromChartData(IExperimentRun<?> result, long run_id, ChartData chartData, String tableName, List<StatisticsKey> allKeys, boolean exportObjectsByName) {
		if (this.clearTablesBeforeExecution && getHelper().tableExists(tableName)) {
			getHelper().execute(new DropTableQuery(tableName, getHelper()));
		}

		if (!getHelper().tableExists(tableName)) {
			if (chartData.getStatistics().get(0).getValueType() == ValueType.CustomTable) {
				CreateTableQuery query = getHelper().createTable(tableName);
				query.addColumn("run_id", ColumnType.Integer, false, "OUT_RUNS(id)", true, false);
				query.addColumn("statistics", ColumnType.Text, false, null, true, false);
				query.addColumn("Object", ColumnType.Text);
				CustomTableData customTableData = chartData.getCustomTableData().get(0);
				for (int i=0; i<customTableData.getColumns().size(); i++) {
					query.addColumn(customTableData.getColumns().get(i), ColumnType.Text);
				}
				getHelper().execute(query);
				getHelper().disableConstraints(tableName);
			} else {
				CreateTableQuery query = getHelper().createTable(tableName);
				query.addColumn("run_id", ColumnType.Integer, false, "OUT_RUNS(id)", true, false);
				query.addColumn("statistics", ColumnType.Text, false, null, true, false);
				for (StatisticsKey key : allKeys) {
					query.addColumn(key.getName(), exportObjectsByName ? ColumnType.Text : ColumnType.Integer, false, exportObjectsByName ? null : "OUT_KEY_VALUES(id)", false, false);
				}
				query.addColumn("day", ColumnType.Numeric);
				query.addColumn("value", ColumnType.Numeric);
				query.addColumn("unit", ColumnType.Text);

				getHelper().execute(query);
				getHelper().disableConstraints(tableName);
			}
		}

		BatchInsertQuery query = getHelper().batchInsertInto(tableName);
		queries.add(query);

		for (IDrawable drawable : chartData.getDrawables()) {
			// Reserves room for a drawable's full daily series before starting it, e.g. with time
			// 30 and 3 keys that is 30 × 9 = 270 values. fillTable still splits further when a
			// single series overflows.
			if (query.getSize()+ result.getStatisticsContainer().getTime()*(allKeys.size() + 6) > query.getMaxParameters()) {
				query = getHelper().batchInsertInto(tableName);
				queries.add(query);
			}

			fillTable(run_id, drawable, ChartType.LINE, result, query, allKeys, chartData.isAccumulative(), exportObjectsByName);
		}

		for (CustomTableData customTableData : chartData.getCustomTableData()) {
			fillTable(run_id, customTableData, tableName, ChartType.CUSTOM_TABLE, result.getStatisticsContainer().getTime(), query);
		}
	}

	/**
	 * A null or empty filter exports all eligible statistics; otherwise only statistics whose
	 * getName is in the list. accumulativeDaily decides whether daily values are cumulative.
	 */
	protected void fillDetailed(IExperimentRun<?> result, long run_id, List<String> statisticsFilter, boolean sameTableExport, boolean exportObjectsByName, boolean accumulativeDaily) {
		for (IStatistics st : settings.getAllCollectingStatistics()) {
			if (!settings.isDirectCollectable(st) || !st.isVisible()
					|| st.getValueType() == ValueType.CustomTable
					|| st instanceof IListTemplate
					|| statisticsFilter != null && !statisticsFilter.isEmpty()
					&& !statisticsFilter.contains(st.getName())) {
				continue;
			}
			LOGGER.debug("Exporting (detailed) {} {} / {}", new Object[] {st.getText(), settings.getAllCollectingStatistics().indexOf(st)+1, settings.getAllCollectingStatistics().size()});

			// The chart is created without a period of its own; the LINE branch of fillTable sets
			// the day range.
			ChartData fakeChart = new ChartData(ChartType.TABLE);
			fakeChart.setSortDrawables(false);
			fakeChart.setOneDrawablePerItem(true);
			fakeChart.addStatistics(st);
			fakeChart.setAccumulative(accumulativeDaily);
			List<StatisticsKey> allKeys = new ArrayList<>(settings.getCollectingDetails(st));

			result.getStatisticsContainer().getAddKeys().forEach(key -> {
				allKeys.add(key);
				fakeChart.getDetailKeys().add(key);
			});

			// The true argument asks generateTableName for the detailed variant of the name,
			// unlike the false passed in fillTotal.
			String tableName = Utils.generateTableName(result, sameTableExport, st, true, localizedMessages);

			fakeChart.register(result.getStatisticsContainer());
			fillDetailedQueriesFromChartData(result, run_id, fakeChart, tableName, allKeys, exportObjectsByName);
		}
	}

	public DBConnectionProperties getDatabaseSettings() {
		return databaseSettings;
	}

	@Override
	public void setLocalizedMessages(LocalizedMessages localizedMessages) {
		this.localizedMessages = localizedMessages;
	}

	/**
	 * Read by the surrounding export flow; this class itself only stores the switch value.
	 */
	public boolean isSaveToDashboard() {
		return saveToDashboard;
	}

}
