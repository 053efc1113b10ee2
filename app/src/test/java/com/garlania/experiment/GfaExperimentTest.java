package com.garlania.experiment;

import static org.assertj.core.api.Assertions.assertThat;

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
 * 0 and 1 with equal demand (the one new site belongs at their centre, (0, 0)); the scenario
 * mapper; a refused run.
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
		long projectId = scenarios.inScenario(scenarioId, s -> s.getProjectId());
		open(HttpMethod.GET, "/open/project/open?projectId=" + projectId, null, String.class);

		JsonNode list = get("/open/experiments/list?projectId=" + projectId + "&scenarioId=" + scenarioId);
		assertThat(list.findValuesAsText("type")).containsExactly("GFA", "GFA_WITH_ROADS");
		long rcId = list.get(0).get("id").asLong();
		assertThat(get("/open/experiments/experiment?scenarioId=" + scenarioId + "&experimentType=GFA").at("/configuration/id").asLong()).isEqualTo(rcId);
		assertThat(get("/open/experiments/get-run-configuration?rcId=" + rcId).at("/configuration/nSitesConstr").asInt()).isEqualTo(1);
		assertThat(get("/open/experiments/statistics-list?rcId=" + rcId).findValuesAsText("i18nName")).contains("i18n-StatisticsNames_GFANewSites");

		JsonNode run = get("/open/experiments/run-synchronously?rcId=" + rcId);
		assertThat(run.get("validationStatus").asText()).isEqualTo("OK");
		long resultRcId = run.get("experimentResultId").asLong();
		assertThat(get("/open/experiments/status?rcId=" + rcId).get("finished").asBoolean()).isTrue();

		JsonNode results = get("/open/experiments/results?scenarioId=" + scenarioId);
		assertThat(results.findValuesAsText("rcId")).contains(String.valueOf(resultRcId));
		assertThat(get("/open/experiments/result?rcId=" + resultRcId + "&skip=0&take=100").findValuesAsText("name")).contains("GFA New Sites");
	}

	@Test
	void mapsASavedScenarioToItsApiType() {
		var scenarios = new OptimizationScenarios(context);
		long scenarioId = scenarios.scenario(ScenarioType.NO);
		ApiScenarioBasicResponse api = scenarios.inScenario(scenarioId,
				s -> context.getBean(ApiModelMapper.class).map(s, ApiScenarioBasicResponse.class));
		assertThat(api.getId()).isEqualTo(scenarioId);
		assertThat(api.getType()).isEqualTo(ScenarioType.NO);
		assertThat(api.getName()).startsWith("NO-");
	}

	@Test
	void refusesToRunAnUnknownRunConfiguration() {
		assertThat(open(HttpMethod.GET, "/open/experiments/run?rcId=-1", null, String.class).getStatusCode().is2xxSuccessful()).isFalse();
	}

	private JsonNode get(String pathAndQuery) {
		return open(HttpMethod.GET, pathAndQuery, null, JsonNode.class).getBody();
	}
}
