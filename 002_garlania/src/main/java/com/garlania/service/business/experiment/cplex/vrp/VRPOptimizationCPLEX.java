/*
 * Subclass of ATOOptimizationCPLEX that passes the experiment data and route provider to its
 * superclass. Its time-period variant of createModel returns false for every input and builds no
 * model.
 */
package com.garlania.service.business.experiment.cplex.vrp;

import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.transport_optimization.TransportOptimizationExperimentData;
import com.garlania.data.no.period.ATimePeriod;

public class VRPOptimizationCPLEX extends ATOOptimizationCPLEX {

	public VRPOptimizationCPLEX(TransportOptimizationExperimentData expData, IRouteProvider provider) {
		super(expData, provider);
	}

	@Override
	public boolean createModel(SiteData site, VehicleType vt, ATimePeriod tp, int optN, int optM) {
		return false;
	}
}
