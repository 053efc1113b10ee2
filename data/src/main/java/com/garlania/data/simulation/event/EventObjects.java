/*
 * Name-based lookups that event types use to turn their string parameters into scenario objects,
 * and from there into the simulated objects of the current run.
 */
package com.garlania.data.simulation.event;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.experiment.simulation.ALX;
import com.garlania.data.simulation.model.IFacility;

import java.util.Objects;

/**
 * Finds the objects an event type names in its parameters (custom type parameters hold object
 * names) within the scenario of the running simulation.
 */
final class EventObjects {

	private EventObjects() {
	}

	/**
	 * Scans the scenario's persistables of the given class and returns the first whose name equals
	 * the given one, so duplicate names resolve to the earliest in list order. A null or unmatched
	 * name gives null.
	 */
	static <T extends IPersistable> T byName(Class<T> cls, String name) {
		if (name == null) {
			return null;
		}
		return ALX.getScenario().getPersistables(true, cls).stream()
				.filter(p -> Objects.equals(p.getName(), name))
				.findFirst()
				.orElse(null);
	}

	/**
	 * @return the simulated facility built from the facility of the given name, or null
	 */
	static IFacility<?> facility(String name) {
		FacilityData<?> data = byName(FacilityData.class, name);
		// Checks site, then supplier, then customer. Any other facility kind, or an unmatched
		// name, gives null.
		if (data instanceof SiteData site) {
			return ALX.getSite(site);
		} else if (data instanceof SupplierData supplier) {
			return ALX.getSupplier(supplier);
		} else if (data instanceof CustomerData customer) {
			return ALX.getCustomer(customer);
		}
		return null;
	}
}
