/*
 * Tests the map of a scenario that MapTestData builds before each test. It covers facility labels
 * with their coordinates, route and distance lookups with their rows in the gis_route cache table,
 * the connections built in the background from the DC to the customers, and the refusal of an
 * unknown scenario. The cache check reads the table directly through JDBC.
 */
package com.garlania.map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.garlania.AppTestBase;
import com.garlania.service.api.map.ApiConnection;
import com.garlania.service.api.map.ApiFacilityLabel;
import com.garlania.service.api.map.MapMode;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.gis.primitives.QuantizedCoordinates;
import com.garlania.service.business.map.MapDataProvider;
import com.garlania.service.services.MapService;
import com.garlania.service.services.ProjectService;
import com.garlania.service.services.ScenarioService;

/**
 * Map of a scenario: facility labels, routes and distances through the routes stand-in and the
 * route cache tables, connections of the scenario.
 */
class MapServiceTest extends AppTestBase {

	@Autowired
	private MapService mapService;
	@Autowired
	private MapDataProvider mapDataProvider;
	@Autowired
	private ALXOnlineRouteProvider routeProvider;
	@Autowired
	private ProjectService projectService;
	@Autowired
	private ScenarioService scenarioService;
	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * Id of the scenario that scenario() makes before each test; each test reads only its own
	 * scenario.
	 */
	private long scenarioId;

	@BeforeEach
	void scenario() {
		// A new project per test keeps labels and connections from mixing with other tests'
		// facilities.
		MapTestData data = new MapTestData(projectService, scenarioService);
		scenarioId = data.germanScenario(data.project());
	}

	@Test
	void mapDataShowsTheFacilitiesOfTheScenario() {
		List<ApiFacilityLabel> labels = mapService.getFacilityLabelsForScenario(scenarioId);
		// Each label is reduced to name, latitude and longitude. The DC shares its Berlin position
		// with the Berlin customer, which later yields a connection that needs no road.
		assertThat(labels).extracting(l -> l.name + "@" + l.latitude + "," + l.longitude).containsExactlyInAnyOrder(
				"Berlin Customer@52.52,13.405", "Hamburg Customer@53.5511,9.9937", "Munich Customer@48.1351,11.582",
				"DC Berlin@52.52,13.405");
	}

	@Test
	void routeAndDistanceComeFromTheRoutesServerAndStayInTheCache() {
		// Kiel -> Dresden: not a pair any other test asks for
		double distance = routeProvider.getRealDistance(54.3233, 10.1228, 51.0504, 13.7373);
		double[] route = routeProvider.getCurveCoordinates(54.3233, 10.1228, 51.0504, 13.7373);

		// great-circle distance in meters, as the stand-in computes it
		assertThat(distance).isCloseTo(437_822, org.assertj.core.data.Offset.offset(5.0));
		// More than four numbers means more than the two end points, so a curve came back rather
		// than a bare segment.
		assertThat(route.length).isGreaterThan(4);
		// The flat array holds longitude before latitude, so the first pair must be the start
		// point and the last pair the end point, each within 0.0001.
		assertThat(new double[] {route[0], route[1], route[route.length - 2], route[route.length - 1]})
				.containsExactly(new double[] {10.1228, 54.3233, 13.7373, 51.0504}, org.assertj.core.data.Offset.offset(1e-4));
		// The cache key is built in the same longitude-first order. The query finds the row only
		// if a geometry was stored with it, and the stored distance must equal the one returned.
		QuantizedCoordinates key = new QuantizedCoordinates(10.1228, 54.3233, 13.7373, 51.0504);
		assertThat(jdbcTemplate.queryForObject(
				"SELECT distance FROM gis_route WHERE from_cords = ? AND to_cords = ? AND geometry IS NOT NULL",
				Double.class, key.getFrom(), key.getTo())).isEqualTo(distance);
	}

	@Test
	void connectionsOfTheScenarioFollowTheRoadsFromTheDc() throws InterruptedException {
		// the first requests start the building of connections and routes in the background
		List<ApiConnection> connections = List.of();
		// Polls every 250 ms for at most 60 rounds, about 15 seconds, until the list is not empty.
		// The same arguments are sent each round, so only the background work can change the
		// answer.
		for (int i = 0; i < 60 && connections.isEmpty(); i++) {
			Thread.sleep(250);
			connections = mapService.getApiConnections(scenarioId, null, null, false, 6, 60.0, 0.0, 40.0, 20.0, 1000, 800,
					null, MapMode.SCENARIO_DATA, MapTestData.USER);
		}

		// from the DC in Berlin to the customers in Hamburg, Munich and (no road needed) Berlin
		// (lon, lat points)
		assertThat(connections).extracting(c -> c.points[c.points.length - 1][1])
				.containsExactlyInAnyOrder(53.5511f, 48.1351f, 52.52f);
		// Every connection starts at the DC's position, longitude first.
		assertThat(connections).allSatisfy(c -> assertThat(c.points[0]).containsExactly(13.405f, 52.52f));
		assertThat(mapService.getMapStatusFromScenario(scenarioId, MapTestData.USER).getStatus().name()).isEqualTo("EMPTY");
		// After the connections are built, the scenario's connection generator is expected to hold
		// exactly one distance-map entry.
		assertThat(mapDataProvider.getConnectionGenerator(scenarioId).requestDistanceMap()).hasSize(1);
	}

	@Test
	void anUnknownScenarioHasNoConnections() {
		// An id of -1 is taken as one no scenario has, and asking for its generator must throw
		// rather than return an empty one.
		assertThatThrownBy(() -> mapDataProvider.getConnectionGenerator(-1L)).isInstanceOf(RuntimeException.class);
	}
}
