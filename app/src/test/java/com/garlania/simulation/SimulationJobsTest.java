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

	/** Starts the project's run configuration of the type through the Open API; returns its id. */
	@SuppressWarnings("unchecked")
	private long run(long[] ids, String type) {
		List<Map<String, Object>> rcs = open(HttpMethod.GET, "/open/experiments/list?projectId=" + ids[0] + "&scenarioId=" + ids[1], null, List.class).getBody();
		long rcId = ((Number) rcs.stream().filter(rc -> type.equals(rc.get("type"))).findFirst().orElseThrow().get("id")).longValue();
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
