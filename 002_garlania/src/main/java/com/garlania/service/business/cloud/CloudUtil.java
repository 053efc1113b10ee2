/*
 * Holds string keys for cloud connection and scenario parameters, plus a chart lookup for model
 * runs that, as written, returns no charts.
 */
package com.garlania.service.business.cloud;

import com.garlania.data.experiment.simulation.ModelRun;
import com.garlania.data.statistics.ChartData;

import java.util.Collections;
import java.util.List;

public class CloudUtil {
	public static final String PASSWORD_PARAMETER_NAME = "Password";
	public static final String LOGIN_PARAMETER_NAME = "Login";
	public static final String DATABASE_NAME_PARAMETER_NAME = "Database name";
	public static final String DB_TYPE_PARAMETER_NAME = "Db type";
	public static final String ADDRESS_PARAMETER_NAME = "Address";
	public static final String SCENARIO_ID_PARAMETER_NAME = "Scenario id";
	public static final String INTERNAL_EXTENSIONS = "INTERNAL_TEMPLATES";

	public CloudUtil() {
	}

	/**
	 * Ignores the run, even a null one, and returns the shared immutable empty list, so callers
	 * must not add to the result.
	 */
	public static List<ChartData> getOutputCharts(ModelRun run) {
		return Collections.emptyList();
	}

}
