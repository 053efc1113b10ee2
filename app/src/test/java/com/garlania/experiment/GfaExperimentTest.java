/*
 * Runs a greenfield analysis from end to end through the Open API helpers of AppTestBase.
 * OptimizationScenarios builds and saves the scenario in its own transactions, and the project is
 * opened. The GFA run configuration is then read, run synchronously and checked through its result
 * charts. The run is converted into a network optimization scenario, which is run in turn. Two
 * smaller tests map a saved scenario to its API type and check that an unknown configuration id is
 * refused; each test builds its own project.
 */
package com.garlania.experiment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.garlania.AppTestBase;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.api.scenario.ApiScenarioBasicResponse;
import com.garlania.service.api.mapper.ApiModelMapper;

/**
 * Greenfield analysis through the Open API on three customers on the equator, at longitudes -1,
 * 0 and 1 with equal demand, and a supplier at (0, 0) (the one new site belongs at their centre,
 * (0, 0)), and its result as a network optimization scenario; the scenario mapper; a refused run.
 */
class GfaExperimentTest extends AppTestBase {

	@Autowired
	private ApplicationContext context;

	@Test
	void gfaRunsThroughTheExecutorAndItsRunIsSaved() {
		var scenarios = new OptimizationScenarios(context);
		long scenarioId = scenarios.scenario(ScenarioType.GFA);
		long product = scenarios.product(scenarioId, "P");
		scenarios.customer(scenarioId, "West", 0, -1, product, 10, 1);
		scenarios.customer(scenarioId, "Centre", 0, 0, product, 10, 1);
		scenarios.customer(scenarioId, "East", 0, 1, product, 10, 1);
		scenarios.supplier(scenarioId, "S", 0, 0);
		long projectId = scenarios.inScenario(scenarioId, s -> s.getProjectId());
		// Opens the project before the experiment list is read for it, as the network tests'
		// experiments helper also does; the body of the answer is not checked.
		open(HttpMethod.GET, "/open/project/open?projectId=" + projectId, null, String.class);

		JsonNode list = get("/open/experiments/list?projectId=" + projectId + "&scenarioId=" + scenarioId);
		// A GFA scenario lists exactly these two configurations in this order, so element 0 is the
		// plain GFA one that is run below.
		assertThat(list.findValuesAsText("type")).containsExactly("GFA", "GFA_WITH_ROADS");
		long rcId = list.get(0).get("id").asLong();
		assertThat(get("/open/experiments/experiment?scenarioId=" + scenarioId + "&experimentType=GFA").at("/configuration/id").asLong()).isEqualTo(rcId);
		// One new site is asked for, which is why the new sites chart further down has exactly one
		// row.
		assertThat(get("/open/experiments/get-run-configuration?rcId=" + rcId).at("/configuration/nSitesConstr").asInt()).isEqualTo(1);
		assertThat(get("/open/experiments/statistics-list?rcId=" + rcId).findValuesAsText("i18nName")).contains("i18n-StatisticsNames_GFANewSites");

		// Runs and waits for the end; the result is looked up afterwards by experimentResultId,
		// not by rcId.
		JsonNode run = get("/open/experiments/run-synchronously?rcId=" + rcId);
		assertThat(run.get("validationStatus").asText()).isEqualTo("OK");
		long resultRcId = run.get("experimentResultId").asLong();
		assertThat(get("/open/experiments/status?rcId=" + rcId).get("finished").asBoolean()).isTrue();

		JsonNode results = get("/open/experiments/results?scenarioId=" + scenarioId);
		assertThat(results.findValuesAsText("rcId")).contains(String.valueOf(resultRcId));
		JsonNode result = get("/open/experiments/result?rcId=" + resultRcId + "&skip=0&take=100");
		// Found by chart name among all charts of the result, so the test does not depend on page
		// order.
		JsonNode newSites = chart(result, "GFA New Sites");
		assertThat(newSites.at("/data/totalEntityCount").asInt()).isEqualTo(1);
		// The second and third properties of the single site row are both within 1e-6 of 0, the
		// centre that West at -1 and East at 1 pull towards equally.
		assertThat(newSites.at("/data/entityList/0/propertiesList/1/value").asDouble()).isCloseTo(0, within(1e-6));
		assertThat(newSites.at("/data/entityList/0/propertiesList/2/value").asDouble()).isCloseTo(0, within(1e-6));
		// 31 daily orders of 10 in January, each customer served from the new site, which S supplies
		assertThat(chart(result, "Flows Details").at("/data/entityList").findValues("propertiesList"))
				.extracting(row -> row.get(4).get("value").asDouble()).containsExactly(310.0, 310.0, 310.0, 930.0);

		// Entries of the results list carry their own id, used for conversion, besides the rcId
		// checked above.
		long runId = results.get(0).get("id").asLong();
		JsonNode converted = open(HttpMethod.POST, "/open/convert/gfa?runId=" + runId + "&scenarioType=NO",
				Map.of("resultName", "GFA to NO"), JsonNode.class).getBody();
		assertThat(converted.get("type").asText()).isEqualTo("NO");
		long noScenarioId = converted.get("id").asLong();
		// The first DC of the converted scenario is the new site, still at longitude 0.
		double newDcLongitude = scenarios.inScenario(noScenarioId, s -> s.getDcs().get(0).getLocation().getLongitude());
		assertThat(newDcLongitude).isCloseTo(0, within(1e-6));
		// the new DC keeps the run's icon, so the NO scenario validates and runs: S feeds the new DC
		// at its place, which serves West and East over 111.195 km each at 0.05 per unit and km
		JsonNode noRun = get("/open/experiments/run-synchronously?rcId=" + rcId(projectId, noScenarioId, "NETWORK_OPTIMIZATION"));
		assertThat(noRun.get("validationStatus").asText()).isEqualTo("OK");
		JsonNode option = get("/open/experiments/result-options?rcId=" + noRun.get("experimentResultId").asLong() + "&skip=0&take=10").get(0);
		// 2 × 310 × 111.195 × 0.05 = 3447.05; Centre adds no transport because it shares the DC's
		// place, and the tolerance of 1.0 absorbs rounding of the distance.
		assertThat(option.at("/data/1/value").asDouble()).isCloseTo(2 * 310 * 111.195 * 0.05, within(1.0));
	}

	@Test
	void mapsASavedScenarioToItsApiType() {
		var scenarios = new OptimizationScenarios(context);
		long scenarioId = scenarios.scenario(ScenarioType.NO);
		ApiScenarioBasicResponse api = scenarios.inScenario(scenarioId,
				s -> context.getBean(ApiModelMapper.class).map(s, ApiScenarioBasicResponse.class));
		assertThat(api.getId()).isEqualTo(scenarioId);
		assertThat(api.getType()).isEqualTo(ScenarioType.NO);
		// scenario() names every scenario with its type, a dash and a random UUID.
		assertThat(api.getName()).startsWith("NO-");
	}

	@Test
	void refusesToRunAnUnknownRunConfiguration() {
		// Id -1 names no configuration, so the run call must answer with a status outside 2xx.
		assertThat(open(HttpMethod.GET, "/open/experiments/run?rcId=-1", null, String.class).getStatusCode().is2xxSuccessful()).isFalse();
	}

	/**
	 * Searches every charts array anywhere in the result tree and returns the first chart whose
	 * chart.name matches; a name that is missing fails the test through orElseThrow.
	 */
	private static JsonNode chart(JsonNode result, String name) {
		return result.findValues("charts").stream().flatMap(charts -> StreamSupport.stream(charts.spliterator(), false))
				.filter(c -> c.at("/chart/name").asText().equals(name)).findFirst().orElseThrow();
	}

}
