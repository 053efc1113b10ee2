package com.garlania.users;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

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
import com.garlania.service.services.UserSettingsService;
import com.garlania.service.services.administration.AdministrationProcessService;
import com.garlania.service.services.administration.AdministrationUsersService;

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

	@Test
	void changesAUsersSettings() {
		String username = users.register();
		var settings = userSettingsService.getSettings(username);
		assertThat(settings.isSkipFeasibilityCheck()).isFalse();

		settings.setSkipFeasibilityCheck(true);
		settings.setMaxFractionDigits(4);
		userSettingsService.updateSettings(username, settings);

		assertThat(userSettingsService.getFeasibilityCheckSettings(username)).isTrue();
		assertThat(userSettingsService.getSettings(username).getMaxFractionDigits()).isEqualTo(4);
	}

	@Test
	void unknownUsersHaveNoSettingsAndCannotChangeThem() {
		String unknown = Users.uniqueName();
		assertThat(userSettingsService.getSettings(unknown)).isNull();
		assertThatThrownBy(() -> userSettingsService.updateSettings(unknown, userSettingsService.getSettings(Users.ADMIN)))
				.isInstanceOf(ManagerException.class);
	}

	@Test
	void changesTheApplicationConfigurationWhileTheLicenceServerStaysTheSame() {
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
			applicationSettingsManager.put(new ApiApplicationSettings(null, "en-US", true));
		}
	}

	@Test
	void aNewLicenceServerNeedsTheLicenceServiceThatPleHasNot() {
		ApiApplicationSettings settings = applicationSettingsService.getSettings();
		settings.setLicense(new ApiLicenseServerSettings("127.0.0.1", 2));
		assertThatThrownBy(() -> applicationSettingsService.updateSettings(settings, Users.ADMIN))
				.isInstanceOf(UnsupportedOperationException.class);
		assertThat(applicationSettingsService.getSettings().getLicense()).isNull();
	}

	@Test
	void listsUsersWithoutTheAdministratorAndLogsOneOut() {
		String username = users.register();
		assertThat(administrationUsersService.findUsers())
				.anySatisfy(u -> assertThat(u.getUsername()).isEqualTo(username))
				.noneSatisfy(u -> assertThat(u.getUsername()).isEqualTo(Users.ADMIN));

		var admin = userManager.findByUsername(Users.ADMIN);
		var user = userManager.findByUsername(username);
		assertThat(administrationUsersService.logoutById(admin, user)).isTrue();
		assertThatThrownBy(() -> administrationUsersService.logoutById(user, admin))
				.isInstanceOf(ManagerException.ForbiddenException.class);
	}

	@Test
	void listsProcessesAndLeavesAnUnknownProcessAsItWas() {
		assertThat(administrationProcessService.getProcesses(Users.ADMIN)).isEmpty();
		assertThat(administrationProcessService.getProcessesByType(Users.ADMIN, ApiProcessType.SCENARIO_VALIDATION)).isEmpty();

		ApiProcess unknown = ApiProcess.builder().id("987654").type(ApiProcessType.SCENARIO_VALIDATION)
				.state(ApiProcessState.RUNNING).build();
		assertThat(administrationProcessService.terminateProcessList(Users.ADMIN, java.util.List.of(unknown)))
				.containsExactly(unknown);
		assertThat(unknown.getState()).isEqualTo(ApiProcessState.RUNNING);
		assertThatThrownBy(() -> administrationProcessService.getProcesses(Users.uniqueName()))
				.isInstanceOf(ManagerException.class);
	}
}
