/*
 * ModelMapper property map that copies the safety-stock replication count and service level onto
 * the API run configuration, with the thread count passed through the plain-object converter.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.experiment.safetystock.SafetyStockExperimentData;
import com.garlania.service.api.experiment.ApiSSRC;
import com.garlania.service.api.mapper.ApiModelMapper;

import org.modelmapper.PropertyMap;

public class SSRCToApiMapper extends PropertyMap<SafetyStockExperimentData, ApiSSRC> {
	
	@Override
	protected void configure() {
		using(ApiModelMapper.PLAIN_OBJECT_CONVERTER)
				.map(this.source.getParallelThreadsNumber(), destination.parallelThreadsNumber);
		map(this.source.getReplicationsNumber(), destination.replicationsNumber);
		map(this.source.getServiceLevel(), destination.serviceLevel);
	}
}
