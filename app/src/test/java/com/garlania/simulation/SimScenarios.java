/*
 * Builds small generated simulation scenarios and edits them in place. create makes a uniquely
 * named project, hands ownership to the ADMIN user and opens the project. It then adds a scenario
 * of the same name through ScenarioService's advanced generation: three locations and three
 * customers in Germany, one product, weekly demand and the requested number of sites. The other
 * public methods each run in their own transaction, load the scenario through ScenarioManager and
 * change properties with PersistableManager.setNotUndoable, so a test calls them after create or
 * add and before starting a run.
 */
package com.garlania.simulation;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.garlania.data.basic.facility.DCData;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.distribution.Value;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.inventory.InventoryPolicyMinMax;
import com.garlania.data.simulation.inventory.InventoryPolicyWithSafetyStock;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.sourcing.SiteNumberEntry;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleSplitRatio;
import com.garlania.service.api.project.ApiProjectRequest;
import com.garlania.service.api.scenario.ApiAdditionalScenarioData;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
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

	/**
	 * The username that creates, owns and opens every project. It must exist in UserRepository,
	 * otherwise create fails on orElseThrow with NoSuchElementException.
	 */
	public static final String ADMIN = "admin@localhost";

	private final ProjectService projectService;

	private final ScenarioService scenarioService;

	private final UserRepository userRepository;

	private final ScenarioManager scenarioManager;

	private final PersistableManager persistableManager;

	private final CustomTypeManager customTypeManager;

	private final PlatformTransactionManager transactionManager;

	/** Returns {projectId, scenarioId} of a new project holding a new generated SIM scenario. */
	public long[] create(String label) {
		// Defaults to one site.
		return create(label, 1);
	}

	/** As create(label), with DCs in the largest of the cities. */
	public long[] create(String label, int sites) {
		// Defaults to a demand factor of 10 per citizen.
		return create(label, sites, 10);
	}

	/** As create(label, sites), each customer's weekly demand being its city's population times demandPerCitizen. */
	public long[] create(String label, int sites, double demandPerCitizen) {
		// The random UUID suffix keeps project and scenario names unique when the same label is
		// used again.
		String name = label + "-" + UUID.randomUUID();
		// The project is added as ADMIN, its owner is then set to ADMIN's user id, and it is
		// opened, all before the scenario is added to it.
		long projectId = projectService.add(new ApiProjectRequest(name), ADMIN, Locale.ENGLISH).getId();
		projectService.updateProjectOwner(projectId, userRepository.findByUsername(ADMIN).orElseThrow().getId());
		projectService.openProject(projectId, ADMIN, Locale.ENGLISH);
		// The scenario takes the same name as the project.
		return new long[] { projectId, add(projectId, name, sites, demandPerCitizen) };
	}

	/** Adds a generated SIM scenario of the name to the (open) project; returns its id. */
	public long add(long projectId, String name) {
		// Defaults to one site.
		return add(projectId, name, 1);
	}

	/**
	 * Adds a generated SIM scenario of the name with DCs in the largest of the cities (Berlin,
	 * Hamburg...) to the (open) project; returns its id.
	 */
	public long add(long projectId, String name, int sites) {
		// Defaults to a demand factor of 10 per citizen.
		return add(projectId, name, sites, 10);
	}

	/**
	 * The generator request: a horizon of one month, three locations and three customers in
	 * Germany (DEU), one product, and demand every 7 days of demandPerCitizen per citizen. The
	 * requested number of sites each have an opening cost of 1000 and a carrying cost of 1.
	 */
	private long add(long projectId, String name, int sites, double demandPerCitizen) {
		ApiAdditionalScenarioData data = new ApiAdditionalScenarioData();
		data.name = name;
		data.selectedScenarioType = ScenarioType.SIM;
		data.startDate = LocalDate.of(2025, 1, 1);
		data.endDate = LocalDate.of(2025, 2, 1);
		data.isAdvancedScenarioCreation = true;
		data.numberOfLocations = 3;
		data.numberOfCustomers = 3;
		data.numberOfProducts = 1;
		data.numberOfSites = sites;
		data.selectedCountryList = List.of("DEU");
		data.siteOpeningCost = 1000;
		data.siteCarryingCost = 1;
		data.demandPeriod = 7;
		data.demandQuantity = demandPerCitizen;
		data.projectId = projectId;
		// The scenario is created in English on behalf of ADMIN, and the new scenario's id is
		// returned.
		return scenarioService.add(data, Locale.ENGLISH, ADMIN).getId();
	}

	/** Gives the scenario's inventory policy (all sites, all products) the Min-Max rule with these levels. */
	public void minMaxPolicy(long scenarioId, double min, double max, double initialStock) {
		// Only the scenario's first inventory policy is changed; get(0) throws if the scenario has
		// none.
		new TransactionTemplate(transactionManager).executeWithoutResult(t -> {
			Scenario scenario = scenarioManager.getScenario(scenarioId);
			InventoryPolicy policy = scenario.getPersistables(InventoryPolicy.class).get(0);
			// The new Min-Max rule is wrapped in a CustomType bound to the policy and replaces its
			// customType; the initial stock is set as a separate property.
			persistableManager.setNotUndoable(scenario, policy, "customType", new CustomType<>(new InventoryPolicyMinMax(min, max), policy));
			persistableManager.setNotUndoable(scenario, policy, "initialStock", initialStock);
		});
	}

	/** Site, initial stock and safety stock of each included inventory policy of the scenario that has a safety stock. */
	public List<List<Object>> safetyStocks(long scenarioId) {
		return new TransactionTemplate(transactionManager).execute(t -> {
			Scenario scenario = scenarioManager.getScenario(scenarioId);
			// Custom types are resolved first because the filter and the mapping both read each
			// policy's custom type instance.
			customTypeManager.resolveScenario(scenario);
			// Reading with true and then calling filterExcluded leaves the included policies. Only
			// those whose rule keeps a safety stock are listed, each as [site name, initial stock,
			// safety stock], built inside the transaction.
			return scenario.getPersistables(true, InventoryPolicy.class).filterExcluded().stream()
					.filter(p -> p.getCustomTypeInstance() instanceof InventoryPolicyWithSafetyStock)
					.map(p -> List.<Object>of(p.getSite().getName(), p.getInitialStock(), ((InventoryPolicyWithSafetyStock) p.getCustomTypeInstance()).getSafetyStock())).toList();
		});
	}

	/** Gives every path of the scenario a fixed travel time (in the path's time unit, days by default). */
	public void travelTime(long scenarioId, double time) {
		new TransactionTemplate(transactionManager).executeWithoutResult(t -> {
			Scenario scenario = scenarioManager.getScenario(scenarioId);
			// Every path gets a constant Value as its transportation time generator, replacing
			// whatever generator it had.
			scenario.getPersistables(PathData.class).forEach(path -> persistableManager.setNotUndoable(scenario, path, "transportationTimeGenerator", new Value(time)));
		});
	}

	/** Makes the scenario's sourcing rule split every order among all its DCs in equal ratios. */
	public void splitSourcing(long scenarioId) {
		new TransactionTemplate(transactionManager).executeWithoutResult(t -> {
			Scenario scenario = scenarioManager.getScenario(scenarioId);
			// Only the first sourcing rule is replaced. Each DC joins the split with weight 1, so
			// with two DCs each supplies half of every order.
			SourcingData sourcing = scenario.getPersistables(SourcingData.class).get(0);
			SourcingTypeMultipleSplitRatio split = new SourcingTypeMultipleSplitRatio();
			scenario.getPersistables(DCData.class).forEach(dc -> split.getEntries().add(new SiteNumberEntry(dc, 1)));
			persistableManager.setNotUndoable(scenario, sourcing, "customType", new CustomType<>(split, sourcing));
		});
	}
}
