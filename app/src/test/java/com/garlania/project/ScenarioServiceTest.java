/*
 * Tests scenario handling through ScenarioService and the /open/scenario Open API. Most tests open
 * a fresh admin project through ProjectFixture, add an empty scenario and then list, copy, convert
 * or delete it, checking both the service and the HTTP view. Copies run asynchronously (copy polls
 * until a status map arrives) or synchronously, including copies of GFA and network optimization
 * scenarios that keep their run results. Calls on scenarios outside the user's open project are
 * expected to return 401 UNAUTHORIZED.
 */
package com.garlania.project;

import static com.garlania.project.ProjectFixture.ADMIN;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import com.garlania.AppTestBase;
import com.garlania.data.import_export.ImportExportResultStatus;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.experiment.OptimizationScenarios;
import com.garlania.service.api.project.ApiProjectResponse;
import com.garlania.service.api.scenario.ApiConvertAndCopyParameters;
import com.garlania.service.api.scenario.ApiImportingExportingStatus;
import com.garlania.service.api.scenario.ApiScenarioBasicResponse;
import com.garlania.service.services.ImportScenarioService;
import com.garlania.service.services.ScenarioService;

/**
 * Scenarios: ScenarioService and the Open API /open/scenario.
 */
@Import(ProjectFixture.class)
class ScenarioServiceTest extends AppTestBase {

	/**
	 * Supplies a newly opened admin project and an empty scenario in it.
	 */
	@Autowired
	private ProjectFixture fixture;

	@Autowired
	private ScenarioService scenarioService;

	@Autowired
	private ImportScenarioService importScenarioService;

	@Autowired
	private ApplicationContext context;

	/**
	 * A new scenario must be READY in the service listing and appear by name in the Open API list.
	 */
	@Test
	void addCreatesAnEmptyScenarioListedWithItsStatus() {
		ApiProjectResponse project = fixture.openAdminProject();
		ApiScenarioBasicResponse scenario = fixture.scenario(project.id, ADMIN);

		assertThat(scenarioService.getScenarioBasicWithStatusApi(project.id))
				.extracting(s -> s.id, s -> s.status).containsExactly(tuple(scenario.id, ApiImportingExportingStatus.READY));
		assertThat(list(project.id)).extracting(s -> s.get("name")).containsExactly(scenario.name);
	}

	/**
	 * Copies once through copy, whose status map must read DONE, and once through
	 * copySynchronously, which returns the new scenario itself.
	 */
	@SuppressWarnings("unchecked")
	@Test
	void copyRunsAsynchronouslyWithItsStatusAndSynchronously() throws InterruptedException {
		ApiProjectResponse project = fixture.openAdminProject();
		ApiScenarioBasicResponse scenario = fixture.scenario(project.id, ADMIN);

		assertThat(copy(scenario.id, "SIM", "async copy")).containsEntry("status", "DONE");
		Map<String, Object> copy = open(HttpMethod.POST, "/open/scenario/copySynchronously?newType=SIM&scenarioId=" + scenario.id,
				copyParameters("sync copy"), Map.class).getBody();

		assertThat(copy).containsEntry("name", "sync copy").containsEntry("type", "SIM");
		assertThat(list(project.id)).extracting(s -> s.get("name")).contains("async copy", "sync copy");
	}

	@Test
	void aSynchronousCopyThatFailsEndsWithAnError() {
		ApiProjectResponse project = fixture.openAdminProject();
		ApiScenarioBasicResponse scenario = fixture.scenario(project.id, ADMIN);
		// A table name that does not exist makes the copy fail.
		ApiConvertAndCopyParameters parameters = copyParameters("copy of an unknown table");
		parameters.tables = List.of("NoSuchTable");

		// The synchronous copy must answer 500 within 30 seconds rather than keep waiting on a
		// failed job.
		assertThat(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> open(HttpMethod.POST,
				"/open/scenario/copySynchronously?newType=SIM&scenarioId=" + scenario.id, parameters, String.class).getStatusCode()))
				.isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
	}

	/**
	 * Copying into type NO must produce a scenario of type NO, and the import job behind it must
	 * end in SUCCESS.
	 */
	@Test
	void copyIntoAnotherTypeConvertsTheScenario() throws InterruptedException {
		ApiProjectResponse project = fixture.openAdminProject();
		ApiScenarioBasicResponse scenario = fixture.scenario(project.id, ADMIN);

		// The returned status carries the new scenarioId and the jobId of the copy.
		Map<String, Object> status = copy(scenario.id, "NO", "converted");

		assertThat(status).containsEntry("status", "DONE");
		assertThat(scenarioService.getScenario(((Number) status.get("scenarioId")).longValue()).type).isEqualTo(ScenarioType.NO);
		assertThat(importScenarioService.getResult(((Number) status.get("jobId")).longValue()).status)
				.isEqualTo(ImportExportResultStatus.SUCCESS);
	}

	/**
	 * A greenfield analysis of two customers and a network optimization
	 * ({@link OptimizationScenarios#network}) that have run are copied with their results.
	 */
	@Test
	void copyKeepsTheResultsOfGreenfieldAndNetworkOptimizationRuns() throws InterruptedException {
		var scenarios = new OptimizationScenarios(context);
		// Two customers of 10 units of one product, one on each side of the origin.
		long gfa = scenarios.scenario(ScenarioType.GFA);
		long product = scenarios.product(gfa, "P");
		scenarios.customer(gfa, "West", 0, -1, product, 10, 1);
		scenarios.customer(gfa, "East", 0, 1, product, 10, 1);
		// Builds the network optimization scenario with its sites and customers.
		long no = scenarios.network(ScenarioType.NO, 0);
		for (long scenarioId : new long[] { gfa, no }) {
			String type = scenarios.inScenario(scenarioId, s -> s.getType().name());
			// A NO scenario runs the experiment type NETWORK_OPTIMIZATION; a GFA scenario runs an
			// experiment named like its type.
			String experiment = type.equals("NO") ? "NETWORK_OPTIMIZATION" : type;
			// Each scenario is run before it is copied, so the copy has results to carry over.
			scenarios.runWithoutValidation(rcId(scenarios.inScenario(scenarioId, s -> s.getProjectId()), scenarioId, experiment));
			Map<String, Object> status = copy(scenarioId, type, type + " with results");

			assertThat(status).containsEntry("status", "DONE");
			// The copied scenario must list exactly one result, of the same experiment type.
			assertThat(get("/open/experiments/results?scenarioId=" + status.get("scenarioId")).findValuesAsText("type")).containsExactly(experiment);
		}
	}

	/**
	 * After a DELETE that answers true, the project lists no scenarios.
	 */
	@Test
	void deleteRemovesTheScenario() {
		ApiProjectResponse project = fixture.openAdminProject();
		ApiScenarioBasicResponse scenario = fixture.scenario(project.id, ADMIN);

		assertThat(open(HttpMethod.DELETE, "/open/scenario?scenarioId=" + scenario.id, null, Boolean.class).getBody()).isTrue();
		assertThat(list(project.id)).isEmpty();
	}

	@Test
	void openApiRefusesScenariosOutsideTheOpenProject() {
		ApiProjectResponse other = fixture.openAdminProject();
		ApiScenarioBasicResponse scenario = fixture.scenario(other.id, ADMIN);
		// A second project is opened, so the scenario's project is no longer the open one.
		fixture.openAdminProject();

		assertThat(open(HttpMethod.DELETE, "/open/scenario?scenarioId=" + scenario.id, null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.UNAUTHORIZED);
		// A project id of -1 is refused the same way.
		assertThat(open(HttpMethod.GET, "/open/scenario/list?projectId=-1", null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.UNAUTHORIZED);
	}

	/**
	 * Lists the project's scenarios through the Open API, each scenario as a JSON map.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> list(Long projectId) {
		return open(HttpMethod.GET, "/open/scenario/list?projectId=" + projectId, null, List.class).getBody();
	}

	/**
	 * The copy takes its new scenario's name from resultName; no other field is set.
	 */
	private static ApiConvertAndCopyParameters copyParameters(String resultName) {
		ApiConvertAndCopyParameters parameters = new ApiConvertAndCopyParameters();
		parameters.resultName = resultName;
		return parameters;
	}
}
