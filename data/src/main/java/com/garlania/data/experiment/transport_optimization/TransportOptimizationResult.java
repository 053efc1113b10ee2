/*
 * Persists one route with a generated id and an owned milk run. It also carries three nested maps
 * keyed from facility to facility, whose values are distance, cost and weight.
 */
package com.garlania.data.experiment.transport_optimization;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.simulation.path.MilkRunData;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.HashMap;
import java.util.Map;

/**
 * One route found by a vehicle routing run: the milk run (source, vehicle type, destinations in
 * visiting order) and the solver status. The distance, cost and weight matrices of the solve are
 * kept in memory for the result tables only.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class TransportOptimizationResult {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Cascade ALL with orphan removal means the milk run is saved and deleted with this result.
	 */
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	private MilkRunData milkRunData;

	private String status;

	/**
	 * Transient, so after loading all three maps are the empty defaults.
	 */
	@Transient
	private HashMap<IFacilityData, Map<IFacilityData, Double>> distancesMap = new HashMap<>();

	@Transient
	private HashMap<IFacilityData, Map<IFacilityData, Double>> costsMap = new HashMap<>();

	@Transient
	private HashMap<IFacilityData, Map<IFacilityData, Double>> weightMap = new HashMap<>();

	public TransportOptimizationResult(MilkRunData milkRunData, String status,
			HashMap<IFacilityData, Map<IFacilityData, Double>> distancesMap,
			HashMap<IFacilityData, Map<IFacilityData, Double>> costsMap,
			HashMap<IFacilityData, Map<IFacilityData, Double>> weightMap) {
		this.milkRunData = milkRunData;
		this.status = status;
		// The maps are stored as given, not copied, and a null argument replaces the empty default
		// with null.
		this.distancesMap = distancesMap;
		this.costsMap = costsMap;
		this.weightMap = weightMap;
	}
}
