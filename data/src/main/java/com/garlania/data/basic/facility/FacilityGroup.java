/*
 * Persists a facility group as four separate many-to-many member lists, one per kind (customers,
 * sites, suppliers, nested groups), each in its own join table. addFacility sorts an incoming
 * member into its list by runtime type, and getFacilities joins the lists back in a fixed order.
 * Each group built with a scenario also gets a GroupLocation that points back at it.
 */
package com.garlania.data.basic.facility;

import java.util.ArrayList;
import java.util.List;

import com.garlania.data.basic.location.GroupLocation;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user-defined group of customers, sites, suppliers and other groups.
 */
@Entity(name = "FacilityGroup")
@Getter
@Setter
@NoArgsConstructor
@SuppressWarnings("rawtypes")
public class FacilityGroup extends AFacilityGroup {

	@ManyToMany
	@JoinTable(name = "FacilityGroup_customers")
	private List<CustomerData> customers = new ArrayList<>();

	@ManyToMany
	@JoinTable(name = "FacilityGroup_sites")
	private List<SiteData> sites = new ArrayList<>();

	@ManyToMany
	@JoinTable(name = "FacilityGroup_suppliers")
	private List<SupplierData> suppliers = new ArrayList<>();

	@ManyToMany
	@JoinTable(name = "FacilityGroup_groups")
	private List<FacilityGroup> groups = new ArrayList<>();

	/**
	 * Location standing for the group (e.g. as path end). It is saved and removed on its own, as an
	 * object of the scenario's group location list (beside the group when one is added, removed or
	 * copied), so it is not cascaded from the group.
	 */
	@OneToOne
	private GroupLocation groupLocation;

	public FacilityGroup(Scenario scenario) {
		super(scenario);
		// The location is created here but, per the field's rule, must be saved through the
		// scenario's group location list and not through the group.
		this.groupLocation = new GroupLocation(scenario, this);
	}

	/**
	 * Builds a new list on each call: customers first, then sites, suppliers and groups. Adding to
	 * or removing from the result does not change the group.
	 */
	@Override
	public List<IFacilityData> getFacilities() {
		List<IFacilityData> result = new ArrayList<>();
		result.addAll(customers);
		result.addAll(sites);
		result.addAll(suppliers);
		result.addAll(groups);
		return result;
	}

	/** Adds a facility or group to the matching member list. */
	public void addFacility(IFacilityData facility) {
		if (facility instanceof CustomerData c) {
			customers.add(c);
		} else if (facility instanceof SiteData s) {
			sites.add(s);
		} else if (facility instanceof SupplierData s) {
			suppliers.add(s);
		} else if (facility instanceof FacilityGroup g) {
			groups.add(g);
		} else {
			// Null also ends up here, since instanceof is false for null.
			throw new IllegalArgumentException("Cannot add " + facility + " to a facility group");
		}
	}

	public void add(IFacilityData facility) {
		addFacility(facility);
	}
}
