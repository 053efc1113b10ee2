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

import com.garlania.AppTestBase;

/**
 * Last-mile optimization through the Open API on a scenario of its own.
 */
class LastMileOptimizationTest extends AppTestBase {

	@Autowired
	private ApplicationContext ctx;

	private LmoScenario openScenario(String name) {
		LmoScenario s = LmoScenario.create(name, ctx);
		assertThat(open(HttpMethod.GET, "/open/project/open?projectId=" + s.projectId, null, Map.class).getStatusCode())
				.isEqualTo(HttpStatus.OK);
		return s;
	}

	private String lmo(String path, long rcId) {
		return "/open/lmo/" + path + "?rcId=" + rcId + "&skip=0&take=100&showInvalidRows=true&id=any";
	}

	@Test
	@SuppressWarnings("unchecked")
	void ordersPreviewListsAnOrderPerCustomerAndDay() {
		LmoScenario s = openScenario("LMO orders");
		Map<String, Object> table = open(HttpMethod.POST, lmo("orders/data", s.rcId), null, Map.class).getBody();
		assertThat(table.get("totalEntityCount")).isEqualTo(6);
		List<Map<String, Object>> rows = (List<Map<String, Object>>) table.get("entityList");
		assertThat(rows).extracting(r -> ((List<Map<String, Object>>) r.get("propertiesList")).get(0).get("value"))
				.containsOnly("Customer 1", "Customer 2", "Customer 3");
		assertThat(rows.toString()).doesNotContain("Invalid");
	}

	@Test
	void ordersAreUncheckedAndCheckedAgain() {
		LmoScenario s = openScenario("LMO check");
		assertThat(open(HttpMethod.POST, lmo("orders/uncheck", s.rcId), null, Map.class).getBody()).containsKey("allChecked");
		assertThat(open(HttpMethod.POST, lmo("orders/check", s.rcId), null, Map.class).getBody()).containsEntry("allChecked", true);
	}

	@Test
	void addingMilkRunsAndShipmentsIsRefusedInThisEdition() {
		LmoScenario s = openScenario("LMO PLE");
		HttpHeaders headers = new HttpHeaders();
		headers.set(HttpHeaders.AUTHORIZATION, apiKey);
		headers.setContentType(MediaType.APPLICATION_JSON);
		for (String path : List.of("milk-runs-update", "scheduled-orders-update")) {
			assertThat(rest.exchange("/open/lmo/" + path + "?rcId=" + s.rcId, HttpMethod.POST,
					new HttpEntity<>("{}", headers), String.class).getStatusCode().is2xxSuccessful()).isFalse();
		}
	}

	@Test
	void resultsWithoutARunAreRefused() {
		LmoScenario s = openScenario("LMO no run");
		for (String path : List.of("milk-runs-result", "scheduled-orders-result")) {
			assertThat(open(HttpMethod.GET, "/open/lmo/" + path + "?rcId=" + s.rcId, null, String.class).getStatusCode())
					.isEqualTo(HttpStatus.CONFLICT);
		}
	}

	@Test
	void anUnknownRunConfigurationIsRefused() {
		openScenario("LMO unknown");
		assertThat(open(HttpMethod.POST, lmo("orders/data", -1), null, String.class).getStatusCode().is2xxSuccessful())
				.isFalse();
	}
}
