package com.garlania.simulation;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

import com.garlania.AppTestBase;

/**
 * Simulation on the engine stand-in, started through the Open API on a small generated scenario.
 */
class SimulationJobsTest extends AppTestBase {

	@Autowired
	private SimScenarios scenarios;

	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void simulationRunsToTheEndAndKeepsTheStatisticsTheModelAdded() throws InterruptedException {
		long[] ids = scenarios.create("h20-sim");
		long rcId = run(ids, "SIMULATION");
		List<Map<String, Object>> runs = results(ids[1], 1);
		assertThat(runs).hasSize(1);
		assertThat(open(HttpMethod.GET, "/open/experiments/status?rcId=" + rcId, null, Map.class).getBody()).containsEntry("finished", true).containsEntry("failed", false);
		// the customers' demand reached the customers: the project's statistics manager counted the orders
		assertThat(jdbc.queryForObject("SELECT count(*) FROM st_values WHERE stat = 'i18n-StatisticsNames_DemandGeneratedOrdersByCustomer'"
				+ " AND container_id IN (SELECT statisticscontainer_id FROM modelrun WHERE id = ?)", Integer.class,
				((Number) runs.get(0).get("id")).longValue())).isPositive();
	}

	@Test
	@SuppressWarnings("unchecked")
	void safetyStockRunsAndItsResultBecomesAScenario() throws InterruptedException {
		long[] ids = scenarios.create("h20-sse");
		run(ids, "SAFETY_STOCK");
		List<Map<String, Object>> runs = results(ids[1], 1);
		assertThat(runs).singleElement().satisfies(r -> assertThat(r).containsEntry("type", "SAFETY_STOCK"));

		Map<String, Object> converted = open(HttpMethod.POST, "/open/convert/sse?runId=" + runs.get(0).get("id"),
				Map.of("resultName", "h20-sse-result", "projectId", ids[0]), Map.class).getBody();
		assertThat(converted).containsEntry("name", "h20-sse-result").containsEntry("type", "SIM");
	}

	@Test
	@SuppressWarnings("unchecked")
	void riskAnalysisRunsOnceItsTargetStatisticIsSet() throws InterruptedException {
		long[] ids = scenarios.create("h20b-ra");
		Map<String, Object> rc = open(HttpMethod.GET, "/open/experiments/get-run-configuration?rcId=" + rcId(ids, "RISK_ANALYSIS"), null, Map.class).getBody();
		// the whole settings object goes back, with its derived name, project and validation state
		((Map<String, Object>) rc.get("configuration")).put("targetStatName", Map.of("id", "i18n-StatisticsNames_AlphaServiceLevelProducts", "name", ""));
		Map<String, Object> updated = open(HttpMethod.POST, "/open/experiments/update-run-configuration", rc, Map.class).getBody();
		assertThat((Map<String, Object>) updated.get("configuration")).extractingByKey("targetStatName")
				.satisfies(t -> assertThat((Map<String, Object>) t).containsEntry("id", "i18n-StatisticsNames_AlphaServiceLevelProducts"));
		run(ids, "RISK_ANALYSIS");
		assertThat(results(ids[1], 1)).singleElement().satisfies(r -> assertThat(r).containsEntry("type", "RISK_ANALYSIS"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void aDemandParameterIsVariedAndAnIterationBecomesAScenario() throws InterruptedException {
		long[] ids = scenarios.create("h20b-var");
		String s = "?scenarioId=" + ids[1];
		assertThat(options("/open/variations/object-types" + s)).extracting(o -> o.get("id")).contains("DemandData_SIM_TO_FULL");
		String type = "&objectTypeId=DemandData_SIM_TO_FULL";
		Map<String, Object> demand = options("/open/variations/objects" + s + type + "&skip=0&take=100").get(0);
		String object = type + "&objectId=" + demand.get("id");
		assertThat(options("/open/variations/parameters" + s + object)).extracting(o -> o.get("id")).contains("quantity");
		assertThat(options("/open/variations/variation-types" + s + object + "&parameterId=quantity")).extracting(o -> o.get("id")).containsExactly("NUMBER_RANGE");

		long rcId = rcId(ids, "VARIATION");
		Map<String, Object> variation = open(HttpMethod.POST, "/open/variations/create-variable-parameter", Map.of("rcId", rcId, "tableSelections", List.of(),
				"apiVariation", variation(null, demand, 5, 15)), Map.class).getBody();
		Map<String, Object> updated = open(HttpMethod.PUT, "/open/variations/update-variable-parameter?rcId=" + rcId,
				variation(variation.get("id"), demand, 10, 20), Map.class).getBody();
		assertThat((Map<String, Object>) updated.get("data")).isEqualTo(Map.of("body", Map.of("min", 10.0, "max", 20.0, "step", 10.0)));

		run(ids, "VARIATION");
		Map<String, Object> result = results(ids[1], 1).get(0);
		Map<String, Object> table = open(HttpMethod.POST, "/open/experiments/variation-result?rcId=" + result.get("rcId"), null, Map.class).getBody();
		assertThat((List<Map<String, Object>>) table.get("entityList")).hasSize(2).first().satisfies(row -> assertThat(row.toString()).contains("quantity: 10", "i18n-StatisticsNames_TotalCosts"));
		assertThat(open(HttpMethod.GET, "/open/convert/variation?runId=" + result.get("id") + "&resultOptionId=1", null, Map.class).getBody()).containsEntry("type", "SIM");

		open(HttpMethod.DELETE, "/open/variations/delete-variable-parameter?rcId=" + rcId + "&variationId=" + variation.get("id"), null, Void.class);
		Map<String, Object> rc = open(HttpMethod.GET, "/open/experiments/get-run-configuration?rcId=" + rcId, null, Map.class).getBody();
		assertThat((List<?>) ((Map<String, Object>) rc.get("configuration")).get("variations")).isEmpty();
	}

	@Test
	void aVariationNeedsSelectedValuesAndAKnownParameter() {
		long[] ids = scenarios.create("h20b-var-rules");
		long rcId = rcId(ids, "VARIATION");
		Map<String, Object> demand = options("/open/variations/objects?scenarioId=" + ids[1] + "&objectTypeId=DemandData_SIM_TO_FULL&skip=0&take=1").get(0);
		assertThat(open(HttpMethod.POST, "/open/variations/has-selected-data?rcId=" + rcId + "&variationId=new&objectId=" + demand.get("id"), null, Boolean.class).getBody()).isFalse();
		Map<String, Object> linkList = new java.util.HashMap<>(variation(null, demand, 0, 0));
		linkList.put("variationType", Map.of("id", "LINK_LIST", "name", ""));
		assertThat(open(HttpMethod.POST, "/open/variations/create-variable-parameter", Map.of("rcId", rcId, "tableSelections", List.of(), "apiVariation", linkList), String.class)
				.getStatusCode().value()).isEqualTo(409);
		assertThat(open(HttpMethod.GET, "/open/variations/variation-types?scenarioId=" + ids[1] + "&objectTypeId=DemandData_SIM_TO_FULL&objectId=" + demand.get("id") + "&parameterId=noSuchParameter",
				null, String.class).getStatusCode().is2xxSuccessful()).isFalse();
	}

	@Test
	@SuppressWarnings("unchecked")
	void comparisonRunsEachSelectedScenario() throws InterruptedException {
		long[] ids = scenarios.create("h20b-cmp");
		long other = scenarios.add(ids[0], "h20b-cmp-other-" + ids[1]);
		Map<String, Object> rc = open(HttpMethod.GET, "/open/experiments/get-run-configuration?rcId=" + rcId(ids, "COMPARISON"), null, Map.class).getBody();
		((Map<String, Object>) rc.get("configuration")).put("selectedScenarioIdList", List.of(ids[1], other));
		open(HttpMethod.POST, "/open/experiments/update-run-configuration", rc, Map.class);
		run(ids, "COMPARISON");
		Map<String, Object> table = open(HttpMethod.POST, "/open/experiments/comparison-result?rcId=" + results(ids[1], 1).get(0).get("rcId"), null, Map.class).getBody();
		assertThat((List<Map<String, Object>>) table.get("entityList")).hasSize(2);
		assertThat(table.get("entityList").toString()).contains("description, className=CellString, value=h20b-cmp-other-");
	}

	private static Map<String, Object> variation(Object id, Map<String, Object> demand, double min, double max) {
		Map<String, Object> variation = new java.util.HashMap<>(Map.of("objectType", Map.of("id", "DemandData_SIM_TO_FULL", "name", ""), "object", demand,
				"parameter", Map.of("id", "quantity", "name", ""), "variationType", Map.of("id", "NUMBER_RANGE", "name", ""),
				"data", Map.of("body", Map.of("min", min, "max", max, "step", max - min))));
		variation.put("id", id);
		return variation;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> options(String path) {
		return (List<Map<String, Object>>) open(HttpMethod.GET, path, null, Map.class).getBody().get("list");
	}

	@SuppressWarnings("unchecked")
	private long rcId(long[] ids, String type) {
		List<Map<String, Object>> rcs = open(HttpMethod.GET, "/open/experiments/list?projectId=" + ids[0] + "&scenarioId=" + ids[1], null, List.class).getBody();
		return ((Number) rcs.stream().filter(rc -> type.equals(rc.get("type"))).findFirst().orElseThrow().get("id")).longValue();
	}

	/** Starts the project's run configuration of the type through the Open API; returns its id. */
	private long run(long[] ids, String type) {
		long rcId = rcId(ids, type);
		assertThat(open(HttpMethod.GET, "/open/experiments/run?rcId=" + rcId, null, Map.class).getBody()).containsEntry("experimentTypeId", type);
		return rcId;
	}

	/** The scenario's results once there are as many as expected (at most a minute later). */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> results(long scenarioId, int expected) throws InterruptedException {
		List<Map<String, Object>> runs = List.of();
		for (Instant end = Instant.now().plus(Duration.ofSeconds(60)); runs.size() < expected && Instant.now().isBefore(end); Thread.sleep(500)) {
			runs = open(HttpMethod.GET, "/open/experiments/results?scenarioId=" + scenarioId, null, List.class).getBody();
		}
		return runs;
	}

	@Test
	void anUnknownRunConfigurationIsRefused() {
		assertThat(open(HttpMethod.GET, "/open/experiments/run?rcId=987654321", null, String.class).getStatusCode().is2xxSuccessful()).isFalse();
		assertThat(open(HttpMethod.GET, "/open/experiments/status?rcId=987654321", null, String.class).getStatusCode().is2xxSuccessful()).isFalse();
	}
}
