/*
 * ModelMapper property map from transport optimization data to the API run configuration, copying
 * the distance, customer-count, gap and time limits directly.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.experiment.transport_optimization.ATransportOptimizationExperimentData;
import com.garlania.service.api.experiment.ApiTORC;
import com.garlania.service.api.mapper.ApiModelMapper;

import org.modelmapper.Converters;
import org.modelmapper.PropertyMap;

public class TORCToApiMapper extends PropertyMap<ATransportOptimizationExperimentData, ApiTORC> {
	
	@Override
	protected void configure() {
		map(this.source.getMaxReturningDistance(), destination.maxReturningDistance);
		map(this.source.getMaxRouteCustomers(), destination.maxRouteCustomers);
		map(this.source.getMaxSegmentDistance(), destination.maxSegmentDistance);
		map(this.source.getMipGap(), destination.mipGap);
		map(this.source.getTimeLimitSec(), destination.timeLimitSec);
		// Vehicle types are mapped element by element: ModelMapper's collection converter wraps
		// the single-item persistable converter, unlike the list converter the last-mile mapper
		// uses.
		using(Converters.Collection.map(ApiModelMapper.PERSISTABLE_CONVERTER_IMPL))
				.map(this.source.getVehicleTypes(), destination.vehicleTypes);
	}
}
