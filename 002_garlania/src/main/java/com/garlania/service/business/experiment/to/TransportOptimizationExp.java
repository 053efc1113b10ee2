/*
 * Solves a CPLEX vehicle routing problem for each site, and for each configured vehicle type when
 * any are configured, storing every non-empty solution in the run. run() initializes the
 * experiment and GIS route data, names the run, then loops until the sites run out or the
 * experiment is aborted. Sites that yield no result are collected and reported to standard error,
 * and the experiment data is reset at the end. solveVRP creates a fresh optimization for each
 * solve and stores it in the inherited field, so stop() can interrupt it.
 */
package com.garlania.service.business.experiment.to;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.transport_optimization.TransportOptimizationExperimentData;
import com.garlania.data.experiment.transport_optimization.TransportOptimizationRun;
import com.garlania.service.business.experiment.cplex.CPLEXUtils;
import com.garlania.service.business.experiment.cplex.vrp.VRPOptimizationCPLEX;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.util.NameGenerator;
import com.garlania.service.localization.LocalizedMessages;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Transportation optimization experiment **/
public class TransportOptimizationExp
		extends
		ATransportOptimizationExp<TransportOptimizationExperimentData, TransportOptimizationRun> {

	private final static Logger LOGGER = LoggerFactory.getLogger(TransportOptimizationExp.class);

	private final ALXOnlineRouteProvider alxOnlineRouteProvider;
	
	public TransportOptimizationExp(
			final TransportOptimizationExperimentData experimentData,
			final LocalizedMessages localizedMessages,
			final ALXOnlineRouteProvider alxOnlineRouteProvider) {
		super(experimentData, localizedMessages);
		this.alxOnlineRouteProvider = alxOnlineRouteProvider;
	}

	@Override
	public void run() {
		noSolutionSites = new ArrayList<SiteData>();
		experimentData.initData();

		LOGGER.debug("reading routes"); //$NON-NLS-1$
		alxOnlineRouteProvider.initGISData(experimentData, true, null);

		LOGGER.debug("experiment is working"); //$NON-NLS-1$

		// naming the run
		transportOptimizationRun.setName(NameGenerator
				.getName(transportOptimizationRun, localizedMessages));

		// The counter rises once per site, while the total can count site × vehicle type pairs:
		// with 3 sites and 2 types, the total is 6 and the index goes 1 to 3.
		final int currentIteration[] = { 0 };

		// The total is the number of sites, multiplied by the number of vehicle types when any are
		// configured; for example, 4 sites and 3 types give 12.
		int currentTotalIterations = experimentData.getSites().size();
		if (!getExperimentData().getVehicleTypes().isEmpty()) {
			currentTotalIterations *= getExperimentData()
					.getVehicleTypes().size();
		}

		for (final SiteData site : experimentData.getSites()) {
			// The abort flag is checked before each site and before each vehicle type; a solve
			// already in progress is halted through optimization.stop().
			if (aborted) {
				break;
			}
			currentIteration[0]++;
			currentSite = site;

			StringBuilder message = new StringBuilder();
			message.append("Facility: ").append(currentSite.getName()); //$NON-NLS-1$

			// With no vehicle types configured, each site is solved once with a null type, which
			// the fill methods show with the no-vehicle-type label.
			if (getExperimentData().getVehicleTypes().isEmpty()) {
				currentVehicleType = null;
				solveVRP(site, null, currentIteration[0],
						currentTotalIterations);
				LOGGER.debug(//$NON-NLS-1$
						"{} solved", //$NON-NLS-1$
						site.getName());
			} else {
				for (final VehicleType vehicleType : getExperimentData()
						.getVehicleTypes()) {
					if (aborted) {
						break;
					}
					if (vehicleType != null) {
						message.append("\nVehicle type: ").append(vehicleType.getName()); //$NON-NLS-1$
					}
					currentVehicleType = vehicleType;
					solveVRP(site, vehicleType, currentIteration[0],
							currentTotalIterations);
					LOGGER.debug(//$NON-NLS-1$
							"{} solved", //$NON-NLS-1$
							site.getName());

				}
			}
		}

		if(!noSolutionSites.isEmpty()) {
			StringBuilder message = new StringBuilder();
			
			// If every site failed, a general hint about missing paths is printed; otherwise only
			// the names of the failed sites are listed.
			if(noSolutionSites.containsAll(experimentData.getSites())) {
				message.append("No solutions were found. Please make sure that your scenario contains:\n");
				message.append(" - Paths from customers to customers\n");
				message.append(" - Paths from customers to sites\n");
			} else {
				noSolutionSites.forEach(s -> message.append(" - " + s.getName() + "\n"));
			}
			
			System.err.println(message);
		}
		
		// Runs after the loop, including after an abort, which ends the loop with break.
		experimentData.reset();
	}

	/**
	 * Loads the CPLEX libraries, builds the model for one site and vehicle type, solves it, and
	 * records the results and any skipped customers in the run; an IllegalArgumentException is
	 * logged at debug level and swallowed, while any other exception reaches the caller.
	 */
	private void solveVRP(final SiteData site, final VehicleType vehicleType,
			final int iterationNum, final int totalIterations) {
		try {
			CPLEXUtils.loadCPLEXDlls();
			// Assigned to the inherited field before the model is built, so a concurrent stop()
			// targets this solve.
			optimization = new VRPOptimizationCPLEX(
					experimentData,
					alxOnlineRouteProvider);
			getExperimentData().getScenario().initUnitConverter();
			optimization.createModel(site, vehicleType, iterationNum,
					totalIterations);
			optimization.solve();

			// retrieving results:
			final List<List<IPersistable>> results = optimization.getResults();
			if (results == null || results.isEmpty()) {
				// A solve that returns nothing because the experiment was aborted is not counted
				// as a site without a solution.
				if(!aborted) {
					noSolutionSites.add(site);
				}
				return;
			}
			transportOptimizationRun.addRawResult(site, results, vehicleType,
					optimization.getStatus(),
					optimization.getDistancesMap(),
					optimization.getCostsMap(),
					optimization.getWeightMap());

			// Skipped customers are recorded only when the optimization reports at least one.
			if (optimization.getSkippedCustomers().size() > 0) {
				transportOptimizationRun.addSkippedCustomers(
						site,
						vehicleType,
						optimization.getExperimentData().getScenario()
								.getAllPeriodsGroup(),
						optimization.getSkippedCustomers());
			}

		} catch (final IllegalArgumentException e) {
			LOGGER.debug("Exception", e); //$NON-NLS-1$

		}
	}
}
