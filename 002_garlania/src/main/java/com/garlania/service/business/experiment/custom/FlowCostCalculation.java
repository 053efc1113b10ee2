/*
 * Builds a table of flow costs with one row per path for each facility source, facility
 * destination and period that some sourcing covers. Scenario modifications are applied first and
 * the scenario's cache is cleared, so paths come from the modified state. For each path, distance,
 * travel time and flow cost are computed with the default online route provider. The table is
 * saved before the modifications are reverted, and a finish message is logged.
 */
package com.garlania.service.business.experiment.custom;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.custom_type.CustomTypeClass;
import com.garlania.data.experiment.custom.ACustomExperiment;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.data.statistics.CustomTableColumnMeta;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.CustomTableDsl;
import com.garlania.data.statistics.annotation.CustomTable;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.domain.util.cacher.Cacher;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom experiment calculating costs of each flow in a scenario.
 */
@CustomTypeClass(name = "i18n-FlowCostCalculation-name")
public class FlowCostCalculation extends ACustomExperiment {
	private static final Logger LOGGER = LoggerFactory.getLogger(FlowCostCalculation.class);

	@CustomTable(name = "i18n-Parameter-Flow-Cost-Table")
	private CustomTableData flowCostTable;

	@Override
	public void run() {
		// There are seven columns, and each row list below must give its values in this same
		// order.
		CustomTableDsl.CustomTableBuilder tableBuilder = CustomTableDsl.headers()
				.header(Messages.FlowCostCalculation_Source, CustomTableColumnMeta.ColumnType.STRING)
				.header(Messages.FlowCostCalculation_Destination, CustomTableColumnMeta.ColumnType.STRING)
				.header(Messages.FlowCostCalculation_Period, CustomTableColumnMeta.ColumnType.STRING)
				.header(Messages.FlowCostCalculation_VehicleType, CustomTableColumnMeta.ColumnType.STRING)
				.header(Messages.FlowCostCalculation_Distance, CustomTableColumnMeta.ColumnType.STRING)
				.header(Messages.FlowCostCalculation_TravelTime, CustomTableColumnMeta.ColumnType.NUMBER)
				.header(Messages.FlowCostCalculation_FlowCost, CustomTableColumnMeta.ColumnType.NUMBER)
				.rows()
				.name(Messages.FlowCostCalculation_FlowCostTable)
				.showName();
		Scenario scenario = getExperimentData().getScenario();
		// If applying modifications fails, the failure is only logged at debug level and the run
		// goes on with the scenario as it is.
		try {
			scenario.applyModifications();
		} catch (Exception e) {
			LOGGER.debug("Exception", e);
		}
		// Clears cached data for this scenario before getPaths queries Cacher.
		Cacher.clear(scenario);
		IRouteProvider routeProvider = ALXOnlineRouteProvider.getDefaultInstance();
		for (ISourceData source : scenario.getPersistables(true, ISourceData.class)) {
			// Sources that are not FacilityData are skipped, and the same holds for destinations
			// below.
			if (!(source instanceof FacilityData)) continue;
			for (IDestinationData destination : scenario.getPersistables(true, IDestinationData.class)) {
				if (!(destination instanceof FacilityData)) continue;
				for (TimePeriod period : scenario.getAllPeriodsGroup().list()) {
					// Triples with no matching sourcing get no path lookup and no rows. The check
					// rescans all sourcings each time, so the cost grows with sources times
					// destinations times periods times sourcings.
					if (!sourcingExists(scenario, source, destination, period)) continue;
					List<PathData> paths = getPaths(scenario, source, destination, period, routeProvider);
					for (PathData path : paths) {
						double distance = path.calculateExpectedTravelDistanceKM(routeProvider, source, destination);
						// A path with no vehicle type shows the localized "not specified" text in
						// parentheses, e.g. "(not specified)".
						tableBuilder.row(List.of(
								source.getName(),
								destination.getName(),
								period.getName(),
								path.getVehicleType() != null ? path.getVehicleType().getName() : "(" + Messages.FlowCostCalculation_not_specified + ")",
								distance,
								path.calculateExpectedTravelTimeDays(ALXOnlineRouteProvider.getDefaultInstance(), source, destination),
								path.calculateFlowExpectedCost(null, 1.0, routeProvider, source, destination)
						));
					}

				}
			}
		}
		// Saved while the modifications are still applied, since the revert comes after.
		saveTable(tableBuilder.create());
		try {
			scenario.revertModifications();
		} catch (Exception e) {
			LOGGER.debug("Exception", e);
		}
		log(Messages.FlowCostCalculation_ExperimentFinished);
	}

	/**
	 * Passes null as the fourth Cacher argument and looks up the paths for the given source,
	 * destination, period and route provider.
	 */
	private static List<PathData> getPaths(Scenario scenario, ISourceData source, IDestinationData destination, TimePeriod period, IRouteProvider routeProvider) {
		return Cacher.getPaths(scenario, source, destination, null, period, routeProvider);
	}

	/**
	 * Returns true at the first sourcing whose flattened sources hold the source, whose flattened
	 * destinations hold the destination, and whose period list holds the period. It returns false
	 * when no sourcing matches, including when the scenario has none.
	 */
	private static boolean sourcingExists(Scenario scenario, ISourceData source, IDestinationData destination, TimePeriod period) {
		for (SourcingData sourcing : scenario.getPersistables(true, SourcingData.class)) {
			if (sourcing.getFlatSources().contains(source)
					&& sourcing.getFlatDestination().contains(destination)
					&& sourcing.getTimePeriod().list().contains(period)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only logs a message; run checks no flag, so it keeps going until its loops finish.
	 */
	@Override
	public void stop() {
		log(Messages.FlowCostCalculation_CustomExperimentStopped);
	}
}
