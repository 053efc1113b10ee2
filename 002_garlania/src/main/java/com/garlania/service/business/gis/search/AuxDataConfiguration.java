/*
 * Creates the template bean over one data source built and filled here, so every query of the
 * template sees the rows the script loaded.
 */
package com.garlania.service.business.gis.search;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The cities and countries that AuxDataProvider reads: an in-memory SQLite database filled at
 * start from auxdata/cities.sql. It is no DataSource bean, so PostgreSQL stays the application's
 * data source.
 */
@Configuration
public class AuxDataConfiguration {

    @Bean
    public NamedParameterJdbcTemplate sqliteNamedParameterJdbcTemplate() {
        // One connection with close calls suppressed: an in-memory SQLite database lives only as
        // long as its connection, so the loaded data stays.
        SingleConnectionDataSource dataSource = new SingleConnectionDataSource("jdbc:sqlite::memory:", true);
        // Runs before the template exists; a failing script fails bean creation.
        DatabasePopulatorUtils.execute(new ResourceDatabasePopulator(new ClassPathResource("auxdata/cities.sql")), dataSource);
        return new NamedParameterJdbcTemplate(dataSource);
    }
}
