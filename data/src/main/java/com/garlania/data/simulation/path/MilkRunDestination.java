/*
 * One embedded stop holding a destination and its zero-based position. Equality covers both
 * fields, so the same destination at two positions gives two distinct stops.
 */
package com.garlania.data.simulation.path;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IDestinationData;

import jakarta.persistence.Embeddable;
import jakarta.persistence.ManyToOne;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** One stop of a milk run: the destination and its position in the trip. */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class MilkRunDestination {

	/**
	 * targetEntity maps the interface-typed field to AFacilityData.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	private IDestinationData destination;

	/**
	 * The sort key MilkRunData uses to order the stops.
	 */
	private int valueIndex;
}
