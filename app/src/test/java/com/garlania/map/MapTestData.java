package com.garlania.map;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.api.project.ApiProjectRequest;
import com.garlania.service.api.scenario.ApiAdditionalScenarioData;
import com.garlania.service.services.ProjectService;
import com.garlania.service.services.ScenarioService;

/**
 * Input of the map tests: a new project of the first user, and in it a simulation scenario that
 * the advanced creation fills from the city list: customers in Berlin, Hamburg and Munich, one DC
 * in Berlin, a road path between all locations.
 */
class MapTestData {

	static final String USER = "admin@localhost";

	private final ProjectService projectService;
	private final ScenarioService scenarioService;

	MapTestData(ProjectService projectService, ScenarioService scenarioService) {
		this.projectService = projectService;
		this.scenarioService = scenarioService;
	}

	/** A new project, opened by the first user (undoable edits go to the open project). */
	long project() {
		long projectId = projectService.add(new ApiProjectRequest("map-" + System.nanoTime()), USER, Locale.ENGLISH).id;
		projectService.openProject(projectId, USER, Locale.ENGLISH);
		return projectId;
	}

	long germanScenario(long projectId) {
		return scenario(projectId, "DEU", 3);
	}

	/** A generated simulation scenario of 2025 in the country, with that many locations and customers. */
	long scenario(long projectId, String country, int customers) {
		ApiAdditionalScenarioData data = new ApiAdditionalScenarioData();
		data.name = "map";
		data.projectId = projectId;
		data.selectedScenarioType = ScenarioType.SIM;
		data.isAdvancedScenarioCreation = true;
		data.startDate = LocalDate.of(2025, 1, 1);
		data.endDate = LocalDate.of(2025, 12, 31);
		data.numberOfLocations = customers;
		data.numberOfCustomers = customers;
		data.numberOfSites = 1;
		data.numberOfProducts = 1;
		data.selectedCountryList = List.of(country);
		data.demandPeriod = 7;
		data.demandQuantity = 10;
		return scenarioService.add(data, Locale.ENGLISH, USER).id;
	}
}
