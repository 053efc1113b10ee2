/*
 * Runs a small greenfield analysis through GfaResults in each test and checks what the saved
 * result shows through the Open API endpoints and the chart, statistics and KPI services: table
 * rows, chart points, Excel exports, KPI sums and percentage differences, and grouped table means.
 * Each test builds its own GfaResults from the application context and this class's get method.
 * The KPI test reuses one instance so that its second run can be compared with its first. The
 * expected numbers follow from two flows of 310 each, each spanning one degree, with KM_PER_DEGREE
 * as that degree's distance.
 */
package com.garlania.results;

import static com.garlania.results.GfaResults.USER;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.garlania.AppTestBase;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.charts.ApiChartDataRequest;
import com.garlania.service.api.charts.ApiChartLayoutData;
import com.garlania.service.api.charts.ApiChartPreviewDataRequest;
import com.garlania.service.api.charts.ApiChartType;
import com.garlania.service.api.charts.grouping.AggregationType;
import com.garlania.service.api.kpi.ApiKpiMetric;
import com.garlania.service.api.table.Aggregation;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.services.ChartDataService;
import com.garlania.service.services.ChartManagementService;
import com.garlania.service.services.StatisticsConfigurationService;
import com.garlania.service.services.kpi.KPIService;

/**
 * The saved results of greenfield analysis runs (see {@link GfaResults}): result tables, charts,
 * the Excel export of a page, KPI values and their comparison with an earlier run.
 */
class RunResultsTest extends AppTestBase {

	/**
	 * Kilometres in one degree; distances and flow costs are checked as multiples of it, within
	 * tolerances.
	 */
	private static final double KM_PER_DEGREE = 111.32;

	@Autowired
	private ApplicationContext context;
	@Autowired
	private ChartManagementService charts;
	@Autowired
	private ChartDataService chartData;
	@Autowired
	private StatisticsConfigurationService statistics;
	@Autowired
	private KPIService kpi;
	@Autowired
	private JdbcTemplate jdbc;

	/**
	 * The new-sites table holds exactly one row, whose second and third cells read 0.0, and the
	 * flows table holds one row per customer, East and West, the first row carrying the quantity
	 * 310 and about one degree's distance.
	 */
	@Test
	void resultTablesHoldTheNewSiteAndTheFlowsToIt() {
		long result = gfa().run();
		JsonNode newSites = tableOf(result, "New Sites");
		assertThat(newSites.get("totalEntityCount").asInt()).isEqualTo(1);
		// subList(1, 3) takes the cells at index 1 and 2, skipping the first.
		assertThat(cells(newSites.at("/entityList/0")).subList(1, 3)).containsExactly("0.0", "0.0");

		JsonNode flows = tableOf(result, "Flows Details");
		// findValues collects every row's propertiesList; the second cell of each must name the
		// two customers, in either order.
		assertThat(flows.findValues("propertiesList")).extracting(r -> r.get(1).get("value").asText()).containsExactlyInAnyOrder("East", "West");
		assertThat(flows.at("/entityList/0/propertiesList/4/value").asDouble()).isEqualTo(310);
		assertThat(flows.at("/entityList/0/propertiesList/5/value").asDouble()).isCloseTo(KM_PER_DEGREE, within(0.01));
	}

	/**
	 * The line chart grouped by period and the table chart both sum the two 310 flows; the preview
	 * grouped by product gives the same total without creating a chart.
	 */
	@Test
	void chartsOfStatisticsShowTheFlowsAsGraphAndTableAndInPreview() {
		long result = gfa().run();
		// The Product Flows statistic is picked by its i18n key; orElseThrow fails the test if the
		// run produced none.
		long flows = statistics.getStatisticsConfigurations(result, true).stream()
				.filter(c -> c.i18nName.equals("i18n-KPI_StatisticsName_ProductFlows")).findFirst().orElseThrow().id;
		// fullMatch=true asks for the page named exactly New Sites, on which both new charts are
		// placed.
		long pageId = get("/open/experiments/dashboard-page?experimentResultId=" + result + "&pageName=New Sites&fullMatch=true").get("id").asLong();
		var line = charts.createChart(result, new ApiChartDataRequest("Flows", ApiChartType.LINE, false, new ApiChartLayoutData(0, 1, 3, 1), pageId,
				List.of(flows), new ArrayList<>(List.of(StatisticsKeys.PERIOD)), new ArrayList<>()), USER);
		JsonNode graph = get("/open/experiments/chart-graph-data?rcId=" + result + "&chartId=" + line.id);
		// The first period's point holds both flows: 310 + 310 = 620.
		assertThat(graph.at("/entityList/0/pointList/0/y").asDouble()).isEqualTo(620);

		var table = charts.createChart(result, new ApiChartDataRequest("Flows table", ApiChartType.TABLE, false, new ApiChartLayoutData(3, 1, 3, 1), pageId,
				List.of(flows), new ArrayList<>(), new ArrayList<>()), USER);
		JsonNode rows = get("/open/experiments/chart-table-data?rcId=" + result + "&chartId=" + table.id + "&skip=0&take=10");
		// Table values come back as text, so the sum is matched as 620.0.
		assertThat(rows.findValues("value")).extracting(JsonNode::asText).contains("620.0");

		var preview = chartData.getLineChartDataPreview(result, new ApiChartPreviewDataRequest(ApiChartType.LINE, false, List.of(flows),
				new ArrayList<>(List.of(StatisticsKeys.PRODUCT)), new ArrayList<>()));
		assertThat(preview.entityList.get(0).pointList.get(0).y).isEqualTo(620);
	}

	/**
	 * The workbook is read back with Apache POI; DataFormatter renders each cell as displayed, so
	 * the customer names can be matched as strings across all rows of the first sheet.
	 */
	@Test
	void aPageIsExportedToExcelWithItsTableRows() throws Exception {
		long result = gfa().run();
		long pageId = get("/open/experiments/dashboard-page?experimentResultId=" + result + "&pageName=Flows Details&fullMatch=true").get("id").asLong();
		var response = open(HttpMethod.GET, "/open/experiments/export-page?experimentResultId=" + result + "&pageId=" + pageId, null, byte[].class);
		assertThat(response.getHeaders().getContentDisposition().getFilename()).endsWith(".xlsx");
		try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(response.getBody()))) {
			DataFormatter text = new DataFormatter();
			List<String> cells = new ArrayList<>();
			for (Row row : workbook.getSheetAt(0)) {
				row.forEach(c -> cells.add(text.formatCellValue(c)));
			}
			assertThat(cells).contains("West", "East");
		}
	}

	@Test
	void aLineChartByPeriodIsExportedWithItsValuesUnderItsHeadings() throws Exception {
		long result = gfa().run();
		long flows = statistics.getStatisticsConfigurations(result, true).stream()
				.filter(c -> c.i18nName.equals("i18n-KPI_StatisticsName_ProductFlows")).findFirst().orElseThrow().id;
		long pageId = get("/open/experiments/dashboard-page?experimentResultId=" + result + "&pageName=New Sites&fullMatch=true").get("id").asLong();
		charts.createChart(result, new ApiChartDataRequest("Flows", ApiChartType.LINE, false, new ApiChartLayoutData(0, 1, 3, 1), pageId,
				List.of(flows), new ArrayList<>(List.of(StatisticsKeys.PERIOD)), new ArrayList<>()), USER);
		var response = open(HttpMethod.GET, "/open/experiments/export-page?experimentResultId=" + result + "&pageId=" + pageId, null, byte[].class);
		try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(response.getBody()))) {
			DataFormatter text = new DataFormatter();
			List<List<String>> rows = new ArrayList<>();
			for (Row row : workbook.getSheet("LINE 2")) {
				List<String> cells = new ArrayList<>();
				row.forEach(c -> cells.add(text.formatCellValue(c)));
				rows.add(cells);
			}
			assertThat(rows).containsSequence(List.of("Statistics Name", "Time", "Value"), List.of("Product Flows", "31", "620"));
		}
	}

	/**
	 * Runs one scenario twice: the first run gives 620 over two one-degree flows, and after a
	 * third customer is added the second run is compared with the first, first by default and then
	 * with the comparison chosen by hand.
	 */
	@Test
	void kpisSumTheResultAndCompareWithThePreviousRun() {
		GfaResults gfa = gfa();
		long first = gfa.run();
		Map<String, ApiKpiMetric> metrics = metrics(first);
		assertThat(value(metrics, "Product Flows")).isEqualTo(620);
		// 2 × 111.32 = 222.64 km for the two flows.
		assertThat(value(metrics, "Total Distance")).isCloseTo(2 * KM_PER_DEGREE, within(0.1));
		// 620 × 111.32 = 69018.4, checked within 10.
		assertThat(value(metrics, "Total Flow Cost")).isCloseTo(620 * KM_PER_DEGREE, within(10.0));

		// A third customer, 3 degrees east: 930 in all, and the site moves.
		gfa.scenarios.customer(gfa.scenarioId, "Far East", 0, 3, gfa.productId, 10, 1);
		long second = gfa.run();
		var settings = kpi.getSettings(second, USER, Locale.ENGLISH);
		// With no setting changed, the second run's comparison target is the first run; the id is
		// compared as text.
		assertThat(settings.getCompareResult().getId()).isEqualTo(String.valueOf(first));
		var compared = kpi.getDashboardCompareResults(second, USER, Locale.ENGLISH).stream()
				.collect(Collectors.toMap(r -> r.getId(), r -> r.getResults().values().iterator().next()));
		// (930 − 620) / 620 = 50 %.
		assertThat(compared.get("i18n-KPI_StatisticsName_ProductFlows")).isEqualTo(50.0);
		// A 100 % difference means the second run's total distance is twice the first's.
		assertThat(metrics(second).get("Total Distance").getResults().values().iterator().next().getPercentageDifference()).isCloseTo(100.0, within(0.01));
		// The same comparison chosen by hand: the metrics carry the difference.
		settings.setCompareWithPreviousResult(false);
		// After the save the metrics still report 930 and 50 % against the first run.
		kpi.saveSettings(settings, second, Locale.ENGLISH, USER);
		var flows = metrics(second).get("Product Flows").getResults().values().iterator().next();
		assertThat(flows.getValue()).isEqualTo(930);
		assertThat(flows.getPercentageDifference()).isEqualTo(50.0);

		// The compare table's preferences are kept with the run configuration as JSON.
		kpi.requireCompareTablePreferences(second);
		// Only the opening brace of the stored text is checked, which shows that a JSON object was
		// written to the run's experimentdata row.
		assertThat(jdbc.queryForObject("SELECT resultscomparetablepreferences FROM experimentdata WHERE id = ?", String.class, second)).startsWith("{");
	}

	@Test
	void resultOptionsAreOnlyForRunsWithSeveralSolutions() {
		long result = gfa().run();
		assertThat(open(HttpMethod.GET, "/open/experiments/result-options?rcId=" + result + "&skip=0&take=10", null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.CONFLICT);
		assertThat(open(HttpMethod.GET, "/open/experiments/chart-graph-data?rcId=" + result + "&chartId=-1", null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.NOT_FOUND);
	}

	@Test
	void aGroupMeanIsTheMeanOfItsRowsWhateverTheSizesOfItsSubgroups() {
		GfaResults gfa = gfa();
		gfa.scenarios.customer(gfa.scenarioId, "Far East", 0, 3, gfa.productId, 20, 1);
		long result = gfa.run();
		long chartId = get("/open/experiments/dashboard-page?experimentResultId=" + result + "&pageName=Flows Details&fullMatch=true").at("/charts/0/id").asLong();
		// Group mode is switched on for the chart before the grouped request is made.
		charts.updateChartGroupModeAndGetVerbose(result, chartId, true);
		// the flows to West and East (310 each) and to Far East (620), grouped by product, then by flow
		var cells = chartData.getTableChartData(result, chartId, 0, 100, ApiTablePropertiesRequest.empty(), Locale.ENGLISH).entityList.get(0).propertiesList;
		// The property keys are read from the first ungrouped row: the cell at index 2 keys the
		// product and the cell at index 4 the flow quantity.
		String product = cells.get(2).key;
		String flow = cells.get(4).key;
		ApiTablePropertiesRequest request = ApiTablePropertiesRequest.empty();
		request.setGroupModeEnabled(true);
		request.tableProperties.groupIdList.addAll(List.of(new ApiIdNameObject(product, ""), new ApiIdNameObject(flow, "")));
		request.tableProperties.aggregation.propertiesList.add(new Aggregation.AggregationValue(flow, AggregationType.MEAN));
		// With grouping, the first entity is the product group's summary row, marked technical,
		// not a data row.
		var productGroup = chartData.getTableChartData(result, chartId, 0, 100, request, Locale.ENGLISH).entityList.get(0);
		assertThat(productGroup.technical).isTrue();
		assertThat(productGroup.propertiesList).filteredOn(c -> c.key.equals(flow)).singleElement()
				.satisfies(c -> assertThat((Double) c.value).isCloseTo((310 + 310 + 620) / 3.0, within(1e-6)));
	}

	/**
	 * Each call makes a new GfaResults, so a test that needs two runs of one scenario keeps its
	 * instance.
	 */
	private GfaResults gfa() {
		return new GfaResults(context, this::get);
	}

	/**
	 * Keyed by metric name; Collectors.toMap throws if two metrics share a name.
	 */
	private Map<String, ApiKpiMetric> metrics(long rcId) {
		return kpi.getMetricsSynchronously(rcId, USER, Locale.ENGLISH).stream().collect(Collectors.toMap(ApiKpiMetric::getName, m -> m));
	}

	private static double value(Map<String, ApiKpiMetric> metrics, String name) {
		// Takes the value of the first entry of the metric's results map; an unknown name fails
		// with a NullPointerException.
		return metrics.get(name).getResults().values().iterator().next().getValue();
	}

	private JsonNode tableOf(long result, String pageName) {
		// Looks the page up by exact name and returns the first 100 rows of its first chart's
		// table data.
		JsonNode page = get("/open/experiments/dashboard-page?experimentResultId=" + result + "&pageName=" + pageName + "&fullMatch=true");
		return get("/open/experiments/chart-table-data?rcId=" + result + "&chartId=" + page.at("/charts/0/id").asLong() + "&skip=0&take=100");
	}

	private static List<String> cells(JsonNode row) {
		List<String> values = new ArrayList<>();
		// Each cell's value is taken as text, in the order of the row's properties list.
		row.get("propertiesList").forEach(c -> values.add(c.get("value").asText()));
		return values;
	}

}
