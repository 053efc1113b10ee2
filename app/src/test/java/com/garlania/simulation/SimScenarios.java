package com.garlania.simulation;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.springframework.stereotype.Component;

import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.api.project.ApiProjectRequest;
import com.garlania.service.api.scenario.ApiAdditionalScenarioData;
import com.garlania.service.repository.UserRepository;
import com.garlania.service.services.ProjectService;
import com.garlania.service.services.ScenarioService;

import lombok.RequiredArgsConstructor;

/**
 * Builds a small generated simulation scenario (three German cities, one product, one site) in a
 * project of its own, owned by the server administrator and open for him, through the program's
 * project and scenario services.
 */
@Component
@RequiredArgsConstructor
public class SimScenarios {

	public static final String ADMIN = "admin@localhost";

	private final ProjectService projectService;

	private final ScenarioService scenarioService;

	private final UserRepository userRepository;

	/** Returns {projectId, scenarioId} of a new project holding a new generated SIM scenario. */
	public long[] create(String label) {
		String name = label + "-" + UUID.randomUUID();
		long projectId = projectService.add(new ApiProjectRequest(name), ADMIN, Locale.ENGLISH).getId();
		projectService.updateProjectOwner(projectId, userRepository.findByUsername(ADMIN).orElseThrow().getId());
		projectService.openProject(projectId, ADMIN, Locale.ENGLISH);
		return new long[] { projectId, add(projectId, name) };
	}

	/** Adds a generated SIM scenario of the name to the (open) project; returns its id. */
	public long add(long projectId, String name) {
		ApiAdditionalScenarioData data = new ApiAdditionalScenarioData();
		data.name = name;
		data.selectedScenarioType = ScenarioType.SIM;
		data.startDate = LocalDate.of(2025, 1, 1);
		data.endDate = LocalDate.of(2025, 2, 1);
		data.isAdvancedScenarioCreation = true;
		data.numberOfLocations = 3;
		data.numberOfCustomers = 3;
		data.numberOfProducts = 1;
		data.numberOfSites = 1;
		data.selectedCountryList = List.of("DEU");
		data.siteOpeningCost = 1000;
		data.siteCarryingCost = 1;
		data.demandPeriod = 7;
		data.demandQuantity = 10;
		data.projectId = projectId;
		return scenarioService.add(data, Locale.ENGLISH, ADMIN).getId();
	}
}
