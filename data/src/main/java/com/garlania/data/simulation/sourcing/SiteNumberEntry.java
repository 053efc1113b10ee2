/*
 * Persists a site paired with a double; AbstractSourcingTypeMultipleParametrized keeps one per
 * source and reads the double back by site identity.
 */
package com.garlania.data.simulation.sourcing;

import com.garlania.data.IModelObject;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.FacilityData;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A site with a number, e.g. the share of a source in a split-ratio sourcing. */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class SiteNumberEntry implements IModelObject {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Mapped to AFacilityData as the target entity, so only AFacilityData sites can be stored.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	private FacilityData<?> site;

	private double ratio;

	public SiteNumberEntry(FacilityData<?> site, double ratio) {
		this.site = site;
		this.ratio = ratio;
	}

	/** The site's name and its number, e.g. "DC Berlin: 0.5" (shown in variation descriptions). */
	@Override
	public String toString() {
		// A null site prints with an empty name, e.g. ": 0.5".
		return (site == null ? "" : site.getName()) + ": " + ratio;
	}
}
