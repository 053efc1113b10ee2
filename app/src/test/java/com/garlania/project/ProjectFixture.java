/*
 * Spring component, brought into a test with @Import, that creates users, projects and scenarios
 * through the program's services and user repository. Names get a random 8-character suffix so
 * tests can share one database without clashes. openAdminProject builds on project and must run
 * before any work that needs an open project for the admin user.
 */
package com.garlania.project;

import java.util.Locale;
import java.util.UUID;

import org.springframework.stereotype.Component;

import com.garlania.data.auth.User;
import com.garlania.data.auth.UserGroup;
import com.garlania.data.auth.UserSettings;
import com.garlania.data.auth.UserStatus;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.api.project.ApiProjectRequest;
import com.garlania.service.api.project.ApiProjectResponse;
import com.garlania.service.api.scenario.ApiAdditionalScenarioData;
import com.garlania.service.api.scenario.ApiScenarioBasicResponse;
import com.garlania.service.repository.UserRepository;
import com.garlania.service.services.ProjectService;
import com.garlania.service.services.ScenarioService;

import lombok.RequiredArgsConstructor;

/**
 * Builds the input of the project and scenario tests: users, projects and empty scenarios with
 * unique names, made through the program's own services.
 */
@Component
@RequiredArgsConstructor
public class ProjectFixture {

	/**
	 * Username of the administrator account, which must exist already: openAdminProject looks it
	 * up and fails if it is missing.
	 */
	public static final String ADMIN = "admin@localhost";

	private final ProjectService projectService;
	private final ScenarioService scenarioService;
	private final UserRepository userRepository;

	/**
	 * Appends the first 8 characters of a random UUID, as in project-1a2b3c4d. The short suffix
	 * makes a clash unlikely, not impossible.
	 */
	public static String unique(String prefix) {
		return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
	}

	/** A plain active user. */
	public User user() {
		// The username doubles as the e-mail address. The user is saved at once, and the object
		// the repository returns is what the caller gets.
		User user = new User();
		user.setUsername(unique("user"));
		user.setEmail(user.getUsername());
		user.setGroup(UserGroup.User);
		user.setStatus(UserStatus.Active);
		user.setSettings(UserSettings.DEFAULT);
		return userRepository.save(user);
	}

	/** A project made by the given user (a server admin's project has no owner). */
	public ApiProjectResponse project(String username) {
		return projectService.add(new ApiProjectRequest(unique("project")), username, Locale.ENGLISH);
	}

	/**
	 * A project owned by the server administrator and open for him: scenarios are copied into the
	 * current project, from projects their user owns or may access.
	 */
	public ApiProjectResponse openAdminProject() {
		ApiProjectResponse project = project(ADMIN);
		// Ownership is given to the admin's user id, found by username, before the project is
		// opened. orElseThrow fails if that user is absent.
		projectService.updateProjectOwner(project.id, userRepository.findByUsername(ADMIN).orElseThrow().getId());
		return projectService.openProject(project.id, ADMIN, Locale.ENGLISH);
	}

	/** An empty SIM scenario in the project. */
	public ApiScenarioBasicResponse scenario(Long projectId, String username) {
		// Only the name, the SIM type and the project are filled in, so none of the generation
		// fields that MapTestData sets are sent.
		ApiAdditionalScenarioData data = new ApiAdditionalScenarioData();
		data.name = unique("scenario");
		data.selectedScenarioType = ScenarioType.SIM;
		data.projectId = projectId;
		return scenarioService.add(data, Locale.ENGLISH, username);
	}
}
