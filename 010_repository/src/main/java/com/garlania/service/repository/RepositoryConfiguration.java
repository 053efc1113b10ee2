package com.garlania.service.repository;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Entities are scanned under com.garlania.data. Repositories are found in this configuration's own
 * package.
 */
@Configuration
@EntityScan(basePackages = {"com.garlania.data"})
@EnableJpaRepositories
@EnableTransactionManagement
public class RepositoryConfiguration {
}
