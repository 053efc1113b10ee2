/*
 * Stores the sites a routing experiment covers and exposes the measurement units of its statistics
 * settings as its own properties.
 */
package com.garlania.data.experiment.veeroute;

import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.ExperimentType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Run configuration of the advanced vehicle routing, solved by an outside routing service.
 */
@Getter
@Setter
@Entity
public class VeerouteExperimentData extends ExperimentData {

	/**
	 * Sites are only referenced, not owned: there is no cascade, and a site may belong to several
	 * experiments.
	 */
	@ManyToMany
	private List<SiteData> sites = new ArrayList<>();

	/**
	 * Fixes the experiment type through the base constructor.
	 */
	public VeerouteExperimentData() {
		super(ExperimentType.VEHICLE_ROUTING_PROBLEM);
	}

	/**
	 * Each unit getter gives null when there are no statistics settings instead of failing, and
	 * reads the settings at call time, so a later change of settings shows through.
	 */
	public MeasurementUnit getDistanceUnit() {
		return getStatisticsSettings() == null ? null : getStatisticsSettings().getDistanceUnit();
	}

	public MeasurementUnit getFinancesUnit() {
		return getStatisticsSettings() == null ? null : getStatisticsSettings().getFinancesUnit();
	}

	public MeasurementUnit getProductUnit() {
		return getStatisticsSettings() == null ? null : getStatisticsSettings().getProductUnit();
	}

	public MeasurementUnit getTimeUnit() {
		return getStatisticsSettings() == null ? null : getStatisticsSettings().getTimeUnit();
	}
}
