/*
 * Base class for transport optimization experiments: it holds the experiment data, the run object
 * that receives results, and the VRP optimization currently being solved, while subclasses supply
 * run(). The fill methods read the run's results and skipped customers and turn them into custom
 * statistics tables added to an IContainer. stop() forwards to the active optimization and raises
 * the aborted flag that subclasses check between solves. setRun must be called before run() or any
 * fill method, because they all read transportOptimizationRun.
 */
package com.garlania.service.business.experiment.to;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.transport_optimization.ATORun;
import com.garlania.data.experiment.transport_optimization.ATransportOptimizationExperimentData;
import com.garlania.data.experiment.transport_optimization.TransportOptimizationResult;
import com.garlania.data.resource.Messages;
import com.garlania.data.simulation.path.MilkRunData;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.IContainer;
import com.garlania.service.business.experiment.cplex.vrp.AVRPOptimization;
import com.garlania.service.localization.LocalizedMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ATransportOptimizationExp<D extends ATransportOptimizationExperimentData, R extends ATORun<D>> {

	/**
	 * Null until setRun is called; results and skipped customers are stored here and later read
	 * back by the fill methods.
	 */
	protected R transportOptimizationRun;
	protected D experimentData;
	/**
	 * Replaced by the subclass for each solve, so stop() reaches only the optimization that is
	 * currently active.
	 */
	protected AVRPOptimization optimization;
	/**
	 * Set by stop() and never cleared in this class, so once an experiment is stopped it stays
	 * aborted.
	 */
	protected boolean aborted = false;
	/**
	 * Not created here; the subclass creates it at the start of run() and fills it with sites that
	 * gave no result.
	 */
	protected List<SiteData> noSolutionSites;
	/**
	 * Updated by the subclass before each solve and exposed through getters, so callers can see
	 * which site and vehicle type are being processed.
	 */
	protected SiteData currentSite;
	protected VehicleType currentVehicleType;
	protected final LocalizedMessages localizedMessages;

	public ATransportOptimizationExp(final D experimentData,
			final LocalizedMessages localizedMessages) {
		this.experimentData = experimentData;
		this.localizedMessages = localizedMessages;
	}

	public R getTransportOptimizationRun() {
		return transportOptimizationRun;
	}

	public void setRun(final R transportOptimizationRun) {
		this.transportOptimizationRun = transportOptimizationRun;
	}

	public abstract void run();

	public D getExperimentData() {
		return experimentData;
	}

	/**
	 * The null check covers a stop that arrives before the first optimization exists; the flag is
	 * set in both cases.
	 */
	public void stop() {
		if (optimization != null) {
			optimization.stop();
		}
		aborted = true;
	}

	public AVRPOptimization getOptimization() {
		return optimization;
	}

	public SiteData getCurrentSite() {
		return currentSite;
	}

	public VehicleType getCurrentVehicleType() {
		return currentVehicleType;
	}

	/**
	 * Builds one row for each (site, vehicle type) key pair in the run's nested skipped-customers
	 * map; the inner map is cast from a raw type to reach its vehicle-type keys.
	 */
	public void fillSkippedCustomersStats(final IContainer container) {
		final List<Object[]> segmentRows = new ArrayList<Object[]>();

		final R transportOptimizationRun = getTransportOptimizationRun();
		for (final IFacilityData site : transportOptimizationRun
				.getSkippedCustomers().keySet()) {
			for (final VehicleType vehicleType : (Set<VehicleType>) ((Map) transportOptimizationRun
					.getSkippedCustomers().get(site)).keySet()) {
				// tables values
				final Object[] row = new Object[3];
				row[0] = site.getName();
				// A null vehicle-type key stands for a solve without a vehicle type and is shown
				// with the no-vehicle-type label.
				row[1] = vehicleType != null ? vehicleType.getName()
						: Messages.ATransportOptimizationExp_no_vehicle_type;
				final List<IPersistable> customers = new ArrayList<IPersistable>();
				customers.addAll(transportOptimizationRun
						.getSkippedCustomers(
								site,
								vehicleType,
								getExperimentData().getScenario()
										.getAllPeriodsGroup()));
				// Joins the names with ", " and no trailing separator, for example [A, B, C] gives
				// "A, B, C".
				final StringBuilder sb = new StringBuilder();
				for (int i = 0; i < customers.size(); i++) {
					final IPersistable persistable = customers.get(i);
					sb.append(persistable.getName());
					if (i < customers.size() - 1) {
						sb.append(", ");
					}
				}
				row[2] = sb.toString();
				segmentRows.add(row);
			}

		}

		// columns names
		final String[] colNames = { Messages.ATransportOptimizationExp_Site,
				Messages.ATransportOptimizationExp_Expected_Vehicle_Type,
				Messages.ATransportOptimizationExp_Skipped_Customers };
		// columns measurable units
		final boolean[] collsIsN = { false, false, false };
		addCustomTable(container, "i18n-StatisticsNames_TO_SKIPPED_CUSTOMERS", //$NON-NLS-1$
				colNames, collsIsN, segmentRows);
	}

	/**
	 * Writes one row per leg of each milk run: source to first destination, each consecutive
	 * destination pair, and last destination back to source; destinations [A, B] from source S
	 * give rows S→A, A→B, B→S.
	 */
	public void fillSegmentsStats(final IContainer container) {
		final List<Object[]> segmentRows = new ArrayList<Object[]>();

		final R transportOptimizationRun = getTransportOptimizationRun();
		for (final TransportOptimizationResult result : transportOptimizationRun
				.getResult()) {
			final HashMap<IFacilityData, Map<IFacilityData, Double>> distancesMap = result
					.getDistancesMap();
			final HashMap<IFacilityData, Map<IFacilityData, Double>> costsMap = result
					.getCostsMap();

			final MilkRunData milkRunData = result.getMilkRunData();
			final ISourceData site = milkRunData.getSource();
			final List<IDestinationData> persistablesList = milkRunData
					.getDestinations();
			// tables values
			Object[] row;

			row = new Object[5];
			row[0] = site.getName();
			row[1] = milkRunData.getVehicleType() != null ? milkRunData
					.getVehicleType().getName()
					: Messages.ATransportOptimizationExp_no_vehicle_type;
			// Requires at least one destination, because the first and last legs index the list
			// directly.
			row[2] = persistablesList.get(0).getName();
			// Distances and costs are looked up by origin first and then by destination.
			row[3] = distancesMap.get(site).get(persistablesList.get(0));
			row[4] = costsMap.get(site).get(persistablesList.get(0));
			segmentRows.add(row);

			// Runs size−1 times, covering only the inner pairs; the outbound and return legs are
			// written before and after the loop.
			for (int i = 0; i < persistablesList.size() - 1; i++) {
				row = new Object[5];

				IPersistable from = persistablesList.get(i);
				IPersistable to = persistablesList.get(i + 1);

				row[0] = from.getName();
				row[1] = milkRunData.getVehicleType() != null ? milkRunData
						.getVehicleType().getName()
						: Messages.ATransportOptimizationExp_no_vehicle_type;
				row[2] = to.getName();
				row[3] = distancesMap.get(from).get(to);
				row[4] = costsMap.get(from).get(to);
				segmentRows.add(row);
			}

			row = new Object[5];
			IPersistable from = persistablesList.get(persistablesList.size() - 1);
			IPersistable to = site;
			row[0] = from.getName();
			row[1] = milkRunData.getVehicleType() != null ? milkRunData
					.getVehicleType().getName()
					: Messages.ATransportOptimizationExp_no_vehicle_type;
			row[2] = to.getName();
			row[3] = distancesMap.get(from).get(to);
			row[4] = costsMap.get(from).get(to);
			segmentRows.add(row);
		}

		// The header is the column label followed by the unit name from the experiment's
		// statistics settings.
		String distanceHeader = Messages.ATransportOptimizationExp_Distance
				+ ", " //$NON-NLS-1$
				+ ((ATransportOptimizationExperimentData) transportOptimizationRun
						.getExperimentData()).getStatisticsSettings()
						.getDistanceUnit().getName();
		String costHeader = Messages.ATransportOptimizationExp_Cost
				+ ", " //$NON-NLS-1$
				+ ((ATransportOptimizationExperimentData) transportOptimizationRun
						.getExperimentData()).getStatisticsSettings()
						.getFinancesUnit().getName();
		// columns names
		final String[] colNames = { Messages.ATransportOptimizationExp_Origin, Messages.ATransportOptimizationExp_Vehicle_Type,
				Messages.ATransportOptimizationExp_Destination, distanceHeader,costHeader };
		// columns measurable units
		final boolean[] collsIsN = { false, false, false, true, true };

		addCustomTable(container, "i18n-StatisticsNames_GENERATED_PATH_SEGMENTS", //$NON-NLS-1$
				colNames, collsIsN, segmentRows);
	}

	/**
	 * Writes one row per result, giving the joined destination names, the total cost and distance
	 * of the closed loop, and the solution status.
	 */
	public void fillPathsStats(final IContainer container) {
		final List<Object[]> pathsRows = new ArrayList<Object[]>();

		final R transportOptimizationRun = getTransportOptimizationRun();
		for (final TransportOptimizationResult result : transportOptimizationRun
				.getResult()) {

			final HashMap<IFacilityData, Map<IFacilityData, Double>> costsMap = result
					.getCostsMap();
			final HashMap<IFacilityData, Map<IFacilityData, Double>> distancesMap = result
					.getDistancesMap();

			final MilkRunData milkRunData = result.getMilkRunData();

			// tables values
			Object[] row;
			row = new Object[6];
			row[0] = milkRunData.getSource().getName();
			row[1] = milkRunData.getVehicleType() != null ? milkRunData.getVehicleType().getName()
					: Messages.ATransportOptimizationExp_no_vehicle_type;
			// destinations names:
			final StringBuilder sb = new StringBuilder();
			final List<IDestinationData> destinations = milkRunData.getDestinations();
			for (int i = 0; i < milkRunData.getDestinationsSize(); i++) {
				final IPersistable persistable = destinations.get(i);
				sb.append(persistable.getName());
				if (i < milkRunData.getDestinationsSize() - 1) {
					sb.append(", "); //$NON-NLS-1$
				}
			}
			row[2] = sb.toString();

			// calculating path cost and distance, including the return to the source:
			double pathCost = 0d;
			double pathDistance = 0d;

			// i = −1 is the leg from the source to destination 0, and the last i is the leg back
			// to the source; with two destinations the legs are S→D0, D0→D1, D1→S, three in all.
			for (int i = -1; i < milkRunData.getDestinationsSize(); i++) {

				final IPersistable from = i < 0 ? milkRunData.getSource()
						: milkRunData.getDestination(i);
				final IPersistable to = i == milkRunData.getDestinationsSize() - 1 ? milkRunData
						.getSource() : milkRunData.getDestination(i + 1);

				pathCost += costsMap.get(from).get(to);
				pathDistance += distancesMap.get(from).get(to);
			}
			row[3] = pathCost;
			row[4] = pathDistance;
			row[5] = result.getStatus();

			pathsRows.add(row);
		}

		String costHeader = Messages.ATransportOptimizationExp_Cost
				+ ", " //$NON-NLS-1$
				+ ((ATransportOptimizationExperimentData) transportOptimizationRun
						.getExperimentData()).getStatisticsSettings()
						.getFinancesUnit();
		String distanceHeader = Messages.ATransportOptimizationExp_Distance
				+ ", " //$NON-NLS-1$
				+ ((ATransportOptimizationExperimentData) transportOptimizationRun
						.getExperimentData()).getStatisticsSettings()
						.getDistanceUnit().getName();
		// columns names
		final String[] colNames = { Messages.ATransportOptimizationExp_Site, Messages.ATransportOptimizationExp_Vehicle_Type,
				Messages.ATransportOptimizationExp_Destinations, costHeader,
				distanceHeader, Messages.ATransportOptimizationExp_Solution_Type };
		// columns measurable units
		final boolean[] collsIsN = { false, false, false, true, true, false };
		addCustomTable(container, "i18n-StatisticsNames_GENERATED_PATHS", colNames, //$NON-NLS-1$
				collsIsN, pathsRows);
	}

	/**
	 * Copies the rows into a new list before wrapping them in a CustomTableData and adding it to
	 * the container.
	 */
	protected static void addCustomTable(final IContainer container,
			final String statsName, final String[] colNames,
			final boolean[] collsIsN, final List<Object[]> statsRows) {
		final ArrayList<Object[]> statsData = new ArrayList<Object[]>();
		statsData.addAll(statsRows);
		final CustomTableData statsTable = new CustomTableData(statsName,
				colNames, collsIsN, statsData, true);
		container.addCustomTable(statsTable);
	}

	public boolean isAborted() {
		return aborted;
	}

}
