/*
 * Creates small simulation scenarios through SimScenarios, edits their run configurations and
 * variations as JSON maps over the Open API, starts runs, and then polls until results appear. The
 * tests check statuses, result tables and statistic values read straight from the database. The
 * create call returns the project id at index 0 and the scenario id at index 1, which rcId uses to
 * find the run configuration of a type. run only starts a run, so results or awaitStatus must
 * follow before anything is checked. Configuration edits keep one order: read the whole
 * configuration, change entries of its configuration map, post it back, then run.
 */
package com.garlania.simulation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import jakarta.persistence.EntityManagerFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.garlania.AppTestBase;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.sourcing.SiteNumberEntry;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleSplitRatio;
import com.garlania.service.business.CommonManager;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;

/**
 * Simulation on the engine stand-in, started through the Open API on a small generated scenario.
 */
class SimulationJobsTest extends AppTestBase {

	/**
	 * Creates the scenarios and edits their policies, travel times and sourcing; its ADMIN user
	 * signs the direct scenario edit.
	 */
	@Autowired
	private SimScenarios scenarios;

	@Autowired
	private JdbcTemplate jdbc;

	/**
	 * Its second-level cache is cleared before a variation run so that the variation is read from
	 * the database.
	 */
	@Autowired
	private EntityManagerFactory entityManagerFactory;

	/**
	 * Runs the direct scenario edit in one transaction.
	 */
	@Autowired
	private PlatformTransactionManager transactionManager;

	@Autowired
	private ScenarioManager scenarioManager;

	@Autowired
	private PersistableManager persistableManager;

	@Autowired
	private CommonManager commonManager;

	@Autowired
	private CustomTypeManager customTypeManager;

	@Test
	void simulationRunsToTheEndAndKeepsTheStatisticsTheModelAdded() throws InterruptedException {
		long[] ids = scenarios.create("h20-sim");
		// read by scenario and type or by id, the configuration names its post-processor alike
		assertThat(get("/open/experiments/experiment?scenarioId=" + ids[1] + "&experimentType=SIMULATION").at("/configuration/postProcessor/name").asText())
				.isEqualTo(get("/open/experiments/get-run-configuration?rcId=" + rcId(ids, "SIMULATION")).at("/configuration/postProcessor/name").asText()).isEqualTo("Save to dashboard");
		// The run configuration id serves the status check, and the results list, polled until one
		// result appears, gives the model run id used in SQL.
		long rcId = run(ids, "SIMULATION");
		List<Map<String, Object>> runs = results(ids[1], 1);
		assertThat(runs).hasSize(1);
		// Once the result is listed, the status must already report finished and not failed.
		assertThat(open(HttpMethod.GET, "/open/experiments/status?rcId=" + rcId, null, Map.class).getBody()).containsEntry("finished", true).containsEntry("failed", false);
		// the customers' demand reached the customers: the project's statistics manager counted the orders
		assertThat(jdbc.queryForObject("SELECT count(*) FROM st_values WHERE stat = 'i18n-StatisticsNames_DemandGeneratedOrdersByCustomer'"
				+ " AND container_id IN (SELECT statisticscontainer_id FROM modelrun WHERE id = ?)", Integer.class,
				((Number) runs.get(0).get("id")).longValue())).isPositive();
	}

	@Test
	@SuppressWarnings("unchecked")
	void safetyStockRunsAndItsResultBecomesAScenario() throws InterruptedException {
		long[] ids = scenarios.create("h20-sse", 1, 1e-5);
		scenarios.minMaxPolicy(ids[1], 200, 1500, 100);
		// The whole run configuration is read so that posting it back changes only serviceLevel
		// and replicationsNumber.
		Map<String, Object> rc = open(HttpMethod.GET, "/open/experiments/get-run-configuration?rcId=" + rcId(ids, "SAFETY_STOCK"), null, Map.class).getBody();
		((Map<String, Object>) rc.get("configuration")).putAll(Map.of("serviceLevel", 95, "replicationsNumber", 2));
		open(HttpMethod.POST, "/open/experiments/update-run-configuration", rc, Map.class);
		run(ids, "SAFETY_STOCK");
		List<Map<String, Object>> runs = results(ids[1], 1);
		assertThat(runs).singleElement().satisfies(r -> assertThat(r).containsEntry("type", "SAFETY_STOCK"));
		// weekly orders of 36, 18 and 14 (Berlin, Hamburg, Munich) on days 0, 7, 14, 21 and 28: the increment is
		// their sum, 340; the DC starts with 100 + 340, is not replenished and ends at 100, the lowest level, whose
		// drop already holds 5 % of the ordered quantity: 340 - 100 in each replication
		assertThat(jdbc.queryForList("SELECT values[array_length(values, 1)] FROM st_values WHERE stat = 'i18n-StatisticsNames_SafetyStockInventoryBased'"
				+ " AND container_id IN (SELECT statisticscontainer_id FROM safetystockrun WHERE id = ?)", Double.class,
				((Number) runs.get(0).get("id")).longValue())).containsExactly(240.0, 240.0);

		// Conversion needs a result name and the target project; the new scenario comes back with
		// type SIM.
		Map<String, Object> converted = open(HttpMethod.POST, "/open/convert/sse?runId=" + runs.get(0).get("id"),
				Map.of("resultName", "h20-sse-result", "projectId", ids[0]), Map.class).getBody();
		assertThat(converted).containsEntry("name", "h20-sse-result").containsEntry("type", "SIM");
		// the result's tables show it (Safety Stock (Inventory Based) per replication, then DC with Capacity), and the
		// scenario's DC gets it in its Min-Max policy, whose initial stock 100 grows by it
		assertThat(get("/open/experiments/result?rcId=" + runs.get(0).get("rcId") + "&skip=0&take=10").findValues("propertiesList"))
				.extracting(row -> row.get(5).get("value").asDouble()).containsExactly(240.0, 240.0, 240.0);
		// 100 + 240 = 340 is the converted DC's stock, listed with the safety stock 240.
		assertThat(scenarios.safetyStocks(((Number) converted.get("id")).longValue())).containsExactly(List.of("DC Berlin", 340.0, 240.0));
	}

	@Test
	@SuppressWarnings("unchecked")
	void riskAnalysisRunsOnceItsTargetStatisticIsSet() throws InterruptedException {
		long[] ids = scenarios.create("h20b-ra", 1, 1e-5);
		scenarios.travelTime(ids[1], 2);
		// The whole configuration is read so that the post changes only the target statistic and
		// the replication count.
		Map<String, Object> rc = open(HttpMethod.GET, "/open/experiments/get-run-configuration?rcId=" + rcId(ids, "RISK_ANALYSIS"), null, Map.class).getBody();
		// the whole settings object goes back, with its derived name, project and validation state
		((Map<String, Object>) rc.get("configuration")).putAll(Map.of("targetStatName", Map.of("id", "i18n-StatisticsNames_AlphaServiceLevelProducts", "name", ""), "replicationsNumber", 3));
		// The response echoes the saved configuration, so the target statistic's id is checked on
		// it.
		Map<String, Object> updated = open(HttpMethod.POST, "/open/experiments/update-run-configuration", rc, Map.class).getBody();
		assertThat((Map<String, Object>) updated.get("configuration")).extractingByKey("targetStatName")
				.satisfies(t -> assertThat((Map<String, Object>) t).containsEntry("id", "i18n-StatisticsNames_AlphaServiceLevelProducts"));
		run(ids, "RISK_ANALYSIS");
		List<Map<String, Object>> runs = results(ids[1], 1);
		assertThat(runs).singleElement().satisfies(r -> assertThat(r).containsEntry("type", "RISK_ANALYSIS"));
		// every chart is drawn; the lead-time histograms hold the mean and the longest lead time of each replication on
		// each day from the first delivery (day 2) to the end (day 32), 3 x 31 values: the 2 days every order travelled
		var result = open(HttpMethod.GET, "/open/experiments/result?rcId=" + runs.get(0).get("rcId") + "&skip=0&take=10", null, JsonNode.class);
		assertThat(result.getStatusCode().value()).isEqualTo(200);
		List<String> histograms = new java.util.ArrayList<>();
		// Only pages whose name ends in Lead Time are used, and from each the first entity of its
		// second chart.
		result.getBody().get("pages").forEach(p -> {
			if (p.at("/page/name").asText().endsWith("Lead Time")) {
				histograms.add(p.at("/charts/1/data/entityList/0/pointList").toString());
			}
		});
		// The serialised point list is compared as text, so key order and number formats must
		// match exactly.
		assertThat(histograms).hasSize(2).containsOnly("[{\"x\":2.0,\"y\":93.0},{\"x\":2.01,\"y\":93.0}]");
	}

	@Test
	@SuppressWarnings("unchecked")
	void aDemandParameterIsVariedAndAnIterationBecomesAScenario() throws InterruptedException {
		long[] ids = scenarios.create("h20b-var");
		String s = "?scenarioId=" + ids[1];
		// The demand object type must be offered for variation in this scenario.
		assertThat(options("/open/variations/object-types" + s)).extracting(o -> o.get("id")).contains("DemandData_SIM_TO_FULL");
		String type = "&objectTypeId=DemandData_SIM_TO_FULL";
		// the demands of the Berlin, Hamburg and Munich customers; the one DC stands in Berlin
		Map<String, Object> demand = options("/open/variations/objects" + s + type + "&skip=0&take=100").get(1);
		String object = type + "&objectId=" + demand.get("id");
		assertThat(options("/open/variations/parameters" + s + object)).extracting(o -> o.get("id")).contains("quantity");
		// For a demand's quantity, a number range is the only variation type offered.
		assertThat(options("/open/variations/variation-types" + s + object + "&parameterId=quantity")).extracting(o -> o.get("id")).containsExactly("NUMBER_RANGE");

		long rcId = rcId(ids, "VARIATION");
		// variation(null, …) creates a new variation from 5 to 15 in steps of 10; the response
		// carries its new id for the update and the deletion.
		Map<String, Object> variation = open(HttpMethod.POST, "/open/variations/create-variable-parameter", Map.of("rcId", rcId, "tableSelections", List.of(),
				"apiVariation", variation(null, demand, 5, 15)), Map.class).getBody();
		Map<String, Object> updated = open(HttpMethod.PUT, "/open/variations/update-variable-parameter?rcId=" + rcId,
				variation(variation.get("id"), demand, 10, 20), Map.class).getBody();
		// The update to 10..20 comes back with step max − min = 10, giving the two iterations 10
		// and 20.
		assertThat((Map<String, Object>) updated.get("data")).isEqualTo(Map.of("body", Map.of("min", 10.0, "max", 20.0, "step", 10.0)));

		entityManagerFactory.getCache().evictAll(); // the run reads the variation back from the database, as after a restart
		run(ids, "VARIATION");
		Map<String, Object> result = results(ids[1], 1).get(0);
		Map<String, Object> table = open(HttpMethod.POST, "/open/experiments/variation-result?rcId=" + result.get("rcId"), null, Map.class).getBody();
		// One row per iteration; the first row's text names quantity 10 and the total costs
		// statistic.
		assertThat((List<Map<String, Object>>) table.get("entityList")).hasSize(2).first().satisfies(row -> assertThat(row.toString()).contains("quantity: 10", "i18n-StatisticsNames_TotalCosts"));
		// transport at 0.05 per m3 and km: 5 weekly orders of 14.72 million m3 to Munich (504.416 km) and of
		// 10, then 20 m3 to Hamburg (255.25 km)
		double[] totalCosts = totalCosts(table);
		// 5 × 0.05 × 14.72e6 × 504.416 ≈ 1.856e9 dominates; the tolerance of 1e4 is small against
		// it.
		assertThat(totalCosts[0]).isCloseTo(5 * 0.05 * (14.72e6 * 504.416 + 10 * 255.25), within(1e4));
		// Raising Hamburg's quantity from 10 to 20 adds 5 × 0.05 × 10 × 255.25 = 638.125.
		assertThat(totalCosts[1] - totalCosts[0]).isCloseTo(5 * 0.05 * 10 * 255.25, within(0.1));
		// Converting with resultOptionId=1 yields a scenario of type SIM.
		assertThat(open(HttpMethod.GET, "/open/convert/variation?runId=" + result.get("id") + "&resultOptionId=1", null, Map.class).getBody()).containsEntry("type", "SIM");

		// Deleting by variation id must leave the run configuration's variations list empty.
		open(HttpMethod.DELETE, "/open/variations/delete-variable-parameter?rcId=" + rcId + "&variationId=" + variation.get("id"), null, Void.class);
		Map<String, Object> rc = open(HttpMethod.GET, "/open/experiments/get-run-configuration?rcId=" + rcId, null, Map.class).getBody();
		assertThat((List<?>) ((Map<String, Object>) rc.get("configuration")).get("variations")).isEmpty();
	}

	@Test
	void aVariationNeedsSelectedValuesAndAKnownParameter() {
		long[] ids = scenarios.create("h20b-var-rules");
		long rcId = rcId(ids, "VARIATION");
		Map<String, Object> demand = options("/open/variations/objects?scenarioId=" + ids[1] + "&objectTypeId=DemandData_SIM_TO_FULL&skip=0&take=1").get(0);
		// has-selected-data for a variation not yet saved ("new") with no table selections answers
		// false.
		assertThat(open(HttpMethod.POST, "/open/variations/has-selected-data?rcId=" + rcId + "&variationId=new&objectId=" + demand.get("id"), null, Boolean.class).getBody()).isFalse();
		Map<String, Object> linkList = new java.util.HashMap<>(variation(null, demand, 0, 0));
		// A LINK_LIST type replaces NUMBER_RANGE in an otherwise valid request; creating it must
		// fail with 409 Conflict.
		linkList.put("variationType", Map.of("id", "LINK_LIST", "name", ""));
		assertThat(open(HttpMethod.POST, "/open/variations/create-variable-parameter", Map.of("rcId", rcId, "tableSelections", List.of(), "apiVariation", linkList), String.class)
				.getStatusCode().value()).isEqualTo(409);
		// Asking for variation types of a parameter the demand lacks must not succeed.
		assertThat(open(HttpMethod.GET, "/open/variations/variation-types?scenarioId=" + ids[1] + "&objectTypeId=DemandData_SIM_TO_FULL&objectId=" + demand.get("id") + "&parameterId=noSuchParameter",
				null, String.class).getStatusCode().is2xxSuccessful()).isFalse();
	}

	@Test
	@SuppressWarnings("unchecked")
	void comparisonRunsEachSelectedScenario() throws InterruptedException {
		long[] ids = scenarios.create("h20b-cmp");
		// A second scenario in the same project; the prefix h20b-cmp-other- of its name is what
		// the result check searches for.
		long other = scenarios.add(ids[0], "h20b-cmp-other-" + ids[1]);
		Map<String, Object> rc = open(HttpMethod.GET, "/open/experiments/get-run-configuration?rcId=" + rcId(ids, "COMPARISON"), null, Map.class).getBody();
		((Map<String, Object>) rc.get("configuration")).put("selectedScenarioIdList", List.of(ids[1], other));
		open(HttpMethod.POST, "/open/experiments/update-run-configuration", rc, Map.class);
		run(ids, "COMPARISON");
		Map<String, Object> table = open(HttpMethod.POST, "/open/experiments/comparison-result?rcId=" + results(ids[1], 1).get(0).get("rcId"), null, Map.class).getBody();
		assertThat((List<Map<String, Object>>) table.get("entityList")).hasSize(2);
		// Only the name's prefix is matched in the description cell.
		assertThat(table.get("entityList").toString()).contains("description, className=CellString, value=h20b-cmp-other-");
	}

	@Test
	@SuppressWarnings("unchecked")
	void sourcingSharesAreVariedThroughTheirTable() throws InterruptedException {
		long[] ids = scenarios.create("sim2-split", 2);
		scenarios.splitSourcing(ids[1]);
		String s = "?scenarioId=" + ids[1];
		// The sourcing type id is found by its prefix, and the first match is used.
		String typeId = options("/open/variations/object-types" + s).stream().map(o -> (String) o.get("id"))
				.filter(id -> id.startsWith("SourcingData")).findFirst().orElseThrow();
		Map<String, Object> sourcing = options("/open/variations/objects" + s + "&objectTypeId=" + typeId + "&skip=0&take=10").get(0);
		String object = "&objectTypeId=" + typeId + "&objectId=" + sourcing.get("id") + "&parameterId=entries";
		// For a sourcing's entries, SOURCING_SPLIT is the only variation type offered.
		assertThat(options("/open/variations/variation-types" + s + object)).extracting(o -> o.get("id")).containsExactly("SOURCING_SPLIT");

		long rcId = rcId(ids, "VARIATION");
		String table = "?rcId=" + rcId + object + "&variationType=SOURCING_SPLIT&skip=0&take=10";
		// The table for a new variation lists both DCs as rows.
		assertThat(open(HttpMethod.GET, "/open/variations/new-table-data" + table, null, Map.class).getBody().get("entityList").toString())
				.contains("DC Berlin", "DC Hamburg");
		// DC Berlin's share 0 or 1, DC Hamburg's 1: first all from Hamburg, then half from each
		List<Map<String, Object>> shares = List.of(share("min", 0, 0), share("max", 0, 1), share("step", 0, 1),
				share("min", 1, 1), share("max", 1, 1), share("step", 1, 1));
		// The apiVariation carries empty data; the shares travel as tableSelections instead of a
		// min-max body.
		Map<String, Object> variation = open(HttpMethod.POST, "/open/variations/create-variable-parameter", Map.of("rcId", rcId, "tableSelections", shares,
				"apiVariation", Map.of("objectType", Map.of("id", typeId, "name", ""), "object", sourcing, "parameter", Map.of("id", "entries", "name", ""),
						"variationType", Map.of("id", "SOURCING_SPLIT", "name", ""), "data", Map.of())), Map.class).getBody();
		String existing = table + "&variationId=" + variation.get("id");
		// Each saved row reads DC name, then min, max and step, matching the selections.
		assertThat((List<Map<String, Object>>) open(HttpMethod.GET, "/open/variations/existing-table-data" + existing, null, Map.class).getBody().get("entityList"))
				.extracting(row -> ((List<Map<String, Object>>) row.get("propertiesList")).stream().map(c -> String.valueOf(c.get("value"))).toList())
				.containsExactly(List.of("DC Berlin", "0.0", "1.0", "1.0"), List.of("DC Hamburg", "1.0", "1.0", "1.0"));
		// Sets DC Hamburg's max to 1 through the saved variation's table, by row index.
		open(HttpMethod.POST, "/open/variations/update-table-data-by-index" + existing, List.of(share("max", 1, 1)), Void.class);

		run(ids, "VARIATION");
		Map<String, Object> result = open(HttpMethod.POST, "/open/experiments/variation-result?rcId=" + results(ids[1], 1).get(0).get("rcId"), null, Map.class).getBody();
		// The result text must list both of DC Berlin's shares and DC Hamburg's single share.
		assertThat(result.get("entityList").toString()).contains("DC Berlin: 0.0", "DC Berlin: 1.0", "DC Hamburg: 1.0");
		// 5 weekly orders (36.45, 18.41 and 14.72 million m3 to Berlin, Hamburg and Munich) all from Hamburg
		// (255.25, 0 and 612.43 km), or each half from Berlin (0, 255.25 and 504.42 km), at 0.05 per m3 and km
		assertThat(totalCosts(result)).containsExactly(new double[] { 4.5797088e9, 3.8053751e9 }, within(1e4));
	}

	@Test
	void aNewSplitRebuildsItsVariationInItsPlace() {
		long[] ids = scenarios.create("sim2-split-place", 2);
		scenarios.splitSourcing(ids[1]);
		String s = "?scenarioId=" + ids[1];
		String typeId = options("/open/variations/object-types" + s).stream().map(o -> (String) o.get("id"))
				.filter(id -> id.startsWith("SourcingData")).findFirst().orElseThrow();
		long rcId = rcId(ids, "VARIATION");
		// The split variation is created first, with only DC Berlin's max set, and the demand
		// variation second, so the configuration's list starts with the split.
		open(HttpMethod.POST, "/open/variations/create-variable-parameter", Map.of("rcId", rcId, "tableSelections", List.of(share("max", 0, 1)),
				"apiVariation", Map.of("objectType", Map.of("id", typeId, "name", ""), "object", options("/open/variations/objects" + s + "&objectTypeId=" + typeId + "&skip=0&take=10").get(0),
						"parameter", Map.of("id", "entries", "name", ""), "variationType", Map.of("id", "SOURCING_SPLIT", "name", ""), "data", Map.of())), Map.class);
		Map<String, Object> demand = options("/open/variations/objects" + s + "&objectTypeId=DemandData_SIM_TO_FULL&skip=0&take=1").get(0);
		Object demandVariation = open(HttpMethod.POST, "/open/variations/create-variable-parameter", Map.of("rcId", rcId, "tableSelections", List.of(),
				"apiVariation", variation(null, demand, 5, 15)), Map.class).getBody().get("id");

		// the sourcing's ratios change (2 to each DC): its split variation is rebuilt in its place, before the demand's
		new TransactionTemplate(transactionManager).executeWithoutResult(t -> {
			// Inside one transaction the scenario is loaded and resolved, and its first sourcing
			// gets a new split ratio of 2 for every DC.
			Scenario scenario = scenarioManager.getScenario(ids[1]);
			customTypeManager.resolveScenario(scenario);
			SourcingData sourcing = scenario.getPersistables(SourcingData.class).get(0);
			SourcingTypeMultipleSplitRatio split = new SourcingTypeMultipleSplitRatio();
			scenario.getPersistables(DCData.class).forEach(dc -> split.getEntries().add(new SiteNumberEntry(dc, 2)));
			// The set command on customTypeInstance is executed as SimScenarios.ADMIN; this change
			// is what the ordering check below follows.
			commonManager.execute(persistableManager.createSetCommand(scenario, sourcing, "customTypeInstance", split), SimScenarios.ADMIN);
		});
		// The join table, ordered by variations_order, must still hold two variations with the
		// demand's last, so the rebuilt split keeps the first place.
		assertThat(jdbc.queryForList("SELECT variations_id FROM variationexperimentdata_variation WHERE variationexperimentdata_id = ? ORDER BY variations_order",
				Long.class, rcId)).hasSize(2).last().isEqualTo(((Number) demandVariation).longValue());
	}

	@Test
	@SuppressWarnings("unchecked")
	void aRunningSimulationStops() throws InterruptedException {
		long[] ids = scenarios.create("sim2-stop");
		long rcId = rcId(ids, "SIMULATION");
		Map<String, Object> rc = open(HttpMethod.GET, "/open/experiments/get-run-configuration?rcId=" + rcId, null, Map.class).getBody();
		((Map<String, Object>) rc.get("configuration")).putAll(Map.of("timeTypeEnd", Map.of("id", "SelectedDates", "name", ""), "stopDate", "2525-01-01T00:00:00"));
		// The response echoes the stop date, serialised without seconds.
		assertThat(open(HttpMethod.POST, "/open/experiments/update-run-configuration", rc, Map.class).getBody().toString()).contains("stopDate=2525-01-01T00:00");
		run(ids, "SIMULATION");
		// awaitStatus returns once genericState reads RUNNING, or returns the last status after 30
		// s.
		assertThat(awaitStatus(rcId, "genericState", "RUNNING")).containsEntry("genericState", "RUNNING");
		// The one-second pause lets the simulation record days before the stop, which the lower
		// bound of 2 below relies on.
		Thread.sleep(1000);
		// The stop endpoint answers with the run configuration's id as text.
		assertThat(open(HttpMethod.GET, "/open/experiments/stop?rcId=" + rcId, null, String.class).getBody()).isEqualTo(String.valueOf(rcId));
		// A stopped run still ends as finished and not failed.
		assertThat(awaitStatus(rcId, "finished", true)).containsEntry("failed", false);
		// the statistics of the days simulated until the stop are kept, far fewer than the 500 years asked for
		assertThat(jdbc.queryForObject("SELECT max(array_length(values, 1)) FROM st_values WHERE stat = 'i18n-StatisticsNames_TotalCosts'"
				+ " AND container_id IN (SELECT statisticscontainer_id FROM modelrun WHERE id = ?)", Integer.class,
				((Number) results(ids[1], 1).get(0).get("id")).longValue())).isBetween(2, 500 * 365 / 2);
	}

	/** The run status of the run configuration once the entry has the value (at most 30 s later). */
	@SuppressWarnings("unchecked")
	private Map<String, Object> awaitStatus(long rcId, String key, Object value) throws InterruptedException {
		// Starting from an empty map makes the loop poll at least once. It sleeps 100 ms between
		// polls and ends when the entry equals the value or 30 s have passed, returning the last
		// status either way so that the caller's assertion shows it.
		Map<String, Object> status = Map.of();
		for (Instant end = Instant.now().plusSeconds(30); !value.equals(status.get(key)) && Instant.now().isBefore(end); Thread.sleep(100)) {
			status = open(HttpMethod.GET, "/open/experiments/status?rcId=" + rcId, null, Map.class).getBody();
		}
		return status;
	}

	/** Sets the number in the column of the row of a variation table. */
	private static Map<String, Object> share(String column, int row, double value) {
		// The selection runs from row to row, so it covers one cell; share("max", 1, 1) sets row
		// 1's max column to 1.
		return Map.of("className", "ApiNumberIndexSelectionValueRequest", "value", value,
				"indexSelectionList", List.of(Map.of("columnId", column, "rowFrom", row, "rowTo", row)),
				"tableProperties", Map.of("filter", Map.of("propertiesList", List.of()), "sortBy", List.of()));
	}

	/** The mean total costs of each iteration of a variation result table. */
	@SuppressWarnings("unchecked")
	private static double[] totalCosts(Map<String, Object> table) {
		// In each row, the cell whose value is the TotalCosts statistic name gives a key; its mean
		// sits in the cell keyed by that key with the leading "statistics" replaced by "mean", so
		// statisticsX leads to meanX. A row lacking either cell throws.
		return ((List<Map<String, Object>>) table.get("entityList")).stream().mapToDouble(row -> {
			List<Map<String, Object>> cells = (List<Map<String, Object>>) row.get("propertiesList");
			String key = (String) cells.stream().filter(c -> "i18n-StatisticsNames_TotalCosts".equals(c.get("value"))).findFirst().orElseThrow().get("key");
			return cells.stream().filter(c -> ("mean" + key.substring("statistics".length())).equals(c.get("key")))
					.mapToDouble(c -> ((Number) c.get("value")).doubleValue()).findFirst().orElseThrow();
		}).toArray();
	}

	/**
	 * min 5 and max 15 give step 10, so the two values 5 and 15. A HashMap is used because Map.of
	 * rejects null values and a new variation's id is null.
	 */
	private static Map<String, Object> variation(Object id, Map<String, Object> demand, double min, double max) {
		Map<String, Object> variation = new java.util.HashMap<>(Map.of("objectType", Map.of("id", "DemandData_SIM_TO_FULL", "name", ""), "object", demand,
				"parameter", Map.of("id", "quantity", "name", ""), "variationType", Map.of("id", "NUMBER_RANGE", "name", ""),
				"data", Map.of("body", Map.of("min", min, "max", max, "step", max - min))));
		variation.put("id", id);
		return variation;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> options(String path) {
		// Returns the list field of the response body.
		return (List<Map<String, Object>>) open(HttpMethod.GET, path, null, Map.class).getBody().get("list");
	}

	@SuppressWarnings("unchecked")
	private long rcId(long[] ids, String type) {
		List<Map<String, Object>> rcs = open(HttpMethod.GET, "/open/experiments/list?projectId=" + ids[0] + "&scenarioId=" + ids[1], null, List.class).getBody();
		// Returns the first run configuration of the type for the project and scenario;
		// orElseThrow fails the test if there is none.
		return ((Number) rcs.stream().filter(rc -> type.equals(rc.get("type"))).findFirst().orElseThrow().get("id")).longValue();
	}

	/** Starts the project's run configuration of the type through the Open API; returns its id. */
	private long run(long[] ids, String type) {
		long rcId = rcId(ids, type);
		// The response must name the type that was started.
		assertThat(open(HttpMethod.GET, "/open/experiments/run?rcId=" + rcId, null, Map.class).getBody()).containsEntry("experimentTypeId", type);
		return rcId;
	}

	/** The scenario's results once there are as many as expected (at most a minute later). */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> results(long scenarioId, int expected) throws InterruptedException {
		// Polls every 500 ms for up to 60 s until the scenario lists at least the expected number
		// of results, then returns the last list, which may hold fewer.
		List<Map<String, Object>> runs = List.of();
		for (Instant end = Instant.now().plus(Duration.ofSeconds(60)); runs.size() < expected && Instant.now().isBefore(end); Thread.sleep(500)) {
			runs = open(HttpMethod.GET, "/open/experiments/results?scenarioId=" + scenarioId, null, List.class).getBody();
		}
		return runs;
	}

	@Test
	void anUnknownRunConfigurationIsRefused() {
		// Neither starting nor reading the status of an unknown run configuration id may succeed.
		assertThat(open(HttpMethod.GET, "/open/experiments/run?rcId=987654321", null, String.class).getStatusCode().is2xxSuccessful()).isFalse();
		assertThat(open(HttpMethod.GET, "/open/experiments/status?rcId=987654321", null, String.class).getStatusCode().is2xxSuccessful()).isFalse();
	}
}
