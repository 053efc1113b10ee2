/*
 * Integration tests for scenario validation: ValidationScenarios builds an empty or complete
 * scenario of a given type, some tests then change it inside inScenario, validate runs the checks,
 * and the errors helper reads the resulting messages through the open API. Expected messages are
 * compared as English text. Some tests go through run-synchronously instead, which validates again
 * and returns its status and errors in the run result.
 */
package com.garlania.validation;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.garlania.AppTestBase;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.PeriodicDemand;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.experiment.risk.RiskAnalysisExperimentData;
import com.garlania.data.no.constraint.AssetsConstraint;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.experiment.OptimizationScenarios;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.services.MapService;

/**
 * Validation through the Open API after the checks a run makes: new scenarios are flagged only
 * for what they lack (facilities, the settings an experiment needs chosen), not for the objects
 * and defaults their creation makes; complete ones validate clean; a missing required value gives
 * its error.
 */
class ValidationTest extends AppTestBase {

	/**
	 * Passed to ValidationScenarios and used to fetch beans such as MapService and
	 * PersistableManager.
	 */
	@Autowired
	private ApplicationContext context;

	@Test
	void newScenariosAreFlaggedOnlyForWhatTheyLack() {
		// The expected error set for each type. GFA maps to an empty set, so an empty GFA scenario
		// must validate without any error.
		var lacking = Map.of(
				ScenarioType.GFA, Set.<String>of(),
				ScenarioType.NO, Set.of("Source is not defined.", "Destination is not defined.", "Site is not defined."),
				ScenarioType.TO, Set.of("The sources list is empty.", "Destination is not defined.", "Site is not defined.",
						"Vehicle types must have a capacity for this experiment.", "Select at least one site.",
						"At least one vehicle is required to fulfill the orders.",
						"No shipping policy has a period within the orders time window (2024-01-01 00:00:00 - 2024-01-02 00:00:00)."),
				ScenarioType.SIM, Set.of("The sources list is empty.", "The destinations list is empty.", "Destination is not defined.", "Site is not defined.",
						"Source is not defined.", "variations is not defined.", "targetStatName is not defined.",
						"customType is not defined.", "The scenario is not valid."));
		var scenarios = new ValidationScenarios(context);
		// Every ScenarioType constant is checked, so a constant with no entry in lacking is
		// compared against null and fails.
		for (ScenarioType type : ScenarioType.values()) {
			long scenarioId = scenarios.empty(type);
			scenarios.validate(scenarioId);
			// Set.copyOf compares the messages regardless of order and repeats, and the type name
			// labels any failure.
			assertThat(Set.copyOf(errors(scenarios, scenarioId))).as(type.name()).isEqualTo(lacking.get(type));
		}
	}

	@Test
	void completeScenariosValidateClean() {
		var scenarios = new ValidationScenarios(context);
		// The third argument gives the number of customers; the 101-customer test below gets
		// exactly that count in its message.
		long no = scenarios.complete(ScenarioType.NO, 2, 3);
		// The NO scenario is validated without naming an experiment, while the SIM scenario is
		// validated for SIMULATION.
		scenarios.validate(no);
		long sim = scenarios.complete(ScenarioType.SIM, 1, 2);
		scenarios.validate(sim, ExperimentType.SIMULATION);
		for (long scenarioId : new long[] { no, sim }) {
			assertThat(errors(scenarios, scenarioId)).isEmpty();
			// A clean scenario must also report status OK and have no warnings, not only an empty
			// error list.
			assertThat(get("/open/experiments/validation-status?scenarioId=" + scenarioId).asText()).isEqualTo("OK");
			assertThat(get("/open/experiments/validation-warnings?scenarioId=" + scenarioId)).isEmpty();
		}
	}

	@Test
	void aDemandWithoutProductIsAnError() {
		var scenarios = new ValidationScenarios(context);
		long scenarioId = scenarios.complete(ScenarioType.NO, 1, 1);
		// The callback must return a value, so it returns null after clearing the first demand's
		// product.
		scenarios.scenarios().inScenario(scenarioId, s -> {
			DemandData demand = s.getDemandDatas().get(0);
			demand.setProduct(null);
			return null;
		});
		scenarios.validate(scenarioId, ExperimentType.NETWORK_OPTIMIZATION);
		// containsExactly makes the missing product the only error.
		assertThat(errors(scenarios, scenarioId)).containsExactly("Product is not defined.");
		assertThat(get("/open/experiments/validation-status?scenarioId=" + scenarioId).asText()).isEqualTo("HAS_ERRORS");
	}

	@Test
	void aDemandTypeParameterWithoutValueIsNamedInItsError() {
		var scenarios = new ValidationScenarios(context);
		long scenarioId = scenarios.complete(ScenarioType.SIM, 1, 1);
		scenarios.scenarios().inScenario(scenarioId, s -> {
			// A new PeriodicDemand has no period or quantity, and the validator names each missing
			// parameter in its own message.
			s.getDemandDatas().get(0).setCustomTypeInstance(new PeriodicDemand());
			return null;
		});
		scenarios.validate(scenarioId, ExperimentType.SIMULATION);
		assertThat(errors(scenarios, scenarioId)).containsExactlyInAnyOrder("Period is not defined.", "Quantity is not defined.");
	}

	@Test
	void aCustomerAddedOnTheMapAfterAValidationIsValidatedAgain() {
		var scenarios = new ValidationScenarios(context);
		long scenarioId = scenarios.complete(ScenarioType.SIM, 1, 2);
		scenarios.validate(scenarioId, ExperimentType.SIMULATION);
		assertThat(errors(scenarios, scenarioId)).isEmpty();
		// The customer is added after a clean validation; run-synchronously validates again and
		// reports the new customer's missing period and quantity, the same two messages as an
		// empty PeriodicDemand.
		context.getBean(MapService.class).addFacility(UUID.randomUUID().toString(), scenarioId, FacilityType.CUSTOMER, 1, 5,
				Locale.ENGLISH, OptimizationScenarios.ADMIN);
		JsonNode run = get("/open/experiments/run-synchronously?rcId=" + scenarios.rcId(scenarioId, ExperimentType.SIMULATION));
		assertThat(run.get("validationStatus").asText()).isEqualTo("HAS_ERRORS");
		assertThat(run.get("validationErrors").findValuesAsText("message"))
				.containsExactlyInAnyOrder("Period is not defined.", "Quantity is not defined.");
	}

	@Test
	void thePleEditionRefusesARunOnMoreCustomersThanItAllows() {
		var scenarios = new ValidationScenarios(context);
		// 101 customers is one over the 100 the message names; the empty results list shows that
		// the refused run produced nothing.
		long scenarioId = scenarios.complete(ScenarioType.NO, 1, 101);
		open(HttpMethod.GET, "/open/project/open?projectId=" + scenarios.projectId(scenarioId), null, String.class);
		JsonNode run = get("/open/experiments/run-synchronously?rcId=" + scenarios.rcId(scenarioId, ExperimentType.NETWORK_OPTIMIZATION));
		assertThat(run.get("validationStatus").asText()).isEqualTo("HAS_ERRORS");
		assertThat(run.get("validationErrors").findValuesAsText("message"))
				.containsExactly("The PLE version allows at most 100 customers, but the scenario has 101.");
		assertThat(get("/open/experiments/results?scenarioId=" + scenarioId)).isEmpty();
	}

	@Test
	void riskAnalysisSettingsBeyondTheirLimitsAreErrors() {
		var scenarios = new ValidationScenarios(context);
		long scenarioId = scenarios.complete(ScenarioType.SIM, 1, 2);
		// Eleven replications is one over the limit of ten. A failure service level of 0.9 above a
		// recovery level of 0.5 is expected to give the coefficient error. contains lets other
		// errors appear too.
		scenarios.scenarios().inScenario(scenarioId, s -> {
			RiskAnalysisExperimentData rc = s.getRiskAnalysisRunConfiguration();
			rc.setEnableReplications(true);
			rc.setReplicationsNumber(11);
			rc.setFailureServiceLevel(0.9);
			rc.setRecoveryServiceLevel(0.5);
			return null;
		});
		scenarios.validate(scenarioId, ExperimentType.RISK_ANALYSIS);
		assertThat(errors(scenarios, scenarioId)).contains("The PLE version allows at most 10 replications, but 11 are set.",
				"The min coefficient must not exceed the max coefficient.");
	}

	@Test
	void coordinatesOutOfBoundsAreErrors() {
		var scenarios = new ValidationScenarios(context);
		long scenarioId = scenarios.complete(ScenarioType.NO, 1, 1);
		scenarios.scenarios().inScenario(scenarioId, s -> {
			// 90.5 is half a degree past the latitude bound, and -181 is one past the longitude
			// bound; the complete scenario has at least two locations.
			s.getLocations().get(0).setLatitude(90.5);
			s.getLocations().get(1).setLongitude(-181);
			return null;
		});
		scenarios.validate(scenarioId, ExperimentType.NETWORK_OPTIMIZATION);
		assertThat(errors(scenarios, scenarioId)).containsExactlyInAnyOrder("Latitude must be between -90 and 90.",
				"Longitude must be between -180 and 180.");
	}

	@Test
	void duplicatedRowsAreAnError() {
		var scenarios = new ValidationScenarios(context);
		long scenarioId = scenarios.complete(ScenarioType.NO, 2, 1);
		var messages = new LocalizedMessages(Locale.ENGLISH, context.getBean(IAlxMessageSource.class));
		scenarios.scenarios().inScenario(scenarioId, s -> {
			// Two identical constraints, each with all sites, all periods and at most one site,
			// give exactly one duplication error; only its prefix is checked because the field
			// list follows it.
			for (int i = 0; i < 2; i++) {
				AssetsConstraint constraint = new AssetsConstraint(s);
				constraint.setSites(s.getAllSitesGroup());
				constraint.setTimePeriod(s.getAllPeriodsGroup());
				constraint.setMaxSites(1);
				context.getBean(PersistableManager.class).addPersistable(s, constraint, messages);
			}
			return null;
		});
		scenarios.validate(scenarioId, ExperimentType.NETWORK_OPTIMIZATION);
		assertThat(errors(scenarios, scenarioId)).singleElement().asString().startsWith("Rows are duplicated by fields: ");
	}

	@Test
	void periodsThatOverlapPartlyAreAnError() {
		var scenarios = new ValidationScenarios(context);
		long scenarioId = scenarios.complete(ScenarioType.NO, 1, 1);
		var messages = new LocalizedMessages(Locale.ENGLISH, context.getBean(IAlxMessageSource.class));
		scenarios.scenarios().inScenario(scenarioId, s -> {
			// the scenario's period runs from January 1 to 31
			TimePeriod period = new TimePeriod(s);
			period.setName("January to February");
			period.setStartDate(LocalDate.of(2024, 1, 10));
			period.setEndDate(LocalDate.of(2024, 2, 10));
			context.getBean(PersistableManager.class).addPersistable(s, period, messages);
			return null;
		});
		scenarios.validate(scenarioId, ExperimentType.NETWORK_OPTIMIZATION);
		assertThat(errors(scenarios, scenarioId)).contains("Periods overlap");
	}

	private List<String> errors(ValidationScenarios scenarios, long scenarioId) {
		// The scenario's project is opened through the API before its errors are read, and
		// findValuesAsText collects every message field at any depth of the returned JSON.
		open(HttpMethod.GET, "/open/project/open?projectId=" + scenarios.projectId(scenarioId), null, String.class);
		return get("/open/experiments/validation-errors?scenarioId=" + scenarioId).findValuesAsText("message");
	}

}
