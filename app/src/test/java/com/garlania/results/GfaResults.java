/*
 * Builds the GFA scenario with OptimizationScenarios in the constructor, opens its project through
 * the Open API, and reads the id of the scenario's GFA run configuration. All later calls go
 * through the injected GET function, so the project must be opened before the experiment is looked
 * up. run() then starts the analysis synchronously.
 */
package com.garlania.results;

import java.util.function.Function;

import org.springframework.context.ApplicationContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.experiment.OptimizationScenarios;

/**
 * A greenfield analysis scenario of its own, opened for the first user: two customers on the
 * equator at longitudes -1 and 1, each ordering 10 of one product a day over January 2024 (310
 * each), so the one new site belongs at (0, 0), about 111.32 km from each. Runs go through the
 * Open API.
 */
class GfaResults {

	/**
	 * All Open API calls here act as this user.
	 */
	static final String USER = OptimizationScenarios.ADMIN;

	/**
	 * The scenario, product and run configuration ids are fixed once by the constructor.
	 */
	final OptimizationScenarios scenarios;
	final long scenarioId;
	final long productId;
	final long rcId;
	private final Function<String, JsonNode> get;

	/** @param get an Open API GET of a path and query with the first user's key */
	GfaResults(ApplicationContext context, Function<String, JsonNode> get) {
		this.get = get;
		scenarios = new OptimizationScenarios(context);
		scenarioId = scenarios.scenario(ScenarioType.GFA);
		productId = scenarios.product(scenarioId, "P");
		scenarios.customer(scenarioId, "West", 0, -1, productId, 10, 1);
		scenarios.customer(scenarioId, "East", 0, 1, productId, 10, 1);
		long projectId = scenarios.inScenario(scenarioId, s -> s.getProjectId());
		// The project is opened first, because the Open API refuses scenarios outside the open
		// project.
		get.apply("/open/project/open?projectId=" + projectId);
		// Reads the id at /configuration/id of the response. asLong yields 0 if that node is
		// missing.
		rcId = get.apply("/open/experiments/experiment?scenarioId=" + scenarioId + "&experimentType=GFA").at("/configuration/id").asLong();
	}

	/** Runs the analysis and returns the run configuration of its result. */
	long run() {
		// The value returned is the response's experimentResultId field.
		return get.apply("/open/experiments/run-synchronously?rcId=" + rcId).get("experimentResultId").asLong();
	}
}
