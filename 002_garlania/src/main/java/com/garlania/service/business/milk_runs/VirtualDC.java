/*
 * Stands for a DC once per vehicle, load and gate, so each combination is its own object.
 * Location, name, facility data, time windows and path infos all come from the original DC, while
 * the gate, the timings and the load number belong to the copy. Equality covers only the fields
 * declared here.
 */
package com.garlania.service.business.milk_runs;

import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.location.Location;

import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * A copy of a DC for one vehicle, one load (the initial one or a reload) and one gate that can
 * handle the vehicle. The location data is delegated to the original DC.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@SuperBuilder(toBuilder = true)
public class VirtualDC extends DC implements GateHolder, ProcessingNode {

	// Original DC
	private DC originalDC;

	// Depot the vehicle starts from
	private Depot depot;

	// Number of the vehicle this copy belongs to
	private int vehicleNum;

	// Load number: 0 for the initial load, then the reloads
	private int dcNum;

	// Gate where the vehicle is loaded
	private Gate gate;

	// Time required to load
	private long timeLoadingSec;

	// Time required to process
	private long timeProcessingSec;

	/**
	 * Whether this copy is the vehicle's initial load or a reload.
	 */
	private Type type;

	/**
	 * The delegating getters need originalDC set; a copy built without it throws
	 * NullPointerException on them.
	 */
	@Override
	public Location getLocation() {
		return originalDC.getLocation();
	}

	@Override
	public String getName() {
		return originalDC.getName();
	}

	@Override
	public IDestinationData getFacilityData() {
		return originalDC.getFacilityData();
	}

	@Override
	public List<TimeWindow> getTimeWindows() {
		return originalDC.getTimeWindows();
	}

	@Override
	public Set<PathInfo> getPathInfosFrom() {
		return originalDC.getPathInfosFrom();
	}

	@Override
	public Set<PathInfo> getPathInfosTo() {
		return originalDC.getPathInfosTo();
	}

	@Override
	public boolean isAtSameGate(@NotNull GateHolder otherGateHolder) {
		// Only another DC copy can share a gate; universal gates never count as shared.
		if (!(otherGateHolder instanceof VirtualDC otherDC)) {
			return false;
		}
		// True only when neither gate is universal, both copies hold the same facility data object
		// and both gates serve the same vehicle type, each compared by identity; two vehicles
		// loading at one non-universal gate of the same DC give true.
		return !(getGate().isUniversal() || otherDC.getGate().isUniversal()) && getFacilityData() == otherDC.getFacilityData() && getGate().getVehicleType() == otherDC.getGate().getVehicleType();
	}

	/**
	 * Time processing plus the time to load a vehicle
	 * @return sum of both
	 */
	@Override
	public long getTimeProcessingPlusGateProcessingSec() {
		// 600 s processing plus 900 s loading gives 1500 s.
		return timeProcessingSec + timeLoadingSec;
	}

	public enum Type {
		/** The first load of the vehicle */
		INITIAL,
		/** A later load, after the vehicle came back */
		RELOAD
	}
}
