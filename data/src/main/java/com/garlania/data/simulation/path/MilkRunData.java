/*
 * Persists a milk run: one source, one vehicle type and stops stored as embedded
 * MilkRunDestination values that carry their visit position. The stored list order does not
 * matter. getDestinations and getDestination sort by valueIndex on every call, while
 * setDestinations and addDestination number the stops 0, 1, 2 and so on, so the sort follows the
 * visiting order.
 */
package com.garlania.data.simulation.path;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationPersistable;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A round trip from a source through an ordered list of destinations and back. */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class MilkRunData extends ASimulationPersistable {

	/**
	 * targetEntity is needed because ISourceData is an interface; JPA maps the reference to
	 * AFacilityData.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	private ISourceData source;

	@ManyToOne
	private VehicleType vehicleType;

	/**
	 * An element collection of embeddables owned by this run; only valueIndex decides the visit
	 * order.
	 */
	@ElementCollection
	private List<MilkRunDestination> milkRunDestinations = new ArrayList<>();

	public MilkRunData(Scenario scenario) {
		super(scenario);
	}

	/** @return the destinations in visiting order */
	public List<IDestinationData> getDestinations() {
		// Returns a sorted, unmodifiable list; the sort is stable. For example, stops stored as
		// (B,1),(A,0) give [A, B].
		return milkRunDestinations.stream()
				.sorted(Comparator.comparingInt(MilkRunDestination::getValueIndex))
				.map(MilkRunDestination::getDestination)
				.toList();
	}

	/** Replaces the stops by the destinations, numbered in list order. */
	public void setDestinations(List<IDestinationData> destinations) {
		// Indices follow list positions, so an empty list leaves no stops.
		List<MilkRunDestination> stops = new ArrayList<>();
		for (int i = 0; i < destinations.size(); i++) {
			stops.add(new MilkRunDestination(destinations.get(i), i));
		}
		// Replaces the collection reference rather than clearing the old list.
		this.milkRunDestinations = stops;
	}

	/** Appends the destination as the last stop. */
	public void addDestination(IDestinationData destination) {
		// With stops numbered 0 to n-1, the new index n sorts last.
		milkRunDestinations.add(new MilkRunDestination(destination, milkRunDestinations.size()));
	}

	public int getDestinationsSize() {
		return milkRunDestinations.size();
	}

	/** @return the destination visited at the given position */
	public IDestinationData getDestination(int index) {
		// Sorts all stops again on every call; an index out of range throws
		// IndexOutOfBoundsException.
		return getDestinations().get(index);
	}
}
