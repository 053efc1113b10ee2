/*
 * Builds, in one transaction, a complete last-mile optimization scenario in a fresh project, then
 * returns the project id, the scenario id and the id of the scenario's own last-mile run
 * configuration. A second transaction loads the scenario again and caps that configuration's
 * calculation time. runToResult starts the experiment through ExecutionService, waits in awaitEnd
 * for the run to stop running, then waits for RunManager to hold the run. count reads object
 * counts in a transaction of its own. Every object is created and added through PersistableManager
 * with the scenario and its localized messages.
 */
package com.garlania.lmo;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import com.garlania.service.localization.IAlxMessageSource;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.support.TransactionTemplate;

import com.garlania.data.Project;
import com.garlania.data.experiment.IExperimentRun;
import alx_model.Customer;
import alx_model.DC;

import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.PeriodicDemand;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.distribution.Value;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.fleet.VehicleRestriction;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorDistance;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.inventory.InventoryPolicyUnlimited;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.data.simulation.shipping.policy.ShippingPolicyLTL;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.data.simulation.sourcing.single.SourcingTypeSingleClosest;
import com.garlania.data.simulation.time_windows.TimeWindow;
import com.garlania.service.api.project.ApiProjectRequest;
import com.garlania.service.business.IconManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.ProjectManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.UserManager;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.execution.state.ExecutionState;
import com.garlania.service.services.ExecutionService;
import com.garlania.service.services.ProjectService;

/**
 * A small last-mile scenario of its own project: one DC with two vehicle types (vans and trucks at
 * 40 km/h, capacities in the run's product unit, paths between all locations by road), three customers with a daily order to deliver within a day and an 8:00-18:00 time window, one product.
 */
public final class LmoScenario {

	public static final String USER = "admin@localhost";

	public final long projectId;
	public final long scenarioId;
	/**
	 * Id of the scenario's last-mile run configuration; runs, state polling and the Open API table
	 * calls all address it.
	 */
	public final long rcId;

	private LmoScenario(long projectId, long scenarioId, long rcId) {
		this.projectId = projectId;
		this.scenarioId = scenarioId;
		this.rcId = rcId;
	}

	/**
	 * Builds the scenario in a new project that the first user is authorized on (a project made by
	 * a server administrator has no owner).
	 */
	public static LmoScenario create(String name, ApplicationContext ctx) {
		ScenarioManager scenarioManager = ctx.getBean(ScenarioManager.class);
		PersistableManager persistables = ctx.getBean(PersistableManager.class);
		ProjectManager projects = ctx.getBean(ProjectManager.class);
		TransactionTemplate tx = ctx.getBean(TransactionTemplate.class);
		LocalizedMessages lm = new LocalizedMessages(Locale.ENGLISH, ctx.getBean(IAlxMessageSource.class));
		// The random suffix makes project and scenario names distinct on each call, so tests may
		// reuse the same name.
		String unique = name + " " + UUID.randomUUID();
		ApiProjectRequest projectRequest = new ApiProjectRequest();
		projectRequest.name = unique;
		long projectId = ctx.getBean(ProjectService.class).add(projectRequest, USER, Locale.ENGLISH).id;
		long scenarioId = tx.execute(status -> {
			Project project = projects.findById(projectId);
			// Done inside the transaction so that the loaded project's user set can be changed and
			// saved before the scenario is added.
			project.getAuthorizedUsers().add(ctx.getBean(UserManager.class).findByUsername(USER));
			projects.save(project);
			Scenario s = scenarioManager.addScenario(unique, "", ScenarioType.TO, LocalDate.of(2026, 3, 2),
					LocalDate.of(2026, 3, 8), projectId, USER, lm);
			// The statistics product unit is used for the product and for the vehicle capacities,
			// so capacities of 20 and 60 are in the same unit as the demands of 5, 10 and 15.
			MeasurementUnit unit = s.getLastMileOptimizationRunConfiguration().getStatisticsSettings().getProductUnit();
			// The project's day unit, looked up by its key, is the unit of the expected lead time
			// of 1 set on each demand.
			MeasurementUnit day = ctx.getBean(ProjectUnitManager.class).getUnit(MeasurementUnitType.Time, "i18n-Project-Unit-day", projectId);
			Product product = persistables.createPersistable(Product.class, s, true, lm);
			product.setName("Parcel");
			product.setUnit(unit);
			add(persistables, s, lm, product);

			DCData dc = add(persistables, s, lm, facility(ctx, new DCData(DC.class, s), s, lm, FacilityType.DC, "Depot", 52.52, 13.40));
			List<VehicleType> types = List.of(vehicleType(ctx, persistables, s, lm, "Van", 20, unit),
					vehicleType(ctx, persistables, s, lm, "Truck", 60, unit));
			// Each vehicle type gets a path from every location to every location at 0.1 per km,
			// and a fleet of two at the depot, so four vehicles in all.
			for (VehicleType type : types) {
				PathData path = persistables.createPersistable(PathData.class, s, true, lm);
				path.setFrom(s.getAllLocationsGroup());
				path.setTo(s.getAllLocationsGroup());
				path.setVehicleType(type);
				TransportationCostCalculatorDistance cost = new TransportationCostCalculatorDistance();
				cost.setKmCost(0.1);
				path.setCustomTypeInstance(cost);
				add(persistables, s, lm, path);
				VehicleRestriction fleet = persistables.createPersistable(VehicleRestriction.class, s, true, lm);
				fleet.setSite(dc);
				fleet.setVehicleType(type);
				fleet.setAmount(2);
				add(persistables, s, lm, fleet);
			}
			// Gives the depot unlimited stock of the product for all periods.
			InventoryPolicy inventory = persistables.createPersistable(InventoryPolicy.class, s, true, lm);
			inventory.setSite(dc);
			inventory.setName("Unlimited");
			inventory.setCustomTypeInstance(new InventoryPolicyUnlimited());
			inventory.setProducts(product);
			inventory.setTimePeriod(s.getAllPeriodsGroup());
			add(persistables, s, lm, inventory);

			List<CustomerData> customers = new ArrayList<>();
			// Latitude and longitude of Customers 1, 2 and 3, in that order.
			double[][] places = { { 52.53, 13.38 }, { 52.50, 13.45 }, { 52.48, 13.36 } };
			for (int i = 0; i < places.length; i++) {
				CustomerData customer = add(persistables, s, lm,
						facility(ctx, new CustomerData(Customer.class, s), s, lm, FacilityType.CUSTOMER, "Customer " + (i + 1),
								places[i][0], places[i][1]));
				customers.add(customer);
				DemandData demand = persistables.createPersistable(DemandData.class, s, true, lm);
				demand.setCustomerData(customer);
				demand.setProduct(product);
				demand.setTimePeriod(s.getAllPeriodsGroup());
				// 5 + 5 * i gives 5, 10 and 15 for Customers 1, 2 and 3; the other arguments are
				// passed as given.
				demand.setCustomTypeInstance(new PeriodicDemand(5 + 5 * i, 1, PeriodicDemand.FIRST_OCCURRENCE_AT_START));
				demand.setExpectedLeadTime(1);
				demand.setTimeUnit(day);
				add(persistables, s, lm, demand);
				// Each customer is sourced from the depot alone, by the single-closest rule.
				SourcingData sourcing = persistables.createPersistable(SourcingData.class, s, true, lm);
				sourcing.setDestination(customer);
				sourcing.addSource(dc);
				sourcing.setCustomTypeInstance(new SourcingTypeSingleClosest());
				sourcing.setProduct(product);
				sourcing.setTimePeriod(s.getAllPeriodsGroup());
				add(persistables, s, lm, sourcing);
				TimeWindow window = persistables.createPersistable(TimeWindow.class, s, true, lm);
				window.setFacility(customer);
				window.setTimePeriod(s.getAllPeriodsGroup());
				window.setStartTime(LocalTime.of(8, 0));
				window.setEndTime(LocalTime.of(18, 0));
				add(persistables, s, lm, window);
			}
			// One LTL shipping policy per vehicle type, from the depot to all three customers;
			// each gets its own copy of the list, so the two policies do not share one list
			// instance.
			for (VehicleType type : types) {
				ShippingPolicy shipping = persistables.createPersistable(ShippingPolicy.class, s, true, lm);
				shipping.setSource(dc);
				shipping.setCustomTypeInstance(new ShippingPolicyLTL());
				shipping.setDestinations(new ArrayList<>(customers));
				shipping.setProduct(product);
				shipping.setTimePeriod(s.getAllPeriodsGroup());
				shipping.setVehicleType(type);
				add(persistables, s, lm, shipping);
			}
			// Only the id leaves the transaction; the next transaction loads the scenario again by
			// it.
			return s.getId();
		});
		long rcId = tx.execute(status -> {
			LastMileOptimizationData rc = scenarioManager.getScenario(scenarioId).getLastMileOptimizationRunConfiguration();
			// Caps the optimizer's calculation time so the run ends quickly.
			rc.setMaxCalculationTimeLimit(3L);
			return rc.getId();
		});
		return new LmoScenario(projectId, scenarioId, rcId);
	}

	/**
	 * Number of objects of the type in the scenario.
	 */
	public static int count(ApplicationContext ctx, long scenarioId, Class<? extends com.garlania.data.IPersistable> type) {
		// The scenario is loaded and its persistables of the type are counted inside a transaction
		// of their own.
		return ctx.getBean(TransactionTemplate.class)
				.execute(status -> ctx.getBean(ScenarioManager.class).getScenario(scenarioId).getPersistables(type).size());
	}

	/**
	 * Runs the experiment as the user's settings say and gives the run configuration its result is
	 * stored under (a copy made when the run is saved, after the state turned idle), once stored.
	 */
	public long runToResult(ApplicationContext ctx) throws InterruptedException {
		ExecutionService execution = ctx.getBean(ExecutionService.class);
		// The run's experiment data id is the rc id that runToResult returns once the result is
		// stored.
		IExperimentRun<?> run = execution.run(rcId, USER, Locale.ENGLISH);
		ExecutionState state = awaitEnd(execution);
		// A failed state becomes an exception carrying the state's text.
		if (state.isFailed()) {
			throw new IllegalStateException(state.toString());
		}
		RunManager runs = ctx.getBean(RunManager.class);
		// Up to 100 polls 100 ms apart, about 10 seconds, for the run to be stored; if it never
		// is, the id is still returned.
		for (int i = 0; i < 100 && !runs.hasRun(run.getExperimentData().getId()); i++) {
			Thread.sleep(100);
		}
		return run.getExperimentData().getId();
	}

	/**
	 * Polls the run's state every 200 ms, for at most a minute, until it failed or, once started,
	 * is no longer running (a run that ended is idle again).
	 */
	public ExecutionState awaitEnd(ExecutionService execution) throws InterruptedException {
		ExecutionState state = execution.getStatus(rcId);
		boolean started = false;
		// The loop stops on failure, or on a finished state once a non-finished state has been
		// seen. If the run never showed as running, finished states after more than 10 polls,
		// about 2 seconds, also stop it, which covers a run that ended before the first poll.
		// Otherwise it gives up after 300 polls and returns the last state.
		for (int i = 0; i < 300 && !state.isFailed() && !(state.isFinished() && (started || i > 10)); i++) {
			// started stays true once any poll has seen the run not finished.
			started |= !state.isFinished();
			Thread.sleep(200);
			state = execution.getStatus(rcId);
		}
		return state;
	}

	private static <T extends com.garlania.data.basic.facility.FacilityData<?>> T facility(ApplicationContext ctx,
			T facility, Scenario s, LocalizedMessages lm, FacilityType type, String name, double lat, double lon) {
		// Each facility gets its own Location, named after it and added to the scenario before the
		// facility refers to it.
		Location location = new Location(s, lat, lon);
		location.setName(name + " location");
		ctx.getBean(PersistableManager.class).addPersistable(s, location, lm);
		facility.setName(name);
		facility.setLocation(location);
		// The project's default icon for the facility type.
		facility.setIcon(ctx.getBean(IconManager.class).getDefaultIcon(type, s.getProjectId()));
		return facility;
	}

	private static VehicleType vehicleType(ApplicationContext ctx, PersistableManager persistables, Scenario s, LocalizedMessages lm, String name,
			double capacity, MeasurementUnit unit) {
		VehicleType type = persistables.createPersistable(VehicleType.class, s, true, lm);
		type.setName(name);
		type.setCapacity(capacity);
		type.setCapacityUnit(unit);
		// Speed 40 in the project's km/h unit.
		type.setSpeed(new Value(40));
		type.setSpeedUnit(ctx.getBean(ProjectUnitManager.class).getUnit(MeasurementUnitType.Speed, "i18n-Project-Unit-kmh", s.getProjectId()));
		return add(persistables, s, lm, type);
	}

	/**
	 * Returns the object it added, so creating and adding can be written as one expression.
	 */
	private static <T extends com.garlania.data.IPersistable> T add(PersistableManager persistables, Scenario s,
			LocalizedMessages lm, T persistable) {
		persistables.addPersistable(s, persistable, lm);
		return persistable;
	}
}
