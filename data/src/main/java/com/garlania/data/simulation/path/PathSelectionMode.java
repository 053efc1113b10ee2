/*
 * Persists a vehicle-selection rule for shipments from a source to a destination, either of which
 * may be a group. getFlatSources and getFlatDestinations turn the two ends into lists of single
 * facilities through PersistableUtilities. The selection itself lives in the IVehicleSelectionType
 * custom type, which getSingleCustomTypeClass names for the superclass.
 */
package com.garlania.data.simulation.path;

import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationCustomizedPersistable;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * How shipments from sources to destinations choose their vehicle type; the rule is the custom
 * type ({@link com.garlania.data.simulation.shipping.IVehicleSelectionType}).
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class PathSelectionMode extends ASimulationCustomizedPersistable<com.garlania.data.simulation.shipping.IVehicleSelectionType> {

	/**
	 * targetEntity maps the interface-typed end to AFacilityData, the same mapping the milk run
	 * entities use.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	private ISourceData from;

	/**
	 * The destination end, mapped the same way as from.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	private IDestinationData to;

	/**
	 * The superclass takes the scenario; both ends start null until they are set.
	 */
	public PathSelectionMode(Scenario scenario) {
		super(scenario);
	}

	/** @return the sources the mode applies to, groups expanded */
	public List<ISourceData> getFlatSources() {
		// Passes the single from value to PersistableUtilities, which builds the returned list.
		return PersistableUtilities.getFlatSourcesList(from);
	}

	/** @return the destinations the mode applies to, groups expanded */
	public List<IDestinationData> getFlatDestinations() {
		// Passes the single to value to PersistableUtilities, which builds the returned list.
		return PersistableUtilities.getFlatDestinationsList(to);
	}

	@Override
	public Class<com.garlania.data.simulation.shipping.IVehicleSelectionType> getSingleCustomTypeClass() {
		// Tells the superclass that its custom type instance must implement IVehicleSelectionType.
		return com.garlania.data.simulation.shipping.IVehicleSelectionType.class;
	}
}
