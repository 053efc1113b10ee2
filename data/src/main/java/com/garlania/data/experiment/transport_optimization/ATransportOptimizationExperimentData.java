/*
 * Holds the settings shared by both vehicle routing configurations, persisted in each subclass's
 * table, plus two transient working lists. A run first calls initData to collect the sites, then
 * initCustomers for each site, which overwrites the customer list with that site's customers.
 * reset drops both lists afterwards.
 */
package com.garlania.data.experiment.transport_optimization;

import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.simulation.sourcing.SourcingData;

import jakarta.persistence.CascadeType;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Settings shared by the vehicle routing run configurations.
 */
@Getter
@Setter
@MappedSuperclass
public abstract class ATransportOptimizationExperimentData extends ExperimentData {

	private Double maxSegmentDistance = 0.0;

	private boolean useLimitedDistances;

	private int maxRouteCustomers;

	private boolean routeCustomersLimited;

	private Double maxReturningDistance = 0.0;

	/**
	 * Defaults to unlimited, while the matching maximum starts at 0.0.
	 */
	private boolean unlimitedReturningDistance = true;

	private int timeLimitSec = 60;

	private double mipGap;

	private int parallelThreadsNumber = 1;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private ProjectUnit currencyUnit;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToMany
	private List<VehicleType> vehicleTypes = new ArrayList<>();

	/**
	 * Transient, so both lists are empty after loading until initData or initCustomers fills them.
	 */
	@Transient
	private List<CustomerData> customers = new ArrayList<>();

	/** The sites a run solves a routing problem for; collected by {@link #initData()}. */
	@Transient
	@SuppressWarnings("rawtypes")
	private List<SiteData> sites = new ArrayList<>();

	protected ATransportOptimizationExperimentData(ExperimentType type) {
		super(type);
	}

	/** Collects the included sites of the scenario (with its ancestors') before a run. */
	public void initData() {
		sites = new ArrayList<>(getScenario().getPersistablesInclParentFilterExcluded(SiteData.class));
		// Customers belong to one site, so those collected for an earlier site are cleared.
		customers = new ArrayList<>();
	}

	/** Drops the sites and customers collected for the last run. */
	public void reset() {
		// Assigns new lists rather than calling clear(), so lists handed out earlier keep their
		// contents.
		sites = new ArrayList<>();
		customers = new ArrayList<>();
	}

	/**
	 * Collects the included customers that the given site supplies according to the scenario's
	 * sourcing data (groups of destinations taken apart); they are kept in {@link #getCustomers()}.
	 */
	public List<CustomerData> initCustomers(SiteData site) {
		// Skips excluded sourcing entries and those whose flat sources lack the site. It narrows
		// the remaining flat destinations to non-excluded customers, and distinct keeps the first
		// occurrence. Example: entries to {C1, a group of C2 and site D} and to {C1} give [C1,
		// C2]. The mutable copy is both stored and returned, so edits by the caller show in
		// getCustomers.
		customers = new ArrayList<>(getScenario().getPersistables(true, SourcingData.class).stream()
				.filter(sd -> !sd.isExcluded() && sd.getFlatSources().contains(site))
				.flatMap(sd -> sd.getFlatDestination().stream())
				.filter(CustomerData.class::isInstance)
				.map(CustomerData.class::cast)
				.filter(c -> !c.isExcluded())
				.distinct()
				.toList());
		return customers;
	}
}
