/*
 * Builds scenarios for the validation tests on top of OptimizationScenarios, and runs the same
 * run-configuration validation that a run performs before it starts. empty and complete create the
 * scenarios and return their ids. projectId and rcId look up related ids inside the scenario, and
 * validate checks a copy of each selected run configuration as the administrator. Every access
 * goes through inScenario, so all reads and changes happen within the scenario that the callback
 * receives.
 */
package com.garlania.validation;

import java.util.List;

import org.springframework.context.ApplicationContext;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.experiment.OptimizationScenarios;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.validation.ValidationManager;

/**
 * Scenarios for validation, built through the program's own services: new ones of a type with
 * their default objects, and small complete ones (DCs and customers around the equator, one
 * product ordered by every customer), validated as a run of their run configurations validates
 * them.
 */
public class ValidationScenarios {

	private final ApplicationContext context;
	/**
	 * Created from the same context, so scenarios made here and those reached through scenarios()
	 * go through one helper.
	 */
	private final OptimizationScenarios scenarios;

	public ValidationScenarios(ApplicationContext context) {
		this.context = context;
		this.scenarios = new OptimizationScenarios(context);
	}

	public OptimizationScenarios scenarios() {
		return scenarios;
	}

	/** A new scenario of the type, with its project opened by the API user; returns its id. */
	public long empty(ScenarioType type) {
		return scenarios.scenario(type);
	}

	/** A scenario of the type with the DCs and customers, each customer ordering the one product. */
	public long complete(ScenarioType type, int dcs, int customers) {
		// complete(NO, 2, 3) makes product "P", DC0 and DC1 with the numbers (0, 0) and (0, 1),
		// and C0 to C2 with (1, 0) to (1, 2), each ordering P with the values 10 and 1.
		long scenarioId = scenarios.scenario(type);
		long product = scenarios.product(scenarioId, "P");
		for (int i = 0; i < dcs; i++) {
			scenarios.dc(scenarioId, "DC" + i, 0, i);
		}
		for (int i = 0; i < customers; i++) {
			scenarios.customer(scenarioId, "C" + i, 1, i, product, 10, 1);
		}
		return scenarioId;
	}

	public long projectId(long scenarioId) {
		return scenarios.inScenario(scenarioId, s -> s.getProjectId());
	}

	/** The id of the scenario's run configuration of the type. */
	public long rcId(long scenarioId, ExperimentType type) {
		// The first run configuration of the type is taken, and orElseThrow fails when the
		// scenario has none of that type.
		return scenarios.inScenario(scenarioId, s -> context.getBean(ExperimentManager.class).getRunConfigurations(s, false).stream()
				.filter(rc -> rc.getType() == type).findFirst().orElseThrow().getId());
	}

	/**
	 * Validates the scenario and its run configurations of the types (all when none are given) as
	 * a run does before it starts.
	 */
	public void validate(long scenarioId, ExperimentType... types) {
		scenarios.inScenario(scenarioId, s -> {
			for (var rc : context.getBean(ExperimentManager.class).getRunConfigurations(s, false)) {
				// Passing no types validates every run configuration of the scenario; otherwise
				// only those whose type is listed.
				if (types.length == 0 || List.of(types).contains(rc.getType())) {
					context.getBean(ValidationManager.class).validateRCCopy(rc, false, false, OptimizationScenarios.ADMIN);
				}
			}
			// inScenario returns the callback's value, so null is returned here because the work
			// is done for its side effect.
			return null;
		});
	}
}
