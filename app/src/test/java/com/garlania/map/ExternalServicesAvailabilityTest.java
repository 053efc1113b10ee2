/*
 * Asks the availability service for the outside services twice. With false it checks that the
 * tiles, routes and geosearch entries are listed, and with true it checks the status of every
 * listed service.
 */
package com.garlania.map;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.garlania.AppTestBase;
import com.garlania.service.api.availability.ApiServiceAvailability;
import com.garlania.service.api.availability.ApiServiceAvailability.ConnectionStatus;
import com.garlania.service.services.ExternalServicesAvailabilityService;

/**
 * The availability check of the outside services, with the stand-in server running.
 */
class ExternalServicesAvailabilityTest extends AppTestBase {

	@Autowired
	private ExternalServicesAvailabilityService availabilityService;

	@Test
	void everyServiceOfTheStandInAnswers() {
		assertThat(availabilityService.getServicesAvailability(false))
				.extracting(ApiServiceAvailability::getName)
				.contains("i18n-ExternalServices_Tiles", "i18n-ExternalServices_Routes", "i18n-ExternalServices_Geosearch");
		// Every entry must be ESTABLISHED, not only the three named above, because containsOnly
		// admits no other status.
		assertThat(availabilityService.getServicesAvailability(true))
				.extracting(ApiServiceAvailability::getConnectionStatus)
				.containsOnly(ConnectionStatus.ESTABLISHED);
	}
}
