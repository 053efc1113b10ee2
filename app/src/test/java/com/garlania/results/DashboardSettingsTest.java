/*
 * Tests the dashboard settings of a GFA run configuration before any run: chart pages, charts with
 * their layouts and filters, undo of a filter change, statistics configurations and their options,
 * and KPI metric settings. Each test builds its own GFA scenario through gfa() and works on the
 * run configuration id it returns, so tests never share pages or settings. Statistics are found by
 * their i18n name through statisticsId. Page ids come as strings and are parsed by id(). The
 * two-customer data (East and West) fixes the expected option names and filter values.
 */
package com.garlania.results;

import static com.garlania.results.GfaResults.USER;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.garlania.AppTestBase;
import com.garlania.data.kpi.KpiMetricDestinationType;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.service.api.charts.ApiChartDataLayoutRequest;
import com.garlania.service.api.charts.ApiChartDataRequest;
import com.garlania.service.api.charts.ApiChartDataUpdateRequest;
import com.garlania.service.api.charts.ApiChartFilter;
import com.garlania.service.api.charts.ApiChartLayoutData;
import com.garlania.service.api.charts.ApiChartType;
import com.garlania.service.api.charts.ApiPage;
import com.garlania.service.api.charts.ApiPageReorderRequest;
import com.garlania.service.api.charts.ApiPageRequest;
import com.garlania.service.api.kpi.ApiKpiTypesRequest;
import com.garlania.service.api.statistics.ApiStatisticsConfiguration;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.services.ChartManagementService;
import com.garlania.service.services.ChartPageService;
import com.garlania.service.services.StatisticsConfigurationService;
import com.garlania.service.services.UndoRedoService;
import com.garlania.service.services.kpi.KPIService;

/**
 * What a run configuration holds before any run: its dashboard pages and charts, its statistics
 * configuration and its KPI settings; the checks they rest on.
 */
class DashboardSettingsTest extends AppTestBase {

	/**
	 * Handed to GfaResults, which builds each test's scenario.
	 */
	@Autowired
	private ApplicationContext context;
	@Autowired
	private ChartPageService pages;
	@Autowired
	private ChartManagementService charts;
	@Autowired
	private StatisticsConfigurationService statistics;
	@Autowired
	private KPIService kpi;
	@Autowired
	private UndoRedoService undoRedo;

	@Test
	void pagesAreAddedRenamedReorderedAndRemoved() {
		long rcId = gfa().rcId;
		List<ApiPage> defaults = pages.pages(rcId);
		// A new GFA run configuration starts with these four pages in this order.
		assertThat(defaults).extracting(p -> p.name).containsExactly("Flows Details", "New Sites", "Distance by Demand", "Demand by Distance");

		ApiPage page = pages.createPage(rcId, new ApiPageRequest("Mine"), USER);
		assertThat(pages.updatePage(rcId, id(page), new ApiPageRequest("Renamed"), USER).name).isEqualTo("Renamed");
		// The reorder list names every page, with the new page first and then the four defaults in
		// their old order.
		pages.reorderPages(rcId, new ApiPageReorderRequest(List.of(id(page), id(defaults.get(0)), id(defaults.get(1)), id(defaults.get(2)), id(defaults.get(3)))), USER);
		assertThat(pages.pages(rcId)).extracting(p -> p.name).startsWith("Renamed", "Flows Details");
		// With false the name is matched in part. "by Demand" occurs in "Distance by Demand" but
		// not in "Demand by Distance", so only one page qualifies.
		assertThat(pages.page(rcId, "by Demand", false).name).isEqualTo("Distance by Demand");

		pages.removePage(rcId, id(defaults.get(0)), USER);
		assertThat(pages.pages(rcId)).extracting(p -> p.name).doesNotContain("Flows Details");
	}

	@Test
	void chartsAreAddedChangedLaidOutAndDeleted() {
		long rcId = gfa().rcId;
		long pageId = id(pages.createPage(rcId, new ApiPageRequest("Charts"), USER));
		long flows = statisticsId(rcId, "i18n-KPI_StatisticsName_ProductFlows");
		// The two charts are placed side by side, one with first layout value 0 and the other with
		// 3.
		var line = charts.createChart(rcId, new ApiChartDataRequest("Flows", ApiChartType.LINE, false, new ApiChartLayoutData(0, 0, 3, 2), pageId,
				List.of(flows), new ArrayList<>(List.of(StatisticsKeys.PERIOD)), new ArrayList<>()), USER);
		var table = charts.createChart(rcId, new ApiChartDataRequest("By customer", ApiChartType.TABLE, false, new ApiChartLayoutData(3, 0, 3, 2), pageId,
				List.of(flows), new ArrayList<>(List.of(StatisticsKeys.OBJECT)), new ArrayList<>()), USER);
		assertThat(pages.charts(rcId, pageId)).extracting(c -> c.name, c -> c.type)
				.containsExactly(org.assertj.core.groups.Tuple.tuple("Flows", ApiChartType.LINE), org.assertj.core.groups.Tuple.tuple("By customer", ApiChartType.TABLE));

		// An update replaces name, type and detail keys at once. Here LINE by PERIOD becomes BAR
		// by PRODUCT.
		var bar = charts.updateChart(rcId, line.id, new ApiChartDataUpdateRequest("Flows by product", ApiChartType.BAR, true, List.of(flows),
				new ArrayList<>(List.of(StatisticsKeys.PRODUCT)), new ArrayList<>()), USER);
		assertThat(bar.type).isEqualTo(ApiChartType.BAR);
		assertThat(bar.detailKeys).containsExactly(StatisticsKeys.PRODUCT);

		// Both charts are relaid in one request, each with third value 6.
		charts.updateLayout(rcId, pageId, new ApiChartDataLayoutRequest(Map.of(line.id, new ApiChartLayoutData(0, 2, 6, 1), table.id, new ApiChartLayoutData(0, 0, 6, 2))), USER);
		assertThat(charts.getChartVerbose(rcId, line.id).layout).isEqualTo(new ApiChartLayoutData(0, 2, 6, 1));

		charts.deleteChart(rcId, table.id, USER);
		assertThat(pages.charts(rcId, pageId)).extracting(c -> c.id).containsExactly(line.id);
	}

	@Test
	void undoingAChangedFilterOfAChartBringsBackItsValues() {
		long rcId = gfa().rcId;
		long pageId = id(pages.createPage(rcId, new ApiPageRequest("Filtered"), USER));
		long flows = statisticsId(rcId, "i18n-KPI_StatisticsName_ProductFlows");
		// Options come in the order East, West (shown in the statistics test), so get(0) is East
		// and get(1) is West.
		var objects = statistics.getOptions(rcId, StatisticsKeys.OBJECT, "", 0, 10, Locale.ENGLISH).list;
		var chart = charts.createChart(rcId, new ApiChartDataRequest("Flows", ApiChartType.LINE, false, new ApiChartLayoutData(0, 0, 3, 2), pageId,
				List.of(flows), new ArrayList<>(List.of(StatisticsKeys.PERIOD)), List.of(new ApiChartFilter(StatisticsKeys.OBJECT, List.of(objects.get(0))))), USER);
		charts.updateChart(rcId, chart.id, new ApiChartDataUpdateRequest("Flows", ApiChartType.LINE, false, List.of(flows),
				new ArrayList<>(List.of(StatisticsKeys.PERIOD)), List.of(new ApiChartFilter(StatisticsKeys.OBJECT, List.of(objects.get(1))))), USER);

		// Undo is called with a fresh random id and reverts USER's last change, the switch of the
		// filter from East to West.
		undoRedo.executeUndo(UUID.randomUUID().toString(), USER);
		assertThat(charts.getChartVerbose(rcId, chart.id).filters).singleElement()
				.satisfies(f -> assertThat(f.values).extracting(v -> v.getName()).containsExactly("East"));
	}

	@Test
	void chartsRefuseAnUnknownPageAndOverlappingOrOversizedLayouts() {
		long rcId = gfa().rcId;
		// Uses a chart that the default "Flows Details" page already holds, found by full name.
		long pageId = id(pages.page(rcId, "Flows Details", true));
		long chartId = pages.charts(rcId, pageId).get(0).id;
		assertThatThrownBy(() -> charts.createChart(rcId, new ApiChartDataRequest("X", ApiChartType.TABLE, false, new ApiChartLayoutData(0, 0, 1, 1), -1,
				List.of(statisticsId(rcId, "i18n-KPI_StatisticsName_ProductFlows")), new ArrayList<>(), new ArrayList<>()), USER))
				.isInstanceOf(ManagerException.ElementNotFoundException.class);
		// The layout (0, 0, 6, 1) is accepted at 452, but the same width starting at 1 is refused
		// with ConflictException.
		assertThatThrownBy(() -> charts.updateLayout(rcId, pageId, new ApiChartDataLayoutRequest(Map.of(chartId, new ApiChartLayoutData(1, 0, 6, 1))), USER))
				.isInstanceOf(ManagerException.ConflictException.class);
		// Listing charts of an unknown page fails rather than returning an empty list.
		assertThatThrownBy(() -> pages.charts(rcId, -1)).isInstanceOf(ManagerException.ElementNotFoundException.class);
	}

	@Test
	void statisticsAreListedSwitchedOffAndTheirKeysOffered() {
		long rcId = gfa().rcId;
		List<ApiStatisticsConfiguration> configurations = statistics.getStatisticsConfigurations(rcId, true);
		assertThat(configurations).extracting(c -> c.i18nName).contains("i18n-StatisticsNames_GFANewSites", "i18n-KPI_StatisticsName_TotalDistance");
		ApiStatisticsConfiguration distance = configurations.stream().filter(c -> c.i18nName.equals("i18n-KPI_StatisticsName_TotalDistance")).findFirst().orElseThrow();
		// The returned configuration object is changed in place, and the whole list is sent back
		// as the update.
		distance.isEnabled = false;
		assertThat(statistics.updateStatisticsConfigurations(rcId, configurations)).filteredOn(c -> c.id.equals(distance.id)).extracting(c -> c.isEnabled).containsExactly(false);
		// After TotalDistance is switched off, the "Distance" type is no longer offered, while
		// "CustomTable" still is.
		assertThat(statistics.getStatisticsTypes(rcId, true)).extracting(t -> t.id).contains("CustomTable").doesNotContain("Distance");
		assertThat(statistics.getOptions(rcId, StatisticsKeys.OBJECT, "", 0, 10, Locale.ENGLISH).list).extracting(o -> o.name).containsExactly("East", "West");
		// The text argument narrows the options by name: "We" leaves only West.
		assertThat(statistics.getOptions(rcId, StatisticsKeys.OBJECT, "We", 0, 10, Locale.ENGLISH).list).extracting(o -> o.name).containsExactly("West");
	}

	@Test
	void kpiSettingsStartWithTheMetricsOfTheTypeAndKeepTheirOrder() {
		long rcId = gfa().rcId;
		var settings = kpi.getSettings(rcId, USER, Locale.ENGLISH);
		// Settings start with the three metrics of a GFA run configuration in this order.
		assertThat(settings.getOrderMetricIdList()).containsExactly("i18n-KPI_StatisticsName_ProductFlows", "i18n-KPI_StatisticsName_TotalDistance", "i18n-KPI_StatisticsName_TotalFlowCost");
		assertThat(kpi.getMetrics(rcId, null, USER, Locale.ENGLISH)).extracting(m -> m.getName()).containsExactlyInAnyOrder("Product Flows", "Total Distance", "Total Flow Cost");

		kpi.orderMetrics(new com.garlania.service.api.kpi.ApiKpiMetricIdsRequest(List.of("i18n-KPI_StatisticsName_TotalFlowCost", "i18n-KPI_StatisticsName_ProductFlows", "i18n-KPI_StatisticsName_TotalDistance")), rcId, USER);
		assertThat(kpi.getSettings(rcId, USER, Locale.ENGLISH).getOrderMetricIdList()).startsWith("i18n-KPI_StatisticsName_TotalFlowCost");

		// The settings object read at the start is changed and saved again, and the saved copy
		// reflects the flag.
		settings.setExpandedView(true);
		assertThat(kpi.saveSettings(settings, rcId, Locale.ENGLISH, USER).getExpandedView()).isTrue();
		// An unknown metric id is refused with InternalException, and the id appears in the
		// message.
		assertThatThrownBy(() -> kpi.addMetrics(ApiKpiTypesRequest.builder().ids(List.of("no such metric")).build(), rcId, Locale.ENGLISH, USER))
				.isInstanceOf(ManagerException.InternalException.class).hasMessageContaining("no such metric");
	}

	@Test
	void aMetricAddedToTheDashboardTakesTheNextPlaceInItsOrder() {
		long rcId = gfa().rcId;
		kpi.getSettings(rcId, USER, Locale.ENGLISH);
		String cost = "i18n-KPI_StatisticsName_TotalFlowCost";
		List<KpiMetricDestinationType> dashboard = List.of(KpiMetricDestinationType.DASHBOARD);
		// Removing the cost metric from the dashboard also drops it from the order list.
		kpi.deleteOrUpdateMetrics(rcId, ApiKpiTypesRequest.builder().ids(List.of(cost)).destinations(dashboard).build(), USER);
		assertThat(kpi.getSettings(rcId, USER, Locale.ENGLISH).getOrderMetricIdList()).doesNotContain(cost);

		kpi.addMetrics(ApiKpiTypesRequest.builder().ids(List.of(cost)).destinations(dashboard).build(), rcId, Locale.ENGLISH, USER);
		// Re-adding the metric appends it after the two that remain, so the order ends as it
		// began.
		assertThat(kpi.getSettings(rcId, USER, Locale.ENGLISH).getOrderMetricIdList())
				.containsExactly("i18n-KPI_StatisticsName_ProductFlows", "i18n-KPI_StatisticsName_TotalDistance", cost);
	}

	private GfaResults gfa() {
		// Each GfaResults builds a new GFA scenario and opens its project. The function performs
		// an Open API GET and returns the JSON body.
		return new GfaResults(context, path -> open(HttpMethod.GET, path, null, JsonNode.class).getBody());
	}

	private long statisticsId(long rcId, String name) {
		// Takes the id of the first enabled-or-not configuration with that i18n name. If none
		// matches, orElseThrow fails the test.
		return statistics.getStatisticsConfigurations(rcId, true).stream().filter(c -> c.i18nName.equals(name)).findFirst().orElseThrow().id;
	}

	private static long id(ApiPage page) {
		// Page ids are carried as strings in ApiPage, while the services take a long.
		return Long.parseLong(page.id);
	}
}
