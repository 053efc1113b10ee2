/*
 * Helpers for experiment post-processing that store a finished run in the workspace, build output
 * table names and pick a unit label for a statistic. A table name is built from the OUT_ prefix,
 * then either a shared name or a statistic's localized name, then a total or detailed suffix
 * (custom tables get none), then a suffix chosen by the experiment type. The result then goes
 * through filename sanitizing and a 63-character length check.
 */
package com.garlania.service.business.experiment.postprocessors;

import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.resource.Messages;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.Settings;
import com.garlania.data.util.StringUtilities;
import com.garlania.data.util.Timer;
import com.garlania.service.business.ALXWorkspace;
import com.garlania.service.localization.LocalizedMessages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

	private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class);

	public static final String	EXPORT_MODE_NONE						= "None";
	public static final String	EXPORT_MODE_ONE_TABLE					= "Export to one table";
	public static final String	EXPORT_MODE_SEPARATE_TABLES				= "Export to separate tables";

	/**
	 * Every generated output table name starts with this prefix, and the run, key and key-value
	 * table names below are built from it.
	 */
	public static final String	TABLES_PREFIX							= "OUT_";
	public static final String	RUN_TABLE_NAME							= TABLES_PREFIX + "RUNS";
	public static final String	KEYS_TABLE_NAME							= TABLES_PREFIX + "KEYS";
	public static final String	KEY_VALUES_TABLE_NAME					= TABLES_PREFIX + "KEY_VALUES";

	/**
	 * generateTableName appends one of these two suffixes before the run postfix, to tell total
	 * tables from detailed ones.
	 */
	public static final String	TOTAL									= "_TOTAL";
	public static final String	DETAILED								= "_DETAILED";
	public static final String	ALL_TABLES_EXPORT_TABLE_NAME			= "OUT_ALL_STATISTICS";

	/**
	 * The run is stored only when its statistics container has at least one item or some custom
	 * table data; a run with neither is skipped, and the timer is started only for a run that is
	 * stored.
	 */
	public static void saveResultToALX(IExperimentRun<?> result) {
		if (!result.getStatisticsContainer().getItems().isEmpty() || !result.getStatisticsContainer().getCustomTableData().isEmpty()) {
			Timer.start("Save result to ALX");
			ALXWorkspace.getInstance().getRunManager().add(result);
			Timer.end("Save result to ALX");
		}
	}

	/**
	 * Example: shared export of detailed data for a GFA run gives OUT_ALL_STATISTICS_DETAILED_GFA;
	 * a separate total table whose statistic localizes to Cost in a SIMULATION run gives
	 * OUT_Cost_TOTAL_SIM, both before sanitizing.
	 */
	public static String generateTableName(IExperimentRun<?> result, boolean sameTableExport, IStatistics st, boolean isDetailed, LocalizedMessages localizedMessages) {
		String tableName = null;

		if (sameTableExport) {
			tableName = ALL_TABLES_EXPORT_TABLE_NAME + (isDetailed ? DETAILED : TOTAL);
		} else {
			StringBuilder tableNameBuilder;
			// The localized text of the statistic name goes into the table name, not the key
			// itself, so the same statistic gets a different table name under a different locale.
			tableNameBuilder = new StringBuilder(TABLES_PREFIX + localizedMessages.getMessage(st.getName()) + (isDetailed ? DETAILED : TOTAL));
			tableName = tableNameBuilder.toString();
		}

		// The postfix is added before sanitizing, so it is part of the name that is cleaned and
		// counted against the 63-character limit.
		tableName = addRunPostfix(result, tableName);
		tableName = sanitizeTableName(tableName);
		return tableName;
	}

	/**
	 * Same steps as the separate-table branch of generateTableName, but with no total or detailed
	 * suffix, so Cost in a VARIATION run gives OUT_Cost_VAR.
	 */
	public static String generateCustomTableName(IExperimentRun<?> result, IStatistics st, LocalizedMessages localizedMessages) {
		String tableName = null;
		tableName = TABLES_PREFIX + localizedMessages.getMessage(st.getName());
		tableName = addRunPostfix(result, tableName);
		tableName = sanitizeTableName(tableName);
		return tableName;
	}

	public static String sanitizeTableName(String tableName) {
		// sanitize table name
		tableName = StringUtilities.sanitizeFilename(tableName);

		// shorten names longer than 63 characters by dropping underscores
		if (tableName.length() > 63) {
			// Removing every underscore is the only shortening step: a 70-character name with
			// eight underscores drops to 62 and passes, one with five drops to 65 and is still too
			// long.
			tableName = tableName.replace("_", "");;
		}
		// A name still over 63 characters is not cut further; it is returned as it is, with only a
		// warning logged.
		if (tableName.length() > 63) {
			// add warning
			LOGGER.warn("Table name: {} can be too long for some database types.", tableName);
		}
		return tableName;
	}

	/**
	 * Each listed experiment type appends its own fixed suffix, for example GFA_WITH_ROADS gives
	 * _GFA_ROADS; a type not listed falls to default and the name comes back unchanged.
	 */
	public static String addRunPostfix(IExperimentRun<?> result, String tableName) {
		switch (result.getExperimentData().getType()) {
		case GFA:
			return tableName + "_GFA";
		case GFA_WITH_ROADS:
			return tableName + "_GFA_ROADS";
		case SIMULATION:
			return tableName + "_SIM";
		case COMPARISON:
			return tableName + "_COMP";
		case VARIATION:
			return tableName + "_VAR";
		case NETWORK_OPTIMIZATION:
			return tableName + "_NO";
		case RISK_ANALYSIS:
			return tableName + "_RISK";
		case SAFETY_STOCK:
			return tableName + "_SSE";
		case CAPACITATED_VEHICLE_ROUTING_PROBLEM:
			return tableName + "_CTO";
		case VEHICLE_ROUTING_PROBLEM:
			return tableName + "_TO";
		case LAST_MILE_OPTIMIZATION:
			return tableName + "_MILK";
		default:
			return tableName;
		}
	}

	/**
	 * Five statistic name keys, matched exactly, get the product-unit message; every other
	 * statistic gets the unit from the settings, converted with String.valueOf.
	 */
	public static String getUnitName(IStatistics statistics, Settings settings) {
		if (statistics.getName().equals("i18n-StatisticsNames_AvailableInventoryCustom") || statistics.getName().equals("i18n-StatisticsNames_AvailableInventoryVolumeIntegralCustom")
				|| statistics.getName().equals("i18n-StatisticsNames_SafetyStockInventoryBased") || statistics.getName().equals("i18n-StatisticsNames_ProducedCustom")
				|| statistics.getName().equals("i18n-StatisticsNames_AverageOnHandInventoryInProductUnitsDays")) {
			return Messages.Utils_Product_unit;
		} else {
			return String.valueOf(settings.getUnit(statistics));
		}
	}

}
