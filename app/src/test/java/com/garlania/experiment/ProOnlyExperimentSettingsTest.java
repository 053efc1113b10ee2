/*
 * Checks that, without the PRO edition property, the Open API still reads and updates the
 * settings, statistics and option lists of the GFA-with-roads and cost-to-serve configurations but
 * refuses to run them. Each test builds an empty scenario with OptimizationScenarios and resolves
 * the configuration id through AppTestBase's rcId. It then edits the returned JSON and posts the
 * whole configuration back.
 */
package com.garlania.experiment;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlania.AppTestBase;
import com.garlania.data.scenario.ScenarioType;

/**
 * Settings of the Pro-only experiments (cost to serve, GFA with roads) through the Open API of
 * this edition, whose runs it refuses.
 */
class ProOnlyExperimentSettingsTest extends AppTestBase {

	@Autowired
	private ApplicationContext context;

	@Test
	void gfaWithRoadsSettingsSearchCitiesAroundEachSiteAndItsRunIsRefused() {
		var scenarios = new OptimizationScenarios(context);
		long scenarioId = scenarios.scenario(ScenarioType.GFA);
		long rcId = rcId(scenarios.inScenario(scenarioId, s -> s.getProjectId()), scenarioId, "GFA_WITH_ROADS");
		JsonNode rc = get("/open/experiments/experiment?scenarioId=" + scenarioId + "&experimentType=GFA_WITH_ROADS");
		// The defaults of a new configuration are a latLonOffset of 100 and a
		// clusterMaxPotentialNodes of 10.
		assertThat(rc.at("/configuration/latLonOffset").asDouble()).isEqualTo(100);
		assertThat(get("/open/experiments/get-run-configuration?rcId=" + rcId).at("/configuration/clusterMaxPotentialNodes").asInt()).isEqualTo(10);
		((ObjectNode) rc.get("configuration")).put("latLonOffset", 50);
		// Posts the whole configuration read above, with only the one field changed.
		JsonNode updated = open(HttpMethod.POST, "/open/experiments/update-run-configuration", rc, JsonNode.class).getBody();
		assertThat(updated.at("/configuration/latLonOffset").asDouble()).isEqualTo(50);
		assertThat(get("/open/experiments/statistics-list?rcId=" + rcId).findValuesAsText("i18nName")).contains("i18n-StatisticsNames_GFANewSites");
		assertThat(options(rcId, "DISTANCE_UNIT").findValuesAsText("name")).contains("i18n-Project-Unit-km");
		// The run is refused with a status outside 2xx, even though the settings were accepted.
		assertThat(open(HttpMethod.GET, "/open/experiments/run?rcId=" + rcId, null, String.class).getStatusCode().is2xxSuccessful()).isFalse();
	}

	@Test
	void costToServeSettingsStatisticsAndOptionsAnswerAndItsRunIsRefused() {
		var scenarios = new OptimizationScenarios(context);
		long scenarioId = scenarios.scenario(ScenarioType.NO);
		long rcId = rcId(scenarios.inScenario(scenarioId, s -> s.getProjectId()), scenarioId, "COST_TO_SERVE");
		JsonNode rc = get("/open/experiments/get-run-configuration?rcId=" + rcId);
		((ObjectNode) rc.get("configuration")).put("timeLimit", 30);
		JsonNode updated = open(HttpMethod.POST, "/open/experiments/update-run-configuration", rc, JsonNode.class).getBody();
		assertThat(updated.at("/configuration/timeLimit").asDouble()).isEqualTo(30);
		// Reading the configuration again shows the time limit was saved, not only echoed back by
		// the update.
		assertThat(get("/open/experiments/get-run-configuration?rcId=" + rcId).at("/configuration/timeLimit").asDouble()).isEqualTo(30);
		assertThat(get("/open/experiments/statistics-list?rcId=" + rcId).findValuesAsText("i18nName")).contains("i18n-StatisticsNames_CostToServe");
		assertThat(options(rcId, "SEARCH_TYPE").findValuesAsText("name")).contains("FIND_N_BEST");
		assertThat(open(HttpMethod.GET, "/open/experiments/run-synchronously?rcId=" + rcId, null, String.class).getStatusCode().is2xxSuccessful()).isFalse();
		// The refused synchronous run does not leave the configuration marked as failed.
		assertThat(get("/open/experiments/status?rcId=" + rcId).get("failed").asBoolean()).isFalse();
	}


	/**
	 * POSTs the configuration id and option type as the body and reads up to 100 options.
	 */
	private JsonNode options(long rcId, String type) {
		return open(HttpMethod.POST, "/open/experiments/options?skip=0&take=100",
				java.util.Map.of("rcId", rcId, "type", type), JsonNode.class).getBody();
	}

}
