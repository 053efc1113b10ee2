/*
 * ModelMapper property map that copies the risk-analysis service levels and replication count onto
 * the API run configuration.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.experiment.risk.RiskAnalysisExperimentData;
import com.garlania.service.api.experiment.ApiRARC;
import com.garlania.service.api.mapper.ApiModelMapper;

import org.modelmapper.PropertyMap;

public class RARCToApiMapper extends PropertyMap<RiskAnalysisExperimentData, ApiRARC> {
	
	@Override
	protected void configure() {
		map(this.source.getFailureServiceLevel(), destination.failureServiceLevel);
		// The thread count is the one field passed through the plain-object converter; the others
		// are direct copies.
		using(ApiModelMapper.PLAIN_OBJECT_CONVERTER)
				.map(this.source.getParallelThreadsNumber(), destination.parallelThreadsNumber);
		map(this.source.getReplicationsNumber(), destination.replicationsNumber);
		map(this.source.getRecoveryServiceLevel(), destination.recoveryServiceLevel);
	}
}
