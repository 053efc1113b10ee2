/*
 * Builds test scenarios by calling the program's services directly instead of the Open API.
 * scenario() creates a project and a scenario. The product, facility, demand and flow helpers each
 * load the scenario in a fresh transaction through inScenario, add their entities with
 * PersistableManager and commit. Only ids pass between calls, since each transaction ends before
 * the next begins. network() and routes() combine these helpers into fixed layouts, and run()
 * starts a configuration and polls its execution state until it ends; every call acts as ADMIN in
 * English.
 */
package com.garlania.experiment;

import java.time.LocalDate;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.IDemandType;
import com.garlania.data.basic.demand.PeriodicDemand;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.no.constraint.LinearFlowConstraint;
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
import com.garlania.service.execution.state.ExecutionState;
import com.garlania.service.services.ExecutionService;
import com.garlania.service.services.ProjectService;
import com.garlania.service.services.ScenarioService;

import alx_model.Customer;
import alx_model.DC;
import alx_model.Supplier;

/**
 * Builds small scenarios of the optimization experiments through the program's own services:
 * a project, a scenario of one type over January 2024 with one product, and facilities placed on
 * the equator, each customer with a periodic demand.
 */
public class OptimizationScenarios {

	/**
	 * The user name under which every service call and run here is made; ProOptimizationTest
	 * passes it to ConversionService as well.
	 */
	public static final String ADMIN = "admin@localhost";

	private final ApplicationContext context;
	/**
	 * One template serves all inScenario calls; each execute opens and commits a transaction of
	 * its own.
	 */
	private final TransactionTemplate tx;
	/**
	 * English messages handed to addPersistable for every entity added.
	 */
	private final LocalizedMessages messages;

	public OptimizationScenarios(ApplicationContext context) {
		this.context = context;
		this.tx = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
		this.messages = new LocalizedMessages(Locale.ENGLISH, context.getBean(IAlxMessageSource.class));
	}

	/** A new project with one scenario of the type; returns the scenario id. */
	public long scenario(ScenarioType type) {
		// The random UUID keeps project and scenario names distinct from call to call; the type
		// prefix is what mapsASavedScenarioToItsApiType checks.
		String name = type + "-" + UUID.randomUUID();
		var projects = context.getBean(ProjectService.class);
		var project = projects.add(new ApiProjectRequest(name), ADMIN, Locale.ENGLISH);
		// A server admin's project has no owner: the admin works on it as an authorized user.
		projects.authorizeAccess(project.id, context.getBean(UserManager.class).findByUsername(ADMIN).getId(), true, ADMIN);
		var data = new ApiAdditionalScenarioData();
		data.name = name;
		data.selectedScenarioType = type;
		// January 2024 has 31 days, so a daily demand of 10 sums to 310, and a period of 31 gives
		// one order.
		data.startDate = LocalDate.of(2024, 1, 1);
		data.endDate = LocalDate.of(2024, 1, 31);
		data.projectId = project.id;
		return context.getBean(ScenarioService.class).add(data, Locale.ENGLISH, ADMIN).getId();
	}

	public long product(long scenarioId, String name) {
		return inScenario(scenarioId, s -> {
			Product product = new Product(s);
			product.setName(name);
			// Saved within the scenario's transaction; its id is the handle the customer helpers
			// take.
			return add(s, product).getId();
		});
	}

	/** A customer at (latitude, longitude) ordering quantity of the product every period days. */
	public long customer(long scenarioId, String name, double latitude, double longitude, long productId,
			int quantity, double period) {
		// FIRST_OCCURRENCE_AT_START with a period of 1 gives the 31 daily orders the tests count
		// on, and a period of 31 gives a single order.
		return customer(scenarioId, name, latitude, longitude, productId, new PeriodicDemand(quantity, period, PeriodicDemand.FIRST_OCCURRENCE_AT_START));
	}

	/** A customer at (latitude, longitude) with a demand of the type for the product. */
	public long customer(long scenarioId, String name, double latitude, double longitude, long productId, IDemandType demandType) {
		return inScenario(scenarioId, s -> {
			// Saves the customer's location and then the customer before the demand refers to it.
			CustomerData customer = facility(s, new CustomerData(Customer.class, s), FacilityType.CUSTOMER, name, latitude, longitude);
			DemandData demand = new DemandData(s);
			demand.setCustomTypeInstance(demandType);
			demand.setCustomerData(customer);
			// Looks the product up by id among this scenario's products; an id from another
			// scenario throws NoSuchElementException.
			demand.setProduct(s.getProducts().stream().filter(p -> p.getId() == productId).findFirst().orElseThrow());
			add(s, demand);
			return customer.getId();
		});
	}

	public long dc(long scenarioId, String name, double latitude, double longitude) {
		return inScenario(scenarioId, s -> facility(s, new DCData(DC.class, s), FacilityType.DC, name, latitude, longitude).getId());
	}

	public long supplier(long scenarioId, String name, double latitude, double longitude) {
		return inScenario(scenarioId, s -> {
			SupplierData supplier = new SupplierData(Supplier.class, s);
			// Offering the all-products group lets the supplier serve any product of the scenario.
			supplier.getProducts().add(s.getAllProductsGroup());
			return facility(s, supplier, FacilityType.SUPPLIER, name, latitude, longitude).getId();
		});
	}

	/**
	 * Lets every product flow from each of the sources to each of the destinations, at most max a
	 * period (0 for no bound); the scenario's default flow constraint (all sites to all customers) is
	 * taken first.
	 */
	public void flows(long scenarioId, Function<Scenario, ISourceData> from, Function<Scenario, IDestinationData> to, double max) {
		inScenario(scenarioId, s -> {
			// The first call rewrites the default constraint. When the new source differs from the
			// all-sites group, as the suppliers group in network() does, a second call no longer
			// finds it and adds a new constraint.
			LinearFlowConstraint flows = s.getFlowConstraints().stream().filter(c -> c.getSource() == null || c.getSource() == s.getAllSitesGroup()).findFirst()
					.orElseGet(() -> add(s, new LinearFlowConstraint(s)));
			// The groups are resolved inside the transaction, so they are this scenario's loaded
			// objects.
			flows.setSource(from.apply(s));
			flows.setDestination(to.apply(s));
			flows.setMaxThroughput(max);
			return null;
		});
	}

	/**
	 * A network on the equator: supplier S at longitude 0 feeds DC West (-1) and DC East (1), which
	 * may ship at most maxToCustomers a period (0: no bound) to C1 (-1.5), C2 (-0.5) and C3 (1.5),
	 * each ordering 10 of product P a day in January (310).
	 */
	public long network(ScenarioType type, double maxToCustomers) {
		long scenarioId = scenario(type);
		long product = product(scenarioId, "P");
		supplier(scenarioId, "S", 0, 0);
		dc(scenarioId, "DC West", 0, -1);
		dc(scenarioId, "DC East", 0, 1);
		customer(scenarioId, "C1", 0, -1.5, product, 10, 1);
		customer(scenarioId, "C2", 0, -0.5, product, 10, 1);
		customer(scenarioId, "C3", 0, 1.5, product, 10, 1);
		// Suppliers to all sites without a bound first, then sites to customers with the cap.
		// Because of this order, the default constraint carries the supplier flows.
		flows(scenarioId, Scenario::getAllSuppliersGroup, Scenario::getAllSitesGroup, 0);
		flows(scenarioId, Scenario::getAllSitesGroup, Scenario::getAllCustomersGroup, maxToCustomers);
		return scenarioId;
	}

	/**
	 * A routing scenario on the equator: depot D at longitude 0 and customers C1, C2, C3 at 0.5, 1
	 * and 1.5, each ordering quantity of product P once in January; the scenario's own vehicle type
	 * (on its path between all locations at 0.05 a km) carries capacity of P's unit.
	 */
	public long routes(int quantity, double capacity) {
		// A TO scenario is created with a vehicle type of its own, which is adjusted below.
		long scenarioId = scenario(ScenarioType.TO);
		long product = product(scenarioId, "P");
		dc(scenarioId, "D", 0, 0);
		for (int i = 1; i <= 3; i++) {
			// Customers at longitudes 0.5, 1.0 and 1.5 with a period of 31, so each orders once.
			customer(scenarioId, "C" + i, 0, 0.5 * i, product, quantity, 31);
		}
		inScenario(scenarioId, s -> {
			// The first of the scenario's vehicle types.
			VehicleType vehicle = s.getVehicleTypes().get(0);
			vehicle.setCapacity(capacity);
			// The capacity unit is set to P's unit, so the capacity counts units of P.
			vehicle.setCapacityUnit(s.getProducts().stream().filter(p -> p.getId() == product).findFirst().orElseThrow().getUnit());
			return null;
		});
		return scenarioId;
	}

	/**
	 * Runs the configuration as the first user with validation skipped (the Open API run validates
	 * first) and waits for its end.
	 */
	public void runWithoutValidation(long rcId) throws InterruptedException {
		run(rcId, true);
	}

	/** Runs the configuration as the first user and returns its state at the end. */
	public ExecutionState run(long rcId, boolean skipValidation) throws InterruptedException {
		ExecutionService execution = context.getBean(ExecutionService.class);
		execution.run(rcId, ADMIN, true, false, skipValidation, Locale.ENGLISH);
		ExecutionState state;
		// Polls every 200 ms until the state is finished or failed. A failed run comes back as a
		// state with isFailed set, not as an exception.
		do {
			Thread.sleep(200);
			state = execution.getStatus(rcId);
		} while (!state.isFinished() && !state.isFailed());
		return state;
	}

	public <T> T inScenario(long scenarioId, java.util.function.Function<Scenario, T> work) {
		return tx.execute(status -> {
			// Loads and prepares the scenario before work runs. Changes made by work, such as the
			// closed DCs in NetworkOptimizationTest, are kept when the transaction commits.
			Scenario s = context.getBean(ScenarioManager.class).getScenario(scenarioId);
			context.getBean(ScenarioManager.class).prepareScenario(s);
			return work.apply(s);
		});
	}

	private <F extends FacilityData<?>> F facility(Scenario s, F facility, FacilityType type, String name, double latitude, double longitude) {
		// The location is saved first, so the facility refers to a saved location.
		Location location = new Location(s, latitude, longitude);
		location.setName(name + " location");
		add(s, location);
		facility.setName(name);
		facility.setLocation(location);
		// Gives the facility the project's default icon for its type.
		facility.setIcon(context.getBean(IconManager.class).getDefaultIcon(type, s.getProjectId()));
		return add(s, facility);
	}

	private <T extends com.garlania.data.IPersistable> T add(Scenario s, T persistable) {
		// Returns its argument, so a call can be chained, as in add(s, product).getId().
		context.getBean(PersistableManager.class).addPersistable(s, persistable, messages);
		return persistable;
	}
}
