package com.garlania.service.business.gis.connections.generation.result;

import com.garlania.data.IModelObject;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.lmo.LastMileOptimizationNode;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.simulation.path.PathData;
import com.garlania.service.api.map.MapMode;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.LastMileOptimizationManager;
import com.garlania.service.business.gis.connections.Connection;
import com.garlania.service.business.gis.connections.LMOConnection;
import com.garlania.service.business.milk_runs.MilkRunTableRow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.Nullable;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Builds connections from milk runs rather than from single SDS entries. The SDS list serves only
 * as a lookup for facilities, products, periods, vehicle types and path data.
 */
@Slf4j
public class ConnectionGeneratorResultLastMileOptimization extends AConnectionGeneratorResult {

	/**
	 * Null means no milk run is selected, so every milk run is shown.
	 */
	private final String selectedMilkRunHash;

	private final MapMode mapMode;
	private final LastMileOptimizationManager lmoManager;
	private final List<LastMileOptimizationNode> nodes;

	private final boolean isReturnVehiclesToDepots;

	/**
	 * @param lmoResult         LMO result to extract connections from
	 * @param customTypeManager Custom type manager
	 * @param lmoManager        LMO manager
	 * @param mapMode           MapMode to decide whether only the selected milk run
	 *                          or all milk runs should be selected
	 */
	public ConnectionGeneratorResultLastMileOptimization(
			LastMileOptimizationRun lmoResult,
			CustomTypeManager customTypeManager,
			LastMileOptimizationManager lmoManager,
			MapMode mapMode) {
		super(customTypeManager);

		this.sdsList = lmoResult.getSdsList();

		this.selectedMilkRunHash = lmoResult.getExperimentData().getSelectedMilkRunHash();
		this.nodes = lmoResult.getResult().getNodes();
		this.mapMode = mapMode;
		this.lmoManager = lmoManager;

		isReturnVehiclesToDepots = lmoResult.getExperimentData().isReturnVehiclesToDepots();

		resolveCustomTypes(sdsList);
	}

	@Override
	public List<Connection> getConnections(BooleanSupplier terminateCondition, GenerationCallBack callBack) {

		// Each consecutive stop pair of a milk run gives one connection per product and period.
		// Example: depot, A, B and back to the depot is three legs; with 2 products and 4 periods
		// that makes 24 connections.
		var connections = new ArrayList<Connection>();

		// if the map mode is all milk runs or no milk run is selected
		// just display all the milk runs,
		// else just display the relevant one
		boolean allMilkRunsCase = (MapMode.MILK_RUNS_ALL == mapMode || Objects.isNull(selectedMilkRunHash));

		// convert model-result nodes into milk runs
		var allMilkRuns = lmoManager.getMilkRuns(nodes, MilkRunTableRow.class, LocaleContextHolder.getLocale());

		// filter milk runs
		var milkRuns = allMilkRuns.stream()
				.filter(mr -> allMilkRunsCase || mr.getHash().equals(selectedMilkRunHash))
				.toList();

		// if there is no milk run to be displayed, we use all milk runs
		if (milkRuns.isEmpty() && null != selectedMilkRunHash) {
			// A selected hash that matches no milk run falls back to showing all milk runs instead
			// of an empty map.
			milkRuns = allMilkRuns;
		}

		// gather periods, products, vehicle types and path data for milk run connections
		var periods = requirePeriodsFromAdditionalInfo(sdsList);
		// Products and periods are taken from the whole SDS list, not per milk run, so every leg
		// is emitted for each of them.
		var products = requireProductsFromAdditionalInfo(sdsList);
		var vehicleTypes = requireVehicleTypesFromAdditionalInfo(sdsList);
		var pathDatas = requirePathDatasFromAdditionalInfo(sdsList);

		// preload all custom types for the path data objects
		pathDatas.forEach(pd -> customTypeManager.resolveCustomType(pd.getCustomType()));

		var lastLog = System.currentTimeMillis();

		for (var milkRun : milkRuns) {
			// Termination discards every connection built so far.
			if (terminateCondition.getAsBoolean()) {
				return new ArrayList<>();
			}

			var now = System.currentTimeMillis();

			// Same throttle as the base loop: the callback runs at most once per DELTA_TIME.
			if (callBack != null && (now - lastLog) >= GenerationCallBack.DELTA_TIME) {
				callBack.execute();
				lastLog = now;
			}

			var facilities = new ArrayList<IFacilityData>();

			// add source facility
			var sourceFacilityId = milkRun.getSource().getFacilityIdOrFromWrapper();
			// Looks up the source by id among SDS sources. A milk run whose source has no SDS
			// entry is skipped.
			var sourceFacility = (ISourceData) sdsList.stream().map(SourceDestinationSourcing::getSourceWrapper)
					.filter(o -> o.getId().equals(sourceFacilityId))
					.findFirst()
					.orElse(null);

			if (null == sourceFacility) {
				log.warn("Failed to get source facility.");
				continue;
			}

			facilities.add(sourceFacility);

			// check that the milk run vehicle type is known
			var vehicleTypeId = milkRun.getVehicleTypeOrWrapper().getId();
			// Only checks that the vehicle type is known. The connection itself uses the milk
			// run's own vehicle type object.
			var vehicleType = vehicleTypes.stream()
					.filter(vt -> vt.getId().equals(vehicleTypeId))
					.findFirst()
					.orElse(null);

			if (null == vehicleType) {
				log.warn("Failed to get vehicle type.");
				continue;
			}

			// add destination facilities
			var destinationFacilitiesIdList = milkRun.getDestination()
					.stream()
					.map(LastMileOptimizationNode::getFacilityIdOrFromWrapper)
					.toList();

			// Keeps the order of the destination id list and omits ids that have no SDS
			// destination.
			var destinationFacilities = requireDestinationsFromAdditionalInfo(
					sdsList, destinationFacilitiesIdList);

			// if any facility could not be retrieved, log and ignore the entire milk run
			if (destinationFacilities.size() != milkRun.getDestination().size()) {
				log.warn("Some facilities could not be found.");
				continue;
			}

			facilities.addAll(destinationFacilities);

			// if the vehicles should return to the depots,
			// add the return connection
			if (isReturnVehiclesToDepots) {
				// Appending the source again adds a final leg back to the depot.
				facilities.add(sourceFacility);
			}

			var facilitiesCount = facilities.size();

			// n facilities give n - 1 legs between neighbours.
			for (int i = 0; i < facilitiesCount - 1; i++) {
				var from = facilities.get(i);
				var to = facilities.get(i + 1);

				for (var product : products) {
					for (var period : periods) {
						var vehicle = milkRun.getVehicleTypeOrWrapper();

						connections.add(LMOConnection.builder() //
								.from(from) //
								.to(to) //
								.milkRunSource(sourceFacility) //
								.product(product) //
								.period(period) //
								.vehicleType(vehicle) //
								.straight(false) //
								.build());
					}
				}
			}
		}

		return connections;
	}

	@Nullable
	@Override
	protected Connection sdsToConnection(SourceDestinationSourcing sds) {
		// milk runs will be generated separately, therefore no custom logic is needed
		return null;
	}

	/**
	 * Keeps the first item per id, in encounter order.
	 */
	private <V extends IModelObject> List<V> deduplicateById(List<V> items) {
		Map<Long, V> map = new LinkedHashMap<>();
		items.forEach(item -> map.putIfAbsent(item.getId(), item));
		return new ArrayList<>(map.values());
	}

	private List<IDestinationData> requireDestinationsFromAdditionalInfo(
			List<SourceDestinationSourcing> sdsList, List<Long> destinationFacilitiesIdList) {

		// The first SDS destination seen for an id wins.
		Map<Long, IDestinationData> map = new LinkedHashMap<>();
		sdsList.stream().filter(Objects::nonNull)
				.map(o -> o.getDestinationWrapper())
				.filter(o -> destinationFacilitiesIdList.contains(o.getId()))
				.forEach(o -> map.putIfAbsent(o.getId(), o));

		return destinationFacilitiesIdList.stream()
				.filter(map::containsKey)
				.map(map::get)
				.toList();
	}

	/**
	 * Null SDS entries and null periods are skipped. The result is unique by id, in first-seen
	 * order.
	 */
	protected List<TimePeriod> requirePeriodsFromAdditionalInfo(List<SourceDestinationSourcing> sdsList) {
		return deduplicateById(
				sdsList.stream().filter(o -> o != null && o.getPeriodWrapper() != null)
						.map(SourceDestinationSourcing::getPeriodWrapper)
						.toList());
	}

	protected List<Product> requireProductsFromAdditionalInfo(List<SourceDestinationSourcing> sdsList) {
		return deduplicateById(
				sdsList.stream().filter(o -> o != null && o.getProductWrapper() != null)
						.map(SourceDestinationSourcing::getProductWrapper)
						.toList());
	}

	protected List<VehicleType> requireVehicleTypesFromAdditionalInfo(List<SourceDestinationSourcing> sdsList) {
		return deduplicateById(sdsList.stream()
				.filter(o -> o != null && o.getVehicleTypeWrapper() != null)
				.map(SourceDestinationSourcing::getVehicleTypeWrapper)
				.toList());
	}

	protected List<PathData> requirePathDatasFromAdditionalInfo(List<SourceDestinationSourcing> sdsList) {
		return deduplicateById(sdsList.stream()
				.filter(o -> o != null && o.getPathDataWrapper() != null)
				.map(SourceDestinationSourcing::getPathDataWrapper)
				.toList());
	}

}
