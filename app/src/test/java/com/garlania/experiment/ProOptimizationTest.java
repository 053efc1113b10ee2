/*
 * Runs cost to serve and GFA with roads with the edition property set to PRO. The tests call the
 * services behind the Open API directly, and validation is included. OptimizationScenarios builds
 * and runs the scenarios, and ExperimentService supplies configurations and runs. The rows helper
 * reads chart tables through ChartPageService and ChartDataService, and both it and state turn the
 * service objects into JsonNode for path lookups. The cost-to-serve result is exported, and the
 * GFA-with-roads result is converted to a network optimization scenario.
 */
package com.garlania.experiment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.TestPropertySource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garlania.AppTestBase;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.api.scenario.ApiConvertAndCopyParameters;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.services.ChartDataService;
import com.garlania.service.services.ChartPageExportService;
import com.garlania.service.services.ChartPageService;
import com.garlania.service.services.ConversionService;
import com.garlania.service.services.ExperimentService;
import com.garlania.service.services.ResultOptionsService;

/**
 * Cost to serve and GFA with roads, which run only in the Pro edition, through the services the
 * Open API calls (there the Open API wants a licence, which the licence stand-in never grants),
 * validation included.
 */
@TestPropertySource(properties = "alx.edition=PRO")
class ProOptimizationTest extends AppTestBase {

	/**
	 * Turns service objects into JsonNode, so the same paths as in the Open API tests can be used.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	@Autowired
	private ApplicationContext context;

	@Autowired
	private ExperimentService experiments;

	@Autowired
	private ChartPageService pages;

	/**
	 * On {@link OptimizationScenarios#network} each customer gets 310 units over 1 degree (111.2 km)
	 * from S to its DC and half a degree on, at 0.05 a unit and km: 2585.29 each, 7755.86 in all.
	 */
	@Test
	void costToServeSplitsTheNetworkCostOverItsCustomers() throws Exception {
		var scenarios = new OptimizationScenarios(context);
		long scenarioId = scenarios.network(ScenarioType.NO, 0);
		// The cost-to-serve configuration of the scenario is taken straight from
		// ExperimentService.
		long rcId = experiments.getRunConfiguration(scenarioId, ExperimentType.COST_TO_SERVE).id;
		// Runs with validation, and the run must not end as failed.
		assertThat(scenarios.run(rcId, false).isFailed()).isFalse();
		assertThat(state(scenarios, scenarioId).at("/validationStatus").asText()).isEqualTo("VALID");
		assertThat(state(scenarios, scenarioId).at("/feasibleCheckStatus").asText()).isEqualTo("OK");

		// The only run of the scenario is its first entry.
		long resultRcId = experiments.runsForScenario(scenarioId).get(0).rcId;
		// Columns 3 and 7 give customer and cost, and 310 × 1.5 × 111.195 × 0.05 = 2585.29 for
		// each customer.
		assertThat(rows(resultRcId, "Cost to Serve", "Cost to Serve by Destination", 3, 7))
				.containsExactly("C1 2585.29", "C2 2585.29", "C3 2585.29");
		assertThat(rows(resultRcId, "Aggregated Values", "Cost to Serve Aggregated Values", 2, 3))
				.contains("i18n-CostType_Total_Transportation_Cost 7755.86");
		assertThat(rows(resultRcId, "Flows Details", "Flows Details", 3, 14)).contains("C3 Vehicle Type");
		JsonNode options = JSON.valueToTree(context.getBean(ResultOptionsService.class).getResultOptions(resultRcId, Locale.ENGLISH));
		// The result options name the iteration and each site of the network.
		assertThat(options.findValuesAsText("name")).contains("Iteration 1", "S", "DC West", "DC East");
		// The page id arrives as a string and is parsed for the export.
		long pageId = Long.parseLong(pages.page(resultRcId, "Cost to Serve", true).id);
		// an .xlsx workbook is a zip file
		assertThat(new String(context.getBean(ChartPageExportService.class).exportPage(resultRcId, pageId, false, Locale.ENGLISH)
				.getSecond(), 0, 2)).isEqualTo("PK");
	}

	/** Capping the DC-to-customer flows below the demand leaves no result. */
	@Test
	void costToServeReportsCappedFlowsInfeasible() throws Exception {
		var scenarios = new OptimizationScenarios(context);
		// The cap of 100 is below each customer's 310 for January.
		long scenarioId = scenarios.network(ScenarioType.NO, 100);
		scenarios.run(experiments.getRunConfiguration(scenarioId, ExperimentType.COST_TO_SERVE).id, false);
		assertThat(state(scenarios, scenarioId).at("/feasibleCheckStatus").asText()).isEqualTo("INFEASIBLE");
		// An infeasible run leaves no run behind.
		assertThat(experiments.runsForScenario(scenarioId)).isEmpty();
	}

	/**
	 * Customers in Paris and half a degree west and east of it: the straight-line site is Paris,
	 * the only city within the search distance, which serves each customer over the great circle
	 * (36.58 km to West and East); the result converts to a network optimization scenario.
	 */
	@Test
	void gfaWithRoadsPicksTheCityAtTheCentreAndConverts() throws Exception {
		var scenarios = new OptimizationScenarios(context);
		long scenarioId = scenarios.scenario(ScenarioType.GFA);
		long product = scenarios.product(scenarioId, "P");
		// All three customers share Paris's latitude, half a degree of longitude apart.
		scenarios.customer(scenarioId, "West", 48.8566, 1.8522, product, 10, 1);
		scenarios.customer(scenarioId, "Centre", 48.8566, 2.3522, product, 10, 1);
		scenarios.customer(scenarioId, "East", 48.8566, 2.8522, product, 10, 1);
		long rcId = experiments.getRunConfiguration(scenarioId, ExperimentType.GFA_WITH_ROADS).id;
		assertThat(scenarios.run(rcId, false).isFailed()).isFalse();

		var run = experiments.runsForScenario(scenarioId).get(0);
		// Columns 1 and 2 of the new site row give its latitude and longitude, rounded to Paris.
		assertThat(rows(run.rcId, "New Sites", "GFA New Sites", 1, 2)).containsExactly("48.86 2.35");
		assertThat(rows(run.rcId, "Flows Details", "Flows Details", 1, 4)).containsExactly("West 310.00", "Centre 310.00", "East 310.00");
		// 36.58 is close to 0.5 × 111.195 × cos 48.8566°; Centre sits at the site, so its distance
		// is 0.
		assertThat(rows(run.rcId, "Flows Details", "Flows Details", 0, 5)).containsExactly("GFA Paris 36.58", "GFA Paris 0.00", "GFA Paris 36.58");

		var parameters = new ApiConvertAndCopyParameters();
		parameters.resultName = "GFA with roads to NO";
		// Converts through ConversionService directly, acting as ADMIN.
		long converted = context.getBean(ConversionService.class).convertGfaResultToScenario(run.id, ScenarioType.NO, parameters,
				Locale.ENGLISH, OptimizationScenarios.ADMIN).getId();
		double dcLongitude = scenarios.inScenario(converted, s -> s.getDcs().get(0).getLocation().getLongitude());
		// The converted scenario's first DC keeps the site's longitude.
		assertThat(dcLongitude).isCloseTo(2.3522, within(1e-6));
	}

	/** The scenario's run configuration of the experiment's type, as the experiment list shows it. */
	private JsonNode state(OptimizationScenarios scenarios, long scenarioId) {
		// Lists the configurations with their state and keeps the cost-to-serve one; with none,
		// the failure shows the whole list.
		JsonNode list = JSON.valueToTree(experiments.listRcWithState(scenarioId, scenarios.inScenario(scenarioId, s -> s.getProjectId())));
		for (JsonNode rc : list) {
			if (rc.get("type").asText().equals("COST_TO_SERVE")) {
				return rc;
			}
		}
		throw new AssertionError(list.toString());
	}

	/** Two columns of each row of the page's chart, a number in two decimals. */
	private List<String> rows(long resultRcId, String page, String chart, int first, int second) {
		// Finds the page by name, then the chart by name, and reads its first 100 rows.
		long pageId = Long.parseLong(pages.page(resultRcId, page, true).id);
		long chartId = pages.charts(resultRcId, pageId).stream().filter(c -> c.name.equals(chart)).findFirst().orElseThrow().id;
		JsonNode table = JSON.valueToTree(context.getBean(ChartDataService.class).getTableChartData(resultRcId, chartId, 0, 100,
				ApiTablePropertiesRequest.empty(), Locale.ENGLISH));
		List<String> rows = new ArrayList<>();
		table.get("entityList").forEach(r -> rows.add(text(r.at("/propertiesList/" + first + "/value")) + " "
				+ text(r.at("/propertiesList/" + second + "/value"))));
		return rows;
	}

	private static String text(JsonNode value) {
		// Numbers are formatted with two decimals in Locale.ROOT, so the separator is always a
		// dot; other values are kept as text.
		return value.isNumber() ? String.format(Locale.ROOT, "%.2f", value.asDouble()) : value.asText();
	}
}
