/*
 * Imports one exported workbook in several ways through the Open API and checks which products end
 * up in the scenario. Before each test, a scenario with Apple and Pear is exported to a workbook
 * and its project opened. The tests post that workbook, often edited through
 * ImportExportScenarios.edit, either to the synchronous endpoints, which answer with the scenario,
 * or to the job endpoints. A job's id is then awaited or polled for its status. Failures are
 * expected as a FAILED or CANCEL job status, or as an HTTP status for an unknown job.
 */
package com.garlania.importexport;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import com.garlania.AppTestBase;
import com.garlania.data.import_export.ImportExportResultStatus;
import com.garlania.service.api.import_export.ApiImportResult;
import com.garlania.service.services.ImportScenarioService;

/**
 * Excel import through the Open API: a workbook the program exported becomes a new scenario or
 * fills an existing one, in the caller's thread or as a background job that reports its status
 * and can be cancelled.
 */
class ExcelImportTest extends AppTestBase {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private ImportScenarioService importScenarioService;

	private ImportExportScenarios scenarios;
	private long projectId;
	/**
	 * The exported workbook of the Apple and Pear scenario, the input that every test posts or
	 * edits.
	 */
	private byte[] workbook;

	@BeforeEach
	void workbookOfAScenarioWithTwoProducts() {
		scenarios = new ImportExportScenarios(context);
		projectId = scenarios.project();
		workbook = scenarios.workbook(scenarios.scenario(projectId, "Apple", "Pear"));
		open(HttpMethod.GET, "/open/project/open?projectId=" + projectId, null, String.class);
	}

	@Test
	void importScenarioMakesANewScenarioNamedAfterTheFile() {
		Map<String, Object> scenario = open(HttpMethod.POST, "/open/import/import-scenario?projectId=" + projectId,
				ImportExportScenarios.file(workbook, "Fruit.xlsx"), Map.class).getBody();

		// The scenario's name comes from the file name without its extension.
		assertThat(scenario).containsEntry("name", "Fruit").containsEntry("type", "GFA");
		assertThat(scenarios.products(((Number) scenario.get("id")).longValue())).containsExactly("Apple", "Pear", "Product");
	}

	@Test
	void importScenarioExistingAddsTheWorkbooksDataToTheScenario() {
		long target = scenarios.scenario(projectId, "Plum");

		Map<String, Object> scenario = open(HttpMethod.POST, "/open/import/import-scenario-existing?projectId=" + projectId + "&scenarioId=" + target,
				ImportExportScenarios.file(workbook, "Fruit.xlsx"), Map.class).getBody();

		assertThat(((Number) scenario.get("id")).longValue()).isEqualTo(target);
		// The check uses contains rather than containsExactly because Plum stays and the
		// workbook's products are added.
		assertThat(scenarios.products(target)).contains("Apple", "Pear", "Plum");
	}

	@Test
	void importExcelRunsAsAJobWhoseStatusComesBack() {
		// import-excel answers at once with a job id, and await waits for the job's result.
		long jobId = jobId(open(HttpMethod.POST, "/open/import/import-excel?projectId=" + projectId + "&newScenarioName=Orchard",
				ImportExportScenarios.file(workbook, "Fruit.xlsx"), Map.class).getBody());
		ApiImportResult result = scenarios.await(jobId);

		Map<String, Object> status = open(HttpMethod.GET, "/open/import/import-status?jobId=" + jobId, null, Map.class).getBody();
		assertThat(result.status).isEqualTo(ImportExportResultStatus.SUCCESS);
		// Small JSON numbers come back as Integer in the map, so the id is compared as an int.
		assertThat(status).containsEntry("status", "DONE").containsEntry("scenarioId", (int) result.apiScenarioBasicResponse.id);
		assertThat(scenarios.products(result.apiScenarioBasicResponse.id)).containsExactly("Apple", "Pear", "Product");
	}

	@Test
	void importExcelExistingImportsTheChosenTables() {
		long target = scenarios.scenario(projectId, "Plum");

		// tableIDsToImport limits the import to the products table.
		List<?> jobs = open(HttpMethod.POST, "/open/import/import-excel-existing?projectId=" + projectId + "&scenarioId=" + target
				+ "&tableIDsToImport=Product_GFA_FULL", ImportExportScenarios.file(workbook, "Fruit.xlsx"), List.class).getBody();

		assertThat(scenarios.await(jobId(jobs.get(0))).status).isEqualTo(ImportExportResultStatus.SUCCESS);
		assertThat(scenarios.products(target)).contains("Apple", "Pear", "Plum");
	}

	@Test
	void importCancelStopsARunningImport() throws InterruptedException {
		// Adds 20000 product rows copied from Apple's row, with the first two cells set to the
		// unique names P0, P1 and so on, so the import runs long enough to be cancelled.
		byte[] big = ImportExportScenarios.edit(workbook, w -> {
			Sheet products = w.getSheet("Products");
			Row apple = products.getRow(2);
			for (int i = 0; i < 20000; i++) {
				Row row = products.createRow(products.getLastRowNum() + 1);
				for (int c = 0; c < apple.getLastCellNum(); c++) {
					row.createCell(c).setCellValue(c < 2 ? "P" + i : apple.getCell(c).toString());
				}
			}
		});
		long jobId = jobId(open(HttpMethod.POST, "/open/import/import-excel?projectId=" + projectId + "&newScenarioName=Big",
				ImportExportScenarios.file(big, "Big.xlsx"), Map.class).getBody());
		// cancelled once the job has started, while it still opens the big workbook
		for (int i = 0; i < 500 && importScenarioService.getAsyncImportResultDetails(jobId) == null; i++) {
			// Each pass waits 10 ms, so at most 500 passes, 5 seconds, go by before the cancel is
			// sent.
			Thread.sleep(10);
		}

		open(HttpMethod.POST, "/open/import/import-cancel", Map.of("jobId", String.valueOf(jobId), "projectId", projectId), String.class);

		// A cancelled job leaves no result to fetch by id, yet await still reports CANCEL.
		assertThat(importScenarioService.getAsyncImportResultById(jobId)).isNull();
		assertThat(scenarios.await(jobId).status).isEqualTo(ImportExportResultStatus.CANCEL);
		// No scenario named Big may remain in the project.
		assertThat(open(HttpMethod.GET, "/open/scenario/list?projectId=" + projectId, null, String.class).getBody()).doesNotContain("\"Big\"");
	}

	@Test
	void aNoteRowBelowTheAgendaEndsTheAgenda() {
		byte[] noted = ImportExportScenarios.edit(workbook, w -> {
			Sheet agenda = w.getSheet("Agenda");
			// The note sits two rows below the last agenda row, with a blank row between them; the
			// import must still succeed with the same products.
			agenda.createRow(agenda.getLastRowNum() + 2).createCell(0).setCellValue("Exported for review");
		});

		Map<String, Object> scenario = open(HttpMethod.POST, "/open/import/import-scenario?projectId=" + projectId,
				ImportExportScenarios.file(noted, "Noted.xlsx"), Map.class).getBody();

		assertThat(scenario).containsEntry("name", "Noted");
		assertThat(scenarios.products(((Number) scenario.get("id")).longValue())).containsExactly("Apple", "Pear", "Product");
	}

	@Test
	void tableMetasListTheImportableTables() {
		List<?> metas = open(HttpMethod.GET, "/open/import/table-metas", null, List.class).getBody();

		assertThat(metas).anySatisfy(m -> assertThat((Map<String, Object>) m).containsEntry("id", "Product_GFA_FULL").containsEntry("name", "Products"));
	}

	@Test
	void aWorkbookWithoutTheScenarioSheetOrWithABadFormulaFails() {
		// Removes the Scenario settings sheet entirely.
		byte[] noSettings = ImportExportScenarios.edit(workbook, w -> w.removeSheetAt(w.getSheetIndex("Scenario settings")));
		// Cell 5 of the Apple row gets a CUBEVALUE formula, and this workbook is posted with
		// containsFormulas=true.
		byte[] badFormula = ImportExportScenarios.edit(workbook, w -> w.getSheet("Products").getRow(2).getCell(5).setCellFormula("CUBEVALUE(\"a\",\"b\")"));

		long missingJob = jobId(open(HttpMethod.POST, "/open/import/import-excel?projectId=" + projectId + "&newScenarioName=NoSettings",
				ImportExportScenarios.file(noSettings, "NoSettings.xlsx"), Map.class).getBody());
		ApiImportResult missing = scenarios.await(missingJob);
		ApiImportResult formula = scenarios.await(jobId(open(HttpMethod.POST, "/open/import/import-excel?projectId=" + projectId
				+ "&newScenarioName=Formula&containsFormulas=true", ImportExportScenarios.file(badFormula, "Formula.xlsx"), Map.class).getBody()));

		assertThat(missing.status).isEqualTo(ImportExportResultStatus.FAILED);
		assertThat(missing.errorMessage).isNotNull();
		// A failed job reports no scenario id.
		assertThat(open(HttpMethod.GET, "/open/import/import-status?jobId=" + missingJob, null, Map.class).getBody()).containsEntry("scenarioId", null);
		assertThat(formula.status).isEqualTo(ImportExportResultStatus.FAILED);
		// The error message must name the formula's function.
		assertThat(formula.errorMessage.getScrollableMessage()).contains("CUBEVALUE");
	}

	@Test
	void anUnknownJobOrTableIsRefused() {
		long target = scenarios.scenario(projectId, "Plum");

		List<?> jobs = open(HttpMethod.POST, "/open/import/import-excel-existing?projectId=" + projectId + "&scenarioId=" + target
				+ "&tableIDsToImport=NoSuchTable", ImportExportScenarios.file(workbook, "Fruit.xlsx"), List.class).getBody();

		// An unknown table id is still accepted as a job, and that job then fails.
		assertThat(scenarios.await(jobId(jobs.get(0))).status).isEqualTo(ImportExportResultStatus.FAILED);
		// An unknown job id answers 404.
		assertThat(open(HttpMethod.GET, "/open/import/import-status?jobId=999999", null, String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
	}

	static long jobId(Object response) {
		// Responses arrive as JSON maps, and jobId is read through Number because it may come back
		// as Integer or Long.
		return ((Number) ((Map<String, Object>) response).get("jobId")).longValue();
	}
}
