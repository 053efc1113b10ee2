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
	@SuppressWarnings("unchecked")
	void simulationRunsToTheEndAndKeepsTheStatisticsTheModelAdded() throws InterruptedException {
		long[] ids = scenarios.create("h20-sim");
		open(HttpMethod.GET, "/open/project/open?projectId=" + ids[0], null, Map.class);
		List<Map<String, Object>> rcs = open(HttpMethod.GET, "/open/experiments/list?projectId=" + ids[0] + "&scenarioId=" + ids[1], null, List.class).getBody();
		long rcId = ((Number) rcs.stream().filter(rc -> "SIMULATION".equals(rc.get("type"))).findFirst().orElseThrow().get("id")).longValue();

		assertThat(open(HttpMethod.GET, "/open/experiments/run?rcId=" + rcId, null, Map.class).getBody()).containsEntry("experimentTypeId", "SIMULATION");
		List<Map<String, Object>> runs = List.of();
		for (Instant end = Instant.now().plus(Duration.ofSeconds(60)); runs.isEmpty() && Instant.now().isBefore(end); Thread.sleep(500)) {
			runs = open(HttpMethod.GET, "/open/experiments/results?scenarioId=" + ids[1], null, List.class).getBody();
		}
		assertThat(runs).hasSize(1);
		assertThat(open(HttpMethod.GET, "/open/experiments/status?rcId=" + rcId, null, Map.class).getBody()).containsEntry("finished", true).containsEntry("failed", false);
		// the customers' demand reached the customers: the project's statistics manager counted the orders
		assertThat(jdbc.queryForObject("SELECT count(*) FROM st_values WHERE stat = 'i18n-StatisticsNames_DemandGeneratedOrdersByCustomer'"
				+ " AND container_id IN (SELECT statisticscontainer_id FROM modelrun WHERE id = ?)", Integer.class,
				((Number) runs.get(0).get("id")).longValue())).isPositive();
	}

	@Test
	void anUnknownRunConfigurationIsRefused() {
		assertThat(open(HttpMethod.GET, "/open/experiments/run?rcId=987654321", null, String.class).getStatusCode().is2xxSuccessful()).isFalse();
		assertThat(open(HttpMethod.GET, "/open/experiments/status?rcId=987654321", null, String.class).getStatusCode().is2xxSuccessful()).isFalse();
	}
}
