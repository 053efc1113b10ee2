/*
 * ModelMapper property map that copies the simulation seed and routes precision directly, while
 * the persistable converter converts the precision unit, so the value and its unit reach the API
 * as separate fields.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.experiment.simulation.SimulationData;
import com.garlania.service.api.experiment.ApiSimulationRunConfiguration;
import com.garlania.service.api.mapper.ApiModelMapper;

import org.modelmapper.PropertyMap;

public class SimulationRcToApiMapper extends PropertyMap<SimulationData, ApiSimulationRunConfiguration> {

	@Override
	protected void configure() {
		map(this.source.getSeed(), destination.seed);
		map(this.source.getRoutesPrecision(), destination.routesPrecision);
		using(ApiModelMapper.PERSISTABLE_CONVERTER)
				.map(this.source.getRoutesPrecisionUnit(), destination.routesPrecisionUnit);
	}
}
