/*
 * Builds the input the scenario table tests need. scenario() adds a project with a random name and
 * opens it for USER. It then adds one scenario of the given type to that project over a fixed
 * one-year period and returns the new scenario id. view() wraps filter and sort lists into the
 * table request that the tests pass to every read and add. uuid() supplies fresh request ids, and
 * USER and LOCALE make every service call act as the same user in the same language.
 */
package com.garlania.tables;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.UUID;


import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.api.scenario.ApiAdditionalScenarioData;
import com.garlania.service.api.project.ApiProjectRequest;
import com.garlania.service.api.table.ApiTableProperties;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.services.ProjectService;
import com.garlania.service.services.ScenarioService;

/**
 * Builds the input of the scenario table tests: a project of its own with an empty scenario.
 */
public final class ScenarioTables {

	public static final String USER = "admin@localhost";
	public static final Locale LOCALE = Locale.ENGLISH;

	private ScenarioTables() {
	}

	/** A new project holding one empty scenario of the type; returns the scenario id. */
	public static long scenario(ProjectService projects, ScenarioService scenarios, ScenarioType type) {
		ApiProjectRequest project = new ApiProjectRequest();
		// The random suffix gives each call its own project, so tests that share a database do not
		// see each other's rows.
		project.name = "tables-" + UUID.randomUUID();
		long projectId = projects.add(project, USER, LOCALE).id;
		projects.openProject(projectId, USER, LOCALE);
		ApiAdditionalScenarioData data = new ApiAdditionalScenarioData();
		data.name = "scenario-" + UUID.randomUUID();
		data.selectedScenarioType = type;
		data.startDate = LocalDate.of(2025, 1, 1);
		data.endDate = LocalDate.of(2025, 12, 31);
		data.projectId = projectId;
		// Unlike projects.add, the scenario service takes the locale before the user.
		return scenarios.add(data, LOCALE, USER).id;
	}

	public static ApiTablePropertiesRequest view(List<ApiTableProperties.PropertyValue> filter, List<ApiTableProperties.Sort> sort) {
		return new ApiTablePropertiesRequest(new ApiTableProperties(new ApiTableProperties.Filter(filter), sort), false, true);
	}

	public static String uuid() {
		return UUID.randomUUID().toString();
	}
}
