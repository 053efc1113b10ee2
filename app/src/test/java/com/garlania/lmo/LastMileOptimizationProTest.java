/*
 * Runs last-mile optimization in the Pro edition by calling LastMileOptimizationService directly
 * on scenarios built by LmoScenario. Before each test the user's skipValidationOnExperimentStart
 * flag is saved and set to true, and after each test the saved value is written back, so other
 * tests sharing the context see it unchanged. One test runs the experiment to a result and adds
 * its milk runs and shipments to the scenario; the other adds milk runs with no result present.
 */
package com.garlania.lmo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.TestPropertySource;

import com.garlania.AppTestBase;
import com.garlania.data.simulation.path.MilkRunData;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.service.api.experiment.last_mile_optimization.ApiMilkRunsGenerateRequest;
import com.garlania.service.api.experiment.last_mile_optimization.ApiShipmentGenerateRequest;
import com.garlania.service.api.table.ApiUserSettings;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.services.LastMileOptimizationService;
import com.garlania.service.services.UserSettingsService;

/**
 * Last-mile optimization in the Pro edition, through the services (the Open API wants a licence,
 * which the licence stand-in never grants), with validation skipped through the user's settings.
 */
@TestPropertySource(properties = "alx.edition=PRO")
class LastMileOptimizationProTest extends AppTestBase {

	@Autowired
	private ApplicationContext ctx;

	@Autowired
	private UserSettingsService userSettings;

	/**
	 * The flag's value before the current test, kept from the before hook to the after hook.
	 */
	private boolean skipValidation;

	@BeforeEach
	void skipValidation() {
		ApiUserSettings settings = userSettings.getSettings(LmoScenario.USER);
		skipValidation = settings.skipValidationOnExperimentStart;
		settings.skipValidationOnExperimentStart = true;
		userSettings.updateSettings(LmoScenario.USER, settings);
	}

	@AfterEach
	void restoreValidation() {
		ApiUserSettings settings = userSettings.getSettings(LmoScenario.USER);
		settings.skipValidationOnExperimentStart = skipValidation;
		userSettings.updateSettings(LmoScenario.USER, settings);
	}

	@Test
	void theResultsMilkRunsAndShipmentsAreAddedToTheScenario() throws InterruptedException {
		LmoScenario s = LmoScenario.create("LMO run", ctx);
		long resultRcId = s.runToResult(ctx);
		LastMileOptimizationService lmo = ctx.getBean(LastMileOptimizationService.class);
		lmo.generateMilkRuns(resultRcId, new ApiMilkRunsGenerateRequest(false), Locale.ENGLISH, LmoScenario.USER, "cmd");
		// Two milk runs are expected, one for each route of the day's split.
		assertThat(LmoScenario.count(ctx, s.scenarioId, MilkRunData.class)).isEqualTo(2);
		// Policies are counted first because the scenario already holds two, one per vehicle type;
		// generating must add four, one per route on each of the two days.
		int policies = LmoScenario.count(ctx, s.scenarioId, ShippingPolicy.class);
		lmo.generateShipments(resultRcId, new ApiShipmentGenerateRequest(false), Locale.ENGLISH, LmoScenario.USER, "cmd");
		assertThat(LmoScenario.count(ctx, s.scenarioId, ShippingPolicy.class)).isEqualTo(policies + 4);
	}

	@Test
	void addingMilkRunsWithoutAResultIsRefused() {
		LmoScenario s = LmoScenario.create("LMO no result", ctx);
		// s.rcId belongs to a scenario that never ran, so there is no result to build milk runs
		// from and a ConflictException is expected.
		assertThatThrownBy(() -> ctx.getBean(LastMileOptimizationService.class).generateMilkRuns(s.rcId,
				new ApiMilkRunsGenerateRequest(false), Locale.ENGLISH, LmoScenario.USER, "cmd"))
				.isInstanceOf(ManagerException.ConflictException.class);
	}
}
