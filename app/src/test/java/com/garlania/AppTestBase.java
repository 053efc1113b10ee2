package com.garlania;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.fasterxml.jackson.databind.JsonNode;
import com.garlania.stubs.server.OutsideServicesServer;

/**
 * The program as its start builds it, on a random port, with the stand-in server of the outside
 * services running in this JVM, and the Open API reached with the first user's API key.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = "alx.home=target/test-classes/garlania-home")
public abstract class AppTestBase {

	private static final int STUBS_PORT = freePort();

	static {
		try {
			java.nio.file.Files.createDirectories(java.nio.file.Path.of("target/test-classes/garlania-home/cache"));
			// The extension choices are kept in the user preference store: each test JVM gets its own.
			System.setProperty("java.util.prefs.userRoot", java.nio.file.Files.createTempDirectory(
					java.nio.file.Path.of("target/test-classes/garlania-home"), "prefs").toString());
			OutsideServicesServer.main(new String[] { String.valueOf(STUBS_PORT), "--version=1.0.0-SNAPSHOT" });
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each context gets a tiles cache folder of its own: the contexts that Spring keeps open would
	 * otherwise write one MapDB file at the same time, as no single program does.
	 */
	@DynamicPropertySource
	static void stubs(DynamicPropertyRegistry registry) throws IOException {
		registry.add("alx.stubs.url", () -> "http://127.0.0.1:" + STUBS_PORT);
		String cacheDir = java.nio.file.Files.createTempDirectory(java.nio.file.Path.of("target/test-classes/garlania-home/cache"), "context").toString();
		registry.add("cache.mapdb.dir", () -> cacheDir);
	}

	@Autowired
	protected TestRestTemplate rest;

	@Value("${alx.first-user.api-key}")
	protected String apiKey;

	/**
	 * Calls the Open API with the first user's API key.
	 */
	protected <T> ResponseEntity<T> open(HttpMethod method, String pathAndQuery, Object body, Class<T> type) {
		HttpHeaders headers = new HttpHeaders();
		headers.set(HttpHeaders.AUTHORIZATION, apiKey);
		return rest.exchange(pathAndQuery, method, new HttpEntity<>(body, headers), type);
	}

	/** A GET on the Open API, its body as JSON. */
	protected JsonNode get(String pathAndQuery) {
		return open(HttpMethod.GET, pathAndQuery, null, JsonNode.class).getBody();
	}

	/** Opens the project and answers the id of the scenario's run configuration of the type. */
	protected long rcId(long projectId, long scenarioId, String type) {
		open(HttpMethod.GET, "/open/project/open?projectId=" + projectId, null, String.class);
		for (JsonNode rc : get("/open/experiments/list?projectId=" + projectId + "&scenarioId=" + scenarioId)) {
			if (rc.get("type").asText().equals(type)) {
				return rc.get("id").asLong();
			}
		}
		throw new AssertionError(type);
	}

	/**
	 * Starts an asynchronous copy of the scenario into the open project and follows its status (for
	 * at most 20 s).
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> copy(long scenarioId, String newType, String resultName) throws InterruptedException {
		long jobId = open(HttpMethod.POST, "/open/scenario/copy?newType=" + newType + "&scenarioId=" + scenarioId,
				Map.of("resultName", resultName), JsonNode.class).getBody().get("jobId").asLong();
		Map<String, Object> status = Map.of();
		for (int i = 0; i < 100 && !"DONE".equals(status.get("status")); i++) {
			Thread.sleep(200);
			status = open(HttpMethod.GET, "/open/import/import-status?jobId=" + jobId, null, Map.class).getBody();
		}
		return status;
	}

	private static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
