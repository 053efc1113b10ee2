/*
 * Holds name lists, one per kind of object, for one presentation source. isDefault tells whether
 * any list restricts. facilityMatches checks a facility against the list for its kind. match
 * checks a connection's product, period and vehicle type.
 */
package com.garlania.data.project;

import com.garlania.data.IPresentationDataSource;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.scenario.structure.ConnectionKey;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Which objects of a presentation source (a scenario or a result) are shown, by name. An empty
 * name list does not restrict; a filter with only empty lists is the default one.
 */
@Getter
@Setter
public class PresentationFilter {

	private final IPresentationDataSource source;
	private List<String> customerNames = new ArrayList<>();
	private List<String> siteNames = new ArrayList<>();
	private List<String> supplierNames = new ArrayList<>();
	private List<String> productNames = new ArrayList<>();
	private List<String> periodNames = new ArrayList<>();
	private List<String> vehicleTypeNames = new ArrayList<>();
	/** Show only the best sources of each destination. */
	private boolean bestSource = true;

	public PresentationFilter(IPresentationDataSource source) {
		this.source = source;
	}

	/**
	 * bestSource is not considered, so a filter can be default with bestSource either on or off.
	 */
	public boolean isDefault() {
		return customerNames.isEmpty() && siteNames.isEmpty() && supplierNames.isEmpty()
				&& productNames.isEmpty() && periodNames.isEmpty() && vehicleTypeNames.isEmpty();
	}

	/**
	 * @return true when no facility name is filtered, or the facility's name is in the list of its
	 *         kind (customers, suppliers, other facilities as sites)
	 */
	public boolean facilityMatches(FacilityData<?> facility) {
		// Once any of the three facility lists is set, a facility whose own list is empty fails.
		// For example, with only customerNames set to [C1], every supplier and site is hidden.
		if (customerNames.isEmpty() && siteNames.isEmpty() && supplierNames.isEmpty()) {
			return true;
		}
		if (facility instanceof CustomerData) {
			return customerNames.contains(facility.getName());
		}
		if (facility instanceof SupplierData) {
			return supplierNames.contains(facility.getName());
		}
		return siteNames.contains(facility.getName());
	}

	/**
	 * @return true when the connection's product, period and vehicle type pass the name lists
	 */
	public boolean match(ConnectionKey key) {
		// key must not be null. A missing product, period or vehicle type gives a null name, which
		// passes only an empty list.
		return matches(productNames, key.getProduct() != null ? key.getProduct().getName() : null)
				&& matches(periodNames, key.getPeriod() != null ? key.getPeriod().getName() : null)
				&& matches(vehicleTypeNames, key.getVehicleType() != null ? key.getVehicleType().getName() : null);
	}

	private static boolean matches(List<String> names, String name) {
		// Matching is exact and case-sensitive, done by List.contains.
		return names.isEmpty() || names.contains(name);
	}
}
