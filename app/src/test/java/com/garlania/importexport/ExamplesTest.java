/*
 * Imports the shipped example fruit_gfa into a fresh project as an administrator and awaits the
 * background job. It then checks the catalogue, the imported scenario and a synchronous GFA run on
 * that scenario.
 */
package com.garlania.importexport;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.garlania.AppTestBase;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.api.import_export.ApiImportResponse;
import com.garlania.service.services.ExamplesService;

/**
 * The shipped example: listed from the edition's catalogue, imported as a new scenario named after
 * its message, and its GFA run placing one new site for the example's customers.
 */
class ExamplesTest extends AppTestBase {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private ExamplesService examplesService;

	@Test
	void theExampleIsListedAndImportsAsAScenario() {
		ImportExportScenarios scenarios = new ImportExportScenarios(context);
		long projectId = scenarios.project();

		// The service starts one job per example id, and ADMIN is the user the import runs as.
		List<ApiImportResponse> jobs = examplesService.importExamples(List.of("fruit_gfa"), Locale.ENGLISH, projectId, ImportExportScenarios.ADMIN);
		var result = scenarios.await(jobs.get(0).jobId);

		// The GFA catalogue holds only this example, and the NO catalogue holds none.
		assertThat(examplesService.getExamplesList(ScenarioType.GFA)).singleElement()
				.satisfies(e -> assertThat(e.id).isEqualTo("fruit_gfa"));
		assertThat(examplesService.getExamplesList(ScenarioType.NO)).isEmpty();
		assertThat(result.apiScenarioBasicResponse.name).isEqualTo("Fruit GFA");
		assertThat(scenarios.products(result.apiScenarioBasicResponse.id)).containsExactly("Apple", "Pear", "Product");

		JsonNode run = get("/open/experiments/run-synchronously?rcId=" + rcId(projectId, result.apiScenarioBasicResponse.id, "GFA"));
		assertThat(run.get("validationStatus").asText()).isEqualTo("OK");
		// findParents collects every node that has a chart field; exactly one of them must be GFA
		// New Sites, and that one holds a single row.
		assertThat(get("/open/experiments/result?rcId=" + run.get("experimentResultId").asLong() + "&skip=0&take=100").findParents("chart"))
				.filteredOn(chart -> chart.at("/chart/name").asText().equals("GFA New Sites")).singleElement()
				.satisfies(sites -> assertThat(sites.at("/data/totalEntityCount").asInt()).isEqualTo(1));
	}
}
