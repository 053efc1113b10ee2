/*
 * JPA entity for one sourcing rule of a scenario, linking a source and a destination facility or
 * group, a product and a time period, and marked as included or excluded. The flat getters expand
 * a group into its member facilities, so callers can treat single facilities and groups alike. A
 * new rule is included until inclusionType is changed.
 */
package com.garlania.data.experiment.gfa;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * A sourcing rule of a greenfield-analysis scenario: which source (facility or group) supplies which
 * destination with which product in which period.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class SourcingDataGFA implements IPersistable {

	@Id
	@GeneratedValue
	private Long id;

	private String name;

	@ManyToOne
	private Scenario scenario;

	private InclusionType inclusionType = InclusionType.Include;

	/**
	 * The interface-typed field maps to AFacilityData through targetEntity, so only AFacilityData
	 * subclasses can be stored here; the same holds for destination.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	private ISourceData source;

	@ManyToOne(targetEntity = AFacilityData.class)
	private IDestinationData destination;

	@ManyToOne
	private AProduct product;

	@ManyToOne
	private ATimePeriod timePeriod;

	public SourcingDataGFA(Scenario scenario) {
		this.scenario = scenario;
	}

	/**
	 * Only Exclude counts; Include, and any other InclusionType value, counts as not excluded.
	 */
	public boolean isExcluded() {
		return inclusionType == InclusionType.Exclude;
	}

	/** The source, or the facilities of the source group. */
	public List<ISourceData> getFlatSources() {
		// A group's members are copied into a fresh list, so callers may change the result without
		// touching the group.
		if (source instanceof IFacilityGroup g) {
			return new ArrayList<>(g.getFlatSources());
		}
		// A single facility yields a one-element list; a null source gives a list holding null,
		// not an empty list.
		List<ISourceData> result = new ArrayList<>();
		result.add(source);
		return result;
	}

	/** The destination, or the facilities of the destination group. */
	public List<IDestinationData> getFlatDestination() {
		if (destination instanceof IFacilityGroup g) {
			return new ArrayList<>(g.getFlatDestinations());
		}
		List<IDestinationData> result = new ArrayList<>();
		result.add(destination);
		return result;
	}

	@Override
	public String toString() {
		// Without a name the text is built from the two ends, e.g. "null -> null" when neither is
		// set.
		return name != null ? name : source + " -> " + destination;
	}
}
