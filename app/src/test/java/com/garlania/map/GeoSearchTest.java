/*
 * Tests address lookup in three ways. An asynchronous autofill run must move a location to the
 * coordinates found for its changed address, a direct lookup of an address that does not exist
 * must return null, and the city and country lists are read from the auxiliary data. The autofill
 * test builds its own project and scenario through MapTestData, edits the location in a
 * transaction, starts the job, then polls the stored location until the job has written its
 * result.
 */
package com.garlania.map;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.garlania.AppTestBase;
import com.garlania.data.basic.location.Location;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.gis.geo_search.ALXLocationManager;
import com.garlania.service.business.gis.geo_search.ALXLocationProvider;
import com.garlania.service.business.gis.geo_search.AutofillExecutionRequest;
import com.garlania.service.business.gis.search.AuxDataProvider;
import com.garlania.service.business.gis.search.City;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.services.PersistableService;
import com.garlania.service.services.ProjectService;
import com.garlania.service.services.ScenarioService;

/**
 * Address search: coordinates of a location looked up through the geo-search stand-in, and the
 * city and country list of the facility generation.
 */
class GeoSearchTest extends AppTestBase {

	@Autowired
	private PersistableService persistableService;
	@Autowired
	private PersistableManager persistableManager;
	@Autowired
	private ScenarioManager scenarioManager;
	@Autowired
	private ALXLocationManager locationManager;
	@Autowired
	private ALXLocationProvider locationProvider;
	@Autowired
	private AuxDataProvider auxDataProvider;
	@Autowired
	private IAlxMessageSource messageSource;
	@Autowired
	private PlatformTransactionManager transactionManager;
	@Autowired
	private ProjectService projectService;
	@Autowired
	private ScenarioService scenarioService;

	@Test
	void autofillMovesALocationToTheAddressFound() throws InterruptedException {
		MapTestData data = new MapTestData(projectService, scenarioService);
		long projectId = data.project();
		Scenario scenario = scenarioManager.getScenario(data.germanScenario(projectId));
		Location location = scenario.getPersistables(Location.class).stream()
				.filter(l -> "Munich Customer location".equals(l.getName())).findFirst().orElseThrow();
		// The three edits run in their own transaction so that they are committed before the
		// asynchronous job reads the location.
		new TransactionTemplate(transactionManager).executeWithoutResult(status -> {
			persistableManager.setNotUndoable(scenario, location, "country", "France");
			persistableManager.setNotUndoable(scenario, location, "region", null);
			persistableManager.setNotUndoable(scenario, location, "cityName", "Lyon");
		});

		// The request carries what the job needs: the location list, a fresh command id, English
		// messages, the scenario and its project, the id of the location table for that scenario
		// type, and the requesting user. Its own id is taken from the location manager.
		persistableService.executeAutofillLocationsAsync(AutofillExecutionRequest.builder()
				.locations(List.of(location))
				.commandUUID(UUID.randomUUID().toString())
				.localizedMessages(new LocalizedMessages(Locale.ENGLISH, messageSource))
				.scenario(scenario)
				.projectId(projectId)
				.id(locationManager.getAutofillRequestId())
				.creationDateTime(LocalDateTime.now())
				.tableId(TableManager.getTableData(scenario.getType(), Location.class).getId())
				.requestedUsername(MapTestData.USER)
				.build());

		// Polls every 250 ms for at most 40 rounds, about 10 seconds, reading the location again
		// until its latitude is exactly the value asserted below. If time runs out, the assertions
		// fail on the last value read.
		Location stored = null;
		for (int i = 0; i < 40 && (stored == null || stored.getLatitude() != 45.764); i++) {
			Thread.sleep(250);
			stored = persistableManager.getPersistable(Location.class, location.getId());
		}
		assertThat(stored.getLatitude()).isEqualTo(45.764);
		assertThat(stored.getLongitude()).isEqualTo(4.8357);
	}

	@Test
	void anAddressNobodyKnowsHasNoCoordinates() {
		// The location is never saved. The lookup must return null for an address the server
		// cannot find, rather than throw.
		Location location = new Location(null);
		location.setCountry("Germany");
		location.setCityName("Atlantis");
		assertThat(locationProvider.getLocationCoordinates(location)).isNull();
	}

	@Test
	void citiesOfACountryAboveAPopulation() {
		// containsExactly also fixes the order, so the test fails if Marseille comes before Paris
		// or if any other French city passes the 600 000 threshold.
		assertThat(auxDataProvider.getCities(List.of("FRA"), 600_000, true)).extracting(City::getName)
				.containsExactly("Paris", "Marseille");
		// Each country is rendered as its ISO3 code and its name joined by a space, so at least
		// one entry must be FRA with the name France.
		assertThat(auxDataProvider.getCountries()).anySatisfy(c -> assertThat(c.getIso3() + " " + c.getName()).isEqualTo("FRA France"));
	}
}
