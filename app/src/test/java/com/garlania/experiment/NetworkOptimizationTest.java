package com.garlania.experiment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.garlania.AppTestBase;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.no.constraint.ConstraintType;
import com.garlania.data.no.constraint.LinearCustomConstraint;
import com.garlania.data.no.constraint.LinearExpression;
import com.garlania.data.no.constraint.RhsType;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.path.ITransportationCostCalculator;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.path.calculator.TCCVolumeAndDistanceRange;
import com.garlania.data.simulation.path.calculator.TCCVolumeDistanceRange;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorLinearVolume;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorVolumeDistance;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;

import jakarta.persistence.EntityManagerFactory;

/**
 * Network optimization on {@link OptimizationScenarios#network}: transport costs grow with the
 * distance, so each customer is served by its nearest DC (DC West 620, DC East 310, all from S);
 * capping the DC-to-customer flows below the demand makes the model infeasible; included DCs that
 * start closed are refused by validation; P kept in litres pays a path priced per cubic metre for
 * its cubic metres.
 */
class NetworkOptimizationTest extends AppTestBase {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private EntityManagerFactory entityManagerFactory;

	@Test
	void servesEachCustomerFromItsNearestDcAndConvertsTheResult() throws Exception {
		var scenarios = new OptimizationScenarios(context);
		long scenarioId = scenarios.network(ScenarioType.NO, 0);
		long rcId = noRc(scenarios, scenarioId);
		scenarios.runWithoutValidation(rcId);

		JsonNode run = get("/open/experiments/results?scenarioId=" + scenarioId).get(0);
		long resultRcId = run.get("rcId").asLong();
		JsonNode flowsPage = find(get("/open/experiments/dashboard-pages?experimentResultId=" + resultRcId), "Flows Details");
		long chartId = flowsPage.get("charts").get(0).get("id").asLong();
		JsonNode flows = get("/open/experiments/chart-table-data?rcId=" + resultRcId + "&chartId=" + chartId + "&skip=0&take=100");
		List<String> rows = new ArrayList<>();
		flows.get("entityList").forEach(r -> rows.add(r.at("/propertiesList/2/value").asText() + "->"
				+ r.at("/propertiesList/3/value").asText() + " " + r.at("/propertiesList/6/value").asDouble()));
		assertThat(rows).containsExactlyInAnyOrder("S->DC West 620.0", "S->DC East 310.0", "DC West->C1 310.0",
				"DC West->C2 310.0", "DC East->C3 310.0");
		assertThat(get("/open/experiments/result?rcId=" + resultRcId + "&skip=0&take=10").get("pages")).isNotEmpty();
		// 930 units travel 1 degree (111.2 km) from S and half a degree on to the customers, at 0.05
		JsonNode option = get("/open/experiments/result-options?rcId=" + resultRcId + "&skip=0&take=10").get(0);
		assertThat(option.at("/data/1/value").asDouble()).isCloseTo(0.05 * 930 * 1.5 * 111.195, within(1.0));
		assertThat(option.at("/data/2/value").asDouble()).isEqualTo(100.0);

		JsonNode converted = open(HttpMethod.POST, "/open/convert/no?runId=" + run.get("id").asLong()
				+ "&scenarioType=NO&resultOptionId=0", Map.of("resultName", "NO result"), JsonNode.class).getBody();
		assertThat(converted.get("type").asText()).isEqualTo("NO");
		assertThat(converted.get("id").asLong()).isNotEqualTo(scenarioId);
	}

	@Test
	void aPathWithTheDefaultTimeTakesItFromTheDistanceAndTheVehicleSpeed() throws Exception {
		// the scenario's path keeps the travel time 0 it starts with and its vehicle type drives 60 km/h:
		// each flow takes its distance (111.2 km from S, 55.6 km on to the customers) / 60 hours
		var scenarios = new OptimizationScenarios(context);
		long scenarioId = scenarios.network(ScenarioType.NO, 0);
		scenarios.runWithoutValidation(noRc(scenarios, scenarioId));

		long resultRcId = get("/open/experiments/results?scenarioId=" + scenarioId).get(0).get("rcId").asLong();
		long chartId = find(get("/open/experiments/dashboard-pages?experimentResultId=" + resultRcId), "Flows Details").get("charts").get(0).get("id").asLong();
		JsonNode flows = get("/open/experiments/chart-table-data?rcId=" + resultRcId + "&chartId=" + chartId + "&skip=0&take=100");
		assertThat(flows.get("entityList")).hasSize(5).allSatisfy(r -> assertThat(r.at("/propertiesList/15/value").asDouble() * 24)
				.isCloseTo(r.at("/propertiesList/13/value").asDouble() / 60, within(1e-6)).isPositive());
	}

	@Test
	void checksTheQuantityRangeInTheCalculatorsUnit() throws Exception {
		// a litre of P is 0.001 cubic metres, in the range up to 0.5 that costs 0.05 a cubic metre
		assertThat(costInLitres(m3 -> {
			TCCVolumeAndDistanceRange calculator = new TCCVolumeAndDistanceRange();
			calculator.setUpperLimit(0.5);
			calculator.setCostPerUnit(0.05);
			calculator.setUnit(m3);
			return calculator;
		})).isCloseTo(0.05 * 0.93 * 2, within(1e-4));
	}

	@Test
	void pricesLitresPerCubicMetre() throws Exception {
		assertThat(costInLitres(m3 -> {
			TransportationCostCalculatorLinearVolume calculator = new TransportationCostCalculatorLinearVolume();
			calculator.setCostPerUnit(0.05);
			calculator.setUnit(m3);
			return calculator;
		})).isCloseTo(0.05 * 0.93 * 2, within(1e-4));
	}

	@Test
	void pricesLitresPerCubicMetreAndKmInADistanceRange() throws Exception {
		assertThat(costInLitres(m3 -> {
			TCCVolumeDistanceRange calculator = new TCCVolumeDistanceRange();
			calculator.setUpperLimit(1000);
			calculator.setCostPerUnit(0.05);
			calculator.setUnit(m3);
			return calculator;
		})).isCloseTo(0.05 * 0.93 * 1.5 * 111.195, within(0.01));
	}

	@Test
	void pricesLitresPerCubicMetreAndKm() throws Exception {
		assertThat(costInLitres(m3 -> {
			TransportationCostCalculatorVolumeDistance calculator = new TransportationCostCalculatorVolumeDistance();
			calculator.setCostPerUnit(0.05);
			calculator.setUnit(m3);
			return calculator;
		})).isCloseTo(0.05 * 0.93 * 1.5 * 111.195, within(0.01));
	}

	@Test
	void aScenarioThatHasRunRunsAndCopiesAgainAfterARestart() throws Exception {
		var scenarios = new OptimizationScenarios(context);
		long scenarioId = scenarios.network(ScenarioType.NO, 0);
		long rcId = noRc(scenarios, scenarioId);
		scenarios.runWithoutValidation(rcId);

		// the run added its objective members to the statistics settings, now read back from the database
		entityManagerFactory.getCache().evictAll();
		scenarios.runWithoutValidation(rcId);

		assertThat(get("/open/experiments/results?scenarioId=" + scenarioId)).hasSize(2);
		// the copy takes the run configurations with their statistics settings (not the results)
		assertThat(open(HttpMethod.POST, "/open/scenario/copySynchronously?newType=NO&scenarioId=" + scenarioId,
				Map.of("resultName", "NO copy", "experimentResultIdList", List.of()), JsonNode.class).getBody().get("type").asText()).isEqualTo("NO");
	}

	@Test
	void reportsCappedFlowsInfeasibleThroughTheFeasibilityCheck() throws Exception {
		var scenarios = new OptimizationScenarios(context);
		long scenarioId = scenarios.network(ScenarioType.NO, 100);
		long rcId = noRc(scenarios, scenarioId);
		scenarios.runWithoutValidation(rcId);

		JsonNode rc = find(experiments(scenarios, scenarioId), null);
		assertThat(rc.get("feasibleCheckStatus").asText()).isEqualTo("INFEASIBLE");
		assertThat(get("/open/experiments/results?scenarioId=" + scenarioId)).isEmpty();
	}

	@Test
	void refusesToRunWithIncludedDcsThatStayClosed() throws Exception {
		// An included site keeps its initial state, and the model does not tie a closed one's flows
		// to it: the run would report the open network's cost with no flows shown.
		var scenarios = new OptimizationScenarios(context);
		long scenarioId = scenarios.network(ScenarioType.NO, 0);
		scenarios.inScenario(scenarioId, s -> {
			s.getDcs().forEach(dc -> dc.setInitiallyOpened(false));
			return null;
		});
		scenarios.run(noRc(scenarios, scenarioId), false);

		assertThat(get("/open/experiments/validation-errors?scenarioId=" + scenarioId).findValuesAsText("message"))
				.containsOnly("The DC is initially closed but included in the experiment.").hasSize(2);
		assertThat(get("/open/experiments/results?scenarioId=" + scenarioId)).isEmpty();
	}

	@Test
	void runsWithSolverNamesGenerated() throws Exception {
		var scenarios = new OptimizationScenarios(context);
		long scenarioId = scenarios.network(ScenarioType.NO, 0);
		long rcId = noRc(scenarios, scenarioId);
		System.setProperty("cplexGenerateNames", "true");
		try {
			scenarios.runWithoutValidation(rcId);
		} finally {
			System.clearProperty("cplexGenerateNames");
		}

		assertThat(find(experiments(scenarios, scenarioId), null).get("feasibleCheckStatus").asText()).isEqualTo("OK");
		assertThat(get("/open/experiments/results?scenarioId=" + scenarioId)).hasSize(1);
	}

	@Test
	void failsARunWhoseModelCannotBeBuilt() throws Exception {
		// a custom constraint "Minimum() >= 0": the solver cannot take the minimum of no terms
		var scenarios = new OptimizationScenarios(context);
		long scenarioId = scenarios.network(ScenarioType.NO, 0);
		scenarios.inScenario(scenarioId, s -> {
			LinearCustomConstraint constraint = new LinearCustomConstraint(s);
			constraint.setLhs(new LinearExpression());
			constraint.getLhs().setRhsType(RhsType.MIN);
			constraint.setRhs(new LinearExpression());
			constraint.setConstraintType(ConstraintType.GE);
			context.getBean(PersistableManager.class).addPersistable(s, constraint,
					new LocalizedMessages(Locale.ENGLISH, context.getBean(IAlxMessageSource.class)));
			return null;
		});
		scenarios.runWithoutValidation(noRc(scenarios, scenarioId));

		assertThat(find(experiments(scenarios, scenarioId), null).get("feasibleCheckStatus").asText()).isEqualTo("ERROR");
	}

	/**
	 * Total cost of the network's run with P kept in litres (930 of them travel from S over a DC to
	 * the customers, 1.5 degrees in two legs) and its path priced by the calculator made for the
	 * cubic metre.
	 */
	private double costInLitres(Function<MeasurementUnit, ITransportationCostCalculator> calculator) throws Exception {
		var scenarios = new OptimizationScenarios(context);
		long scenarioId = scenarios.network(ScenarioType.NO, 0);
		scenarios.inScenario(scenarioId, s -> {
			ProjectUnitManager units = context.getBean(ProjectUnitManager.class);
			s.getProducts().stream().filter(p -> p.getName().equals("P")).findFirst().orElseThrow()
					.setUnit(units.getUnit(MeasurementUnitType.Volume, "i18n-Project-Unit-liter", s.getProjectId()));
			s.getPersistables(PathData.class).get(0)
					.setCustomTypeInstance(calculator.apply(units.getUnit(MeasurementUnitType.Volume, "i18n-Project-Unit-m3", s.getProjectId())));
			return null;
		});
		scenarios.runWithoutValidation(noRc(scenarios, scenarioId));
		long resultRcId = get("/open/experiments/results?scenarioId=" + scenarioId).get(0).get("rcId").asLong();
		return get("/open/experiments/result-options?rcId=" + resultRcId + "&skip=0&take=10").get(0).at("/data/1/value").asDouble();
	}

	private long noRc(OptimizationScenarios scenarios, long scenarioId) {
		return rcId(scenarios.inScenario(scenarioId, s -> s.getProjectId()), scenarioId, "NETWORK_OPTIMIZATION");
	}

	private JsonNode experiments(OptimizationScenarios scenarios, long scenarioId) {
		long projectId = scenarios.inScenario(scenarioId, s -> s.getProjectId());
		open(HttpMethod.GET, "/open/project/open?projectId=" + projectId, null, String.class);
		return get("/open/experiments/list?projectId=" + projectId + "&scenarioId=" + scenarioId);
	}

	/** The element named name, or with a null name the network optimization configuration. */
	private static JsonNode find(JsonNode list, String name) {
		for (JsonNode node : list) {
			if (name == null ? node.get("type").asText().equals("NETWORK_OPTIMIZATION") : node.get("name").asText().equals(name)) {
				return node;
			}
		}
		throw new AssertionError(name + " not in " + list);
	}

}
