/*
 * Declares the bridge between a running model and its scenario, together with static registries
 * for finding managers: a shared default, a concurrent map by run id and a concurrent map by
 * thread id. Its javadoc implies the lifecycle init, then ready, then time steps, period starts
 * and ends and events, and finally finish. The remaining methods hand out the helpers (statistics,
 * accounting, state, routes) and map scenario data objects to their model counterparts. ALX
 * forwards to all of them.
 */
package com.garlania.data.experiment.simulation;

import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.initial_state.InitialState;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.event.Event;
import com.garlania.data.simulation.model.ICustomer;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.simulation.model.IFacility;
import com.garlania.data.simulation.model.IShipment;
import com.garlania.data.simulation.model.ISourcePath;
import com.garlania.data.simulation.model.ISupplier;
import com.garlania.data.simulation.path.PathData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Connects a running simulation model with the scenario: builds the model's objects from the
 * scenario, receives the model's events and collects statistics. Each simulation has its own
 * manager; {@link ALX} finds the one of the current thread.
 */
public interface IALXManager {

	/** The manager used when the current thread has none. */
	AtomicReference<IALXManager> DEFAULT = new AtomicReference<>();

	/** Managers by the id of the run they simulate. */
	Map<Long, IALXManager> INSTANCES_PER_RUN = new ConcurrentHashMap<>();

	/** Managers by the id of the thread running their simulation. */
	Map<Long, IALXManager> INSTANCES_PER_THREAD = new ConcurrentHashMap<>();

	/**
	 * AtomicReference.set makes the new default visible to every thread; setting null leaves
	 * ALX.manager throwing for any thread without an entry of its own.
	 */
	static void setDefault(IALXManager manager) {
		DEFAULT.set(manager);
	}

	/** Builds the model (given as its root object) from the scenario, optionally from an initial state. */
	void init(Object model, InitialState initialState);

	/** Called when the model has been built and the simulation starts. */
	void ready();

	void timeStep();

	void periodStart(TimePeriod period);

	void periodEnd(TimePeriod period);

	void triggerEvent(Event event);

	/** Registers a model object (agent, statistics agent) with the manager. */
	void register(Object object);

	/** Releases the manager at the end of the simulation. */
	void finish();

	Scenario getScenario();

	IStatisticsManager getStatisticsManager();

	IAccounting getAccounting();

	IStateManager getStateManager();

	IRouteProvider getRouteProvider();

	TimePeriod currentPeriod();

	List<Product> getAvailableProducts(IFacility<?> facility);

	List<Product> getDemandedProducts(ICustomer customer);

	List<ISourcePath> getPaths(PathData path);

	void setPathBlocked(ISourcePath path, boolean blocked);

	String getShipmentId(IShipment shipment);

	/**
	 * Returns the model object for the scenario's site, and ALX.getSite is the static route to it;
	 * the customer and supplier lookups below follow the same pattern.
	 */
	IDC getSite(SiteData site);

	ICustomer getCustomer(CustomerData customer);

	ISupplier getSupplier(SupplierData supplier);
}
