/*
 * Exports a scenario with Apple and Pear to a workbook and imports that workbook as a new scenario
 * through the Open API. It then exports the copy again and compares the two workbooks sheet by
 * sheet.
 */
package com.garlania.importexport;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;

import com.garlania.AppTestBase;

/**
 * Excel export: the workbook of a scenario reads back, through the importer, to a scenario whose
 * own workbook holds the same data.
 */
class ExcelExportTest extends AppTestBase {

	@Autowired
	private ApplicationContext context;

	@Test
	void anExportedScenarioReadsBackToTheSameData() {
		ImportExportScenarios scenarios = new ImportExportScenarios(context);
		long projectId = scenarios.project();
		byte[] exported = scenarios.workbook(scenarios.scenario(projectId, "Apple", "Pear"));
		// The project is opened through the Open API before the import request.
		open(HttpMethod.GET, "/open/project/open?projectId=" + projectId, null, String.class);

		Map<String, Object> copy = open(HttpMethod.POST, "/open/import/import-scenario?projectId=" + projectId,
				ImportExportScenarios.file(exported, "Copy.xlsx"), Map.class).getBody();
		byte[] reexported = scenarios.workbook(((Number) copy.get("id")).longValue());

		// The exported Products sheet has four rows, and one of them is Apple's row with exactly
		// these values.
		assertThat(ImportExportScenarios.sheet(exported, "Products")).hasSize(4).contains(java.util.List.of("Apple", "Apple", "Include", "m3", "USD", "0.0", "0.0", "0.0", "0.0"));
		// Only these sheets are compared, and as(sheet) names the one that differs.
		for (String sheet : new String[] { "Agenda", "Periods", "Products", "Experiments", "Experiment Statistics Settings", "Experiment Dashboards" }) {
			assertThat(ImportExportScenarios.sheet(reexported, sheet)).as(sheet).isEqualTo(ImportExportScenarios.sheet(exported, sheet));
		}
	}
}
