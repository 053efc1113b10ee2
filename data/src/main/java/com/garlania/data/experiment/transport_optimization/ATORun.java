package com.garlania.data.experiment.transport_optimization;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.ASingleContainerRun;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.simulation.path.MilkRunData;
import com.garlania.data.statistics.Container;

import jakarta.persistence.CascadeType;
import jakarta.persistence.JoinTable;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Result of a vehicle routing run: the routes found per site and vehicle type, and (while running)
 * the customers the solver had to skip.
 *
 * @param <T> the run configuration type
 */
@Getter
@Setter
@MappedSuperclass
@NoArgsConstructor
public abstract class ATORun<T extends ATransportOptimizationExperimentData> extends ASingleContainerRun<T> {

	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinTable
	private List<TransportOptimizationResult> result = new ArrayList<>();

	/** Skipped customers by site, vehicle type (may be null) and period. */
	@Transient
	private Map<IFacilityData, Map<VehicleType, Map<ATimePeriod, Set<IPersistable>>>> skippedCustomers = new HashMap<>();

	protected ATORun(T experimentData, Container statisticsContainer) {
		super(experimentData, statisticsContainer);
	}

	/**
	 * Adds one result per route found for the site and vehicle type. Each route lists the visited
	 * objects in order; those that are destinations become the milk run's destinations. The milk
	 * runs belong to the result, outside any scenario (the scenario's own milk runs stay as they are).
	 */
	public void addRawResult(ISourceData site, List<List<IPersistable>> routes, VehicleType vehicleType, String status,
			HashMap<IFacilityData, Map<IFacilityData, Double>> distancesMap,
			HashMap<IFacilityData, Map<IFacilityData, Double>> costsMap,
			HashMap<IFacilityData, Map<IFacilityData, Double>> weightMap) {
		for (List<IPersistable> route : routes) {
			MilkRunData milkRun = new MilkRunData();
			milkRun.setSource(site);
			milkRun.setVehicleType(vehicleType);
			milkRun.setDestinations(route.stream()
					.filter(p -> p != site && p instanceof IDestinationData)
					.map(IDestinationData.class::cast)
					.toList());
			result.add(new TransportOptimizationResult(milkRun, status, distancesMap, costsMap, weightMap));
		}
	}

	/** Records customers the solver skipped for the site, vehicle type and period. */
	public void addSkippedCustomers(IFacilityData site, VehicleType vehicleType, ATimePeriod period,
			Collection<? extends IPersistable> customers) {
		skippedCustomers.computeIfAbsent(site, k -> new HashMap<>())
				.computeIfAbsent(vehicleType, k -> new HashMap<>())
				.computeIfAbsent(period, k -> new LinkedHashSet<>())
				.addAll(customers);
	}

	/** The customers skipped for the site, vehicle type and period; empty when none. */
	public Set<IPersistable> getSkippedCustomers(IFacilityData site, VehicleType vehicleType, ATimePeriod period) {
		return skippedCustomers.getOrDefault(site, Map.of())
				.getOrDefault(vehicleType, Map.of())
				.getOrDefault(period, Set.of());
	}
}
