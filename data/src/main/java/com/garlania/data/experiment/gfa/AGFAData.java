/*
 * Fields shared by greenfield analysis configurations, with each subclass passing its experiment
 * type up. They cover the wanted number of new sites, transport and search settings, the icon for
 * new sites and the destination groups. getValuableDestinations filters those groups for use.
 */
package com.garlania.data.experiment.gfa;

import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.InclusionType;

import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.basic.facility.Icon;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.ExperimentType;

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

/**
 * Settings shared by the greenfield analysis run configurations.
 */
@Getter
@Setter
@MappedSuperclass
public abstract class AGFAData extends ExperimentData {

	/**
	 * Defaults to one site.
	 */
	private int nSitesConstr = 1;

	private boolean sourcingPriority;

	@ValidationField(rule = ValidationFieldRuleEnum.GFA_TRANSPORTATION_COEFFICIENT_VALIDATION)
	private double toSiteTranspCoeff;

	private int statsDistanceStep;

	/**
	 * This rule applies only to the GFA_WITH_ROADS type.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.GFA_WITH_ROADS_CITIES_SEARCH_DISTANCE_VALIDATION, experimentType = ExperimentType.GFA_WITH_ROADS)
	private double latLonOffset;

	@ManyToOne
	private Icon newSiteIcon;

	/**
	 * Boxed, so this field and the two below may be null, unlike the primitives above.
	 */
	private Integer maxIterations;

	private Integer maxHeatLength;

	private Double divider;

	/**
	 * The field has the interface type, so targetEntity tells the mapping which concrete class to
	 * join.
	 */
	@ManyToMany(targetEntity = com.garlania.data.basic.facility.AFacilityGroup.class)
	private List<IFacilityGroup> destinations = new ArrayList<>();

	protected AGFAData(ExperimentType type) {
		super(type);
	}

	/** Getter named as the callers spell it. */
	public int getNSitesConstr() {
		return nSitesConstr;
	}

	public void setNSitesConstr(int nSitesConstr) {
		this.nSitesConstr = nSitesConstr;
	}

	/** The destinations that are not excluded. */
	public List<IFacilityGroup> getValuableDestinations() {
		// Keeps groups whose inclusion type is anything but Exclude, null included; groups marked
		// Include, Exclude and null give the first and the third. The list is unmodifiable.
		return destinations.stream().filter(d -> d.getInclusionType() != InclusionType.Exclude).toList();
	}
}
