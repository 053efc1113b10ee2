/*
 * Spring Boot entry point with scheduling enabled; the component scan of com.garlania passes every
 * candidate class through EditionFilter, which excludes the classes of the inactive edition.
 */
package com.garlania;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The start of the server. It scans every part under com.garlania; {@link EditionFilter} keeps the
 * beans of the edition that is not started (setting alx.edition: PLE or PRO) out of the context.
 */
@SpringBootApplication
@EnableScheduling
@ComponentScan(basePackages = "com.garlania",
		excludeFilters = @ComponentScan.Filter(type = FilterType.CUSTOM, classes = EditionFilter.class))
public class GarlaniaApplication {

	public static void main(String[] args) {
		// Builds and starts the context; FirstData runs once the context is up.
		SpringApplication.run(GarlaniaApplication.class, args);
	}

}
