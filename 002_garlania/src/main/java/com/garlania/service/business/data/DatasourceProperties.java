/*
 * Holds the five connection settings as plain strings that Spring Boot binds through the Lombok
 * setters; any setting missing from the configuration stays null.
 */
package com.garlania.service.business.data;

import org.springframework.boot.context.properties.ConfigurationProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * The connection settings of the application database (spring.datasource.*), which
 * DataSourceInitializer writes into an empty datasource configuration file.
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "spring.datasource")
public class DatasourceProperties {
    private String type;
    private String driverClassName;
    private String url;
    private String username;
    private String password;
}
