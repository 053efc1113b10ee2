/*
 * Checks on a started context: the schema script's tables, the first user and the standard units,
 * and that the Open API answers only when given an API key.
 */
package com.garlania;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;

import com.garlania.data.auth.UserGroup;
import com.garlania.service.repository.UserRepository;
import com.garlania.service.repository.persistable.MeasurementUnitsRepository;

/**
 * The start: schema script, first data, the Open API's key check.
 */
class GarlaniaApplicationTest extends AppTestBase {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private MeasurementUnitsRepository measurementUnitsRepository;

	@Test
	void createsTheSchemaAndTheFirstData() {
		// All three tables must exist, so the count is exactly 3.
		assertThat(jdbcTemplate.queryForObject(
				"SELECT count(*) FROM information_schema.tables WHERE table_name IN ('java_migrations', 'st_values', 'gis_route')",
				Integer.class)).isEqualTo(3);
		assertThat(userRepository.findByApiKey(apiKey)).hasValueSatisfying(u -> assertThat(u.getGroup()).isEqualTo(UserGroup.ServerAdmin));
		assertThat(measurementUnitsRepository.findAll()).extracting(u -> u.getName()).contains("i18n-Project-Unit-kg");
	}

	@Test
	void openApiAnswersWithAKeyAndRefusesWithout() {
		// With the key, the list is read as a raw List and only the 200 status is checked.
		assertThat(open(HttpMethod.GET, "/open/project/list", null, List.class).getStatusCode()).isEqualTo(HttpStatus.OK);
		// This is the same path without the Authorization header; any non-2xx status passes,
		// whether a redirect, 401 or 403.
		assertThat(rest.getForEntity("/open/project/list", String.class).getStatusCode().is2xxSuccessful()).isFalse();
	}
}
