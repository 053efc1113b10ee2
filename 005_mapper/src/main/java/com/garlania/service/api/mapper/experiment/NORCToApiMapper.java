/*
 * ModelMapper property map from network optimization data to the API run configuration: the
 * numeric limits and the route flag are copied directly, and the enum settings go through the enum
 * converter.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.experiment.no.NetworkOptimizationData;
import com.garlania.service.api.experiment.ApiNORC;
import com.garlania.service.api.mapper.ApiModelMapper;

import org.modelmapper.PropertyMap;

public class NORCToApiMapper extends PropertyMap<NetworkOptimizationData, ApiNORC> {

	@Override
	protected void configure() {

		using(ApiModelMapper.ENUM_CONVERTER)
				.map(source.getDemandVariationType(), destination.demandVariationType);
		map(source.getMipGap(), destination.mipGap);
		map(source.getNBest(), destination.nBest);
		// The thread count goes through the plain-object converter rather than a direct map, as it
		// does in the risk, safety-stock and variation mappers.
		using(ApiModelMapper.PLAIN_OBJECT_CONVERTER)
				.map(source.getParallelThreadsNumber(), destination.parallelThreadsNumber);
		using(ApiModelMapper.ENUM_CONVERTER)
				.map(source.getSearchType(), destination.searchType);
		map(source.getTimeLimit(), destination.timeLimit);
		// useBigM is converted with the enum converter, the same as the demand-variation and
		// search types.
		using(ApiModelMapper.ENUM_CONVERTER).map(source.getUseBigM(), destination.useBigM);
		map(source.isIgnoreNotRealRoutes(), destination.ignoreNotRealRoutes);
	}

}
