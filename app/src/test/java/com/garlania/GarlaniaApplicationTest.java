package com.garlania;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Starts the application context from the start class against the PostgreSQL database of
 * application.properties.
 */
@SpringBootTest(properties = "alx.home=target/test-classes/garlania-home")
class GarlaniaApplicationTest {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Test
	void startsAndRunsTheSchemaScript() {
		assertThat(jdbcTemplate.queryForObject(
				"SELECT count(*) FROM information_schema.tables WHERE table_name = 'java_migrations'", Integer.class))
				.isEqualTo(1);
	}

}
