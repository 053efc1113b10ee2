/*
 * Integration tests that drive user settings, the application configuration, user administration
 * and process administration through injected service beans, with some steps going through the
 * open HTTP API. Each test registers or looks up users through Users and then reads state back
 * through the services to check what was stored. The application-settings test puts the stored
 * configuration back in a finally block so later tests see it again. The simulation tests create a
 * scenario, find its SIMULATION run configuration through the experiments list endpoint, start it,
 * and poll with waitFor until the asynchronous process state shows up.
 */
package com.garlania.users;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.garlania.AppTestBase;
import com.garlania.service.api.license.ApiLicenseServerSettings;
import com.garlania.service.api.process.ApiProcess;
import com.garlania.service.api.process.ApiProcessState;
import com.garlania.service.api.process.ApiProcessType;
import com.garlania.service.api.settings.ApiApplicationSettings;
import com.garlania.service.business.ApplicationSettingsManager;
import com.garlania.service.business.UserManager;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.services.ApplicationSettingsService;
import com.garlania.service.services.ExecutionService;
import com.garlania.service.services.UserSettingsService;
import com.garlania.service.services.administration.AdministrationProcessService;
import com.garlania.service.services.administration.AdministrationUsersService;
import com.garlania.simulation.SimScenarios;

/**
 * User settings, the application configuration, and the administration of users and processes.
 */
class SettingsAndAdministrationTest extends AppTestBase {

	@Autowired
	private Users users;

	@Autowired
	private UserManager userManager;

	@Autowired
	private UserSettingsService userSettingsService;

	@Autowired
	private ApplicationSettingsService applicationSettingsService;

	@Autowired
	private ApplicationSettingsManager applicationSettingsManager;

	@Autowired
	private AdministrationUsersService administrationUsersService;

	@Autowired
	private AdministrationProcessService administrationProcessService;

	/**
	 * Returns a two-element id array, project id first and scenario id second, in the order the
	 * experiments list query below uses them.
	 */
	@Autowired
	private SimScenarios scenarios;

	@Autowired
	private ExecutionService executionService;

	@Test
	void changesAUsersSettings() {
		// register gives a fresh user, so the settings checked here are that user's defaults.
		String username = users.register();
		var settings = userSettingsService.getSettings(username);
		assertThat(settings.isSkipFeasibilityCheck()).isFalse();

		settings.setSkipFeasibilityCheck(true);
		settings.setMaxFractionDigits(4);
		// The stored flag is read back through getFeasibilityCheckSettings, a different getter, so
		// the assertion checks what was persisted rather than the local settings object.
		userSettingsService.updateSettings(username, settings);

		assertThat(userSettingsService.getFeasibilityCheckSettings(username)).isTrue();
		assertThat(userSettingsService.getSettings(username).getMaxFractionDigits()).isEqualTo(4);
	}

	@Test
	void unknownUsersHaveNoSettingsAndCannotChangeThem() {
		// The admin's settings serve as a valid body, so the ManagerException can only come from
		// the unknown user name; reading settings for that name gives null rather than throwing.
		String unknown = Users.uniqueName();
		assertThat(userSettingsService.getSettings(unknown)).isNull();
		assertThatThrownBy(() -> userSettingsService.updateSettings(unknown, userSettingsService.getSettings(Users.ADMIN)))
				.isInstanceOf(ManagerException.class);
	}

	@Test
	void changesTheApplicationConfigurationWhileTheLicenceServerStaysTheSame() {
		// The license server is put straight through the manager, so the service update below must
		// keep a license it was handed back unchanged.
		ApiLicenseServerSettings license = new ApiLicenseServerSettings("127.0.0.1", 1);
		applicationSettingsManager.put(ApiApplicationSettings.builder().license(license).build());
		try {
			ApiApplicationSettings settings = applicationSettingsService.getSettings();
			assertThat(settings.getLocaleId()).isEqualTo("en-US");
			settings.setLocaleId("de-DE");
			applicationSettingsService.updateSettings(settings, Users.ADMIN);

			assertThat(applicationSettingsService.getSettings().getLocaleId()).isEqualTo("de-DE");
			assertThat(applicationSettingsService.getSettings().getLicense()).isEqualTo(license);
		} finally {
			// Puts back a configuration with no license and the en-US locale, the state the other
			// tests here expect.
			applicationSettingsManager.put(new ApiApplicationSettings(null, "en-US", true));
		}
	}

	@Test
	void aNewLicenceServerNeedsTheLicenceServiceThatPleHasNot() {
		ApiApplicationSettings settings = applicationSettingsService.getSettings();
		// A license that differs from the stored one makes the update throw, and the check after
		// it shows the stored license is still null, so the failed update kept nothing.
		settings.setLicense(new ApiLicenseServerSettings("127.0.0.1", 2));
		assertThatThrownBy(() -> applicationSettingsService.updateSettings(settings, Users.ADMIN))
				.isInstanceOf(UnsupportedOperationException.class);
		assertThat(applicationSettingsService.getSettings().getLicense()).isNull();
	}

	@Test
	void listsUsersWithoutTheAdministratorAndLogsOneOut() {
		String username = users.register();
		// findUsers includes the new user and leaves out the administrator.
		assertThat(administrationUsersService.findUsers())
				.anySatisfy(u -> assertThat(u.getUsername()).isEqualTo(username))
				.noneSatisfy(u -> assertThat(u.getUsername()).isEqualTo(Users.ADMIN));

		var admin = userManager.findByUsername(Users.ADMIN);
		var user = userManager.findByUsername(username);
		// The first argument acts as the one doing the logout: the admin may log the user out, and
		// the reverse call is refused with ForbiddenException.
		assertThat(administrationUsersService.logoutById(admin, user)).isTrue();
		assertThatThrownBy(() -> administrationUsersService.logoutById(user, admin))
				.isInstanceOf(ManagerException.ForbiddenException.class);
	}

	@Test
	void listsProcessesAndLeavesAnUnknownProcessAsItWas() {
		assertThat(administrationProcessService.getProcesses(Users.ADMIN)).isEmpty();
		assertThat(administrationProcessService.getProcessesByType(Users.ADMIN, ApiProcessType.SCENARIO_VALIDATION)).isEmpty();

		// No process has this id, so terminateProcessList hands back the given process with its
		// state left at RUNNING.
		ApiProcess unknown = ApiProcess.builder().id("987654").type(ApiProcessType.SCENARIO_VALIDATION)
				.state(ApiProcessState.RUNNING).build();
		assertThat(administrationProcessService.terminateProcessList(Users.ADMIN, java.util.List.of(unknown)))
				.containsExactly(unknown);
		assertThat(unknown.getState()).isEqualTo(ApiProcessState.RUNNING);
		// Asking for processes as a user that does not exist throws.
		assertThatThrownBy(() -> administrationProcessService.getProcesses(Users.uniqueName()))
				.isInstanceOf(ManagerException.class);
	}

	@Test
	@SuppressWarnings("unchecked")
	void stopsARunningSimulationThatThenLeavesTheProcessList() throws InterruptedException {
		long[] ids = scenarios.create("usr2-stop");
		// The list comes back as JSON maps; the SIMULATION entry's id is turned into text because
		// process ids are compared as strings.
		List<Map<String, Object>> rcs = open(HttpMethod.GET, "/open/experiments/list?projectId=" + ids[0] + "&scenarioId=" + ids[1], null, List.class).getBody();
		String rcId = String.valueOf(rcs.stream().filter(rc -> "SIMULATION".equals(rc.get("type"))).findFirst().orElseThrow().get("id"));
		// the animated run goes in real time (a model day a second): the month lasts half a minute
		executionService.run(Long.parseLong(rcId), Users.ADMIN, Locale.ENGLISH);
		// Waits until this run's process reports step ANIMATION_CREATED, so the terminate call
		// below reaches a simulation that is actually running.
		assertThat(waitFor(() -> administrationProcessService.getProcessesByType(Users.ADMIN, ApiProcessType.EXPERIMENT_RUNNING).stream()
				.anyMatch(p -> rcId.equals(p.getId()) && "ANIMATION_CREATED".equals(p.getStep())))).isTrue();

		// A new process object carrying only the run's id is enough; terminateProcessList sets its
		// state to WAITING in place and returns it.
		ApiProcess process = ApiProcess.builder().id(rcId).type(ApiProcessType.EXPERIMENT_RUNNING).state(ApiProcessState.RUNNING).build();
		assertThat(administrationProcessService.terminateProcessList(Users.ADMIN, List.of(process))).containsExactly(process);
		assertThat(process.getState()).isEqualTo(ApiProcessState.WAITING);
		// Once stopped, the run leaves the list of all processes, and its status endpoint then
		// reports it as finished.
		assertThat(waitFor(() -> administrationProcessService.getProcesses().stream().noneMatch(p -> rcId.equals(p.getId())))).isTrue();
		assertThat(open(HttpMethod.GET, "/open/experiments/status?rcId=" + rcId, null, Map.class).getBody()).containsEntry("finished", true);
	}

	@Test
	@SuppressWarnings("unchecked")
	void forcingTheInterruptOfARunThatWasNeverStartedGivesFalse() {
		long[] ids = scenarios.create("usr2-force");
		List<Map<String, Object>> rcs = open(HttpMethod.GET, "/open/experiments/list?projectId=" + ids[0] + "&scenarioId=" + ids[1], null, List.class).getBody();
		// The JSON id is read as a Number because its boxed type depends on the value's size.
		long rcId = ((Number) rcs.stream().filter(rc -> "SIMULATION".equals(rc.get("type"))).findFirst().orElseThrow().get("id")).longValue();
		assertThat(executionService.forceInterrupt(rcId)).isFalse();
	}

	/** Whether the condition holds within ten seconds. */
	private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each 200 ms sleep until ten seconds have passed, which
		// comes to about fifty checks; the method returns true on the first check that holds.
		for (Instant end = Instant.now().plusSeconds(10); Instant.now().isBefore(end); Thread.sleep(200)) {
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}
}
