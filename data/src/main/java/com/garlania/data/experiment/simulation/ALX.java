/*
 * Gives model code static access to the simulation manager. manager() first looks for the
 * IALXManager registered under the current thread's id and then falls back to the process-wide
 * default, and every other method forwards to whichever manager it resolved. The lookup is
 * repeated on each call, so the same code answers for whichever simulation owns the calling
 * thread.
 */
package com.garlania.data.experiment.simulation;

import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.model.ICustomer;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.simulation.model.IFacility;
import com.garlania.data.simulation.model.IShipment;
import com.garlania.data.simulation.model.ISourcePath;
import com.garlania.data.simulation.model.ISupplier;
import com.garlania.data.simulation.path.PathData;

import java.util.List;

/**
 * Static access, for model code and scenario events, to the manager of the simulation running in
 * the current thread (or the default manager).
 */
public final class ALX {

	/**
	 * Private, so the class is never instantiated and offers only static methods.
	 */
	private ALX() {
	}

	/** The manager of the current thread's simulation. */
	public static IALXManager manager() {
		// A manager is found here only if one was put into INSTANCES_PER_THREAD under this very
		// thread's id; work handed to another thread falls through to the default.
		IALXManager manager = IALXManager.INSTANCES_PER_THREAD.get(Thread.currentThread().getId());
		if (manager == null) {
			// The default is shared by all threads and may itself be unset.
			manager = IALXManager.DEFAULT.get();
		}
		if (manager == null) {
			// Failing here gives every forwarding method a clear message instead of a
			// NullPointerException on a null manager.
			throw new IllegalStateException("No simulation is running in thread " + Thread.currentThread().getName());
		}
		return manager;
	}

	public static Scenario getScenario() {
		return manager().getScenario();
	}

	public static IStatisticsManager statistics() {
		return manager().getStatisticsManager();
	}

	public static TimePeriod currentPeriod() {
		return manager().currentPeriod();
	}

	public static IRouteProvider getRouteProvider() {
		return manager().getRouteProvider();
	}

	public static IDC getSite(SiteData site) {
		return manager().getSite(site);
	}

	public static ICustomer getCustomer(CustomerData customer) {
		return manager().getCustomer(customer);
	}

	public static ISupplier getSupplier(SupplierData supplier) {
		return manager().getSupplier(supplier);
	}

	public static List<Product> getAvailableProducts(IFacility<?> facility) {
		return manager().getAvailableProducts(facility);
	}

	public static List<Product> getDemandedProducts(ICustomer customer) {
		return manager().getDemandedProducts(customer);
	}

	public static List<ISourcePath> getPaths(PathData path) {
		return manager().getPaths(path);
	}

	public static void setPathBlocked(ISourcePath path, boolean blocked) {
		manager().setPathBlocked(path, blocked);
	}

	public static String getShipmentId(IShipment shipment) {
		return manager().getShipmentId(shipment);
	}
}
