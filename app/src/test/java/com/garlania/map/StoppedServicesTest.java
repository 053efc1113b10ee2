/*
 * Starts the application with the routes, geo-search and tiles clients pointed at a local port
 * that nothing listens on. The tests then check that the availability check marks all three as
 * FAILED, that a road distance raises an exception while the tile service falls back to the
 * bundled default tile, and that a map needing distances ends in the EMPTY status. The port is
 * chosen by closedPort before the Spring context is built, through @DynamicPropertySource.
 */
package com.garlania.map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.garlania.AppTestBase;
import com.garlania.service.api.availability.ApiServiceAvailability;
import com.garlania.service.api.availability.ApiServiceAvailability.ConnectionStatus;
import com.garlania.service.api.map.MapMode;
import com.garlania.service.api.map.MapStatusType;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.services.ExternalServicesAvailabilityService;
import com.garlania.service.services.MapService;
import com.garlania.service.services.ProjectService;
import com.garlania.service.services.ScenarioService;
import com.garlania.service.services.tile.TileService;

/**
 * The routes, geo-search and tiles servers stopped (their settings point at a closed port): the
 * availability check reports them, a distance cannot be had, a tile is the default tile.
 */
class StoppedServicesTest extends AppTestBase {

	/**
	 * Runs before the context starts, so the clients are created with these URLs.
	 */
	@DynamicPropertySource
	static void stoppedServers(DynamicPropertyRegistry registry) {
		// All three services share one closed port on the loopback address.
		String closed = "http://127.0.0.1:" + closedPort();
		registry.add("clients.alxroutes.url", () -> closed + "/routes/");
		registry.add("clients.alxgeosearch.url", () -> closed + "/geosearch/");
		registry.add("clients.alxtiles.url", () -> closed + "/tiles/");
	}

	@Autowired
	private ExternalServicesAvailabilityService availabilityService;
	@Autowired
	private ALXOnlineRouteProvider routeProvider;
	@Autowired
	private TileService tileService;
	@Autowired
	private MapService mapService;
	@Autowired
	private ProjectService projectService;
	@Autowired
	private ScenarioService scenarioService;

	/**
	 * Picks out the Tiles, Routes and Geosearch entries by name pattern and expects exactly three,
	 * all FAILED; a fourth matching name would break containsExactly.
	 */
	@Test
	void theCheckReportsTheStoppedServicesUnavailable() {
		assertThat(availabilityService.getServicesAvailability(false))
				.filteredOn(a -> a.getName().matches("i18n-ExternalServices_(Tiles|Routes|Geosearch)"))
				.extracting(ApiServiceAvailability::getConnectionStatus)
				.containsExactly(ConnectionStatus.FAILED, ConnectionStatus.FAILED, ConnectionStatus.FAILED);
	}

	@Test
	void withoutTheServersThereIsNoDistanceAndTheTileIsTheDefault() throws IOException {
		// With the route server unreachable, asking for a distance must throw rather than return a
		// value.
		assertThatThrownBy(() -> routeProvider.getRealDistance(47.0, 8.0, 46.0, 7.0)).isInstanceOf(RuntimeException.class);
		try (InputStream in = StoppedServicesTest.class.getResourceAsStream("/tiles/defaulttile.png")) {
			// The tile for zoom 0 must equal, byte for byte, the default tile PNG on the test
			// classpath.
			assertThat(tileService.getTile(0, 0, 1)).isEqualTo(in.readAllBytes());
		}
	}

	/**
	 * Builds a Japanese scenario of two customers, asks for the scenario map with connections, and
	 * waits for processing to end as EMPTY because no distance can be fetched.
	 */
	@Test
	void aMapWhoseDistancesCannotBeHadStopsProcessing() throws InterruptedException {
		// Tokyo and Osaka, whose distances no other test asks for
		MapTestData testData = new MapTestData(projectService, scenarioService);
		long scenarioId = testData.scenario(testData.project(), "JPN", 2);

		// The true argument requests connections, which need road distances from the stopped route
		// server.
		mapService.getApiConnections(scenarioId, null, null, true, 6, 60.0, 100.0, 20.0, 160.0, 1000, 800, null,
				MapMode.SCENARIO_DATA, MapTestData.USER);
		MapStatusType status = null;
		// Polls every 250 ms, at most 60 times (about 15 s), and stops as soon as the status is
		// EMPTY.
		for (int i = 0; i < 60 && status != MapStatusType.EMPTY; i++) {
			Thread.sleep(250);
			status = mapService.getMapStatusFromScenario(scenarioId, MapTestData.USER).getStatus();
		}
		// If the status never reaches EMPTY, the last status polled is reported as the failure.
		assertThat(status).isEqualTo(MapStatusType.EMPTY);
	}

	/**
	 * Asks the operating system for a free port by binding port 0, then closes the socket so the
	 * port has no listener; connections to it are then refused.
	 */
	private static int closedPort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			// Failing to bind even an ephemeral port stops the property setup.
			throw new IllegalStateException(e);
		}
	}
}
