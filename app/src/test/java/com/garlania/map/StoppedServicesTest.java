/*
 * Starts the application with the routes, geosearch and tiles URLs pointing at a local port where
 * nothing listens, then checks the behaviour without those servers. The availability check marks
 * all three FAILED, a distance request throws, and a tile request returns the bundled default
 * tile.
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
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.services.ExternalServicesAvailabilityService;
import com.garlania.service.services.tile.TileService;

/**
 * The routes, geo-search and tiles servers stopped (their settings point at a closed port): the
 * availability check reports them, a distance cannot be had, a tile is the default tile.
 */
class StoppedServicesTest extends AppTestBase {

	/**
	 * Runs before the context starts, so the three client URLs are replaced before any bean reads
	 * them.
	 */
	@DynamicPropertySource
	static void stoppedServers(DynamicPropertyRegistry registry) {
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

	@Test
	void theCheckReportsTheStoppedServicesUnavailable() {
		// The three entries are picked out by name with a regex, and containsExactly requires
		// exactly three of them, all FAILED.
		assertThat(availabilityService.getServicesAvailability(false))
				.filteredOn(a -> a.getName().matches("i18n-ExternalServices_(Tiles|Routes|Geosearch)"))
				.extracting(ApiServiceAvailability::getConnectionStatus)
				.containsExactly(ConnectionStatus.FAILED, ConnectionStatus.FAILED, ConnectionStatus.FAILED);
	}

	@Test
	void withoutTheServersThereIsNoDistanceAndTheTileIsTheDefault() throws IOException {
		assertThatThrownBy(() -> routeProvider.getRealDistance(47.0, 8.0, 46.0, 7.0)).isInstanceOf(RuntimeException.class);
		// The expected bytes are the default tile on the test classpath, and the service's answer
		// must match it byte for byte.
		try (InputStream in = StoppedServicesTest.class.getResourceAsStream("/tiles/defaulttile.png")) {
			assertThat(tileService.getTile(0, 0, 1)).isEqualTo(in.readAllBytes());
		}
	}

	/**
	 * Binds to port 0 so the system picks a free port, reads that port, and closes the socket when
	 * the try block ends. Nothing listens there afterwards, so connections to it are refused.
	 */
	private static int closedPort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
