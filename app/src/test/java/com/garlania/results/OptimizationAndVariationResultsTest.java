/*
 * Tests how the results of a network optimization and a variation run are presented. networkRun
 * builds the network scenario of OptimizationScenarios with both DCs left to the optimizer and
 * returns the scenario id and result id. The optimization tests then read the result options,
 * filter them, store the option preferences, and chart, table and map the flows through the
 * statistics, chart page and map services. The variation test varies one demand's quantity over
 * two values, then pages and exports the iteration rows to Excel.
 */
package com.garlania.results;

import static com.garlania.results.GfaResults.USER;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.garlania.AppTestBase;
import com.garlania.data.InclusionType;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.experiment.OptimizationScenarios;
import com.garlania.service.api.charts.ApiChartDataRequest;
import com.garlania.service.api.charts.ApiChartFilter;
import com.garlania.service.api.charts.ApiChartLayoutData;
import com.garlania.service.api.charts.ApiChartPreviewDataRequest;
import com.garlania.service.api.charts.ApiChartType;
import com.garlania.service.api.charts.ApiResultOptionsRequest.ApiResultOptionsProperties;
import com.garlania.service.api.charts.ApiResultOptionsRequest;
import com.garlania.service.api.charts.ApiTableChartData;
import com.garlania.service.api.map.MapMode;
import com.garlania.service.api.result.ApiResultOptionsPreferences;
import com.garlania.service.api.table.ApiTableProperties;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.business.map.MapDataProvider;
import com.garlania.service.business.presentation.ADataProvider;
import com.garlania.service.services.ChartDataService;
import com.garlania.service.services.ChartManagementService;
import com.garlania.service.services.ChartPageService;
import com.garlania.service.services.ResultOptionsService;
import com.garlania.service.services.StatisticsConfigurationService;
import com.garlania.service.services.variation.VariationService;
import com.garlania.simulation.SimScenarios;
import com.garlania.tables.ScenarioTables;

/**
 * The result options and the flow charts of a network optimization run, and the Excel export of a
 * variation run's iterations.
 */
class OptimizationAndVariationResultsTest extends AppTestBase {

	/**
	 * Used to build OptimizationScenarios and to fetch MapDataProvider.
	 */
	@Autowired
	private ApplicationContext context;
	@Autowired
	private ResultOptionsService options;
	@Autowired
	private VariationService variations;
	@Autowired
	private SimScenarios sims;
	@Autowired
	private StatisticsConfigurationService statistics;
	@Autowired
	private ChartDataService chartData;
	@Autowired
	private ChartPageService pages;
	@Autowired
	private ChartManagementService charts;

	/**
	 * A run that opens both DCs yields one result option, "Iteration 1", naming the source S and
	 * both DCs as included.
	 */
	@Test
	void aNetworkOptimizationResultIsOneOptionNamingTheDcsItOpens() throws Exception {
		long[] run = networkRun();
		long result = run[1];
		var option = options.getResultOptions(result, Locale.ENGLISH);
		assertThat(option).singleElement().satisfies(o -> {
			assertThat(o.getName()).isEqualTo("Iteration 1");
			assertThat(o.getIncludedFacilityList()).extracting(f -> f.name).containsExactlyInAnyOrder("S", "DC West", "DC East");
			assertThat(o.getExcludedFacilityList()).isEmpty();
		});
		// Five columns in this order; the filter calls below refer to the flows column as
		// columns.get(4).
		var columns = options.getResultOptionsMetadata(result).properties;
		assertThat(columns).extracting(c -> c.name).containsExactly("i18n-ChartService_Description", "i18n-StatisticsNames_LinearCosts",
				"i18n-StatisticsNames_TotalCostsSum", "i18n-StatisticsNames_TotalDemandFulfillmentPct", "i18n-StatisticsNames_FlowsAmount");
		// The lowercase filter "dc west" still matches the description, so this filter ignores
		// case.
		ApiTableChartData rows = data(result, "description", "dc west");
		// Property i + 1 holds column i: 1 is the description, 3 the total costs, 5 the flows
		// amount.
		assertThat(rows.entityList).singleElement().satisfies(r -> {
			assertThat(r.propertiesList.get(1).getValue()).isEqualTo("Iteration 1: DC West, DC East");
			// 930 units over 1 + 0.5 = 1.5 degrees at 111.195 km a degree and 0.05 a unit-km: 0.05
			// × 930 × 1.5 × 111.195 ≈ 7755.85.
			assertThat((Double) r.propertiesList.get(3).getValue()).isCloseTo(0.05 * 930 * 1.5 * 111.195, within(1.0));
			// 930 from S to the DCs and 930 on to the customers
			assertThat(r.propertiesList.get(5).getValue()).isEqualTo(1860.0);
		});
		// ">=1860" keeps the single row, ">1860" keeps none, and the non-numeric "much" matches
		// nothing.
		assertThat(data(result, columns.get(4).id, ">=1860").totalEntityCount).isEqualTo(1);
		assertThat(data(result, columns.get(4).id, ">1860").totalEntityCount).isZero();
		assertThat(data(result, columns.get(4).id, "much").totalEntityCount).isZero();

		// The chosen result option is kept with the scenario's configuration.
		long scenarioId = run[0];
		// Starts from empty preferences for the scenario and marks option "0" of this result as
		// visible.
		var preferences = ApiResultOptionsPreferences.empty(scenarioId);
		preferences.setResultId(String.valueOf(result));
		preferences.setVisibleResultOptionIds(List.of("0"));
		options.updateResultOptionsPreferences(scenarioId, "NETWORK_OPTIMIZATION", preferences, USER);
		assertThat(options.getResultOptionsPreferences(scenarioId, "NETWORK_OPTIMIZATION").getVisibleResultOptionIds()).containsExactly("0");
		// An experiment type that does not exist is rejected with IllegalArgumentException.
		assertThatThrownBy(() -> options.getResultOptionsPreferences(scenarioId, "NO_SUCH_TYPE")).isInstanceOf(IllegalArgumentException.class);
	}

	@Test
	void theFlowsOfANetworkOptimizationResultAreChartedTabledAndFiltered() throws Exception {
		// networkRun()[1] is the run configuration id of the result.
		long result = networkRun()[1];
		// A chart of the flows, filtered to those leaving DC West: the 620 its two customers order.
		long flows = statistics.getStatisticsConfigurations(result, true).stream()
				.filter(c -> c.i18nName.equals("i18n-KPI_StatisticsName_Flow")).findFirst().orElseThrow().id;
		// The OBJECT option values for "DC West", used as the chart filter.
		var west = statistics.getOptions(result, StatisticsKeys.OBJECT, "DC West", 0, 10, Locale.ENGLISH).list;
		// Gets the "Flows Details" page, which the chart is placed on.
		long page = Long.parseLong(pages.page(result, "Flows Details", true).id);
		// A line chart of flows grouped by product and filtered to DC West; its first point must
		// be 620, DC West's two customers at 310 each.
		var line = charts.createChart(result, new ApiChartDataRequest("From DC West", ApiChartType.LINE, false, new ApiChartLayoutData(0, 1, 3, 1), page,
				List.of(flows), new ArrayList<>(List.of(StatisticsKeys.PRODUCT)), List.of(new ApiChartFilter(StatisticsKeys.OBJECT, west))), USER);
		assertThat(get("/open/experiments/chart-graph-data?rcId=" + result + "&chartId=" + line.id).at("/entityList/0/pointList/0/y").asDouble()).isEqualTo(620);
		// as a table by source, each row led by the iteration: S sends 930, the DCs what their customers order
		var table = chartData.getTableChartDataPreview(result, new ApiChartPreviewDataRequest(ApiChartType.TABLE, false, List.of(flows),
				new ArrayList<>(List.of(StatisticsKeys.OBJECT)), List.of()), Locale.ENGLISH);
		// Columns 0, 2 and 3 give iteration, source and amount: S sends 930 = 620 + 310.
		assertThat(table.entityList).extracting(r -> r.propertiesList.get(0).getValue() + " " + r.propertiesList.get(2).getValue() + " " + r.propertiesList.get(3).getValue())
				.containsExactlyInAnyOrder("1 S 930.0", "1 DC West 620.0", "1 DC East 310.0");
		// the custom table of the flows page, filtered on its "from" column: DC West's two shipments of 310, half a degree each
		long chart = pages.charts(result, page).get(0).id;
		// Property 2 of the page's first chart is its "from" column, which is filtered to DC West.
		var from = chartData.getTableMetadata(result, chart, false).properties.get(2);
		assertThat(from.name).isEqualTo("i18n-TableManager_From");
		var rows = chartData.getTableChartData(result, chart, 0, 10, ScenarioTables.view(List.of(new ApiTableProperties.PropertyValue(from.id, "DC West")), List.of()), Locale.ENGLISH);
		// Column 3 is the customer, 6 the amount, and 13 is rounded: half a degree is 0.5 ×
		// 111.195 ≈ 55.6, so 56.
		assertThat(rows.entityList).extracting(r -> r.propertiesList.get(3).getValue() + " " + r.propertiesList.get(6).getValue() + " " + Math.round((Double) r.propertiesList.get(13).getValue()))
				.containsExactlyInAnyOrder("C1 310.0 56", "C2 310.0 56");
	}

	@Test
	void theCompareTableOfANetworkOptimizationResultGivesItsConnections() throws Exception {
		// S to each DC and each DC to its customers: five connections
		var connections = context.getBean(MapDataProvider.class).extractFromResultByResultIdCompareTable(networkRun()[1],
				ADataProvider::getConnectionLabels, true, null, MapMode.SCENARIO_DATA).getSecond();
		// Two connections from S to the DCs plus three from the DCs to C1, C2 and DC East's
		// customer make 5.
		assertThat(connections).hasSize(5);
	}

	@Test
	@SuppressWarnings("unchecked")
	void aVariationResultIsPagedAndExportedWithARowPerIteration() throws Exception {
		// ids[0] is the project and ids[1] the simulation scenario.
		long[] ids = sims.create("kpi2-var-export");
		// Takes the first demand object the variation editor offers for the scenario.
		Map<String, Object> demand = ((List<Map<String, Object>>) open(HttpMethod.GET, "/open/variations/objects?scenarioId=" + ids[1]
				+ "&objectTypeId=DemandData_SIM_TO_FULL&skip=0&take=1", null, Map.class).getBody().get("list")).get(0);
		// A demand has no name: it is shown by its customer, product and period.
		assertThat((String) demand.get("name")).matches(".+ Customer, Product, All periods");
		long rcId = rcId(ids[0], ids[1], "VARIATION");
		// A NUMBER_RANGE from 10 to 20 in steps of 10 sets the demand's quantity to 10 and then
		// 20, which gives two iterations.
		open(HttpMethod.POST, "/open/variations/create-variable-parameter", Map.of("rcId", rcId, "tableSelections", List.of(), "apiVariation",
				Map.of("objectType", Map.of("id", "DemandData_SIM_TO_FULL", "name", ""), "object", demand, "parameter", Map.of("id", "quantity", "name", ""),
						"variationType", Map.of("id", "NUMBER_RANGE", "name", ""), "data", Map.of("body", Map.of("min", 10.0, "max", 20.0, "step", 10.0)))),
				Map.class);
		long result = get("/open/experiments/run-synchronously?rcId=" + rcId).get("experimentResultId").asLong();

		// the second page of one row holds iteration 2, and the total counts both iterations
		var page = variations.getResultData(result, ApiTablePropertiesRequest.empty(), 1, 1);
		assertThat(page.entityList).singleElement().satisfies(r -> assertThat(r.propertiesList.get(0).getValue()).isEqualTo(2));
		assertThat(page.totalEntityCount).isEqualTo(2);

		var file = variations.exportVariationResults(result, Locale.ENGLISH);
		// The export is returned as a pair of a name and workbook bytes; the name is "Result".
		assertThat(file.getFirst()).isEqualTo("Result");
		List<String> lines = new ArrayList<>();
		try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(file.getSecond()))) {
			DataFormatter text = new DataFormatter();
			// DataFormatter turns every cell into the text that Excel shows, and the cells of each
			// row are joined with '|'.
			for (Row row : workbook.getSheet("Result")) {
				List<String> cells = new ArrayList<>();
				row.forEach(c -> cells.add(text.formatCellValue(c)));
				lines.add(String.join("|", cells));
			}
		}
		assertThat(lines).first().asString().startsWith("Iteration|Description|Statistics Name|Min|Max|Mean");
		// One header row plus one row per iteration gives 3 lines, each iteration row naming the
		// quantity it used.
		assertThat(lines).hasSize(3).anyMatch(l -> l.startsWith("1|quantity: 10|Total Costs")).anyMatch(l -> l.startsWith("2|quantity: 20|Total Costs"));
	}

	/**
	 * Runs the network of {@link OptimizationScenarios#network} with both DCs closed at the start and
	 * left to the optimizer: it opens both, and the one solution's 930 units travel one degree from S
	 * and half a degree on (0.05 a unit-km). Returns {scenario id, run configuration of the result}.
	 */
	private long[] networkRun() throws InterruptedException {
		// Builds the network with ScenarioType.NO and argument 0.
		var scenarios = new OptimizationScenarios(context);
		long scenarioId = scenarios.network(ScenarioType.NO, 0);
		scenarios.inScenario(scenarioId, s -> {
			// Every site starts closed and is set to Consider, so only the optimizer decides which
			// ones to open.
			s.getSites().forEach(d -> {
				d.setInitiallyOpened(false);
				d.setInclusionType(InclusionType.Consider);
			});
			return null;
		});
		// Runs the network optimization without validation, after looking up the scenario's
		// project for the rc id.
		scenarios.runWithoutValidation(rcId(scenarios.inScenario(scenarioId, s -> s.getProjectId()), scenarioId, "NETWORK_OPTIMIZATION"));
		// Takes the rcId of the scenario's first listed result, the only one after a single run.
		return new long[] { scenarioId, get("/open/experiments/results?scenarioId=" + scenarioId).get(0).get("rcId").asLong() };
	}

	/**
	 * Asks for the first ten result options, keeping only rows whose given column matches the
	 * filter text, with no sorting.
	 */
	private ApiTableChartData data(long result, String column, String filter) {
		return options.getResultOptionsData(result, 0, 10, new ApiResultOptionsRequest(new ApiResultOptionsProperties(
				List.of(new ApiResultOptionsProperties.Filter(column, filter)), List.of())), Locale.ENGLISH);
	}

}
