/*
 * Runs a vehicle routing optimization for each combination of site, vehicle type and period, and
 * gathers the routes into the run object. The run loop walks sites, then vehicle types, then
 * periods. It keeps the current site and vehicle type in inherited fields and stops between solves
 * once aborted is set. Each solve builds a fresh CPLEX model and records its routes, direct
 * shipments and skipped customers on the run, or marks the site as unsolved. Afterwards the
 * unsolved sites are logged as a warning.
 */
package com.garlania.service.business.experiment.to;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.transport_optimization.CapacitatedTransportOptimizationExperimentData;
import com.garlania.data.experiment.transport_optimization.CapacitatedTransportOptimizationRun;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.service.business.experiment.cplex.CPLEXUtils;
import com.garlania.service.business.experiment.cplex.vrp.CapacitatedVRPOptimizationCPLEX;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.util.NameGenerator;
import com.garlania.service.localization.LocalizedMessages;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Capacitated transportation optimization experiment (CVRP) **/
public class CapacitatedTransportOptimizationExp
		extends
		ATransportOptimizationExp<CapacitatedTransportOptimizationExperimentData, CapacitatedTransportOptimizationRun> {

	private final static Logger LOGGER = LoggerFactory.getLogger(CapacitatedTransportOptimizationExp.class);

	private final ALXOnlineRouteProvider alxOnlineRouteProvider;

	public CapacitatedTransportOptimizationExp(
			final CapacitatedTransportOptimizationExperimentData experimentData,
			final LocalizedMessages localizedMessages,
			final ALXOnlineRouteProvider alxOnlineRouteProvider) {
		super(experimentData, localizedMessages);
		this.alxOnlineRouteProvider = alxOnlineRouteProvider;
	}

	/**
	 * Solves one capacitated VRP per site, vehicle type and period of the experiment's time span.
	 * The capacities come from the vehicle types, so a site is solved only for the configured
	 * vehicle types. GIS route data is loaded before any model is built, and experiment data is
	 * reset at the end, even after an abort.
	 */
	@Override
	public void run() {
		// A new list for each run, so sites left over from an earlier run don't show up.
		noSolutionSites = new ArrayList<SiteData>();
		// The data is initialised before the routes are read, since initGISData receives the
		// experiment data.
		experimentData.initData();

		LOGGER.debug("reading routes"); //$NON-NLS-1$
		alxOnlineRouteProvider.initGISData(experimentData, true, null);

		LOGGER.debug("experiment is working"); //$NON-NLS-1$

		// naming the run
		transportOptimizationRun.setName(NameGenerator
				.getName(transportOptimizationRun, localizedMessages));

		final List<TimePeriod> periods = getPeriods();
		// Counted up front for progress: 2 sites, 3 vehicle types and 4 periods give 24 solves,
		// numbered 1 to 24 below; an abort leaves the count short.
		final int totalIterations = experimentData.getSites().size()
				* getExperimentData().getVehicleTypes().size() * periods.size();
		int currentIteration = 0;

		for (final SiteData site : experimentData.getSites()) {
			if (aborted) {
				break;
			}
			currentSite = site;
			for (final VehicleType vehicleType : getExperimentData().getVehicleTypes()) {
				if (aborted) {
					break;
				}
				currentVehicleType = vehicleType;
				for (final TimePeriod period : periods) {
					// A solve already running is ended through stop().
					if (aborted) {
						break;
					}
					currentIteration++;
					solveCVRP(site, vehicleType, period, currentIteration, totalIterations);
					LOGGER.debug("{}, {}, {} solved", site.getName(), vehicleType.getName(), period.getName()); //$NON-NLS-1$
				}
			}
		}

		if (!noSolutionSites.isEmpty()) {
			StringBuilder message = new StringBuilder();
			// Only a failure at every site triggers the generic hint about missing data.
			if (noSolutionSites.containsAll(experimentData.getSites())) {
				message.append("No solutions were found. Please make sure that your scenario contains:\n");
				message.append(" - Demand of the customers the sites supply\n");
				message.append(" - Paths from customers to customers\n");
				message.append(" - Paths from customers to sites\n");
			} else {
				// A site can fail once per vehicle type and period, so duplicates are dropped
				// before listing.
				noSolutionSites.stream().distinct().forEach(s -> message.append(" - " + s.getName() + "\n"));
			}
			LOGGER.warn(message.toString());
		}

		experimentData.reset();
	}

	/**
	 * The scenario's periods (not excluded) that overlap the experiment's time span, by start
	 * date.
	 */
	private List<TimePeriod> getPeriods() {
		final LocalDateTime start = experimentData.getActualStartDate();
		final LocalDateTime stop = experimentData.getActualStopDate();
		// A period runs from the start of its first day to the start of the day after its last
		// day, and it must overlap the span. A period ending exactly at start, or beginning
		// exactly at stop, is dropped, as is one without both dates. A null start or stop leaves
		// that side open.
		return experimentData.getScenario().getPersistablesInclParentFilterExcluded(TimePeriod.class).stream()
				.filter(p -> p.getStartDate() != null && p.getEndDate() != null)
				.filter(p -> stop == null || p.getStartDate().atStartOfDay().isBefore(stop))
				.filter(p -> start == null || p.getEndDate().plusDays(1).atStartOfDay().isAfter(start))
				.sorted(Comparator.comparing(TimePeriod::getStartDate))
				.toList();
	}

	/**
	 * A new optimization is created for every call and stored in the field so that stop() reaches
	 * the current one. An IllegalArgumentException is only logged, so that call adds no result and
	 * no no-solution entry.
	 */
	private void solveCVRP(final SiteData site, final VehicleType vehicleType, final TimePeriod period,
			final int iterationNum, final int totalIterations) {
		try {
			// Called before every solve, not once per run.
			CPLEXUtils.loadCPLEXDlls();
			final CapacitatedVRPOptimizationCPLEX cvrp = new CapacitatedVRPOptimizationCPLEX(
					experimentData,
					alxOnlineRouteProvider);
			optimization = cvrp;
			getExperimentData().getScenario().initUnitConverter();
			// No model is built when the site has no demand to serve in the period.
			if (!cvrp.createModel(site, vehicleType, period, iterationNum, totalIterations)) {
				LOGGER.debug("No model for {}: {}", site.getName(), cvrp.getErrorMessage()); //$NON-NLS-1$
				return;
			}
			cvrp.solve();

			// retrieving results: the routes found, then one delivery for each customer whose
			// demand fills at least the minimum load ratio of a vehicle (shipped directly)
			final List<List<IPersistable>> results = new ArrayList<>(cvrp.getResults());
			// Each directly shipped customer becomes a one-stop route of its own.
			cvrp.getDirectShipments().keySet().forEach(customer -> results.add(List.of(customer)));
			// An empty result after an abort is not counted as a site without a solution.
			if (results == null || results.isEmpty()) {
				if (!aborted) {
					noSolutionSites.add(site);
				}
				return;
			}
			// The status and the distance, cost and weight maps of this solve are stored with the
			// routes under the site and vehicle type; the period itself is not passed.
			transportOptimizationRun.addRawResult(site, results, vehicleType,
					cvrp.getStatus(),
					cvrp.getDistancesMap(),
					cvrp.getCostsMap(),
					cvrp.getWeightMap());

			if (!cvrp.getSkippedCustomers().isEmpty()) {
				// Skipped customers are filed under the all-periods group rather than the period
				// just solved.
				transportOptimizationRun.addSkippedCustomers(
						site,
						vehicleType,
						getExperimentData().getScenario().getAllPeriodsGroup(),
						cvrp.getSkippedCustomers());
			}

		} catch (final IllegalArgumentException e) {
			// Logged only at debug level, so such a failure stays out of warning-level logs.
			LOGGER.debug("Exception", e); //$NON-NLS-1$
		}
	}
}
