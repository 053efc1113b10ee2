/*
 * ModelMapper property map that copies the roads variant's population, route, time-limit and
 * cluster settings onto its API run configuration by direct assignment.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.experiment.gfa.GFAWithRoadsData;
import com.garlania.service.api.experiment.ApiGfaWithRoadsRunConfiguration;
import com.garlania.service.api.mapper.ApiModelMapper;

import org.modelmapper.PropertyMap;

public class GFAWithRoadsRCToApiMapper extends PropertyMap<GFAWithRoadsData, ApiGfaWithRoadsRunConfiguration> {

	@Override
	protected void configure() {
		map(this.source.getMinPopulation(), destination.minPopulation);
		map(this.source.isIgnoreNotRealRoutes(), destination.ignoreNotRealRoutes);
		map(this.source.getTimeLimit(), destination.timeLimit);
		// Only the clustering mode goes through the shared enum converter, so the API field gets
		// that converter's output rather than the source value as is.
		using(ApiModelMapper.ENUM_CONVERTER)
				.map(this.source.getClusteringMode(), destination.clusteringMode);
		map(this.source.getClusterMaxPotentialNodes(), destination.clusterMaxPotentialNodes);
	}
}
