/*
 * Builds map labels from an optimization result's source/destination sourcing records. It applies
 * the scenario's modifications, resolves custom types, and adds a facility label for each record's
 * source and destination. When connections are requested, it groups the records by from-location,
 * to-location and straight flag, so that each group gets a single connection label. It then
 * reverts the modifications. Failures while applying or reverting are only logged at debug level.
 * Each call to getScenario also initializes the unit converter.
 */
package com.garlania.service.business.presentation.gis.dataproviders;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.IOptimizationResultDataSource;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.structure.ConnectionKey;
import com.garlania.data.simulation.path.PathData;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Map data provider over any optimization result source that supplies sourcing records and a
 * scenario.
 */
public class GISDataProviderNOResult<R extends IOptimizationResultDataSource> extends GISDataProvider<R>{
	private static final Logger LOGGER = LoggerFactory.getLogger(GISDataProviderNOResult.class);
	private final ALXOnlineRouteProvider alxOnlineRouteProvider;
	private final ScenarioManager scenarioManager;
	private final CustomTypeManager customTypeManager;

		
	public GISDataProviderNOResult(final R data
			,final ALXOnlineRouteProvider alxOnlineRouteProvider
			, ScenarioManager scenarioManager
			, CustomTypeManager customTypeManager) {
		super(data);
		this.alxOnlineRouteProvider = alxOnlineRouteProvider;
		this.scenarioManager = scenarioManager;
		this.customTypeManager = customTypeManager;
	}
	
	/**
	 * The apply and revert steps bracket the label generation. Both go through getScenario, so the
	 * unit converter is initialized twice per run.
	 */
	@Override
	public  void generateDataImpl(){        
		try {
			getScenario().applyModifications();

		} catch (Exception e) {
			LOGGER.debug("Exception", e);
		}
		
        // Keep all source/destination/logic combinations so that we do not add the network path multiple times
		// We need this if we have more than one flow between 2 locations that have different logic
		// e.g. multiple products, two vehicles on the same link etc.
		resolveCustomTypes(customTypeManager, source.getSdsList());
	
        // Both wrappers are cast to FacilityData, so a wrapper of any other type ends the run with
        // a ClassCastException.
        for(SourceDestinationSourcing sds:source.getSdsList()){
			addFacilityLabel((FacilityData) sds.getSourceWrapper());
			addFacilityLabel((FacilityData) sds.getDestinationWrapper());    		
        }
		if (includeConnections) {

			// Records whose path keys compare equal share one entry. Each such path gets one label
			// no matter how many records run along it.
			Map<PathKey, Set<ConnectionKey>> logicKeysMap = new HashMap<PathKey, Set<ConnectionKey>>();

			// This straightness lookup is used only for records that carry no PathData of their
			// own.
			Map<String, Boolean> straightLookup = DataProviderUtil.buildPathsMapFromSdsList(source.getSdsList());

			for (SourceDestinationSourcing sds : source.getSdsList()) {
				// This local shadows the source field for the rest of the loop body. The loop
				// header still reads the field.
				ISourceData source = sds.getSourceWrapper();
				IDestinationData destination = sds.getDestinationWrapper();
				VehicleType vehicleType = sds.getVehicleTypeWrapper();
				TimePeriod period = sds.getPeriodWrapper();
				Product product = sds.getProductWrapper();
				PathData path = sds.getPathDataWrapper();

				// avoid NPE
				if ((source == null) || (destination == null))
					continue;

				// If a record has a path with isStraight true, the key is straight. If the record
				// has no path, the lookup built from all records decides.
				boolean isStraight = (path != null) ? path.isStraight() : DataProviderUtil.isStraight(straightLookup, source, destination);

				PathKey key = new PathKey(source.getLocation(), destination.getLocation(), isStraight);

				if (includeFilterInfo) {
					// The key holds the record's vehicle, product and period, and whether it has a
					// path. The remaining flags are fixed to true, true, true, true, false, so the
					// filter sees each record as fully fulfillable.
					logicKeysMap.computeIfAbsent(key, o -> new HashSet<>()).add(new ConnectionKey(source, destination, product, vehicleType, period, path != null, true, true, true, true, false));
				} else {
					// only counts as one connection if
					// those get routed between two locations
					logicKeysMap.put(key, Collections.emptySet());
				}
			}

			for (Map.Entry<PathKey, Set<ConnectionKey>> entry : logicKeysMap.entrySet()) {
				if(!includeFilterInfo) {
					addConnectionLabel(entry.getKey().getFrom(), entry.getKey().getTo(), entry.getKey().isStraight(), entry.getValue());
				} else {
					 // A path whose keys are all removed by the filter gets no connection label at
					 // all.
					 Set<ConnectionKey> connectionKeys = filterKeys(entry.getValue());
					if(!connectionKeys.isEmpty()) {
						addConnectionLabel(entry.getKey().getFrom(), entry.getKey().getTo(), entry.getKey().isStraight(), connectionKeys);
					}
				}
			}
		}
		try {
			getScenario().revertModifications();
		} catch (Exception e) {
			LOGGER.debug("Exception",e);
		}
	}
	
	private void printKeySet(Set<ConnectionKey> keys) {
		for (ConnectionKey key : keys) {
			LOGGER.debug("Key: {}", key);
		}
	}

	/**
	 * Returns the keys unchanged when filter info is off; otherwise applies the provider's current
	 * filter.
	 */
	private Set<ConnectionKey> filterKeys( Set<ConnectionKey> connectionKeys) {
		if(!includeFilterInfo) {
			return connectionKeys;
		}
		return DataProviderUtil.filterConnectionKeys(connectionKeys, filter);   
	}


	@Override
	public boolean isEditable() {
		return false;
	}
	
	/**
	 * Initializes the scenario's unit converter on every call, not only the first.
	 */
	@Override
	public Scenario getScenario() {
		Scenario s = source.getScenario();
		scenarioManager.initUnitConverter(s);
		return s;
	}
	

}
