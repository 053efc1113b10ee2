/*
 * Tests last-mile optimization end to end over the Open API. Each test builds a scenario with
 * LmoScenario, opens its project and calls the /open/lmo endpoints, checking the orders table, the
 * routes and shipments of a run, their Excel exports, the map labels, conversion into a scenario
 * and the refusals. The result tests share one run, made on first use by ran() and cached in a
 * static field. Because the Open API acts on the user's open project, ran() reopens that run's
 * project on every call, and openScenario opens each new scenario's project before it is used.
 */
package com.garlania.lmo;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import com.garlania.AppTestBase;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.service.api.map.MapMode;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.map.MapDataProvider;
import com.garlania.service.business.presentation.ADataProvider;
import com.garlania.service.business.presentation.gis.GISFacilityLabel;

/**
 * Last-mile optimization through the Open API on a scenario of its own. The result tests share one
 * run of the scenario of {@link LmoScenario}. Worked by hand: on each of two days Customers 1, 2
 * and 3 order 5, 10 and 15 parcels, served from 8:00; travel time is the cost, vehicles do not
 * return, and the four vehicles (two trucks of 60, two vans of 20) each serve one day, so two a
 * day. At 40 km/h the legs take: depot to 1, 2, 3: 157, 364, 469 s; 1-3: 515 s, 1-2: 522 s,
 * 2-3: 584 s. Splitting {1, 3} + {2} drives 1036 s a day, {2, 3} + {1} 1105 s, {1, 2} + {3}
 * 1148 s: a van takes Customer 1 then 3 (5 + 15 = its 20), a truck Customer 2.
 */
class LastMileOptimizationTest extends AppTestBase {

	/**
	 * Run configuration of the run's result, id of the run and its project, made once by
	 * {@link #ran()}.
	 */
	private static long[] ran;

	/**
	 * Passed to LmoScenario.create and used to fetch RunManager and MapDataProvider beans
	 * directly.
	 */
	@Autowired
	private ApplicationContext ctx;

	/**
	 * Creates a scenario under the given name and opens its project, so the Open API calls that
	 * follow act on it.
	 */
	private LmoScenario openScenario(String name) {
		// The name keeps each test's scenario apart; the returned object supplies projectId and
		// rcId.
		LmoScenario s = LmoScenario.create(name, ctx);
		// A non-OK status here fails the test before any call is made against a project that is
		// not open.
		assertThat(open(HttpMethod.GET, "/open/project/open?projectId=" + s.projectId, null, Map.class).getStatusCode())
				.isEqualTo(HttpStatus.OK);
		return s;
	}

	/**
	 * Runs the experiment through the Open API once and gives the result's rc id and run id, with
	 * its project open again (the Open API serves the user's open project).
	 */
	@SuppressWarnings("unchecked")
	private synchronized long[] ran() {
		// The static cache survives across test methods; synchronized keeps two callers from
		// starting two runs.
		if (ran == null) {
			LmoScenario s = openScenario("LMO run");
			// The call returns only once the run has finished, so the result tables can be read
			// right away.
			Map<String, Object> response = open(HttpMethod.GET, "/open/experiments/run-synchronously?rcId=" + s.rcId, null, Map.class).getBody();
			assertThat(response).containsEntry("validationStatus", "OK");
			// The experimentResultId in the response is the run configuration id that every
			// /open/lmo result path takes as rcId.
			long rcId = ((Number) response.get("experimentResultId")).longValue();
			// RunManager maps that rc id to the run, whose own id is what the conversion endpoint
			// needs.
			IExperimentRun<?> run = ctx.getBean(RunManager.class).getRunByRcId(rcId);
			ran = new long[] { rcId, run.getId(), s.projectId };
		}
		// Runs on every call, also when the run is cached, because other tests open their own
		// projects in between.
		open(HttpMethod.GET, "/open/project/open?projectId=" + ran[2], null, Map.class);
		return ran;
	}

	/**
	 * Builds an /open/lmo path for one rc id that asks for the first 100 rows, including invalid
	 * ones, so no row stays hidden.
	 */
	private String lmo(String path, long rcId) {
		return "/open/lmo/" + path + "?rcId=" + rcId + "&skip=0&take=100&showInvalidRows=true&id=any";
	}

	/**
	 * Gives each row of an LMO table as the text of its property values in order, for example
	 * "[Depot, Customer 2, Truck]".
	 */
	@SuppressWarnings("unchecked")
	private List<String> rows(String table, long rcId) {
		// Rows come from the table's /data path, which is called with POST.
		Map<String, Object> data = open(HttpMethod.POST, lmo(table + "/data", rcId), null, Map.class).getBody();
		return ((List<Map<String, Object>>) data.get("entityList")).stream()
				.map(r -> ((List<Map<String, Object>>) r.get("propertiesList")).stream().map(p -> String.valueOf(p.get("value"))).toList()
						.toString())
				.toList();
	}

	@Test
	@SuppressWarnings("unchecked")
	void ordersPreviewListsAnOrderPerCustomerAndDay() {
		LmoScenario s = openScenario("LMO orders");
		Map<String, Object> table = open(HttpMethod.POST, lmo("orders/data", s.rcId), null, Map.class).getBody();
		// Three customers ordering on each of two days gives 6 orders.
		assertThat(table.get("totalEntityCount")).isEqualTo(6);
		List<Map<String, Object>> rows = (List<Map<String, Object>>) table.get("entityList");
		// The first property of each row is the customer, and all three must be present.
		assertThat(rows).extracting(r -> ((List<Map<String, Object>>) r.get("propertiesList")).get(0).get("value"))
				.containsOnly("Customer 1", "Customer 2", "Customer 3");
		// showInvalidRows is true, so an invalid order would show up in this text.
		assertThat(rows.toString()).doesNotContain("Invalid");
	}

	@Test
	void ordersAreUncheckedAndCheckedAgain() {
		LmoScenario s = openScenario("LMO check");
		// Only the presence of the flag is checked after unchecking; checking everything again
		// must make it true.
		assertThat(open(HttpMethod.POST, lmo("orders/uncheck", s.rcId), null, Map.class).getBody()).containsKey("allChecked");
		assertThat(open(HttpMethod.POST, lmo("orders/check", s.rcId), null, Map.class).getBody()).containsEntry("allChecked", true);
	}

	@Test
	void milkRunsAreTheHandWorkedRoutes() {
		// Two distinct routes, matching the cheapest split in the hand-worked plan.
		assertThat(rows("milk-runs-update", ran()[0])).containsExactlyInAnyOrder(
				"[Depot, Customer 2, Truck]", "[Depot, Customer 1, Customer 3, Van]");
	}

	@Test
	@SuppressWarnings("unchecked")
	void scheduledOrdersAreAShipmentPerRouteAndDayThatCanBeUncheckedAndCheckedAgain() {
		long rcId = ran()[0];
		// Two routes on each of two days give four shipments, numbered in this order.
		assertThat(rows("scheduled-orders-update", rcId)).containsExactly("[Shipment #1, Depot, Customer 2, Truck]",
				"[Shipment #2, Depot, Customer 1, Customer 3, Van]", "[Shipment #3, Depot, Customer 2, Truck]",
				"[Shipment #4, Depot, Customer 1, Customer 3, Van]");
		Map<String, Object> data = open(HttpMethod.POST, lmo("scheduled-orders-update/data", rcId), null, Map.class).getBody();
		// The id of the first shipment is used to uncheck only that row.
		String first = ((List<Map<String, Object>>) data.get("entityList")).get(0).get("id").toString();
		String path = "/open/lmo/scheduled-orders-update/%s?rcId=" + rcId + "&id=" + first;
		// Unchecking a single shipment is enough to make allChecked false; checking it again
		// restores true.
		assertThat(open(HttpMethod.POST, path.formatted("uncheck"), null, Map.class).getBody()).containsEntry("allChecked", false);
		assertThat(open(HttpMethod.POST, path.formatted("check"), null, Map.class).getBody()).containsEntry("allChecked", true);
	}

	@Test
	void resultPagesExportToExcel() throws Exception {
		long rcId = ran()[0];
		// Result paths are fetched with GET and return an xlsx workbook as bytes.
		String milkRuns = sheet(open(HttpMethod.GET, "/open/lmo/milk-runs-result?rcId=" + rcId, null, byte[].class));
		// The joined customer cell shows the van's two stops in route order.
		assertThat(milkRuns).contains("Depot", "Customer 1, Customer 3", "4.049", "7.473");
		assertThat(sheet(open(HttpMethod.GET, "/open/lmo/scheduled-orders-result?rcId=" + rcId, null, byte[].class)))
				.contains("Customer 2", "Van");
	}

	/**
	 * Reads the first sheet of the returned workbook and joins the text of every cell, each
	 * followed by '|', so assertions can search one string.
	 */
	private static String sheet(ResponseEntity<byte[]> response) throws Exception {
		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
		try (var book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new java.io.ByteArrayInputStream(response.getBody()))) {
			StringBuilder text = new StringBuilder();
			book.getSheetAt(0).forEach(row -> row.forEach(cell -> text.append(cell).append('|')));
			return text.toString();
		}
	}

	@Test
	void theMapOfAllMilkRunsLabelsEachCustomerOnce() {
		List<GISFacilityLabel> labels = ctx.getBean(MapDataProvider.class).extractFromResult(ran()[0], 0,
				ADataProvider::getFacilityLabels, false, null, MapMode.MILK_RUNS_ALL);
		// Customer 2 is served on both days by two shipments, yet the map of all milk runs must
		// label it only once.
		assertThat(labels).extracting(l -> l.getFacilityData().getName()).doesNotHaveDuplicates()
				.contains("Customer 1", "Customer 2", "Customer 3");
	}

	@Test
	@SuppressWarnings("unchecked")
	void resultConvertsIntoAScenarioWithItsMilkRuns() {
		// The conversion endpoint takes the run id (ran()[1]), not the rc id.
		Map<String, Object> scenario = open(HttpMethod.GET,
				"/open/convert/last-mile-optimization?runId=" + ran()[1] + "&scenarioName=LMO converted", null, Map.class).getBody();
		assertThat(scenario).containsEntry("name", "LMO converted");
		// The new scenario must hold one MilkRunData per route, which gives 2.
		assertThat(LmoScenario.count(ctx, ((Number) scenario.get("id")).longValue(), com.garlania.data.simulation.path.MilkRunData.class))
				.isEqualTo(2);
	}

	@Test
	void addingMilkRunsAndShipmentsIsRefusedInThisEdition() {
		long rcId = ran()[0];
		HttpHeaders headers = new HttpHeaders();
		// Goes through rest directly with the API key and a JSON body "{}" to POST to the table
		// path itself rather than its /data path.
		headers.set(HttpHeaders.AUTHORIZATION, apiKey);
		headers.setContentType(MediaType.APPLICATION_JSON);
		for (String path : List.of("milk-runs-update", "scheduled-orders-update")) {
			// Any non-2xx status counts as a refusal here.
			assertThat(rest.exchange("/open/lmo/" + path + "?rcId=" + rcId, HttpMethod.POST,
					new HttpEntity<>("{}", headers), String.class).getStatusCode().is2xxSuccessful()).isFalse();
		}
	}

	@Test
	void resultsWithoutARunAreRefused() {
		LmoScenario s = openScenario("LMO no run");
		for (String path : List.of("milk-runs-result", "scheduled-orders-result", "milk-runs-update/data")) {
			// The result exports are fetched with GET and the table data with POST, matching how
			// the other tests call them.
			HttpMethod method = path.endsWith("data") ? HttpMethod.POST : HttpMethod.GET;
			// No run has been made for this scenario, so each result path must answer 409
			// CONFLICT.
			assertThat(open(method, lmo(path, s.rcId), null, String.class).getStatusCode()).isEqualTo(HttpStatus.CONFLICT);
		}
	}

	@Test
	void anUnknownRunConfigurationIsRefused() {
		openScenario("LMO unknown");
		// -1 is an rc id that no run configuration has.
		assertThat(open(HttpMethod.POST, lmo("orders/data", -1), null, String.class).getStatusCode().is2xxSuccessful())
				.isFalse();
	}
}
