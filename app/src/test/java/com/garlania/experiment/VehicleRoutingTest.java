/*
 * Drives vehicle routing experiments end to end over the Open API against scenarios built by
 * OptimizationScenarios, and checks the generated tours by their distances. Each test builds a
 * scenario and looks up the run configuration of an experiment type with rcId. It may rewrite that
 * configuration through loadWhole, runs it synchronously or in the background, and reads the
 * result back through paths. A result is addressed by its own rcId, which is not that of the run
 * configuration that produced it, so every result query uses the id the run returns. Distances are
 * checked as multiples of DEGREE_KM, and costs as 0.05 of the distance.
 */
package com.garlania.experiment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlania.AppTestBase;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.HistoricDemand;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorDistance;

/**
 * Vehicle routing through the Open API on {@link OptimizationScenarios#routes}: depot D and C1, C2,
 * C3 half a degree (55.6 km) apart on the equator, paths at 0.05 a km. One vehicle may visit all
 * (D-C1-C2-C3-D, 3 degrees); a capacity of 20 against orders of 10 splits them, and D-C1-D plus
 * D-C2-C3-D (4 degrees) is the shortest pair of tours.
 */
class VehicleRoutingTest extends AppTestBase {

	/**
	 * Kilometres in one degree of arc along the equator; the expected strings are its multiples
	 * rounded to three places: 1 degree for 111.195, 2 for 222.390 and 3 for 333.585 (3 ×
	 * 111.19508 = 333.58524).
	 */
	private static final double DEGREE_KM = 111.19508;

	@Autowired
	private ApplicationContext context;

	@Test
	void routesAllCustomersOnOneTour() {
		var scenarios = new OptimizationScenarios(context);
		long scenarioId = scenarios.routes(10, 20);
		// rcId gives the run configuration of the named experiment type for this scenario; the
		// experiment query below must report the same configuration id.
		long rcId = rcId(scenarios.inScenario(scenarioId, s -> s.getProjectId()), scenarioId, "VEHICLE_ROUTING_PROBLEM");
		assertThat(get("/open/experiments/experiment?scenarioId=" + scenarioId + "&experimentType=VEHICLE_ROUTING_PROBLEM").at("/configuration/id").asLong()).isEqualTo(rcId);
		JsonNode settings = get("/open/experiments/get-run-configuration?rcId=" + rcId);
		// A fresh routing configuration carries a time limit of 60 seconds.
		assertThat(settings.at("/configuration/timeLimitSec").asInt()).isEqualTo(60);
		assertThat(get("/open/experiments/statistics-list?rcId=" + rcId).findValuesAsText("i18nName")).contains("i18n-StatisticsNames_GENERATED_PATHS");
		// Options are asked for with a POST whose body names the run configuration and the option
		// type, paged by skip and take in the query.
		JsonNode options = open(HttpMethod.POST, "/open/experiments/options?skip=0&take=100", Map.of("rcId", rcId, "type", "DISTANCE_UNIT"), JsonNode.class).getBody();
		assertThat(options.findValuesAsText("name")).contains("i18n-Project-Unit-km");

		// run-synchronously answers only when the run is done, so status and results can be
		// checked straight after it.
		JsonNode run = get("/open/experiments/run-synchronously?rcId=" + rcId);
		assertThat(run.get("validationStatus").asText()).isEqualTo("OK");
		long resultRcId = run.get("experimentResultId").asLong();
		assertThat(get("/open/experiments/status?rcId=" + rcId).get("finished").asBoolean()).isTrue();
		// Exactly one result is listed, and its rcId is the one the run returned.
		assertThat(get("/open/experiments/results?scenarioId=" + scenarioId).findValuesAsText("rcId")).containsExactly(String.valueOf(resultRcId));
		// One tour visits all three customers: D-C1 0.5, C1-C2 0.5, C2-C3 0.5 and C3-D 1.5
		// degrees, 3 degrees or 333.585 km in all.
		assertThat(paths(resultRcId)).containsExactly("C1, C2, C3 333.585");

		// the tour has four legs, three degrees in all
		assertThat(get("/open/experiments/dashboard-pages?experimentResultId=" + resultRcId).findValuesAsText("name")).contains("Generated Paths", "Skipped Customers");
		// fullMatch=true asks for the page with exactly this name; its id then picks its charts,
		// and the first chart holds the segment table.
		JsonNode segmentsPage = get("/open/experiments/dashboard-page?experimentResultId=" + resultRcId + "&pageName=Generated Path Segments&fullMatch=true");
		long pageId = segmentsPage.get("id").asLong();
		JsonNode charts = get("/open/experiments/charts?rcId=" + resultRcId + "&pageId=" + pageId);
		JsonNode segments = get("/open/experiments/chart-table-data?rcId=" + resultRcId + "&chartId=" + charts.get(0).get("id").asLong() + "&skip=0&take=100");
		assertThat(segments.get("totalEntityCount").asInt()).isEqualTo(4);
		// Column 4 of a segment row is its length; the four legs must sum to 3 degrees within a
		// metre.
		assertThat(segments.findValues("propertiesList").stream().mapToDouble(row -> row.get(4).get("value").asDouble()).sum())
				.isCloseTo(3 * DEGREE_KM, within(1e-3));
		var export = open(HttpMethod.GET, "/open/experiments/export-page?experimentResultId=" + resultRcId + "&pageId=" + pageId, null, byte[].class);
		// The exported page is a ZIP container, whose bytes always begin with 'P' and 'K'.
		assertThat(export.getBody()).startsWith('P', 'K');
	}

	@Test
	void splitsTheCustomersBetweenTwoVehiclesOfCapacity20() throws Exception {
		var scenarios = new OptimizationScenarios(context);
		long scenarioId = scenarios.routes(10, 20);
		// The capacitated type needs vehicle types with a capacity, and loadWhole supplies the
		// scenario's own.
		long rcId = rcId(scenarios.inScenario(scenarioId, s -> s.getProjectId()), scenarioId, "CAPACITATED_VEHICLE_ROUTING_PROBLEM");
		JsonNode updated = loadWhole(scenarios, scenarioId, rcId);
		assertThat(updated.at("/configuration/vehicleTypes/0/name").asText()).isNotEmpty();
		// The update from loadWhole is saved, so a fresh read of the configuration shows its
		// minimum load ratio of 1.
		assertThat(get("/open/experiments/get-run-configuration?rcId=" + rcId).at("/configuration/minLoadRatio").asDouble()).isEqualTo(1.0);

		// run starts the experiment and answers at once with its type, before any result exists.
		JsonNode started = get("/open/experiments/run?rcId=" + rcId);
		assertThat(started.get("experimentTypeId").asText()).isEqualTo("CAPACITATED_VEHICLE_ROUTING_PROBLEM");
		// the run goes on in the background until its result is saved and the run is idle again
		JsonNode results = get("/open/experiments/results?scenarioId=" + scenarioId);
		JsonNode status = get("/open/experiments/status?rcId=" + rcId);
		// Polls every 200 ms for at most 300 rounds, 60 seconds in all, while no result is listed
		// or the status is not finished; a failed status ends the wait at once.
		for (int i = 0; i < 300 && (results.isEmpty() || !status.get("finished").asBoolean()) && !status.get("failed").asBoolean(); i++) {
			Thread.sleep(200);
			results = get("/open/experiments/results?scenarioId=" + scenarioId);
			status = get("/open/experiments/status?rcId=" + rcId);
		}
		// Results are listed by scenario, and this scenario has run only once, so the first entry
		// belongs to this run.
		long resultRcId = results.get(0).get("rcId").asLong();
		// A capacity of 20 against orders of 10 lets a vehicle serve at most two customers. D-C1-D
		// is 1 degree (111.195 km), and D-C2-C3-D is 1 + 0.5 + 1.5 = 3 degrees (333.585 km).
		assertThat(paths(resultRcId)).containsExactlyInAnyOrder("C1 111.195", "C2, C3 333.585");
	}

	/**
	 * A capacity of 10.5 routes with whole loads of 10: orders of 31 go as three direct loads of 10
	 * each, and the unit left of each order rides on one tour.
	 */
	@Test
	void routesWhatTheWholeLoadsOfAFractionalCapacityLeave() {
		var scenarios = new OptimizationScenarios(context);
		// Orders of 31 against a capacity of 10.5.
		long scenarioId = scenarios.routes(31, 10.5);
		long rcId = rcId(scenarios.inScenario(scenarioId, s -> s.getProjectId()), scenarioId, "CAPACITATED_VEHICLE_ROUTING_PROBLEM");
		loadWhole(scenarios, scenarioId, rcId);
		long resultRcId = get("/open/experiments/run-synchronously?rcId=" + rcId).get("experimentResultId").asLong();
		// A direct trip is a round trip to one customer: 2 × 0.5 degrees for C1, 2 × 1 for C2 and
		// 2 × 1.5 for C3. The shared tour runs 3 degrees, as in the single-vehicle case.
		assertThat(paths(resultRcId)).containsExactlyInAnyOrder("C1 111.195", "C2 222.390", "C3 333.585", "C1, C2, C3 333.585");
	}

	@Test
	void refusesCapacitatedRoutingWithoutVehicleTypesAndResultOptionsOfRoutes() {
		var scenarios = new OptimizationScenarios(context);
		long scenarioId = scenarios.routes(10, 20);
		// loadWhole is not called here, so the capacitated configuration has no vehicle types and
		// validation refuses the run.
		JsonNode run = get("/open/experiments/run-synchronously?rcId=" + rcId(scenarios.inScenario(scenarioId, s -> s.getProjectId()), scenarioId, "CAPACITATED_VEHICLE_ROUTING_PROBLEM"));
		assertThat(run.get("validationStatus").asText()).isEqualTo("HAS_ERRORS");
		assertThat(run.at("/validationErrors/0/message").asText()).isEqualTo("Vehicle types must have a capacity for this experiment.");
		// A refused run saves no result.
		assertThat(get("/open/experiments/results?scenarioId=" + scenarioId)).isEmpty();
		// result options are those of network optimization alone
		long rcId = rcId(scenarios.inScenario(scenarioId, s -> s.getProjectId()), scenarioId, "VEHICLE_ROUTING_PROBLEM");
		long resultRcId = get("/open/experiments/run-synchronously?rcId=" + rcId).get("experimentResultId").asLong();
		// A routing result has no result options, and the API answers 409 Conflict rather than an
		// empty page.
		assertThat(open(HttpMethod.GET, "/open/experiments/result-options?rcId=" + resultRcId + "&skip=0&take=10", null, String.class)
				.getStatusCode().value()).isEqualTo(409);
	}

	/**
	 * The customers of {@link OptimizationScenarios#routes} in a simulation scenario, each with two
	 * dated orders (4 and 6): a copy keeps them, and a copy into a routing scenario visits all three
	 * on one tour (D-C1-C2-C3-D, 3 degrees).
	 */
	@Test
	void copiesKeepDatedDemandAndItsTourIsRouted() throws InterruptedException {
		var scenarios = new OptimizationScenarios(context);
		// The scenario is built by hand: depot D at the origin and customers placed 0.5 × i
		// degrees out, each with a HistoricDemand of two entries.
		long scenarioId = scenarios.scenario(ScenarioType.SIM);
		long product = scenarios.product(scenarioId, "P");
		scenarios.dc(scenarioId, "D", 0, 0);
		for (int i = 1; i <= 3; i++) {
			HistoricDemand dated = new HistoricDemand();
			dated.addEntry(LocalDateTime.of(2024, 1, 10, 8, 0), 4);
			dated.addEntry(LocalDateTime.of(2024, 1, 10, 12, 0), 6);
			scenarios.customer(scenarioId, "C" + i, 0, 0.5 * i, product, dated);
		}
		// the path costs 0.05 a km, as routing wants it
		scenarios.inScenario(scenarioId, s -> {
			TransportationCostCalculatorDistance perKm = new TransportationCostCalculatorDistance();
			perKm.setKmCost(0.05);
			// The scenario's first path gets the per-km calculator, so its cost is 0.05 ×
			// distance, as paths checks.
			s.getPersistables(PathData.class).get(0).setCustomTypeInstance(perKm);
			return null;
		});
		// Opens the project through the Open API ahead of the copy requests, as the tests here do
		// after building a scenario directly.
		open(HttpMethod.GET, "/open/project/open?projectId=" + scenarios.inScenario(scenarioId, s -> s.getProjectId()), null, String.class);

		// JSON numbers may come back as Integer or Long, so the id is read through Number.
		long simCopy = ((Number) copy(scenarioId, "SIM", "dated copy").get("scenarioId")).longValue();
		// Each DemandData of the simulation copy must still hold a HistoricDemand, whose entries
		// are compared by their text.
		List<String> entries = scenarios.inScenario(simCopy, s -> s.getPersistables(DemandData.class).stream()
				.map(d -> ((HistoricDemand) d.getCustomTypeInstance()).getEntries().toString()).toList());
		// hasSize(3) together with containsOnly requires all three customers to keep both entries
		// unchanged.
		assertThat(entries).hasSize(3).containsOnly("[DemandEntry(date=2024-01-10T08:00, quantity=4.0), DemandEntry(date=2024-01-10T12:00, quantity=6.0)]");
		long toCopy = ((Number) copy(scenarioId, "TO", "dated routes").get("scenarioId")).longValue();
		long rcId = rcId(scenarios.inScenario(toCopy, s -> s.getProjectId()), toCopy, "VEHICLE_ROUTING_PROBLEM");
		// The routing copy, run with no further setup, must yield the same single tour of 3
		// degrees as routesAllCustomersOnOneTour.
		assertThat(paths(get("/open/experiments/run-synchronously?rcId=" + rcId).get("experimentResultId").asLong())).containsExactly("C1, C2, C3 333.585");
	}

	/** Sets the run configuration to whole loads (minimum load ratio 1) of the scenario's vehicle type; returns the update's answer. */
	private JsonNode loadWhole(OptimizationScenarios scenarios, long scenarioId, long rcId) {
		// The whole configuration document is read, edited in place and posted back, so settings
		// not touched here keep their values.
		ObjectNode settings = (ObjectNode) get("/open/experiments/get-run-configuration?rcId=" + rcId);
		ObjectNode configuration = (ObjectNode) settings.get("configuration");
		configuration.put("minLoadRatio", 1.0);
		// putArray replaces any vehicle types already set with one entry that holds only the id,
		// as a string, of the scenario's first vehicle type.
		configuration.putArray("vehicleTypes").addObject().put("id", scenarios.inScenario(scenarioId, s -> s.getVehicleTypes().get(0).getId()).toString());
		return open(HttpMethod.POST, "/open/experiments/update-run-configuration", settings, JsonNode.class).getBody();
	}

	/**
	 * The generated paths of a result as "destinations distance" (destinations sorted: tours on a
	 * line are as long either way round), after checking each cost (0.05 a km).
	 */
	private List<String> paths(long resultRcId) {
		JsonNode result = get("/open/experiments/result?rcId=" + resultRcId + "&skip=0&take=100");
		List<String> rows = new ArrayList<>();
		// Rows come from the first chart on the first page of the result.
		for (JsonNode row : result.at("/pages/0/charts/0/data/entityList")) {
			JsonNode cells = row.get("propertiesList");
			// Column 4 is the cost and column 5 the distance in km; each cost must be 0.05 ×
			// distance, for example 16.679 for 333.585 km.
			assertThat(cells.get(4).get("value").asDouble()).isCloseTo(0.05 * cells.get(5).get("value").asDouble(), within(1e-6));
			// Column 3 lists destinations joined by ", "; splitting them into a TreeSet sorts
			// them, so C3, C2, C1 reads as C1, C2, C3, and a repeated name appears once.
			String destinations = String.join(", ", new TreeSet<>(List.of(cells.get(3).get("value").asText().split(", "))));
			// Locale.ROOT keeps a dot as the decimal separator whatever the default locale; %.3f
			// rounds 333.58524 to 333.585.
			rows.add(String.format(Locale.ROOT, "%s %.3f", destinations, cells.get(5).get("value").asDouble()));
		}
		return rows;
	}


}
