package com.garlania.service.business.experiment.cplex.vrp;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.transport_optimization.ATransportOptimizationExperimentData;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.util.Pair;

import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract class for all kinds of optimizations using CPLEX and based on VRP algorithm (covering just one vehicle type)
 *
 */
public abstract class AVRPOptimization {
	
	/**
	 * Data of experiment to be run
	 */
	protected ATransportOptimizationExperimentData experimentData;
	
	/**
	 * Listeners of the progress in the experiment
	 */
	protected List<ITOProgressListener> progressListeners;
	
	/**
	 * Leaves experimentData null, so getExperimentData returns null until a subclass assigns the
	 * field.
	 */
	public AVRPOptimization() {
		
	}
	
	public AVRPOptimization(ATransportOptimizationExperimentData experimentData) {
		super();
		this.experimentData = experimentData;
	}

	public abstract boolean createModel(SiteData site, VehicleType vt, int optN, int optM);
	public abstract boolean createModel(SiteData site, VehicleType vt, ATimePeriod timePeriod, int optN, int optM);
	public abstract void solve();
	public abstract List<List<IPersistable>> getResults();
	
	/**
	 * Returns experiment data
	 * @return ExperimentData
	 */
	public ATransportOptimizationExperimentData getExperimentData() {
		return experimentData;
	}

	public abstract void stop();
	public abstract HashMap<IFacilityData, Map<IFacilityData, Double>> getDistancesMap();
	public abstract HashMap<IFacilityData, Map<IFacilityData, Double>> getCostsMap();
	public abstract HashMap<IFacilityData, Map<IFacilityData, Double>> getWeightMap();
	public abstract HashMap<IFacilityData, Double> getCustomerArrivalsMap();
	public abstract Set<IPersistable> getSkippedCustomers();
	public abstract String getStatus();
	protected abstract double getCustomerDemand(IPersistable customer);
	

	public abstract String getErrorMessage();
	public abstract String getErrorScrollMessage();
	public abstract String getErrorMessageAfterScroll();
	
	/**
	 * Returns map of directly shipped demands; null by default
	 * @return map of directly shipped demands (demand -> quantity)
	 */
	public Map<CustomerData, Double> getDirectShipments() {
		return null;
	}
	
	public abstract List<IDestinationData> getCustomers();

	/**
	 * The default returns 0.0 for any site, including null, until a subclass overrides it.
	 */
	public double getSiteShipmentTime(IPersistable site) {
		return 0.0;
	}
	
	/**
	 * These defaults return a new empty map on each call, never null, so callers can iterate
	 * without a null check.
	 */
	public Map<AFacilityData, List<Pair<LocalTime, LocalTime>>> getCustomersTimeWindowsMap(){
		return new HashMap<>();
	}
	
	public Map<IPersistable, List<Pair<Double, MeasurementUnit>>> getProcessingTimeMap() {
		return new HashMap<>();
	}
	
	public HashMap<IFacilityData, Map<IFacilityData, Double>> getTravelTimeMap() {
		return new HashMap<>();
	}

	/**
	 * Add listener to the progress of an experiment
	 * @param listener
	 */
	public void addProgressListener(ITOProgressListener listener) {
		// Precondition: a subclass has assigned progressListeners, because neither constructor
		// here creates the list.
		this.progressListeners.add(listener);
	}
	
	/**
	 * Removes listener from the progress of an experiment
	 * @param listener
	 */
	public void removeProgressListener(ITOProgressListener listener) {
		// Removing a listener that was never added leaves the list unchanged.
		this.progressListeners.remove(listener);
	}
}
