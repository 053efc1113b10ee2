/*
 * Saves the custom-table statistics of a non-simulation run to an external database through the
 * ASaveAllStatisticsToDatabase base. A test connection is made first, then a run row is stored,
 * and the custom-table queries are collected and run as one batch.
 */
package com.garlania.service.business.experiment.postprocessors;

import com.garlania.data.custom_type.CustomTypeClass;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.processing.AppliableExperiments;
import com.garlania.data.util.Timer;
import com.garlania.service.business.experiment.processor.ASaveAllStatisticsToDatabase;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For Not Simulation Experiments
 */
@CustomTypeClass(name = "i18n-SaveStatisticsToExternalDBNotSim-name")
@AppliableExperiments(types = { ExperimentType.CAPACITATED_VEHICLE_ROUTING_PROBLEM, ExperimentType.GFA, ExperimentType.GFA_WITH_ROADS, ExperimentType.NETWORK_OPTIMIZATION, ExperimentType.VEHICLE_ROUTING_PROBLEM })
public class SaveStatisticsToExternalDBNotSim extends ASaveAllStatisticsToDatabase {

	private static final Logger LOGGER = LoggerFactory.getLogger(SaveStatisticsToExternalDBNotSim.class);

	@Override
	public void run(IExperimentRun<?> result) {
		// Opens and closes a connection only to test it. On failure, nothing is saved and the run
		// stops with a warning log. A null connection still lets the run go ahead.
		try {
			Connection c = getHelper().getConnectionNotSafe();
			if (c != null)
				c.close();
		} catch (Exception exeption) {
			LOGGER.warn("Exception", exeption);
			return;
		}
		Timer.start("Save statistics to DB");
		// These fields belong to the base class, which reads them while building the queries.
		scenario = result.getScenario();
		dateTime = LocalDateTime.now();
		settings = result.getStatisticsContainer().getSettings();
		Timer.start("Create Service Tables");
		createRunTable();
		helper.disableConstraints("OUT_RUNS");
		// Gives the id that links the custom-table rows to this run; the row stores the scenario,
		// the current time and the experiment type text.
		long run_id = saveRun(scenario, dateTime, result.getExperimentData().getType().getText());
		Timer.end("Create Service Tables");
		// A fresh list that fillCustomTables fills and helper.execute then runs in one call.
		queries = new ArrayList<>();
		Timer.start("Preparing custom tables data");
		fillCustomTables(result, run_id, true);
		Timer.end("Preparing custom tables data");
		Timer.start("Saving to DB");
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
