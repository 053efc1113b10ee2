package com.garlania.experiment;

import java.time.LocalDate;
import java.util.Locale;
import java.util.UUID;

import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.PeriodicDemand;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.api.project.ApiProjectRequest;
import com.garlania.service.api.scenario.ApiAdditionalScenarioData;
import com.garlania.service.business.IconManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.UserManager;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.services.ProjectService;
import com.garlania.service.services.ScenarioService;

import alx_model.Customer;
import alx_model.DC;

/**
 * Builds small scenarios of the optimization experiments through the program's own services:
 * a project, a scenario of one type over January 2024 with one product, and facilities placed on
 * the equator, each customer with a periodic demand.
 */
public class OptimizationScenarios {

	public static final String ADMIN = "admin@localhost";

	private final ApplicationContext context;
	private final TransactionTemplate tx;
	private final LocalizedMessages messages;

	public OptimizationScenarios(ApplicationContext context) {
		this.context = context;
		this.tx = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
		this.messages = new LocalizedMessages(Locale.ENGLISH, context.getBean(IAlxMessageSource.class));
	}

	/** A new project with one scenario of the type; returns the scenario id. */
	public long scenario(ScenarioType type) {
		String name = type + "-" + UUID.randomUUID();
		var projects = context.getBean(ProjectService.class);
		var project = projects.add(new ApiProjectRequest(name), ADMIN, Locale.ENGLISH);
		// A server admin's project has no owner: the admin works on it as an authorized user.
		projects.authorizeAccess(project.id, context.getBean(UserManager.class).findByUsername(ADMIN).getId(), true, ADMIN);
		var data = new ApiAdditionalScenarioData();
		data.name = name;
		data.selectedScenarioType = type;
		data.startDate = LocalDate.of(2024, 1, 1);
		data.endDate = LocalDate.of(2024, 1, 31);
		data.projectId = project.id;
		return context.getBean(ScenarioService.class).add(data, Locale.ENGLISH, ADMIN).getId();
	}

	public long product(long scenarioId, String name) {
		return inScenario(scenarioId, s -> {
			Product product = new Product(s);
			product.setName(name);
			return add(s, product).getId();
		});
	}

	/** A customer at (latitude, longitude) ordering quantity of the product every period days. */
	public long customer(long scenarioId, String name, double latitude, double longitude, long productId,
			int quantity, double period) {
		return inScenario(scenarioId, s -> {
			CustomerData customer = facility(s, new CustomerData(Customer.class, s), FacilityType.CUSTOMER, name, latitude, longitude);
			DemandData demand = new DemandData(s);
			demand.setCustomTypeInstance(new PeriodicDemand(quantity, period, PeriodicDemand.FIRST_OCCURRENCE_AT_START));
			demand.setCustomerData(customer);
			demand.setProduct(s.getProducts().stream().filter(p -> p.getId() == productId).findFirst().orElseThrow());
			add(s, demand);
			return customer.getId();
		});
	}

	public long dc(long scenarioId, String name, double latitude, double longitude) {
		return inScenario(scenarioId, s -> facility(s, new DCData(DC.class, s), FacilityType.DC, name, latitude, longitude).getId());
	}

	public <T> T inScenario(long scenarioId, java.util.function.Function<Scenario, T> work) {
		return tx.execute(status -> {
			Scenario s = context.getBean(ScenarioManager.class).getScenario(scenarioId);
			context.getBean(ScenarioManager.class).prepareScenario(s);
			return work.apply(s);
		});
	}

	private <F extends FacilityData<?>> F facility(Scenario s, F facility, FacilityType type, String name, double latitude, double longitude) {
		Location location = new Location(s, latitude, longitude);
		location.setName(name + " location");
		add(s, location);
		facility.setName(name);
		facility.setLocation(location);
		facility.setIcon(context.getBean(IconManager.class).getDefaultIcon(type, s.getProjectId()));
		return add(s, facility);
	}

	private <T extends com.garlania.data.IPersistable> T add(Scenario s, T persistable) {
		context.getBean(PersistableManager.class).addPersistable(s, persistable, messages);
		return persistable;
	}
}
